/*
 * Concrete Response carrying a list of IdentityInfo entries; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetIdentityListResponse extends Response<List<IdentityInfo>> {

}
