/*
 * Concrete Response whose payload is a single TaskInfo; it adds no members.
 */
package com.fenvoria.vehiclemanager.bean;

public class GetTaskDetailResponse extends Response<TaskInfo>{

}
