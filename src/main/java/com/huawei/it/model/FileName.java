/*
 * Holds the header of one subcontractor count report. It is a serializable bean with no logic. The
 * date and audit fields are kept as text, and no format is checked here.
 */
package com.huawei.it.model;

import java.io.Serializable;

/**
 * Header of one subcontractor count report (row of filename_t).
 */
public class FileName implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String subContractor;
	private String wareHouse;
	/**
	 * Kept as a String; this class neither parses nor validates it.
	 */
	private String date;
	private String createBy;
	private String creationDate;
	private String lastUpdateBy;
	private String lastUpdateDate;

	/**
	 * Only a setter is declared for id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getSubContractor() {
		return subContractor;
	}

	public void setSubContractor(String subContractor) {
		this.subContractor = subContractor;
	}

	public String getWareHouse() {
		return wareHouse;
	}

	public void setWareHouse(String wareHouse) {
		this.wareHouse = wareHouse;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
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

}
