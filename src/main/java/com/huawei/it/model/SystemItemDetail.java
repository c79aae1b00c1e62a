/*
 * A serializable bean with string fields for the project, contract, site, download time, item,
 * quantity and serial number, plus an int flag and a double difference, each read and written
 * through a plain getter and setter with no checks or conversion.
 */
package com.huawei.it.model;

import java.io.Serializable;

/**
 * One item of a site's system inventory (row of system_detail_t), with its matching flag and difference.
 */
public class SystemItemDetail implements Serializable {
	/**
	 * Fixed version id, so serialized copies still read after compatible changes such as adding
	 * fields; changing a field's type breaks reading old data.
	 */
	private static final long serialVersionUID = 1L;

	private String projectName;
	private String projectCode;
	private String contractNo;
	private String siteId;
	private String downloadTime;
	private String item;
	/**
	 * Held as text, so anything numeric done with it has to parse it first.
	 */
	private String qty;
	private String serialNo;
	private String cesSiteId;
	/**
	 * Stays 0 until set.
	 */
	private int flag;
	/**
	 * Stays 0.0 until set.
	 */
	private double difference;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectCode() {
		return projectCode;
	}

	public void setProjectCode(String projectCode) {
		this.projectCode = projectCode;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(String downloadTime) {
		this.downloadTime = downloadTime;
	}

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getCesSiteId() {
		return cesSiteId;
	}

	public void setCesSiteId(String cesSiteId) {
		this.cesSiteId = cesSiteId;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public double getDifference() {
		return difference;
	}

	public void setDifference(double difference) {
		this.difference = difference;
	}

}
