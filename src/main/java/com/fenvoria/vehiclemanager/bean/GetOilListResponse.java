/*
 * Concrete Response carrying a list of OilListItem records; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetOilListResponse extends Response<List<OilListItem>>{

}
