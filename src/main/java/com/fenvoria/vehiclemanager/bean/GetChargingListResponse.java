/*
 * Concrete Response whose payload is a list of Station objects from the map package.
 */
package com.fenvoria.vehiclemanager.bean;

import com.fenvoria.vehiclemanager.map.Station;

import java.util.List;

public class GetChargingListResponse extends Response<List<Station>> {

}
