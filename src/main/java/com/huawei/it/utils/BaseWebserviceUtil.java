package com.huawei.it.utils;

/**
 * WebService业务的基类
 * 
 */
public abstract class BaseWebserviceUtil {

	public abstract void cancel();

	/**
	 * 当登录超时,需要进行自动登录时,显示自动登录对话框
	 */
	protected abstract void showAutoLoginDialog();

	/**
	 * 开始自动登录
	 */
	protected abstract void autoLogin(String response);

	/**
	 * 自动登录失败
	 */
	protected abstract void autoLoginFailed(String response);

	/**
	 * 自动登录成功
	 */
	protected abstract void autoLoginSucceed(String response);

	/**
	 * 显示加载对话框
	 * 
	 * @param dlgText
	 *            Text to show in the LoadingDialog
	 */
	protected abstract void showLoadingDialog(String dlgText);

	/**
	 * 隐藏加载对话框
	 */
	protected abstract void dismissLoadingDialog();

}
