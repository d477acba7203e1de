package com.fentanix.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers shared by the screens, AppApi, ImgLoader and HtmlTpl.
 */
public class Util {

	/**
	 * The app's own version code. The server's verCode must be strictly higher to offer an update.
	 */
	public static int verCode = 1;

	/**
	 * Debug log (HTTP bodies from AppApi). Quiet when BuildConfig.DEBUG is false.
	 */
	public static void log(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d("fentanix", msg);
		}
	}

	public static void alert(Context context, String msg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("确定", null);
		alertDialog.show();
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static int dp2px(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * The text as an int, 0 when it is null or not a whole number. Surrounding spaces are
	 * ignored: " 12 " gives 12, "12a" gives 0.
	 */
	public static int intval(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Whole fen as yuan text with two decimals: 1100 gives "11.00", 5 gives "0.05", 0 gives
	 * "0.00" and -250 gives "-2.50". The text is also sent back to the server as a price.
	 */
	public static String getRMB(int fen) {
		return new BigDecimal(fen).movePointLeft(2).toPlainString();
	}

	/**
	 * Unix seconds formatted with a SimpleDateFormat pattern, in the device's time zone.
	 */
	public static String getDate(int timestamp, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(new Date(timestamp * 1000L));
	}

	/**
	 * The power-of-two inSampleSize for a picture whose bounds are in options, so that the decoded
	 * bitmap holds at most maxNumOfPixels pixels and, when minSideLength is not -1, its shorter
	 * side stays at least about minSideLength. -1 turns either limit off. For example, 4000x3000
	 * with maxNumOfPixels 1280*1280 needs at least 2.7, so 4 is returned.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// smallest factor that meets the pixel limit
		int initialSize = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		if (minSideLength != -1) {
			// the largest factor that still keeps the shorter side at minSideLength, unless the
			// pixel limit needs more
			int sideSize = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
			initialSize = Math.max(initialSize, sideSize);
		}
		int sampleSize = 1;
		while (sampleSize < initialSize) {
			sampleSize <<= 1;
		}
		return sampleSize;
	}

	/**
	 * Each file decoded (scaled down to about 1280x1280 pixels worth) and JPEG-compressed at
	 * quality 80. The result has one entry per path, in order; an entry is null when its path is
	 * not a readable picture (such as the picker's trailing "add" entry).
	 */
	public static List<byte[]> compressImages(List<String> files) {
		List<byte[]> byteArray = new ArrayList<byte[]>();
		for (int i = 0; i < files.size(); i++) {
			byte[] bytes = null;
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(files.get(i), opts);
				if (opts.outWidth > 0 && opts.outHeight > 0 && new File(files.get(i)).isFile()) {
					opts.inSampleSize = computeSampleSize(opts, -1, 1280 * 1280);
					opts.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(files.get(i), opts);
					if (bitmap != null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						bitmap.recycle();
						bytes = out.toByteArray();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			byteArray.add(bytes);
		}
		return byteArray;
	}
}
