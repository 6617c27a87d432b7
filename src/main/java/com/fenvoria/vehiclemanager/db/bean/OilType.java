/*
 * ORMLite mapping for the oil_type table, a per-account list of fuel type names. Equality and
 * hashing use only oil_type_id, so objects from different queries for the same row compare equal
 * and can be used in sets or as map keys.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 快照表（油类）
 *
 */
@DatabaseTable(tableName = "oil_type")
public class OilType {

    @DatabaseField(id = true)
    private String  oil_type_id;

    @DatabaseField
    private String  login_name;//用户账户

    @DatabaseField
    private String  oil_type_name;//油类名称（93#）

    @DatabaseField
    private String  update_time;//更新时间

    public String getOil_type_id() {
        return oil_type_id;
    }

    public void setOil_type_id(String oil_type_id) {
        this.oil_type_id = oil_type_id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getOil_type_name() {
        return oil_type_name;
    }

    public void setOil_type_name(String oil_type_name) {
        this.oil_type_name = oil_type_name;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        // Object must not be null and must be of this class.
        if (!(o instanceof OilType)) {
            return false;
        }

        OilType other = (OilType) o;
        // Only the ID is compared: two OilType objects with ID "a" but different names are equal.
        // This instance's ID must not be null, or the call throws NullPointerException.
        if (!oil_type_id.equals(other.oil_type_id))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the ID alone to match equals; it also needs a non-null ID.
        return oil_type_id.hashCode();
    }
}
