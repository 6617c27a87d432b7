/*
 * Concrete Response carrying a list of OrgMessageInfo records; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetOrgMessageListResponse extends Response<List<OrgMessageInfo>>{

}
