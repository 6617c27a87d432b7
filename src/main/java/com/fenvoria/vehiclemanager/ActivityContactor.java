/*
 * Shows an organisation's contacts in a list, lets the user tick any number of them, and returns
 * the ticked user ids and names to the caller. onCreate inflates the layout, wires the buttons,
 * attaches the adapter and then downloads contacts for the "org_id" extra. The download callback
 * swaps in the received list and refreshes the adapter. Each ContactOrg's type field holds its
 * tick state (0 unticked, 1 ticked) and drives the row indicator. mList_Contact and
 * mList_Contact_name hold the ticked ids and names as two index-aligned lists, and the row tap,
 * select-all and clear-all handlers keep the flags and both lists in step.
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
 * 联系人（可多选）
 */ 
public class ActivityContactor extends Activity {

    private String mContent = "";
    private Activity mActivity;

    /**
     * The download callback replaces this list wholesale, so the adapter reads it through this
     * field on every call rather than keeping its own reference.
     */
    private List<ContactOrg> mList = new ArrayList<ContactOrg>(); // 全部联系人数据
    /**
     * Ticked user ids; entry i pairs with entry i of mList_Contact_name, and both are returned as
     * result extras.
     */
    private ArrayList<String> mList_Contact = new ArrayList<String>(); // 已选中数据
    private ArrayList<String> mList_Contact_name = new ArrayList<String>(); // 已选中数据
    private ListView mListView;
    private ImageView img_back;
    private TextView btn_sure, btn_select_all, btn_delete_all;
    // 适配器
    private MyAdapter mAdapter;
    private String org_id; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_contact);
        init();
    }

    /**
     * Order matters: setAdapter needs mListView from findView, and getContact's callback calls
     * mAdapter.notifyDataSetChanged, so the adapter must exist before the request starts.
     */
    private void init() {
        mActivity = this;
        findView();
        setAdapter();
        getContact();
    }

    private void findView() {
        img_back = (ImageView) findViewById(R.id.img_back);
        btn_sure = (TextView) findViewById(R.id.btn_sure);
        btn_select_all = (TextView) findViewById(R.id.btn_select_all);
        btn_delete_all = (TextView) findViewById(R.id.btn_delete_all);

        mListView = (ListView) findViewById(R.id.list_call);

        img_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        //全选
        btn_select_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clearing first stops an already ticked contact from being added twice; with
                // three contacts, both lists end with exactly three entries in list order.
                mList_Contact.clear();
                mList_Contact_name.clear();
                for (int i = 0; i < mList.size(); i++) {
                    mList.get(i).setType(1);
                    mList_Contact.add(mList.get(i).getUser_id());
                    mList_Contact_name.add(mList.get(i).getUser_name());
                }
                
                mAdapter.notifyDataSetChanged();
            }
        });
        //全不选
        btn_delete_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Every flag is reset to 0 and both lists emptied, so a later confirm shows the
                // "select first" toast until something is ticked again.
                mList_Contact.clear();
                mList_Contact_name.clear();
                for (int i = 0; i < mList.size(); i++) {
                    mList.get(i).setType(0);
                }
               
                mAdapter.notifyDataSetChanged();
            }
        });
        //确定
        btn_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Confirming with nothing ticked shows a toast and keeps the screen open instead
                // of returning an empty result.
                if (mList_Contact.size() > 0) {
                    // The launching intent is reused as the result, so its original extras such as
                    // org_id travel back with the two lists.
                    Intent intent = getIntent();
                    intent.putStringArrayListExtra("contact", mList_Contact);
                    intent.putStringArrayListExtra("contact_name", mList_Contact_name);
                    System.out.println("---setResult--->>"+mList_Contact_name.size());
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                } else {
                    Util.showToast("请先选择联系人", mActivity);
                }
            }
        });
    }

    /**
     * Also called again after a successful silent re-login, so each token expiry leads to one
     * retry of the download.
     */
    public void getContact() {

        org_id = getIntent().getStringExtra("org_id");

        final MyProgressDialog pd = new MyProgressDialog(mActivity, getResources().getString(R.string.data_updating)); 
        pd.setCancelable(false);
        pd.show();
        VehicleManagerWebService.getContactList(org_id, new GetContactListener() {
            @Override
            public void onSuccess(String code, String msg, List<ContactOrg> data) {
                pd.dismiss();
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
                // This dialog shadows the outer pd, which was just dismissed; the login callbacks
                // close this one.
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
         * One listener is shared by every row. It finds its row through the Holder stored as the
         * view's tag, which getView has pointed at the contact currently shown.
         */
        View.OnClickListener mClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Holder holder = (Holder) view.getTag();

                // Toggles between type 0 and 1, so tapping the same row twice adds and then
                // removes its id, and no id is listed twice.
                if (holder.bean.getType() == 0) {

                    holder.bean.setType(1);
                    holder.img_call.setVisibility(View.VISIBLE);

                    mList_Contact.add(holder.bean.getUser_id());
                    mList_Contact_name.add(holder.bean.getUser_name());
                } else if (holder.bean.getType() == 1) {

                    // Example for the removal below: with ids [a,b,c] and names [A,B,C], tapping b
                    // gives indexOf 1, so names become [A,C] and ids [a,c]. The name must go
                    // first, because once the id is removed indexOf would no longer find it.
                    holder.bean.setType(0);
                    holder.img_call.setVisibility(View.GONE);
                    // The name goes at the index of this id, so the two lists stay paired even when
                    // two contacts share a name.
                    mList_Contact_name.remove(mList_Contact.indexOf(holder.bean.getUser_id()));
                    mList_Contact.remove(holder.bean.getUser_id());

                }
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
         * Reuses a recycled row when one is given and creates a holder only for a fresh inflate.
         * The bean is reassigned on every call because a recycled row may now show a different
         * contact.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityContactor.MyAdapter.Holder holder;
            if (convertView == null) {
                holder = new ActivityContactor.MyAdapter.Holder();
                convertView = inflater.inflate(R.layout.call_list_item, null);

                holder.img_call = (ImageView) convertView.findViewById(R.id.img_select);
                holder.call_name = (TextView) convertView.findViewById(R.id.call_name);
                holder.call_number = (TextView) convertView.findViewById(R.id.call_phone);
                convertView.setTag(holder);
            } else {
                holder = (ActivityContactor.MyAdapter.Holder) convertView.getTag();
            }

            holder.bean = mList.get(position);
            holder.call_name.setText(holder.bean.getUser_name());
            holder.call_number.setText(holder.bean.getLogin_id());

            // The indicator is set from the bean's type on each bind, so a recycled row does not
            // keep the tick of the contact it showed before.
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
