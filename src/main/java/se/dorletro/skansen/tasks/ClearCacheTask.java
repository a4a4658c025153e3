package se.dorletro.skansen.tasks;

import android.content.Context;
import android.os.AsyncTask;

import se.dorletro.skansen.util.StorageHelper;

/**
 * Asynchronous tasks for clearing up the offline cache
 */
public class ClearCacheTask extends AsyncTask<String, Void, Boolean> {


	private final Context context;

	/**
	 * Creates a new instance of the ClearCacheTask
	 * @param context the application context.
	 */
	public ClearCacheTask(final Context context) {
		this.context = context;
	}

	/** {@inheritDoc} */
	@Override
	protected Boolean doInBackground(String... args) {

		// Clears only the calendar cache and the stored route.
		StorageHelper.clearCalendarCache(context);
		StorageHelper.clearStoredRoute(context);
		
		// Always true; the result carries no failure information.
		return true;
	}		

}
