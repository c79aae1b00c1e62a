/*
 * Holds one site as a serializable bean with no logic. The getters return exactly what was stored.
 * The int fields start at 0 and createAutoAdd starts false, so a fresh object reads as status 0
 * and not created until it is set.
 */
package com.huawei.it.model;

import java.io.Serializable;

/**
 * One site (row of site_detail_t). Strings start as "": callers bind them into queries and
 * compare them with "" even when only a few were set (e.g. a temporary site).
 */
public class SiteDetail implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable across rebuilds while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 0 until setId() is called.
	 */
	private int id;
	private String projectName = "";
	private String projectCode = "";
	private String contractNo = "";
	private String siteId = "";
	private String siteName = "";
	private String physicalSiteCode = "";
	private String physicalSiteId = "";
	private String address = "";
	/**
	 * Starts at 0; this class gives no meaning to the values.
	 */
	private int siteStatus;
	private String downloadTime = "";
	private String cesSiteId = "";
	/**
	 * Held as an int, not a boolean, and 0 until set.
	 */
	private int isCreated;
	private String createBy = "";
	private String creationDate = "";
	private String lastUpdateBy = "";
	private String lastUpdateDate = "";
	/**
	 * The only boolean; it starts false.
	 */
	private boolean createAutoAdd;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The setters store the value as given, null included, so the "" start holds only for fields
	 * that were never set.
	 */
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

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getPhysicalSiteCode() {
		return physicalSiteCode;
	}

	public void setPhysicalSiteCode(String physicalSiteCode) {
		this.physicalSiteCode = physicalSiteCode;
	}

	public String getPhysicalSiteId() {
		return physicalSiteId;
	}

	public void setPhysicalSiteId(String physicalSiteId) {
		this.physicalSiteId = physicalSiteId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getSiteStatus() {
		return siteStatus;
	}

	public void setSiteStatus(int siteStatus) {
		this.siteStatus = siteStatus;
	}

	public String getDownloadTime() {
		return downloadTime;
	}

	/**
	 * Kept as text like the other times; no format is checked.
	 */
	public void setDownloadTime(String downloadTime) {
		this.downloadTime = downloadTime;
	}

	public String getCesSiteId() {
		return cesSiteId;
	}

	public void setCesSiteId(String cesSiteId) {
		this.cesSiteId = cesSiteId;
	}

	public int getIsCreated() {
		return isCreated;
	}

	public void setIsCreated(int isCreated) {
		this.isCreated = isCreated;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getLastUpdateBy() {
		return lastUpdateBy;
	}

	public void setLastUpdateBy(String lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	public String getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(String lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public boolean isCreateAutoAdd() {
		return createAutoAdd;
	}

	/**
	 * A plain flag; setting it changes no other field.
	 */
	public void setCreateAutoAdd(boolean createAutoAdd) {
		this.createAutoAdd = createAutoAdd;
	}

}
