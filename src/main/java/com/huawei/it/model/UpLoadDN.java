/*
 * Serializable holder for the signing details of a DN upload: memo, date, DN number, sign number
 * and signer, kept as strings with plain getters and setters.
 */
package com.huawei.it.model;

import java.io.Serializable;

public class UpLoadDN implements Serializable {
	/**
	 * A fixed id keeps serialized instances readable after changes to the class that leave the
	 * fields compatible.
	 */
	private static final long serialVersionUID = 437292521852874995L;

	private String signMemo;
	private String signDate;
	private String dnNo;
	private String signNo;
	private String signBy;

	public String getSignMemo() {
		return signMemo;
	}

	public void setSignMemo(String signMemo) {
		this.signMemo = signMemo;
	}

	public String getSignDate() {
		return signDate;
	}

	public void setSignDate(String signDate) {
		this.signDate = signDate;
	}

	public String getDnNo() {
		return dnNo;
	}

	public void setDnNo(String dnNo) {
		this.dnNo = dnNo;
	}

	public String getSignNo() {
		return signNo;
	}

	public void setSignNo(String signNo) {
		this.signNo = signNo;
	}

	public String getSignBy() {
		return signBy;
	}

	public void setSignBy(String signBy) {
		this.signBy = signBy;
	}

}
