/*
 * Declares the app's JPUSH_MESSAGE custom permission name as a string constant.
 */
package com.fenvoria.vehiclemanager;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.fenvoria.vehiclemanager.permission.JPUSH_MESSAGE";
    }
}
