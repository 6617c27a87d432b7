/*
 * Generic reply wrapper whose data field takes the type T chosen at each call site.
 */
package com.fenvoria.vehiclemanager.bean;

/**
 * 服务器应答：code 为 "200" 时成功，msg 为提示信息，data 为各接口的数据。
 */
public class Response<T> {
	private String code;
	private String msg;
	private T data;

	public String getCode() {
		return code;
	}
	public String getMsg() {
		return msg;
	}
	public T getData() {
		return data;
	}
}
