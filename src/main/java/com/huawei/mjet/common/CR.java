/*
 * Resolves resource ids by name in the application's own package through getIdentifier, with each
 * public method fixing the resource type. An unknown name gives 0, which callers have to check
 * before using the id.
 */
package com.huawei.mjet.common;

import android.content.Context;

/**
 * Looks up resource ids of the application package by name; an unknown name gives 0.
 */
public class CR {

	public static int getLayoutId(Context context, String name) {
		return getId(context, name, "layout");
	}

	public static int getIdId(Context context, String name) {
		return getId(context, name, "id");
	}

	public static int getStringsId(Context context, String name) {
		return getId(context, name, "string");
	}

	public static int getDrawableId(Context context, String name) {
		return getId(context, name, "drawable");
	}

	public static int getAnimId(Context context, String name) {
		return getId(context, name, "anim");
	}

	public static int getColorId(Context context, String name) {
		return getId(context, name, "color");
	}

	/**
	 * The package name comes from the context, so lookups always search the running app's
	 * resources.
	 */
	private static int getId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
