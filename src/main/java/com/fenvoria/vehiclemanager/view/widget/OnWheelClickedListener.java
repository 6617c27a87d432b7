package com.fenvoria.vehiclemanager.view.widget;

/**
 * Wheel item click listener interface.
 * <p>The onItemClick() method called whenever wheel item is clicked:
 * <li> New Wheel position is set
 */
public interface OnWheelClickedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
