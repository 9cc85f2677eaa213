package com.dalvonix.abstracthzwallpapers.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.dalvonix.abstracthzwallpapers.DalvonixApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture cache and small helpers. Pictures are kept in the private files dir under
 * StringUtil.url2Path(url); category covers and the recommended app's icon under the same name
 * with the prefix "cate_", which the clean-up timer and "clear image cache" spare. Every read
 * gives a fresh Bitmap, because callers recycle it.
 */
public class DalvonixTools {

	private static final String CATE = "cate_";

	/**
	 * The cached picture of url, or null when it is not cached.
	 */
	public static Bitmap readImage(Context context, String url) {
		return read(context, StringUtil.url2Path(url));
	}

	/**
	 * Downloads the picture of url into the cache and returns it, or null on failure.
	 */
	public static Bitmap cacheImage(Context context, String url) {
		return cache(context, StringUtil.url2Path(url), url);
	}

	public static Bitmap readCategoryImage(Context context, String url) {
		return read(context, CATE + StringUtil.url2Path(url));
	}

	/**
	 * The cached cover of url, downloaded first when it is not cached yet.
	 */
	public static Bitmap cacheCategoryImage(Context context, String url) {
		Bitmap bitmap = readCategoryImage(context, url);
		return bitmap != null ? bitmap : cache(context, CATE + StringUtil.url2Path(url), url);
	}

	private static Bitmap read(Context context, String name) {
		try {
			FileInputStream fis = context.openFileInput(name);
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	private static Bitmap cache(Context context, String name, String url) {
		if (StringUtil.isNull(url)) {
			return null;
		}
		byte[] data = HttpUtils.download(url);
		if (data == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return null;
		}
		try {
			FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			AWLog.e("cache image err :" + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * The slot of the 2x2 thumbnail grid, which fills the screen, under a tap: 0 top-left, 1
	 * top-right, 2 bottom-left, 3 bottom-right, the order of img?_0..3.
	 */
	public static int get4Position(float x, float y) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int position = x < dm.widthPixels / 2 ? 0 : 1;
		return y < dm.heightPixels / 2 ? position : position + 2;
	}

	/**
	 * Writes the bitmap as a JPEG into the app's folder on external storage and returns its path,
	 * or null on failure.
	 */
	public static String writeBitmap2SDCard(Bitmap bm) {
		File dir = new File(Environment.getExternalStorageDirectory(), DalvonixApp.APPNAME);
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			AWLog.e("write sdcard err :" + e.getMessage());
			return null;
		}
	}

	public static void tolMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
