/*
 * Holds one item from the item master list as a serializable bean, with four text fields and no
 * logic.
 */
package com.huawei.it.model;

import java.io.Serializable;

/**
 * One entry of the item master list (row of item_detail_t).
 */
public class ItemDetails implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized copies survive rebuilds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String item;
	private String modelName;
	private String unit;
	private String description;

	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
