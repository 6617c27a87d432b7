/*
 * Concrete Response carrying a list of VehicleInfo records; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetVehicleListResponse extends Response<List<VehicleInfo>>{

}
