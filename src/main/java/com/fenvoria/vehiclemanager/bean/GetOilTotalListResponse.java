/*
 * Concrete Response carrying a list of OilTotalListItem summaries; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetOilTotalListResponse extends Response<List<OilTotalListItem>>{

}
