package com.fenvoria.vehiclemanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.R;

import java.util.List;

/**
 * Rows of the drop-down lists: one TextView per string, in list order. Rows take no clicks, so
 * the ListView's item click listener gets them.
 */
public class StringAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> mList;

	public StringAdapter(Context context, List<String> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_string_select, parent, false);
		}
		((TextView) convertView).setText(mList.get(position));
		return convertView;
	}
}
