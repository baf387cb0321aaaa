package com.Priroro.NabilAlAwadi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	/**
	 * The callback runs on the main thread once every path has been tried.
	 */
	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// An empty list of paths gives true.
		boolean success = true;
		for(String path : paths)
		{
			File file = new File(path);
			// A file that is already gone counts as deleted
			if(!file.delete() && file.exists())
				success = false;
		}
		// True only when no file still exists after its delete.
		return success;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
