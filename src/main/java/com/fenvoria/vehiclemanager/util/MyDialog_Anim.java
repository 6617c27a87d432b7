package com.fenvoria.vehiclemanager.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.fenvoria.vehiclemanager.R;

/**
 * Translucent full-width dialog sheet (the invite dialog). Call requestWindowFeature before
 * showDialog, and findViewById after it.
 */
public class MyDialog_Anim extends Dialog {

	public MyDialog_Anim(Context context) {
		super(context, R.style.TransparentDialog);
	}

	/**
	 * Shows the layout across the whole window, moved by x and y.
	 */
	public void showDialog(int layoutResId, int x, int y) {
		setContentView(layoutResId);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.BOTTOM;
		params.x = x;
		params.y = y;
		window.setAttributes(params);
		show();
	}
}
