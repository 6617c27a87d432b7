package com.fenvoria.vehiclemanager.bean;

import java.util.List;

/**
 * 通过工号获取人员服务信息
 */
public class GetOrgByNoResponse extends Response<List<OrgSearchInfo>> {

}
