/*
 * Full-screen page viewer that loads the address from the intent extra "web_url" into a WebView
 * with JavaScript on, keeps followed links inside that view, and finishes the activity when the
 * bar's back button is tapped.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows the page of the "web_url" extra (the url of an org message); links open in the same view.
 */
public class WebView_Test extends Activity {

	private Button btn_bar_back;
	private WebView web_view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vebview);

		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		web_view = (WebView) findViewById(R.id.web_view);

		btn_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		web_view.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本页打开
		web_view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true tells the WebView the app has handled the link itself, after
				// loading it into the same view.
				return true;
			}
		});
		web_view.loadUrl(getIntent().getStringExtra("web_url"));
	}

}
