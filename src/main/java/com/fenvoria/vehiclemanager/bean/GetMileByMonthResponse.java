/*
 * Concrete Response carrying a list of MonthMeliInfo entries; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetMileByMonthResponse extends Response<List<MonthMeliInfo>>{

}
