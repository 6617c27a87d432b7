/*
 * Shows the eight help drawables as swipeable pages in a ViewPager, with a back button that
 * finishes the activity. HelpPagerAdapter makes each page's ImageView when the pager asks for it
 * and removes the view when the pager drops the page.
 */
package com.fenvoria.vehiclemanager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

/**
 * 帮助：左右滑动的8页帮助图片
 */
public class HelpActivity extends Activity {

	/**
	 * Page order follows this array, and getCount reads its length, so adding a drawable here adds
	 * a page.
	 */
	private static final int[] HELP_PAGES = { R.drawable.help_01, R.drawable.help_02, R.drawable.help_03,
			R.drawable.help_04, R.drawable.help_05, R.drawable.help_06, R.drawable.help_07, R.drawable.help_08 };

	private Button btn_bar_back;
	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		btn_bar_back = (Button) findViewById(R.id.btn_bar_back);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		btn_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		viewPager.setAdapter(new HelpPagerAdapter());
	}

	/**
	 * One ImageView per help picture, built when its page is needed.
	 */
	private class HelpPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return HELP_PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key returned by instantiateItem is the ImageView itself, so an identity
			// check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(HelpActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageResource(HELP_PAGES[position]);
			// The adapter must add the view to the container itself; the pager does not.
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes exactly the view instantiateItem added for this page, so pages swiped far
			// away do not stay in the container.
			container.removeView((View) object);
		}
	}
}
