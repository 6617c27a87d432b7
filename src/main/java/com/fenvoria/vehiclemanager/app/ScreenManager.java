/*
 * Declares an empty class with no fields or methods.
 */
package com.fenvoria.vehiclemanager.app;

public class ScreenManager {
}
