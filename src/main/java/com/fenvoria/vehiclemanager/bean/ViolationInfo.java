/*
 * Pairs one vehicle ID with its Violation objects, with no table mapping. The setter stores the
 * list reference as passed, so later changes to the caller's list show up here.
 */
package com.fenvoria.vehiclemanager.bean;

import java.util.List;

/**
 * 车辆违章信息
 */
public class ViolationInfo {
    private String vehicle_id;
    private List<Violation> violation_list;

    public String getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(String vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public List<Violation> getViolation_list() {
        return violation_list;
    }

    public void setViolation_list(List<Violation> violation_list) {
        this.violation_list = violation_list;
    }
}
