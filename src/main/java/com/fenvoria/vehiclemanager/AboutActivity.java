/*
 * Shows the about screen: the app name from a string resource and the installed version from
 * Util.GetVersion, with a back button that only finishes the activity.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvoria.vehiclemanager.util.Util;

/**
 * 关于：应用名称和版本号
 */
public class AboutActivity extends Activity {

	private Button btn_bar_back;
	private TextView tv_app_name, tv_version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// All three ids must exist in activity_about, since the listener and setText calls below
		// use the views without a null check.
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		tv_app_name = (TextView) findViewById(R.id.tv_app_name);
		tv_version = (TextView) findViewById(R.id.tv_version);

		btn_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_app_name.setText(R.string.app_name);
		// 版本号取自安装包
		tv_version.setText("版本 " + Util.GetVersion(this));
	}

}
