/*
 * Lists the locally stored vehicles whose identity status is "4001" and opens ActivityVehicheStatu
 * for the one tapped. The id received in the "mVehicle_id" extra is sent back unchanged when the
 * back arrow or the back key is pressed, while a tapped row sends its own vehicle id. Each of
 * these routes starts the status screen and finishes this one. The adapter reads mList_Vehiche
 * directly, so the filter fills that list before the list view displays it.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.VehicleService;

import java.util.ArrayList;
import java.util.List;

/**
 * 此页面，列出已经点名的车
 */
public class ActivityDianVehicleList extends Activity {

	private Activity mActivity;
	private VehicleService mVehicleService;
	private ListView mListView;
	private MyAdapter mAdapter;
	private TextView tv_title;
	private ImageView img_back;
	/**
	 * getBundle overwrites this with getStringExtra, which gives null when the extra is missing.
	 */
	private String mVehicle_id = "";//上个页面传来的mVehicle_id
	
	private List<Vehicle> mVehicleList = new ArrayList<Vehicle>();
	private List<Vehicle> mList_Vehiche = new ArrayList<Vehicle>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_no_list);
		mActivity = this;
		init();
	}

	private void init() {
	   // getBundle must run before the click handlers use mVehicle_id, and findView must run
	   // before getIdentedVehiche because it creates mVehicleService and mAdapter.
	   getBundle();
		findView();
		setOnclick();
		getIdentedVehiche();
	}

	private void getBundle(){
		Intent i = getIntent();
		mVehicle_id=i.getStringExtra("mVehicle_id");
	}
	
	private void findView() {
		img_back=(ImageView) findViewById(R.id.img_back);
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("远航认证车辆");
		mListView=(ListView) findViewById(R.id.voil_list);
		mVehicleService=new VehicleService(mActivity);
		mAdapter=new MyAdapter(mActivity);
		mListView.setAdapter(mAdapter);
	}

	private void setOnclick() {
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mActivity,ActivityVehicheStatu.class);
				intent.putExtra("mVehicle_id", mVehicle_id);
				mActivity.startActivity(intent);
				mActivity.finish();
			}
		});
		
	}

	// 只获取已经点名的车辆
	private void getIdentedVehiche() {
		List<Vehicle> list = mVehicleService.getAllVehicle();
		for (int i = 0; i < list.size(); i++) {
			// Putting the literal first means a null identity status is not matched, and no
			// exception is thrown.
			if ("4001".equals(list.get(i).getIdentity_status())) {
				mList_Vehiche.add(list.get(i));
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			  // The back key takes the same route as the back arrow instead of the default back
			  // handling; super is reached only for other keys.
			  Intent intent=new Intent(mActivity,ActivityVehicheStatu.class);
			  intent.putExtra("mVehicle_id", mVehicle_id);
			  mActivity.startActivity(intent);
			  mActivity.finish();
			  return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList_Vehiche.size();
		}

		@Override
		public Object getItem(int position) {
			return mList_Vehiche.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			final Vehicle item = mList_Vehiche.get(position);

			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(
						R.layout.item_list_string_select2, null);

				holder.tvt_cche_no = (TextView) convertView
						.findViewById(R.id.sub_value);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.tvt_cche_no.setText(item.getVehicle_number());
			// A new listener is set on each bind, so a reused view always opens the vehicle of the
			// row it currently shows.
			holder.tvt_cche_no.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mActivity,ActivityVehicheStatu.class);
					intent.putExtra("mVehicle_id", item.getVehicle_id());
					mActivity.startActivity(intent);	
				    mActivity.finish();
				}
			});
			

			return convertView;
		}

		private class Holder {
			TextView tvt_cche_no;
		}
	}
}
