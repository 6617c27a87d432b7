/*
 * Concrete Response carrying a list of VehicheMonitor readings; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetVehicheMonitorListResponse extends Response<List<VehicheMonitor>>{

}
