/*
 * Lists every vehicle stored locally and returns the tapped one's plate number to the caller as
 * the "mVehicle_no" extra with RESULT_OK. Back finishes without setting a result, so the caller
 * gets RESULT_CANCELED. The list is read once in onCreate, after the adapter is attached.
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

import com.fenvoria.vehiclemanager.db.bean.Vehicle;
import com.fenvoria.vehiclemanager.db.service.VehicleService;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择车辆：列出本地全部车辆，点选后把车牌号（"mVehicle_no"）返回给里程日历
 */
public class ActivityVehicleNoList extends Activity {

	private Activity mActivity;
	private VehicleService mVehicleService;
	private ListView mListView;
	private MyAdapter mAdapter;
	private TextView tv_title;
	private ImageView img_back;

	/**
	 * Replaced whole by getAllVehiche. The adapter reads this field on every call, so reassigning
	 * it and notifying is enough to refresh.
	 */
	private List<Vehicle> mList_Vehiche = new ArrayList<Vehicle>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_no_list);
		mActivity = this;
		init();
	}

	private void init() {
		findView();
		setOnclick();
		getAllVehiche();
	}

	private void findView() {
		img_back = (ImageView) findViewById(R.id.img_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("选择车辆");
		// The service and adapter are created here because getAllVehiche, called later in init,
		// uses both.
		mListView = (ListView) findViewById(R.id.voil_list);
		mVehicleService = new VehicleService(mActivity);
		mAdapter = new MyAdapter(mActivity);
		mListView.setAdapter(mAdapter);
	}

	private void setOnclick() {
		// Back closes without a result.
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
	}

	private void getAllVehiche() {
		mList_Vehiche = mVehicleService.getAllVehicle();
		mAdapter.notifyDataSetChanged();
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
			// The position doubles as the id; rows have no stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Holder holder;
			final Vehicle item = mList_Vehiche.get(position);

			if (convertView == null) {
				holder = new Holder();
				// The click listener goes on this TextView rather than the row, so a tap only
				// selects when it lands on the text.
				convertView = inflater.inflate(R.layout.item_list_string_select2, null);
				holder.tvt_cche_no = (TextView) convertView.findViewById(R.id.sub_value);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.tvt_cche_no.setText(item.getVehicle_number());
			// The listener is reset on each bind; otherwise a recycled view would return the plate
			// of the row it showed earlier.
			holder.tvt_cche_no.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 返回所选车辆的车牌号
					Intent intent = new Intent();
					intent.putExtra("mVehicle_no", item.getVehicle_number());
					mActivity.setResult(RESULT_OK, intent);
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
