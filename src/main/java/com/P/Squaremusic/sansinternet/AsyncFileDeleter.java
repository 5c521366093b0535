package com.P.Squaremusic.sansinternet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteListener {
		void onComplete(boolean success);
	}

	private final DeleteListener listener;

	AsyncFileDeleter(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onComplete(success);
	}
}
