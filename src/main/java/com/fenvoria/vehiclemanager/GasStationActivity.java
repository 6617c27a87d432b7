/*
 * Lets the user pick a gas station from the locally stored list, or add a new one by name.
 * onCreate loads every station through GasStationService into mStationList, and MyAdapter reads
 * that field on each call, so an add reloads the list and then notifies the adapter. Adding uses a
 * panel in the layout (rl_dialog_bg) that is shown and hidden by visibility. Tapping a row
 * finishes the activity with RESULT_OK and the station name under the key "gas_station" for the
 * caller that started it.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.db.bean.Station;
import com.fenvoria.vehiclemanager.db.service.GasStationService;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * 加油站查询界面
 * */
public class GasStationActivity extends Activity {
	private Button btn_bar_back;//返回按钮
	private RelativeLayout rl_add_gas_station;//添加加油站按钮
	private ListView lv_gas_station;//加油站列表
	private RelativeLayout rl_dialog_bg;//对话框背景
	private Button btn_dialog_close;//对话框关闭按钮
	private Button btn_dialog_ok;//对话框确定按钮
	private EditText et_gas_station;//加油站输入选项
	
	private GasStationService mGasStationService;
	/**
	 * Replaced, not mutated, after each add; MyAdapter reads this field afresh in every call, so
	 * the new list shows once notifyDataSetChanged runs.
	 */
	private List<Station> mStationList = new ArrayList<Station>();
	private MyAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gas_station);
		
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		rl_add_gas_station = (RelativeLayout) findViewById(R.id.rl_add_gas_station);
		lv_gas_station = (ListView) findViewById(R.id.lv_gas_station);
		rl_dialog_bg = (RelativeLayout) findViewById(R.id.rl_dialog_bg);
		btn_dialog_close = (Button) findViewById(R.id.btn_dialog_close);
		btn_dialog_ok = (Button) findViewById(R.id.btn_dialog_ok);
		et_gas_station = (EditText) findViewById(R.id.et_gas_station);
		
		mGasStationService = new GasStationService(this);
		// Loaded before the adapter is attached so the first layout already has rows; when the
		// list is empty the ListView shows empty_view instead.
		mStationList = mGasStationService.getAllStation();
		mAdapter = new MyAdapter(this);
		
		lv_gas_station.setEmptyView(findViewById(R.id.empty_view));
		lv_gas_station.setAdapter(mAdapter);
		
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				GasStationActivity.this.finish();
			}
		});
		rl_add_gas_station.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDialog();
			}
		});
		btn_dialog_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideDialog();
			}
		});
		btn_dialog_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Builds the new record from the typed name, the current login name and a
				// timestamp; no coordinates are collected on this screen.
				Station s = new Station();
				s.setLogin_name(VehicleManagerWebService.getLoginName());
				s.setStation_lat("");
				s.setStation_lng("");
				s.setStation_name(et_gas_station.getText().toString());
				// Local-time, 24-hour pattern: a time of nine minutes past two in the afternoon
				// formats its time part as 14:09:00.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		        Date date = new Date();  
		        String update_time = sdf.format(date);
				s.setUpdate_time(update_time);
				mGasStationService.addGasStation(s);
				// Reloads from storage rather than appending s, so the list shows whatever content
				// and order getAllStation returns.
				mStationList = mGasStationService.getAllStation();
				hideDialog();
				updateGasStationListAppearance();
			}
		});
		lv_gas_station.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mStationList directly, which matches getItemId returning the
				// position itself.
				String gasStation = mStationList.get(position).getStation_name();
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("gas_station", gasStation);
				intent.putExtras(b);
				// The caller gets the name back in the extras under "gas_station"; nothing else is
				// returned.
				GasStationActivity.this.setResult(RESULT_OK, intent);
				GasStationActivity.this.finish();
			}
		});
	}
	
	private class MyAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mStationList.size();
		}

		@Override
		public Object getItem(int position) {
			return mStationList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Station item = mStationList.get(position);
			Holder holder;
			// The ListView recycles row views; the Holder kept as the view's tag saves repeating
			// findViewById on every bind.
			if(convertView == null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.gas_station_list_item, null);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			holder.tv_name.setText(item.getStation_name());
			return convertView;
		}
		
		private class Holder{
			TextView tv_name;
		}
	}
	
	private void updateGasStationListAppearance() {
		mAdapter.notifyDataSetChanged();
	}
	
	private void showDialog() {
		// Clearing on both show and hide means a previous entry never carries over into the next
		// add.
		et_gas_station.setText("");
		rl_dialog_bg.setVisibility(View.VISIBLE);
	}
	
	private void hideDialog() {
		et_gas_station.setText("");
		rl_dialog_bg.setVisibility(View.GONE);
	}
}
