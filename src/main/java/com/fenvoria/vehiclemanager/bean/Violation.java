/*
 * Plain holder for one traffic violation. It has no ORMLite annotations, so it is not mapped to a
 * table; its fields are filled and read only through the getters and setters. ViolationInfo groups
 * a list of these under one vehicle ID.
 */
package com.fenvoria.vehiclemanager.bean;

/**
 * 违章实体类
 */
public class Violation {
    private String violation_id;// 违章ID
    /**
     * The time is kept as text exactly as given, and nothing here parses or checks its format.
     */
    private String violation_time;// 违章时间
    private String violation_address;// 违章地点
    private String violation_reason;// 违章原因
    /**
     * Points are stored as a double rather than an integer, so a value such as 1.5 is kept as
     * given.
     */
    private double violation_score;// 扣分
    private double violation_money;// 罚款

    public String getViolation_id() {
        return violation_id;
    }

    public void setViolation_id(String violation_id) {
        this.violation_id = violation_id;
    }

    public String getViolation_time() {
        return violation_time;
    }

    public void setViolation_time(String violation_time) {
        this.violation_time = violation_time;
    }

    public String getViolation_address() {
        return violation_address;
    }

    public void setViolation_address(String violation_address) {
        this.violation_address = violation_address;
    }

    public String getViolation_reason() {
        return violation_reason;
    }

    public void setViolation_reason(String violation_reason) {
        this.violation_reason = violation_reason;
    }

    public double getViolation_score() {
        return violation_score;
    }

    public void setViolation_score(double violation_score) {
        this.violation_score = violation_score;
    }

    public double getViolation_money() {
        return violation_money;
    }

    public void setViolation_money(double violation_money) {
        this.violation_money = violation_money;
    }
}
