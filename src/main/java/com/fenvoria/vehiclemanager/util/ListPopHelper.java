/*
 * Shows a list of strings in a PopupWindow and reports the tapped row to an
 * IDropdownItemClickListener. showAt builds the popup only on its first call, from the adapter
 * given to the constructor, and caches it in mPopupWindow_Language. Later calls reuse it, so their
 * width, height and type are ignored, and only the animation style and position are applied again.
 * A row click dismisses the popup and passes mList's entry at that position, plus the position
 * itself, to the listener. The listener is read at click time, so setItemClickListener may be
 * called before or after showAt.
 */
package com.fenvoria.vehiclemanager.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.R;
import com.fenvoria.vehiclemanager.adapter.StringAdapter;

import java.util.List;

public class ListPopHelper {
    private Activity mActivity;

    private List<String> mList;
    public PopupWindow mPopupWindow_Language;

    private StringAdapter mAdapter;
    private TextView mTextView_Language;
    private IDropdownItemClickListener mItemClickListener;

    public ListPopHelper(Activity context, List<String> mList, StringAdapter mAdapter) {
        this.mActivity = context;

        this.mList = mList;
        this.mAdapter = mAdapter;
    }

    /**
     * @param location
     * @param width
     * @param height
     * @param type     0为下拉框，1为有滚动条
     */
    public void showAt(int[] location, int width, int height, int type) {
        // 判断是否需要添加或更新列表子类项
        if (mPopupWindow_Language == null) {
            LayoutInflater mLayoutInflater = mActivity.getLayoutInflater();
            View mView;
            // Any type other than 0, not just 1, picks the scrolling layout, and this choice is
            // made only when the popup is first built.
            if (type == 0) {
                mView = mLayoutInflater.inflate(R.layout.pop_dropdown, null);
            } else {
                mView = mLayoutInflater.inflate(R.layout.pop_dropdown_scroll, null);
            }
            ListView mAreaDropdownList = (ListView) mView.findViewById(R.id.lv_dropdown);
            mAreaDropdownList.setAdapter(mAdapter);
            mPopupWindow_Language = new PopupWindow(mView, width, height);
            mPopupWindow_Language.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.bg_dropdown2));
            mPopupWindow_Language.setTouchable(true);
            mPopupWindow_Language.setOutsideTouchable(false);
            mPopupWindow_Language.setFocusable(true);
            mPopupWindow_Language.update();
            mAreaDropdownList.setOnItemClickListener(mAreaDropItemListener);
        }
        mPopupWindow_Language.setAnimationStyle(R.style.TypeSelAnimationFade);
        // The decor view is the parent and NO_GRAVITY is used, so the coordinates are absolute
        // within the window. x is shifted 5 pixels left, so location {100, 300} shows the popup at
        // (95, 300). location needs at least two entries.
        mPopupWindow_Language.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, location[0] - 5, location[1]);
    }

    public void dismiss() {

    }

    private View.OnClickListener mAreaDropdownItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopupWindow_Language != null && mPopupWindow_Language.isShowing()) {
                mPopupWindow_Language.dismiss();
            }
            if (mItemClickListener != null) {
                TextView view = (TextView) v;
                mItemClickListener.onItemClick(view.getText().toString(), -1);
            }
        }
    };

    private AdapterView.OnItemClickListener mAreaDropItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The popup is dismissed first and the listener called afterwards. arg2 is the clicked
            // row position and is used as an index into mList, so mList must hold at least as many
            // entries as the adapter shows, or get throws IndexOutOfBoundsException.
            if (mPopupWindow_Language != null && mPopupWindow_Language.isShowing()) {
                mPopupWindow_Language.dismiss();
            }
            if (mItemClickListener != null) {
                System.out.println("size:" + mList.size() + ",arg:" + arg2 + "ll:" + mList.get(arg2));
                mItemClickListener.onItemClick(mList.get(arg2), arg2);
            }
        }
    };

    public void setItemClickListener(IDropdownItemClickListener listener) {
        this.mItemClickListener = listener;
    }
}
