/*
 * Screen with a back button and a switch that turns push messages on or off. The switch starts
 * from the stored preference. Each toggle resumes or stops the push service at once and saves the
 * new state. MainTabActivity reads that saved state on creation to reapply it.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fenvoria.vehiclemanager.app.PreferenceStorage;

public class MessageSettingActivity extends Activity {
	
	private Button btn_bar_back;
	private TextView tv_title;
	private Switch swt_setting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_setting);

		btn_bar_back = (Button) this.findViewById(R.id.btn_bar_back);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		swt_setting = (Switch) this.findViewById(R.id.swt_setting);
		
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageSettingActivity.this.finish();
			}
		});
		
		// The switch is set before the listener is attached, so initialising it does not trigger a
		// resume or stop call.
		swt_setting.setChecked(PreferenceStorage.getIsPushMessageOn());

		
		swt_setting.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if(isChecked) {
					JPushInterface.resumePush(MessageSettingActivity.this.getApplicationContext());
				} else {
					JPushInterface.stopPush(MessageSettingActivity.this.getApplicationContext());
				}
				
				// Saved on every toggle so that MainTabActivity.onCreate can bring push back in
				// line with the preference on its next creation.
				PreferenceStorage.saveIsPushMessageOn(isChecked);
			}
		});

	}

}
