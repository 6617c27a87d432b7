/*
 * Concrete Response whose payload is a single AccessToken; it adds no members.
 */
package com.fenvoria.vehiclemanager.bean;

public class LoginResponse extends Response<AccessToken> {

}
