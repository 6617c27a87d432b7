/*
 * ORMLite mapping for the oil_attachment table, with one photo per row, each tied to one Oil
 * record. The image's relative path and its local absolute path are kept side by side.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 加油图片表
 *
 */
@DatabaseTable(tableName = "oil_attachment")
public class OilAttachment {

    @DatabaseField(id = true)//加油图片ID
    private String  oil_attachment_id;

    /**
     * The Oil's ID is stored in oil_id, which cannot be null. These rows are what fill
     * Oil.oilAttachmentList, and auto-refresh loads the full Oil on read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true,  columnName="oil_id", canBeNull = false)
    private Oil oil;//加油纪录

    @DatabaseField
    private String  oil_attachment_url;//图片相对路径

    @DatabaseField
    private String  oil_attachment_path;//相片本地绝对路径


    public String getOil_attachment_id() {
        return oil_attachment_id;
    }

    public void setOil_attachment_id(String oil_attachment_id) {
        this.oil_attachment_id = oil_attachment_id;
    }

    public Oil getOil() {
        return oil;
    }

    public void setOil(Oil oil) {
        this.oil = oil;
    }

    public String getOil_attachment_url() {
        return oil_attachment_url;
    }

    public void setOil_attachment_url(String oil_attachment_url) {
        this.oil_attachment_url = oil_attachment_url;
    }

    public String getOil_attachment_path() {
        return oil_attachment_path;
    }

    public void setOil_attachment_path(String oil_attachment_path) {
        this.oil_attachment_path = oil_attachment_path;
    }
}
