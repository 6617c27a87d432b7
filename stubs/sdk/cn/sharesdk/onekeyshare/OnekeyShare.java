// Stand-in for ShareSDK's OnekeyShare (not served by any registry): keeps what the app sets, and show
// hands the title, text and image file to Android's own share chooser.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {

	private String mPlatform;
	private String mTitle;
	private String mText;
	private String mImagePath;
	private boolean mSsoDisabled;

	public void disableSSOWhenAuthorize() {
		mSsoDisabled = true;
	}

	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setText(String text) {
		mText = text;
	}

	/**
	 * @param imagePath a local image file
	 */
	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	/**
	 * Opens the share chooser with an ACTION_SEND of the title and text, and the image file when it
	 * exists.
	 */
	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		send.putExtra(Intent.EXTRA_TEXT, mText);
		if (mImagePath != null && new File(mImagePath).exists()) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
		}
		Intent chooser = Intent.createChooser(send, mTitle);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
