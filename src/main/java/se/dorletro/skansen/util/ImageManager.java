/*
 * Loads images from URLs into ImageViews through a single shared instance. It uses a memory map of
 * soft references, a disk cache of files named by URL hash, and one background thread fed by a
 * stack. displayImage shows a bitmap from memory when it can; otherwise it queues the request and
 * shows a placeholder. The loader thread pops the newest request and fetches the bitmap from disk
 * or the network, saving network results to disk. It stores the bitmap in memory and posts it to
 * the UI thread only if the view's tag still equals the URL. The static fullSizeUrl decides which
 * URL loads at full resolution; all others are downsampled.
 */
package se.dorletro.skansen.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import se.dorletro.skansen.R;

public class ImageManager {

	/**
	 * Created on the first getImageManager call; contexts passed on later calls are ignored.
	 */
	private static ImageManager sharedInstance;
	
	/**
	 * Lower bound that decodeFile keeps both sides at or above while halving.
	 */
	final int THUMBNAIL_SIZE = 100;
	/**
	 * Most recent URL requested without compression; the loader compares each popped URL to it
	 * when the URL is popped, not when it is queued.
	 */
	protected static String fullSizeUrl;
	/**
	 * Keyed by URL; soft references let the garbage collector reclaim bitmaps, so get() on an
	 * entry can return null.
	 */
	private Map<String,SoftReference<Bitmap>> imageMap = null;
	
	private File cacheDir;
	
	private ImageQueue imageQueue = new ImageQueue();
	/**
	 * The single loader thread, started on the first queued request.
	 */
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	
	protected ImageManager(Context context) {
		if (imageMap == null) {
			// Synchronized, as the loader thread stores bitmaps while the UI thread reads and clears.
			imageMap = Collections.synchronizedMap(new HashMap<String,SoftReference<Bitmap>>());
		}
		
		// One step below normal priority, so decoding yields to normal-priority threads.
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		
		// Uses external storage when it is mounted, otherwise the app's internal cache directory.
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)) 
		{
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, "dorletro_imgcache");
		} else {
			cacheDir = context.getCacheDir();
		}

		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}
	
	public static ImageManager getImageManager(Context context) {
		if (sharedInstance == null) {
			sharedInstance = new ImageManager(context);
		}
		
		return sharedInstance;
	}
	
	public static void clearMemoryCache() {
		if (sharedInstance != null) {
			sharedInstance.clearCache(false);
		}
	}
	
	/**
	 * With includeStoredFiles, deletes every cached file and the directory, then recreates the
	 * empty directory; any exception is logged, not thrown.
	 */
	public void clearCache(boolean includeStoredFiles) {
		if (imageMap != null) {
			imageMap.clear();
		}
		
		try {
			if (includeStoredFiles && cacheDir.exists()) {
				File[] files = cacheDir.listFiles();
				for (File f : files) {
					f.delete();
				}
				if (!cacheDir.delete()) {
					Log.d("ImageManager.clearCahe", "Unable to delete filecache");
				}
				cacheDir.mkdirs();
			}
		} catch(Exception ex) {
			LogHelper.logError(this.toString(), ex);
		}
	}
	
	/**
	 * Drops the URL from memory and deletes its disk file, which is found with the same hash
	 * naming getBitmap uses.
	 */
	public void uncache(String imageUrl) {
		if (imageMap != null) {
			imageMap.remove(imageUrl);
			String filename = String.valueOf(imageUrl.hashCode());
			File f = new File(cacheDir, filename);
			if (f.exists()) {
				f.delete();
			}
		}
	}
	
	/**
	 * Only compressed requests are served from memory; full-size ones are always queued. The
	 * loaded bitmap is applied only if the view's tag equals url, so callers must set that tag
	 * first.
	 */
	public void displayImage(String url, Activity activity, ImageView imageView, boolean compressedImage, int defaultIconId) {
		if (!compressedImage) {
			fullSizeUrl = url;
		}
		if (compressedImage && imageMap.containsKey(url) && imageMap.get(url).get() != null) {
			imageView.setImageBitmap(imageMap.get(url).get());
		} else {
			queueImage(url, activity, imageView);
			imageView.setImageResource(defaultIconId);
		}
	}
	
	/**
	 * The file may not exist yet if the image has not been loaded.
	 */
	public Uri getImagePathForUrl(String url) {
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);
		return Uri.fromFile(f);
	}
	
	private void queueImage(String url, Activity activity, ImageView imageView) {
		
		ImageRef p = new ImageRef(url, imageView);
		
		synchronized(imageQueue.imageRefs)
		{
			// Drops pending requests for the same view, so a reused view loads only its latest
			// URL; pushing onto a stack loads the newest request first.
			imageQueue.Clean(imageView);
			imageQueue.imageRefs.push(p);
			// Wakes the loader if it is waiting on an empty stack.
			imageQueue.imageRefs.notifyAll();
		}
		
		// start may be called only once, so the thread is started only while it is still NEW.
		if (imageLoaderThread.getState() == Thread.State.NEW) {
			imageLoaderThread.start();
		}
	}
	
	/**
	 * Tries the disk file first, then the network. A downloaded bitmap is written to disk and
	 * decoded again from that file, so compressed requests come back downsampled. OutOfMemoryError
	 * yields null.
	 */
	private Bitmap getBitmap(String url, boolean compressedImage) {
		try {
			Bitmap bitmap = null;
			String filename = String.valueOf(url.hashCode());
			File f = new File(cacheDir, filename);		
	
			if (compressedImage) {
				try {
					bitmap = decodeFile(f);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Full-size images are decoded without sampling.
				try (FileInputStream in = new FileInputStream(f)) {
					bitmap = BitmapFactory.decodeStream(in);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(bitmap != null) {
				return bitmap;
			}
	
			try {
				URL imageUrl = new URL(url);
				InputStream in = imageUrl.openConnection().getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				writeFile(bitmap, f);
	
				if (compressedImage) {
					return decodeFile(f);
				} else {
					try (FileInputStream file = new FileInputStream(f)) {
						return BitmapFactory.decodeStream(file);
					}
				}
			} catch (Exception ex){
				LogHelper.logError(this.toString(), ex);
				return null;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * The first pass reads only the bounds. Scale doubles while both halved sides stay at least
	 * 100: for 800 by 600, scale goes 2 (400 by 300), then 4 (200 by 150), then stops because 75
	 * is below 100. Returns null on any error.
	 */
	private Bitmap decodeFile(File f) {

		Bitmap b = null;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int width_tmp = o.outWidth, height_tmp=o.outHeight;
			int scale = 1;
			while(true) {
				if(width_tmp/2<THUMBNAIL_SIZE || height_tmp/2<THUMBNAIL_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			//inSampleSize is the number of times different from the original downscaled image
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);	
			fis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(Exception ioe) {
			ioe.printStackTrace();
		}

		return b;
	}
	
	/**
	 * The quality value has no effect for PNG; errors are logged and the file may be missing
	 * afterwards.
	 */
	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception e) {
			LogHelper.logError(this.toString(), e);
		} finally {
			try { if (out != null ) out.close(); }
			catch(Exception ex) {}
		}
	}
	
	/**
	 * Loops until interrupted. It waits while the stack is empty and pops under the lock, then
	 * loads the bitmap outside the lock. An interrupt during wait, or one seen at the end of a
	 * pass, ends the thread.
	 */
	private class ImageQueueManager implements Runnable {

		@Override
		public void run() {
			
			try {
				while(true) {
	
					synchronized(imageQueue.imageRefs) {
						if (imageQueue.imageRefs.isEmpty()) {
							imageQueue.imageRefs.wait();
						}
					}
	
					if (!imageQueue.imageRefs.isEmpty())
					{
						ImageRef imageToLoad;
						
						synchronized(imageQueue.imageRefs) {
							imageToLoad = imageQueue.imageRefs.pop();
						}
	
						boolean fullSize = false;
						if (imageToLoad.url.equals(fullSizeUrl)) {
							fullSize = true;
						}
						
						Bitmap bmp = null;
						try {
							bmp = getBitmap(imageToLoad.url, !fullSize);
						}catch (Exception ex) {
							bmp = null;
							ImageManager.clearMemoryCache();
						}
						if ( bmp != null ) {
							// Full-size bitmaps are stored too, though displayImage reads the map
							// only for compressed requests.
							imageMap.put(imageToLoad.url, new SoftReference<Bitmap>(bmp));
							
							Object tag = imageToLoad.imageView.getTag();
	
							// The tag is cast to String. A view since reused for another URL fails
							// this check and keeps its current image.
							if (tag != null && ((String)tag).equals(imageToLoad.url)) {
								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView);
								// The view's context is cast to Activity so the bitmap is set on
								// the UI thread.
								Activity a = (Activity)imageToLoad.imageView.getContext();
								
								a.runOnUiThread(bmpDisplayer);
							}
						}
					}
					
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {}
		}
	}
	
	private static class ImageRef {
		public String url;
		public ImageView imageView;
		
		public ImageRef(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}
	
	private static class ImageQueue {
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();
		
		public void Clean(ImageView view) {
			// The index advances only when nothing is removed, because remove shifts later items
			// left; views are compared by identity.
			for (int i = 0 ; i < imageRefs.size();) {
				if (imageRefs.get(i).imageView == view) {
					imageRefs.remove(i);
				} else ++i;
			}
		}
	}
	
	private static class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;
		public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
		public void run()
		{
			// The loader posts only non-null bitmaps, so the launcher icon fallback covers direct
			// use.
			if(bitmap!=null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.ic_launcher);
			}
		}
	}
}
