/*
 * Writes a cache map into an app-private file on the IntentService worker thread, then broadcasts
 * SAVED or ERROR with the requested file name, which may be null; a null intent returns without
 * any broadcast.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService hands it to the app-private file it names, then broadcasts
 * SAVED or ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		// Starts as ERROR, and only a completed write and close change it to SAVED, so a missing
		// name or map or any IOException reports ERROR.
		String result = AudioCacheService.SAVER_BROADCAST_ERROR;
		if(filename != null && filename.length() > 0 && cache != null)
		{
			OutputStream out = null;
			try
			{
				out = openFileOutput(filename, MODE_PRIVATE);
				cache.writeTo(out);
				out.close();
				// Nulled after a good close so the finally block does not close the stream twice.
				out = null;
				result = AudioCacheService.SAVER_BROADCAST_SAVED;
			}
			catch(IOException e)
			{
			}
			finally
			{
				if(out != null)
				{
					try
					{
						out.close();
					}
					catch(IOException e)
					{
					}
				}
			}
		}
		Intent broadcast = new Intent();
		broadcast.setAction(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
