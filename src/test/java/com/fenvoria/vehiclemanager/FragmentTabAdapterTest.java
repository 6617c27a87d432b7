/*
 * Drives FragmentTabAdapter inside a bare FragmentActivity with three radio buttons and three
 * TabFragment instances, then checks which fragment is visible after each check change. The test's
 * listener sets each fragment's actived flag so that only the chosen tab counts a load when
 * resumed, which shows how often each fragment comes back to the front. Main-looper idling after
 * each change lets pending main-thread work finish before visibility is asserted.
 */
package com.fenvoria.vehiclemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentTabAdapterTest {

	/** Loads in onResume only while active, like the tab fragments. */
	public static class TabFragment extends Fragment {
		/**
		 * Set by the test, never by the fragment: true only for the tab the listener last chose,
		 * and for tab 0 at the start.
		 */
		boolean actived;
		/**
		 * Counts only resumes that happen while actived; the final checks expect 2 for tab 0 and 1
		 * for tab 2.
		 */
		int loads;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new TextView(getActivity());
		}

		@Override
		public void onResume() {
			super.onResume();
			if (actived) {
				loads++;
			}
		}
	}

	@Test
	public void checkingATabShowsItsFragmentAndReloadsItAfterTheListener() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		FrameLayout content = new FrameLayout(activity);
		// 1000 is the container id passed to the adapter, so the fragments are placed in this
		// frame.
		content.setId(1000);
		final RadioGroup rgs = new RadioGroup(activity);
		RadioButton[] buttons = new RadioButton[3];
		final List<Fragment> fragments = new ArrayList<Fragment>();
		for (int i = 0; i < 3; i++) {
			buttons[i] = new RadioButton(activity);
			// Ids 2000 + i let the listener match checkedId to index; button 2 has id 2002.
			buttons[i].setId(2000 + i);
			rgs.addView(buttons[i]);
			fragments.add(new TabFragment());
		}
		root.addView(rgs);
		root.addView(content);
		activity.setContentView(root);
		// Checked before the adapter exists, so tab 0 is the starting tab; it is marked actived by
		// hand because no listener is set yet.
		buttons[0].setChecked(true);
		((TabFragment) fragments.get(0)).actived = true;

		final List<Integer> indexes = new ArrayList<Integer>();
		FragmentTabAdapter tabAdapter = new FragmentTabAdapter(activity, fragments, 1000, rgs);
		tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {
			@Override
			public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {
				assertEquals(rgs, radioGroup);
				assertEquals(2000 + index, checkedId);
				indexes.add(index);
				for (int i = 0; i < 3; i++) {
					((TabFragment) fragments.get(i)).actived = i == index;
				}
			}
		});
		// Lets the adapter show fragment 0 first; no listener call happens here, since indexes
		// ends as [2, 0].
		idle();
		assertVisible(fragments, 0);

		buttons[2].setChecked(true);
		idle();
		assertVisible(fragments, 2);
		// Tab 1 was never chosen, so it is never added.
		assertFalse(fragments.get(1).isAdded());

		buttons[0].performClick();
		idle();
		assertVisible(fragments, 0);
		assertEquals("[2, 0]", indexes.toString());
		// Tab 0 loaded when first resumed and again when shown again; tab 2 once, when added.
		assertEquals(2, ((TabFragment) fragments.get(0)).loads);
		assertEquals(1, ((TabFragment) fragments.get(2)).loads);
	}

	/**
	 * Exactly the fragment at index may report isVisible, and its view must also be shown on
	 * screen.
	 */
	private static void assertVisible(List<Fragment> fragments, int index) {
		for (int i = 0; i < fragments.size(); i++) {
			assertEquals("fragment " + i, i == index, fragments.get(i).isVisible());
		}
		assertTrue(fragments.get(index).getView().isShown());
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
