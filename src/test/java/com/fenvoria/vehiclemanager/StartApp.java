/*
 * Boots the login screen under Robolectric with native graphics and reports what it shows. It asks
 * the test support for the server and prints that server's base URL. It then builds ActivityLogin
 * through its whole start-up, walks the decor view to print the visible text, and renders the same
 * tree into a 1080×1920 PNG. print only reads views, so the screenshot steps that follow draw the
 * same tree it printed.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of the README's start command: starts the replacement server, lets Robolectric boot
 * app.App and the launcher ActivityLogin against it, prints what the screen shows and writes it to
 * target/start-screen.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("服务器: " + AppTestSupport.server().baseUrl());
		Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		View root = login.getWindow().getDecorView();
		System.out.println("屏幕: " + login.getClass().getSimpleName());
		print(root);
		// The decor view is never attached to a real window here, so it is measured at exactly
		// 1080×1920 and laid out by hand. Without this it would have zero size and draw nothing.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, so the target folder must already exist
		// there or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("截图: target/start-screen.png");
	}

	/**
	 * Depth-first walk that skips any view that is not VISIBLE, together with its whole subtree.
	 * EditText is tested first because it is also a TextView: a field prints its hint, and other
	 * TextViews print only non-empty text.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			System.out.println("  [输入框] " + ((EditText) v).getHint());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
