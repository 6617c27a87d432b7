package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 里程表（同时是 getMileByMonth 返回的 mil_month_list 条目，字段名即 JSON 键）
 *
 */
@DatabaseTable(tableName = "mileage")
public class Mileage {

	@DatabaseField(id = true)
	private String mileage_id;//里程ID

	@DatabaseField
	private String org_id;//组织ID

	@DatabaseField
	private String vehicle_id;//车ID

	@DatabaseField
	private String vehicle_no;//车牌号

	@DatabaseField
	private String mileage;//里程

	@DatabaseField
	private String location;//位置

	@DatabaseField
	private String date;//日期 yyyy-MM-dd

	public String getMileage() {
		return mileage;
	}

	public String getDate() {
		return date;
	}
}
