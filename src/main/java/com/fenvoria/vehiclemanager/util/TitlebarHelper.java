/*
 * Drives a title bar made of a title text, a right-hand text, a right-hand image and a left back
 * area, all looked up by fixed ids either in the activity or in a given view. The setters change
 * text, visibility and click handlers on those views. The helper itself acts as the back area's
 * click listener and finishes the activity. The constructor chosen matters: the Activity-only one
 * leaves mView null, so setRightImgOnClick, which loads its drawable through mView, needs the
 * two-argument constructor. setRightImgOnClick2 loads through the activity and works with either.
 */
package com.fenvoria.vehiclemanager.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.R;

public class TitlebarHelper implements View.OnClickListener {
    private Activity mActivity;
    private View mView;

    private TextView mTextView_Title;
    private TextView mTextView_Right;
    private LinearLayout mLin_left_back;
    public ImageView mButton_right;

    public TitlebarHelper(Activity context) {
        this.mActivity = context;
        findViews();
    }
    public TitlebarHelper(Activity context,View view) {
        this.mActivity = context;
        this.mView = view;
        findViews2();
    }


    /**
     * An id absent from the layout leaves its field null, and any setter that touches that view
     * then throws NullPointerException.
     */
    public void findViews() {
        mTextView_Title = (TextView) mActivity.findViewById(R.id.page_name);
        mTextView_Right = (TextView) mActivity.findViewById(R.id.title_right_tvt);
        mButton_right = (ImageView) mActivity.findViewById(R.id.title_right);
        mLin_left_back = (LinearLayout) mActivity.findViewById(R.id.left_back);

    }
    public void findViews2() {
        mTextView_Title = (TextView) mView.findViewById(R.id.page_name);
        mTextView_Right = (TextView) mView.findViewById(R.id.title_right_tvt);
        mButton_right = (ImageView) mView.findViewById(R.id.title_right);
        mLin_left_back = (LinearLayout) mView.findViewById(R.id.left_back);

    }
    /**
     * Leaves mTextView_Right untouched, so its visibility stays whatever the layout or an earlier
     * call set.
     */
    public void setOnlyTitle(String title) {
        mTextView_Title.setText(title);
        mButton_right.setVisibility(View.GONE);
        mLin_left_back.setVisibility(View.GONE);
    }

    public void setTitle_Left(String title) {
        mTextView_Title.setText(title);
        setBack();
    }

    public void setTitle_LR(String title, String rightName) {
        mTextView_Title.setText(title);
        mTextView_Right.setText(rightName);
        mTextView_Right.setVisibility(View.VISIBLE);
        setBack();
    }

    /**
     * Installs this helper as the listener, so a tap finishes the activity. setLeftImgOnClick
     * replaces that listener, and calling setBack afterwards restores the finishing behavior.
     */
    public void setBack() {
        mLin_left_back.setVisibility(View.VISIBLE);
        mLin_left_back.setOnClickListener(this);
    }

    public void setRightTvtOnClick(View.OnClickListener mOnclick) {
        mTextView_Right.setOnClickListener(mOnclick);
    }

    public void setRightGone() {
        mButton_right.setVisibility(View.GONE);
    }
    public void setRightVisible() {
        mButton_right.setVisibility(View.VISIBLE);
    }
    
    public void setRightImgOnClick(View.OnClickListener mOnclick) {
        mButton_right.setVisibility(View.VISIBLE);
        mButton_right.setImageDrawable(mView.getResources().getDrawable(R.drawable.icon_send_msg));
        mButton_right.setOnClickListener(mOnclick);
    }
    public void setRightImgOnClick2(View.OnClickListener mOnclick) {
        mButton_right.setVisibility(View.VISIBLE);
        mButton_right.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.icon_send_msg));
        mButton_right.setOnClickListener(mOnclick);
    }
    public void setLeftImgOnClick(View.OnClickListener mOnclick) {
        mLin_left_back.setOnClickListener(mOnclick);
    }
    /**
     * Returns 0 until the title view has been laid out, so calling it before the first layout pass
     * gives 0.
     */
    public int getTitleHight() {
        return mTextView_Title.getHeight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_back:
                mActivity.finish();
                break;
        }
    }
}
