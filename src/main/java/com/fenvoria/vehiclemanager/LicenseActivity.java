/*
 * Shows the bundled license image as the background of an image view and frees the bitmap when the
 * activity is destroyed.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class LicenseActivity extends Activity {
	private Button btn_bar_back;//返回按钮
	private ImageView iv_image;//图片显示控件
	private Bitmap bmp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LicenseActivity.this.finish();
			}
		});
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 1 decodes at full resolution, one output pixel for each source pixel.
		opts.inSampleSize = 1;
		bmp = BitmapFactory.decodeResource(getResources(), R.drawable.license, opts);
		BitmapDrawable bmd = new BitmapDrawable(bmp);
		iv_image.setBackgroundDrawable(bmd);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycling frees the bitmap's pixel memory now instead of leaving it for garbage
		// collection; the isRecycled check keeps it from being recycled twice.
		if(!bmp.isRecycled()){
			bmp.recycle();
		}
		bmp = null;
	}
}
