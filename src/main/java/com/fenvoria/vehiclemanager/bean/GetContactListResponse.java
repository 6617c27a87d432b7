/*
 * Concrete Response carrying a list of ContactOrg entries; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetContactListResponse extends Response<List<ContactOrg>> {

}
