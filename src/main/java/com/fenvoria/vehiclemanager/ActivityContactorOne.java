/*
 * Shows an organisation's contacts and returns the first one tapped, then closes. A tap puts that
 * user's id and name as single strings "contact" and "contact_name" on the launching intent and
 * sets RESULT_OK. Loading sends the "org_id" extra to getContactList behind a non-cancelable
 * progress dialog, and the callback replaces mList and refreshes the adapter. An expired token
 * triggers a silent re-login that either retries the download or clears the stored credentials and
 * opens the login screen. Back closes without setting a result.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.app.MyProgressDialog;
import com.fenvoria.vehiclemanager.bean.AccessToken;
import com.fenvoria.vehiclemanager.bean.ContactOrg;
import com.fenvoria.vehiclemanager.util.Util;
import com.fenvoria.vehiclemanager.webservice.GetContactListener;
import com.fenvoria.vehiclemanager.webservice.LoginListener;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.util.ArrayList;
import java.util.List;

/*
 * 联系人（单选）
 */ 
public class ActivityContactorOne extends Activity {

    private String mContent = "";
    private Activity mActivity;

    private List<ContactOrg> mList = new ArrayList<ContactOrg>(); // 全部联系人数据 
    private ListView mListView;
    private ImageView img_back; 
    // 适配器
    private MyAdapter mAdapter;
    private String org_id; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_contact_one);
        init();
    }

    /**
     * findView must run before setAdapter, which needs mListView; setAdapter must run before
     * getContact, whose callback refreshes mAdapter.
     */
    private void init() {
        mActivity = this;
        findView();
        setAdapter();
        getContact();
    }

    private void findView() {
        img_back = (ImageView) findViewById(R.id.img_back); 

        mListView = (ListView) findViewById(R.id.list_call);

        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        }); 
         
    }

    public void getContact() {

        // Read from the launching intent again on every retry after re-login.
        org_id = getIntent().getStringExtra("org_id");

        final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.data_updating)); 
        pd.setCancelable(false);
        pd.show();
        VehicleManagerWebService.getContactList(org_id, new GetContactListener() {
            @Override
            public void onSuccess(String code, String msg, List<ContactOrg> data) {
                pd.dismiss();
                // Replacing the field is enough, because getCount, getItem and getView all read
                // mList through it.
                mList = data; 
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String code, String msg) {
                pd.dismiss();
                Util.showToast(msg, mActivity);
            }

            @Override
            public void onTokenExpired() {
                pd.dismiss();
                String login_name = VehicleManagerWebService.getLoginName();
                String login_password = VehicleManagerWebService.getPassword();
                // Shadows the outer pd, which is already dismissed; the login callbacks dismiss
                // this one.
                final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.logining));
                pd.setCancelable(false);
                pd.show();
                VehicleManagerWebService.login(login_name, login_password, new LoginListener() {
                    @Override
                    public void onSuccess(String code, String msg, AccessToken data) {
                        Util.showToast(getString(R.string.login_success), mActivity);
                        pd.dismiss();
                        getContact();

                    }

                    @Override
                    public void onError(String code, String msg) {
                        Util.showToast(msg, mActivity);
                        pd.dismiss();
                        // 如果自动登录失败，跳转到登录界面
                        VehicleManagerWebService.saveToken("");
                        VehicleManagerWebService.saveLoginName("");
                        VehicleManagerWebService.savePassword("");
                        Intent in = new Intent(mActivity, ActivityLogin.class);
                        mActivity.startActivity(in);
                        mActivity.finish();
                    }
                });
            }
        });
    }

    private void setAdapter() {
        mAdapter = new MyAdapter(mActivity);
        mListView.setAdapter(mAdapter);
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * No selection list is kept, because the screen returns and finishes on the first tap; the
         * Holder tag locates the tapped contact.
         */
        View.OnClickListener mClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Holder holder = (Holder) view.getTag();
                // The launching intent is returned as the result, so its extras such as org_id
                // come back with the chosen contact.
                Intent intent = getIntent();
                
                // Marks the row as ticked just before finish closes the screen.
                holder.bean.setType(1);
                holder.img_call.setVisibility(View.VISIBLE);
                intent.putExtra("contact", holder.bean.getUser_id());
                intent.putExtra("contact_name", holder.bean.getUser_name());
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
                
            }
        };
        private LayoutInflater inflater;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row's holder when one is given; the bean is rebound on every call
         * because the row may now show a different contact.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityContactorOne.MyAdapter.Holder holder;
            if (convertView == null) {
                holder = new ActivityContactorOne.MyAdapter.Holder();
                convertView = inflater.inflate(R.layout.call_list_item, null);

                holder.img_call = (ImageView) convertView.findViewById(R.id.img_select);
                holder.call_name = (TextView) convertView.findViewById(R.id.call_name);
                holder.call_number = (TextView) convertView.findViewById(R.id.call_phone);
                convertView.setTag(holder);
            } else {
                holder = (ActivityContactorOne.MyAdapter.Holder) convertView.getTag();
            }

            holder.bean = mList.get(position);
            holder.call_name.setText(holder.bean.getUser_name());
            holder.call_number.setText(holder.bean.getLogin_id());

            // The indicator follows the bean's type on each bind, so recycled rows do not keep an
            // earlier contact's tick.
            if (holder.bean.getType() == 0) {
                holder.img_call.setVisibility(View.GONE);
            } else if (holder.bean.getType() == 1) {
                holder.img_call.setVisibility(View.VISIBLE);
            }

            convertView.setOnClickListener(mClick);
            return convertView;
        }

        private class Holder {
            ContactOrg bean;
            ImageView img_call;
            TextView call_name;
            TextView call_number;
        }

    }
}
