/*
 * Public fields hold a nullable Integer id and the text content; the no-argument constructor lets
 * reflective mapping build instances.
 */
package com.huawei.mjet.insight;

/** One row of mjet_tb_insight_datas. */
public class InsightItem {

	public Integer c_id;
	public String content;

	public InsightItem() {
	}

	public InsightItem(String content) {
		this.content = content;
	}

	public Integer getC_id() {
		return c_id;
	}

	public String getContent() {
		return content;
	}
}
