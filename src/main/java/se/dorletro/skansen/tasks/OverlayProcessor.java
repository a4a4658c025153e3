/*
 * Creates, once, a PNG overlay by rotating the bundled map drawable 17.5 degrees and writing it as
 * overlay_img.png under skansen/routes on external storage. doInBackground makes sure the folder
 * exists through RouteMapDownloadTask.prepareDirectory, then calls processOverlayImage. The
 * returned Boolean is true when the file already existed or was written.
 */
package se.dorletro.skansen.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import se.dorletro.skansen.R;
import se.dorletro.skansen.util.LogHelper;

public class OverlayProcessor extends AsyncTask<String, Void, Boolean> {

	private String TAG = "OverlayProcessor";
	private Context context;

	public OverlayProcessor(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String overlayFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/skansen/routes";
		File overlayDir = new File(overlayFolder);
		if (!overlayDir.exists()) {
			RouteMapDownloadTask.prepareDirectory(overlayFolder);
		}
		return processOverlayImage(overlayFolder);
	}

	public boolean processOverlayImage(String folderPath) {

		boolean result = true;

		File overlayFile = new File(folderPath + File.separator + "overlay_img.png");
		// An existing file counts as done and is not checked, so the image is built only on the
		// first run or after a failed write has deleted it.
		if (!overlayFile.exists()) {
			Bitmap bitmapOrg = BitmapFactory.decodeResource(context.getResources(), R.drawable.skansen_map);
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();

			Matrix matrix = new Matrix();
			matrix.postRotate(17.5f);

			// Passing true filters the pixels while rotating. The source is recycled right away
			// because only the rotated copy is written.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
			bitmapOrg.recycle();

			result = writeFile(overlayFile, rotatedBitmap);
		}
		return result;
	}
	
	private boolean writeFile(File overlayFile, Bitmap bitmap) {

		FileOutputStream out = null;

		boolean result = false;

		try {
			overlayFile.createNewFile();
			out = new FileOutputStream(overlayFile);

			ByteArrayOutputStream output = new ByteArrayOutputStream();

			// PNG is lossless, so the quality value 75 has no effect. The bitmap is recycled after
			// compressing, so the caller must not use it afterwards.
			bitmap.compress(Bitmap.CompressFormat.PNG, 75, output);

			bitmap.recycle();
			out.write(output.toByteArray());
			out.close();
			System.gc();
			result = true;
		} catch (FileNotFoundException e) {
			LogHelper.logError(TAG, e);
		} catch (IOException e) {
			LogHelper.logError(TAG, e);
		} finally {
			// Closes the stream here when a write failed before reaching the close inside the try.
			try { if (out != null) out.close(); }
			catch (IOException e) {}
		}
		// A file left by a failed write is removed, so the next start writes it again.
		if (!result) overlayFile.delete();
		return result;
	}
}
