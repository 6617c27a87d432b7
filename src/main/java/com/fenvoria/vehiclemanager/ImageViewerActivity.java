/*
 * Shows one image decoded from the file path passed in the "image_path" extra, with a back button
 * that finishes the activity.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class ImageViewerActivity extends Activity {
	private Button btn_bar_back;//返回按钮
	private ImageView iv_image;//图片显示控件
	
	private String mPath;//图片路径
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// If the activity is started without extras, mPath stays null.
			mPath = bundle.getString("image_path");
		}
		setContentView(R.layout.activity_image_viewer);
		
		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		
		btn_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ImageViewerActivity.this.finish();
			}
		});
		
		// Decodes the file at full size on the main thread; when BitmapFactory cannot decode it,
		// it returns null and the view gets no image.
		Bitmap bmp = BitmapFactory.decodeFile(mPath);
		iv_image.setImageBitmap(bmp);
	}
}
