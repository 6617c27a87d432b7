/*
 * Progress dialog that replaces the default content with its own layout and shows a message given
 * at construction.
 */
package com.fenvoria.vehiclemanager.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.R;

public class MyProgressDialog extends ProgressDialog{

	private TextView mTvMessage;
	/**
	 * Defaults to empty, so the one-argument constructor shows no text; it is read only in
	 * onCreate, so a value set afterwards is not shown.
	 */
	private String mMessage = "";
	
	public MyProgressDialog(Context context) {
		super(context);
	}
	
	public MyProgressDialog(Context context, String message) {
		super(context);
		mMessage = message;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_progress_dialog);
		mTvMessage = (TextView) findViewById(R.id.progress_msg);
		mTvMessage.setText(mMessage);
	}
}
