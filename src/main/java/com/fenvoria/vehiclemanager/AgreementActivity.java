/*
 * Shows the agreement page: a WebView loads agreement.html from the app's assets with JavaScript
 * enabled, and the bar's back button closes the activity.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class AgreementActivity extends Activity {
	
	private Button btn_bar_back;
	private WebView wv_agreement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_agreement);
		
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		wv_agreement = (WebView) findViewById(R.id.wv_agreement);
		
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		wv_agreement.getSettings().setJavaScriptEnabled(true);
		wv_agreement.loadUrl("file:///android_asset/agreement.html");
	}

}
