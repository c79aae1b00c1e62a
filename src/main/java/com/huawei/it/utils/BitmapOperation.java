/*
 * Finds the image in AppConfig.ITEM_IAMG whose file name starts with the given 8-character item
 * code and returns a scaled copy. Type 0 fits the longer side to 60 pixels; any other type fits it
 * to the screen width minus 20. Null is returned for an empty item, a missing directory or no
 * match.
 */
package com.huawei.it.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.huawei.it.model.AppConfig;

import java.io.File;

public class BitmapOperation {
	public static Bitmap Thumbnail(String item, int type, Context cxt) {
		Bitmap bitmap;
		String fileName = getItemName(item);
		if (fileName == null) {
			return null;
		}
		String path = AppConfig.ITEM_IAMG + File.separator + fileName;
		File f = new File(path);
		if (f.exists()) {

			BitmapFactory.Options option = new BitmapFactory.Options();
			// Full pixels are decoded, not just bounds, because the bitmap is copied and scaled
			// below.
			option.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, option);

			int srcWidth = bitmap.getWidth();
			int srcHeight = bitmap.getHeight();
			int maxWidth;
			if (type == 0) {

				maxWidth = 60;
			} else {
				WindowManager wm = (WindowManager) cxt
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(outMetrics);
				int previewWidth = outMetrics.widthPixels - 20;
				maxWidth = previewWidth;

			}
			// Scaling uses the longer side, so a 120x80 image with type 0 gets 60/120 = 0.5 and
			// becomes 60x40; smaller images are enlarged.
			float scaleWidth = 1.0f;
			if (srcWidth > srcHeight)
				scaleWidth = (float) maxWidth / srcWidth;
			else
				scaleWidth = (float) maxWidth / srcHeight;
			// 缩放
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleWidth);
			// 创建新的图片
			Bitmap reSizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth,
					srcHeight, matrix, false);
			// The full-size source is recycled once the scaled copy exists, and only the copy is
			// returned.
			bitmap.recycle();
			return reSizeBitmap;
		}
		return null;
	}

	private static String getItemName(String item) {
		String name;
		if (item == null || "".equals(item)) {
			return null;
		}
		String path = AppConfig.ITEM_IAMG;
		File f = new File(path);
		if (f.exists()) {
			String[] files = f.list();
			for (int i = 0; i < files.length; i++) {
				name = files[i];
				// Only the first eight characters of each file name are compared, and the first
				// match in list order wins.
				String temp = name.substring(0, 8);
				if (item.equals(temp)) {
					return name;
				}
			}
		} else {
			return null;
		}
		return null;

	}

}
