/*
 * Shows the photos attached to one fuel record, named by the "oil_id" extra, as 150x150 thumbnails
 * in a horizontal list. The record is loaded through OilService and its attachments' file paths
 * are copied into a list in order. Tapping a thumbnail opens ImageViewerActivity with that path as
 * "image_path".
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.fenvoria.vehiclemanager.db.bean.OilAttachment;
import com.fenvoria.vehiclemanager.db.service.OilService;
import com.fenvoria.vehiclemanager.view.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 加油记录的附件照片：Bundle中"oil_id"对应记录的本地照片，点击查看大图
 */
public class FuelAttachmentActivity extends Activity {

	private Activity mActivity;
	private Button btn_bar_back;
	private HorizontalListView hlv_photos;
	private OilService mOilService;
	/**
	 * Local file paths of the record's photos, in the order of its attachment collection.
	 */
	private List<String> mAttachmentPathList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_attachment);
		mActivity = this;
		mOilService = new OilService(mActivity);

		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		hlv_photos = (HorizontalListView) findViewById(R.id.hlv_photos);

		btn_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The caller must put an "oil_id" extra; getExtras() returns null when the intent carries
		// no extras.
		String oil_id = getIntent().getExtras().getString("oil_id");
		for (OilAttachment oa : mOilService.getOilById(oil_id).getOilAttachmentList()) {
			mAttachmentPathList.add(oa.getOil_attachment_path());
		}
		hlv_photos.setAdapter(new HorizontalListViewAdapter(mActivity, mAttachmentPathList));
	}

	public class HorizontalListViewAdapter extends BaseAdapter {

		private Context mContext;
		private List<String> mPaths;
		private LayoutInflater mInflater;

		public HorizontalListViewAdapter(Context context, List<String> paths) {
			this.mContext = context;
			mPaths = paths;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the path.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.horizontal_list_item, null);
				holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// decodeFile gives null for a missing file, and the thumbnail is then empty.
			Bitmap bitmap = BitmapFactory.decodeFile(mPaths.get(position));
			// extractThumbnail scales and keeps the centre: a 4000x3000 photo is scaled until its
			// short side is 150 (200x150), and the middle 150x150 is kept.
			holder.iv_photo.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap, 150, 150));

			// Reset on every bind, with position captured as final, so a recycled view opens the
			// photo it shows now.
			holder.iv_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, ImageViewerActivity.class);
					Bundle b = new Bundle();
					// The path is handed over in a Bundle under "image_path".
					b.putString("image_path", mPaths.get(position));
					intent.putExtras(b);
					startActivity(intent);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_photo;
		}
	}
}
