/*
 * Holds one count record of a site as a plain bean. Most fields are text, and they stay null until
 * set. The two int fields start at 0, and site_id and site_detail_t_id keep their column-style
 * names in their getters and setters.
 */
package com.huawei.it.model;

import java.io.Serializable;

/**
 * One count record of a site (row of site_count_detail_t).
 */
public class SiteCountDetail implements Serializable {
	private int id;
	private String sn;
	private String item;
	/**
	 * qty is kept as text, so no number is checked or parsed in this class.
	 */
	private String qty;
	private String modelName;
	private String unit;
	private String memo;
	private String site_id;
	private String description;
	/**
	 * An int, unlike the String site_id; it reads as 0 until set.
	 */
	private int site_detail_t_id;
	/**
	 * Stored as given; this class sets no format.
	 */
	private String countTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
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

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getSite_id() {
		return site_id;
	}

	public void setSite_id(String site_id) {
		this.site_id = site_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSite_detail_t_id() {
		return site_detail_t_id;
	}

	public void setSite_detail_t_id(int site_detail_t_id) {
		this.site_detail_t_id = site_detail_t_id;
	}

	public String getCountTime() {
		return countTime;
	}

	public void setCountTime(String countTime) {
		this.countTime = countTime;
	}

}
