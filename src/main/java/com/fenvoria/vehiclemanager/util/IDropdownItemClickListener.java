/*
 * Callback for a chosen dropdown entry, receiving its text and its list position.
 */
package com.fenvoria.vehiclemanager.util;

public interface IDropdownItemClickListener {
    void onItemClick(String title, int id);
}
