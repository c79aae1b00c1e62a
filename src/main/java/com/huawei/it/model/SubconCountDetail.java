/*
 * Holds one row of a subcontractor count report. Besides the usual getters and setters, getField()
 * lets a caller read any property by its name. The names are matched exactly, with case, and "ID"
 * is accepted as well as "id".
 */
package com.huawei.it.model;

import java.io.Serializable;

/**
 * One row of a subcontractor count report (row of subcon_count_detail_t).
 */
public class SubconCountDetail implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable across rebuilds while the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String contractNo;
	private String boxName;
	private String cl;
	private String boxNo;
	private String sn;
	private String item;
	/**
	 * Kept as text, so no numeric check is made on it.
	 */
	private String qty;
	private String dn;
	private String fileName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public String getBoxName() {
		return boxName;
	}

	public void setBoxName(String boxName) {
		this.boxName = boxName;
	}

	public String getCl() {
		return cl;
	}

	public void setCl(String cl) {
		this.cl = cl;
	}

	public String getBoxNo() {
		return boxNo;
	}

	public void setBoxNo(String boxNo) {
		this.boxNo = boxNo;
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

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	// Value of the property named by fieldName (the export passes "ID" for id); null for an unknown name.
	public Object getField(String fieldName) {
		// A switch on a String throws NullPointerException for a null fieldName. Matching is
		// case-sensitive: getField("qty") returns qty but getField("Qty") returns null.
		switch (fieldName) {
		case "ID":
		case "id":
			// The int is returned boxed as an Integer; every other case returns a String or null.
			return id;
		case "contractNo":
			return contractNo;
		case "boxName":
			return boxName;
		case "cl":
			return cl;
		case "boxNo":
			return boxNo;
		case "sn":
			return sn;
		case "item":
			return item;
		case "qty":
			return qty;
		case "dn":
			return dn;
		case "fileName":
			return fileName;
		default:
			// An unknown name returns null, the same as a known field that is still unset, so a
			// caller cannot tell the two apart.
			return null;
		}
	}

}
