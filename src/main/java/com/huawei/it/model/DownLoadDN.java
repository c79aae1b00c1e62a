/*
 * Holds one unsigned DN for a site, with a flag for whether the user has checked it in a list. It
 * is a plain bean with no logic. The strings stay null until they are set, unlike SiteDetail,
 * where they start as "".
 */
package com.huawei.it.model;

/**
 * One unsigned DN of a site (row of down_dn_t), with its check state in the DN list.
 */
public class DownLoadDN {
	private String projectName;
	private String projectCode;
	private String contractNo;
	private String siteId;
	private String cesSiteId;
	private String dnNo;
	private String rad;
	private String headerId;
	private String inventoryCode;
	/**
	 * Both int flags start at 0; nothing in this class gives meaning to their values.
	 */
	private int flag;
	private int queryFlag;
	/**
	 * Starts false, so a newly built DN is unchecked until setSelect(true) is called.
	 */
	private boolean select;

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

	public String getCesSiteId() {
		return cesSiteId;
	}

	public void setCesSiteId(String cesSiteId) {
		this.cesSiteId = cesSiteId;
	}

	public String getDnNo() {
		return dnNo;
	}

	public void setDnNo(String dnNo) {
		this.dnNo = dnNo;
	}

	public String getRad() {
		return rad;
	}

	public void setRad(String rad) {
		this.rad = rad;
	}

	public String getHeaderId() {
		return headerId;
	}

	public void setHeaderId(String headerId) {
		this.headerId = headerId;
	}

	public String getInventoryCode() {
		return inventoryCode;
	}

	public void setInventoryCode(String inventoryCode) {
		this.inventoryCode = inventoryCode;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getQueryFlag() {
		return queryFlag;
	}

	public void setQueryFlag(int queryFlag) {
		this.queryFlag = queryFlag;
	}

	public boolean isSelect() {
		return select;
	}

	/**
	 * Only this field is UI state; the others mirror the stored row.
	 */
	public void setSelect(boolean select) {
		this.select = select;
	}

}
