/*
 * Loads images and files from URLs and writes them where other apps can reach them. The bitmap
 * loader decodes and can shrink through scaleBitmap. The downloader copies raw bytes into the
 * external cache. The gallery saver writes a JPEG into the shared Pictures folder and tells the
 * media scanner about it. Failures are logged, never thrown, so callers see only a null bitmap, a
 * missing or partial file, or nothing at all.
 */
package com.xq.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Util {

	private static String TAG = "=======Util======";

	/**
	 * Loads the image at url (http(s) or file:); a size above 0 scales it so that its longer side
	 * is size. Null when it can't be read.
	 */
	public static Bitmap getBitmap(Context context, String url, int size) {
		try (InputStream in = new URL(url).openStream()) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream gives null for data that isn't an image, and that null is returned
			// unscaled; a size of 0 or below keeps the original dimensions.
			return size > 0 && bitmap != null ? scaleBitmap(bitmap, size) : bitmap;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	// 按比例缩放，长边为 size；原图不回收
	public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
		// For a 600x300 bitmap and size 300, scale is 0.5, giving 300x150; a size larger than the
		// longer side enlarges instead.
		float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Math.max(1, ...) keeps a very thin side from rounding to 0, which createScaledBitmap
		// rejects with an exception.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/**
	 * Saves what url holds into the app's external cache folder, where other apps can read it.
	 */
	public static File downloadAndCacheFile(Context context, String url) {
		// The name comes from the URL's hashCode, so the same URL always lands in, and overwrites,
		// the same file.
		File file = new File(context.getExternalCacheDir(), "xq_" + Integer.toHexString(url.hashCode()));
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		// The file is returned even after a failure, so it may be empty or partial.
		return file;
	}

	// 保存为 Pictures 目录下的 name.jpg，并通知媒体库扫描，使其出现在相册中
	public static void saveBmp2Gallery(Context context, Bitmap bitmap, String name) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream below
		// fails and is logged.
		dir.mkdirs();
		// A second save under the same name replaces the earlier picture.
		File file = new File(dir, name + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return;
		}
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
	}
}
