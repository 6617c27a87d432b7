/*
 * Concrete Response carrying a list of ViolationInfo entries; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetViolationListResponse  extends Response<List<ViolationInfo>>{

}
