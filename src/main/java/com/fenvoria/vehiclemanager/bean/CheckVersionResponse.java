/*
 * Concrete Response whose payload is a single VersionInfo; it adds no members.
 */
package com.fenvoria.vehiclemanager.bean;

public class CheckVersionResponse extends Response<VersionInfo>{

}
