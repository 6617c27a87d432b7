/*
 * Concrete Response carrying a list of TaskInfo entries; it has no members of its own.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

public class GetTaskListResponse extends Response<List<TaskInfo>> {

}
