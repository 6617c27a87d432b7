package com.fenvoria.vehiclemanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Shows one of the tab fragments in a container, switched by a RadioGroup whose children are in
 * the fragments' order. Fragment 0 is shown at once; the others are added the first time their tab
 * is checked and hidden when another tab is.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<Fragment> fragments;
	private RadioGroup rgs;
	private FragmentActivity fragmentActivity;
	private int fragmentContentId;
	private int currentTab = 0;
	/** Which fragments have been added (their transactions may still be pending). */
	private boolean[] added;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId,
			RadioGroup rgs) {
		this.fragmentActivity = fragmentActivity;
		this.fragments = fragments;
		this.fragmentContentId = fragmentContentId;
		this.rgs = rgs;
		added = new boolean[fragments.size()];
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		ft.add(fragmentContentId, fragments.get(0));
		ft.commit();
		added[0] = true;
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		for (int index = 0; index < rgs.getChildCount() && index < fragments.size(); index++) {
			if (rgs.getChildAt(index).getId() == checkedId) {
				if (index != currentTab) {
					showTab(index);
					if (onRgsExtraCheckedChangedListener != null) {
						onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, index);
					}
					// A fragment shown again gets no onResume from the system; it reloads here,
					// after the listener above has marked it active.
					Fragment fragment = fragments.get(index);
					if (fragment.isResumed()) {
						fragment.onResume();
					}
				}
				return;
			}
		}
	}

	/** Hides the current fragment and shows the one at index, adding it the first time. */
	private void showTab(int index) {
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		ft.hide(fragments.get(currentTab));
		Fragment fragment = fragments.get(index);
		if (added[index]) {
			ft.show(fragment);
		} else {
			ft.add(fragmentContentId, fragment);
			added[index] = true;
		}
		ft.commit();
		currentTab = index;
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	/**
	 * Told of each tab switch, after the fragments are switched.
	 */
	public interface OnRgsExtraCheckedChangedListener {
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
