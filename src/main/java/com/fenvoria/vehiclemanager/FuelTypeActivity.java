/*
 * Lists the oil types held by OilTypeService, lets the user add one through an overlay panel built
 * into the same layout, and returns the picked name to the caller. The adapter reads the
 * mOilTypeList field on every call, so each change is made by replacing that list from the service
 * and then calling notifyDataSetChanged. Picking a row sets RESULT_OK with an "oil_type_name"
 * extra and finishes; the back button finishes with no result set.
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

import com.fenvoria.vehiclemanager.db.bean.OilType;
import com.fenvoria.vehiclemanager.db.service.OilTypeService;
import com.fenvoria.vehiclemanager.webservice.VehicleManagerWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 油型界面
 */
public class FuelTypeActivity extends Activity {

	private Button btn_bar_back, btn_dialog_close, btn_dialog_ok;
	private RelativeLayout rl_add_oil_type, rl_dialog_bg;
	private ListView lv_oil_type;
	private EditText et_oil_type;
	private MyAdapter mAdapter;
	private OilTypeService mOilTypeService;
	/**
	 * Starts empty so the adapter always has a list to read; it is only ever replaced as a whole
	 * from the service, never edited in place.
	 */
	private List<OilType> mOilTypeList = new ArrayList<OilType>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_type);
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		rl_add_oil_type = (RelativeLayout) findViewById(R.id.rl_add_oil_type);
		lv_oil_type = (ListView) findViewById(R.id.lv_oil_type);
		rl_dialog_bg = (RelativeLayout) findViewById(R.id.rl_dialog_bg);
		btn_dialog_close = (Button) findViewById(R.id.btn_dialog_close);
		btn_dialog_ok = (Button) findViewById(R.id.btn_dialog_ok);
		et_oil_type = (EditText)findViewById(R.id.et_oil_type);
		
		mOilTypeService = new OilTypeService(this);
		mOilTypeList =	mOilTypeService.getOilTypeList();
		mAdapter = new MyAdapter(this);
		lv_oil_type.setEmptyView(findViewById(R.id.empty_view));
		lv_oil_type.setAdapter(mAdapter);

		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		rl_add_oil_type.setOnClickListener(new View.OnClickListener() {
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
				// Each new entry gets a fresh random UUID as its id and the current login name, so
				// two entries typed with the same name are still told apart by id.
				OilType ot = new OilType();
				ot.setLogin_name(VehicleManagerWebService.getLoginName());
				ot.setOil_type_id(UUID.randomUUID().toString());
				ot.setOil_type_name(et_oil_type.getText().toString());
				// 更新时间
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				// Local time, 24-hour clock, zero-padded fields in year-month-day
				// hour:minute:second order.
				String update_time = sdf.format(date);
				ot.setUpdate_time(update_time);
				
				mOilTypeService.addOilType(ot);
				// The list is reloaded from the service rather than appended to. It must be
				// replaced before updateOilTypeListAppearance, or the adapter would redraw the old
				// list.
				mOilTypeList = mOilTypeService.getOilTypeList();
				hideDialog();
				updateOilTypeListAppearance();
			}
		});
		
		lv_oil_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the same mOilTypeList that getCount and getView draw from, so
				// the tapped row and the returned name match.
				String oil_type_name = mOilTypeList.get(position).getOil_type_name();
				
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("oil_type_name", oil_type_name);
				intent.putExtras(b);
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		});
	}
	
	private void updateOilTypeListAppearance() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Both showDialog and hideDialog clear the field, so the panel always opens blank whether it
	 * was last closed by cancel or by a saved entry.
	 */
	private void showDialog(){
		et_oil_type.setText("");
		rl_dialog_bg.setVisibility(View.VISIBLE);
	}
	
	private void hideDialog(){
		et_oil_type.setText("");
		rl_dialog_bg.setVisibility(View.GONE);
	}
	
	private class MyAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			
			return mOilTypeList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return mOilTypeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// Ids are just positions, so they shift when the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			OilType item = mOilTypeList.get(position);
			// Recycled rows keep their Holder in the view tag, so findViewById runs only when a
			// row is first inflated; the text is still set on every call because a recycled row
			// shows its previous item.
			if(convertView == null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.oil_type_list_item,null);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			holder.tv_name.setText(item.getOil_type_name());
			
			return convertView;
		}
		
		private class Holder{
			TextView tv_name;
		}
	}
}
