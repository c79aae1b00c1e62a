/*
 * Builds the server endpoint URLs used by the rest of the library. Most of them join the proxy
 * base from MPUtility.getProxy with either the "/m/uniportal/service" path or the "/m/Service"
 * path, chosen by Commons.isUniportal. The upload and insight URLs use fixed hosts and ignore the
 * proxy.
 */
package com.huawei.mjet.common;

import android.content.Context;

import com.huawei.mjet.utility.MPUtility;

public class ServiceUrl {

	public static String getLoginUrl(Context context){
		
		String pServer = MPUtility.getProxy(context);
		String loginUrl = "";
		if(Commons.isUniportal(context)){
			// The trailing "?" lets callers append query parameters directly. For example, a proxy
			// base P gives P + "/m/uniportal/service/LoginServlet?".
			loginUrl = pServer + "/m/uniportal/service/LoginServlet?";
		}else{
			loginUrl = pServer + "/m/Service/LoginServlet?";
		}
		return loginUrl;
	}
	
	public static String getUpgradeUrl(Context context){
		
		String pServer = MPUtility.getProxy(context);
		String upgradeUrl = "";
		if(Commons.isUniportal(context)) {
			// Unlike the login and contact URLs, this one has no trailing "?".
			upgradeUrl = pServer + "/m/uniportal/service/VersionServlet";
		}else {
			upgradeUrl = pServer + "/m/Service/VersionServlet";
		}
		return upgradeUrl;
	}
	
	
	/**
	 * 绑定发送验证码
	 */
	public static String getBindDivUrl(Context context){
		
		String pServer = MPUtility.getProxy(context);
		String bindUrl = "";
		if(Commons.isUniportal(context)) {
			bindUrl = pServer + "/m/uniportal/service/ContactServlet?";
		}else {
			bindUrl = pServer + "/m/Service/ContactServlet?";
		}
		return bindUrl;
	}

	/**
	 * 用户反馈
	 */
	public static String getFeedbackUrl(Context context){
		
		String pServer = MPUtility.getProxy(context);
		String feedbackUrl = "";
		if(Commons.isUniportal(context)) {
			feedbackUrl = pServer + "/m/uniportal/service/ItonlineServlet";
		}else {
			feedbackUrl = pServer + "/m/Service/ItonlineServlet";
		}
		return feedbackUrl;
	}
	
	/**
	 * 获取上传Token信息url
	 */
	public static String getUploadTokenUrl(Context context){
		String pServer = MPUtility.getProxy(context);
		String uploadTokenUrl = "";
		if(Commons.isUniportal(context)){
			// The query string is fixed, so the method name is part of the returned URL.
			uploadTokenUrl = pServer+"/m/uniportal/service/MEAPServlet?method=getSOAToken";
		}else{
			uploadTokenUrl = pServer+"/m/Service/MEAPServlet?method=getSOAToken";
		}
		return uploadTokenUrl;
	}
	
	/**
	 * 文件上传
	 */
	public static String getUploadUrl(Context context){
		
		String uploadUrl = "";
		if(Commons.isUniportal(context)){
			// Both branches return the same address, so the result does not depend on the mode.
			uploadUrl = "http://edoc-alpha.example/edoc/medm/rest/public/soamedmdocument/upload";
		}else{
			uploadUrl = "http://edoc-alpha.example/edoc/medm/rest/public/soamedmdocument/upload";
		}
		return uploadUrl;
	}
	
	/**
	 * 洞察
	 */
	public static String getInsightUrl(Context context){
		String insightUrl = "";
		if(Commons.isUniportal(context)){
			// Only this URL changes its host by mode, and the proxy setting plays no part.
			insightUrl = "http://app.example/ws/ibehavior/transmit/sensor?Log=1&app_name=w3_1&dr=w3Android";
		}else{
			insightUrl = "http://w3-beta.example/ws/ibehavior/transmit/sensor?Log=1&app_name=w3_1&dr=w3Android";
		}
		
		return insightUrl;
	}
}
