/*
 * Concrete Response carrying a list of OrgInfo entries; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetOrgListResponse extends Response<List<OrgInfo>>{

}
