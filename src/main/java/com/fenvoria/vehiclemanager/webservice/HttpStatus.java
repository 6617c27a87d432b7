/*
 * Holds the request-timeout status as a String, the same type as the listeners' code arguments.
 */
package com.fenvoria.vehiclemanager.webservice;

public class HttpStatus {
    /** 408 */
    public static String REQUEST_TIMEOUT = "408";

}
