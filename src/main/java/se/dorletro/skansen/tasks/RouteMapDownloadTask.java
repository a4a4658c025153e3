/*
 * Produces the route map bitmap for one source URL in the background. It tries three sources in
 * order: a one-entry static cache, then a PNG file under skansen/routes in external storage named
 * after the URL's hash, and finally an HTTP download. A downloaded image is scaled, rotated and
 * saved, and the saved file is then decoded. The vararg URLs passed to execute are not read; the
 * source comes from the constructor. The cache fields are static and shared by every instance, and
 * loading a different file recycles the previously cached bitmap.
 */
package se.dorletro.skansen.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.dorletro.skansen.util.LogHelper;

public class RouteMapDownloadTask extends AsyncTask<String,Void,Bitmap> {
	
	/**
	 * Name of the file whose bitmap is held in currentRouteMap; both fields are static, so every
	 * task instance shares this single cached entry.
	 */
	private static String currentFile;
	private static Bitmap currentRouteMap;
	
	/**
	 * Size presets callers can pass as the constructor's size argument, which is stored in
	 * sampleSize.
	 */
	public static final int SIZE_SMALL = 500;
	public static final int SIZE_MEDIUM = 750;
	public static final int SIZE_LARGE = 1000;
	public static final int SIZE_XLARGE = 1250;
	
	private int sampleSize;
	private String srcUrl;
	private String fileName;

	public RouteMapDownloadTask(Context ctx, String src, int size) {
		super();
		srcUrl = src;
		// The file name is the URL's hash code, so one URL always maps to one file; a hash of 42
		// gives "42.png", and a negative hash keeps its minus sign.
		fileName = srcUrl.hashCode() + ".png";
		sampleSize = size;
	}
	
	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap result = null;
		try {
			// A cache hit returns the shared bitmap without touching disk or network.
			if (currentFile != null && fileName.equals(currentFile)) {
				result = currentRouteMap;
			} else {
				// Moving to another file recycles the previous bitmap first, so a caller still
				// holding an earlier result now holds a recycled bitmap.
				if (currentRouteMap != null) {
					currentRouteMap.recycle();
					currentRouteMap = null;
					System.gc();
				}
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/skansen/routes";
				File photo = new File(path + "/" + fileName);
				// A file already on disk is decoded as is, with no download.
				if (photo.exists()) {
					currentRouteMap = BitmapFactory.decodeFile(path + "/" + fileName);
					currentFile = fileName;
					result = currentRouteMap;
				} else {
					if (srcUrl.contains("http://")) {
						writeBitmapFromURL(srcUrl, fileName);
					}
					currentRouteMap = BitmapFactory.decodeFile(path + "/" + fileName);
					// A failed download is not recorded, so the next request tries again.
					currentFile = currentRouteMap == null ? null : fileName;
					result = currentRouteMap;
				}
			}
		} catch (Exception ex) {
			// Any failure is logged with its message, or its class when the message is null, and
			// the method returns whatever result held at that point.
			String msg = ex.getMessage();
			if (msg == null) {
				msg = "Unknown error : " + ex.getClass();
			}
			Log.e(toString(), msg);
		}
		return result;
	}
	
	/**
	 * Creates the directory tree and, only when mkdirs succeeded, an empty .nomedia file so the
	 * Android media scanner skips the folder; an existing directory is left untouched.
	 */
	public static void prepareDirectory(String path) {
		File newdir = new File(path);
		if(!newdir.exists()){
			boolean ok = newdir.mkdirs();
			if (ok) {
				File nomediaFile = new File(newdir.getAbsolutePath() + "/.nomedia");
				try {
					FileOutputStream out = new FileOutputStream(nomediaFile.getAbsolutePath());
					out.write(new byte[0]);
					out.close();
				} catch (Exception e) {
					Log.d("ROUTEDL", "prepareDirectory -- " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Any old file is deleted first, so a failed download leaves no file and the caller's decode
	 * returns null. If the download yields no bitmap, getWidth throws, and the catch logs it and
	 * returns false.
	 */
	protected boolean writeBitmapFromURL(String src, String toFile) {
		boolean success = false;
		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/skansen/routes";
			File testExists = new File(path);
			if (!testExists.exists()) {
				prepareDirectory(path);
			}
			File mediaFile = new File(path + "/" + toFile);
			if (mediaFile.exists()) {
				mediaFile.delete();
			}
			Bitmap tmpBmp = getBitmapFromURL(src);
			int w = tmpBmp.getWidth();
			int h = tmpBmp.getHeight();
			Matrix mtx = new Matrix();
			// Scales to 75% and then rotates 17.5 degrees; createBitmap sizes the result to the
			// rotated bounds, so a 1000 by 800 source comes out at roughly 896 by 798.
			mtx.postScale(0.75f, 0.75f);
			mtx.postRotate(17.5f);
			Bitmap transformedBmp = Bitmap.createBitmap(tmpBmp, 0, 0, w, h, mtx, true);
			tmpBmp.recycle();
			writeFile(mediaFile, transformedBmp);
			transformedBmp.recycle();
			System.gc();
			success = true;
		} catch (Exception ex) {
			String msg = ex.getMessage();
			if (msg == null) {
				msg = "Unknown error : " + ex.getClass();
			}
			Log.e(toString(), msg);
		}
		return success;
	}
	
	/**
	 * Compresses to PNG in memory, where the quality value has no effect, then writes the bytes.
	 * The bitmap is recycled here, so callers must not draw it afterwards. Returns false after
	 * logging an I/O error.
	 */
	private static boolean writeFile(File file, Bitmap bitmap) {
		boolean success = false;
		FileOutputStream out = null;
		try {
			file.createNewFile();
			out = new FileOutputStream(file);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 75, stream);
			bitmap.recycle();
			out.write(stream.toByteArray());
			out.close();
			System.gc();
			success = true;
		} catch (FileNotFoundException e) {
			LogHelper.logError("MAPZZ", e);
		} catch (IOException e) {
			LogHelper.logError("MAPZZ", e);
		} finally {
			try { if (out != null) out.close(); }
			catch (IOException e) {}
		}
		return success;
	}
	
	/**
	 * Decodes the HTTP response at full resolution (inSampleSize 1); an I/O error prints the stack
	 * trace and returns null.
	 */
	private static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = true;
			opt.inSampleSize = 1;
			bitmap = BitmapFactory.decodeStream(input, null, opt);
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
