package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a map from the app-private file AudioCacheService names and broadcasts it with LOADED, or
 * broadcasts ERROR. A file that was never saved loads as an empty map, so a first run starts
 * with an empty cache that is saved later.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent gets no broadcast.
		if(intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcast = new Intent();
		// The action stays ERROR unless loading succeeds, so an empty or null filename or a read
		// error reports ERROR.
		broadcast.setAction(AudioCacheService.LOADER_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Both actions echo the filename back to the receiver.
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		if(filename != null && filename.length() > 0)
		{
			AudioCacheMap cache = new AudioCacheMap();
			InputStream in = null;
			boolean loaded = false;
			try
			{
				in = openFileInput(filename);
				cache.readFrom(in);
				loaded = true;
			}
			catch(FileNotFoundException e)
			{
				// Nothing saved yet: the cache starts empty
				loaded = true;
			}
			catch(IOException e)
			{
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch(IOException e)
					{
					}
				}
			}
			// A partial read is discarded: the map is attached only when loaded is true.
			if(loaded)
			{
				broadcast.setAction(AudioCacheService.LOADER_BROADCAST_LOADED);
				broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
			}
		}
		sendBroadcast(broadcast);
	}
}
