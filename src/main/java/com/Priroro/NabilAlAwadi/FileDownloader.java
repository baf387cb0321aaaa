package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the files AudioCacheService asks for, one at a time, and reports through the
 * FileDownloader broadcasts that AudioCacheService listens to. The file is written beside its
 * path and only renamed to it when complete, so a file at the path is never partial.
 */
public class FileDownloader extends IntentService
{
	/**
	 * The uris of the downloads to cancel. Synchronized because onStartCommand adds to it on the
	 * main thread while the downloads read it on the worker thread.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Cancel must be handled here, on the main thread, because onHandleIntent would only see it
	 * after the running download finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && AudioCacheService.DOWNLOAD_ACTION_CANCEL.equals(intent.getAction()))
			cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// The cancel intent is still queued too; onHandleIntent forgets the cancel when it gets there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || AudioCacheService.DOWNLOAD_ACTION_CANCEL.equals(intent.getAction()))
		{
			// Every job queued before the cancel has run by now; one queued after it downloads
			if(intent != null)
				cancelledUris.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
			return;
		}
		String from_uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		if(from_uri == null || from_uri.length() == 0 || to_path == null || to_path.length() == 0)
		{
			broadcastError(from_uri, null);
			return;
		}
		File file = new File(to_path);
		if(file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
		{
			broadcastDownloaded(from_uri, to_path, autoplay);
			return;
		}
		Intent downloading = broadcast(AudioCacheService.DOWNLOAD_BROADCAST_DOWNLOADING, from_uri);
		downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
		sendBroadcast(downloading);

		File partial = new File(to_path + ".part");
		URLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		boolean cancelled = false;
		IOException failure = null;
		try
		{
			connection = new URL(from_uri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			if(connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection)connection;
				int code = http.getResponseCode();
				if(code < 200 || code > 299)
					throw new IOException("HTTP " + code + " " + http.getResponseMessage());
				// Refuse the listed media types, e.g. an HTML error page
				String type = http.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
				if(type != null && unacceptable != null)
				{
					String mime = type.split(";")[0].trim();
					for(String refused : unacceptable)
						if(refused.equalsIgnoreCase(mime))
							throw new IOException("Unacceptable content type " + type);
				}
			}
			in = connection.getInputStream();
			out = new FileOutputStream(partial);
			byte[] buffer = new byte[8192];
			int read;
			while(!(cancelled = cancelledUris.contains(from_uri)) && (read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.close();
			out = null;
			if(!cancelled && !partial.renameTo(file))
				throw new IOException("Unable to rename " + partial + " to " + file);
		}
		catch(IOException e)
		{
			failure = e;
		}
		finally
		{
			close(out);
			close(in);
			if(connection instanceof HttpURLConnection)
				((HttpURLConnection)connection).disconnect();
		}
		if(failure != null || cancelled)
			partial.delete();
		if(failure != null)
			broadcastError(from_uri, failure.getMessage());
		else
		if(cancelled)
			sendBroadcast(broadcast(AudioCacheService.DOWNLOAD_BROADCAST_CANCELLED, from_uri));
		else
			broadcastDownloaded(from_uri, to_path, autoplay);
	}

	private static void close(java.io.Closeable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch(IOException e)
			{
			}
		}
	}

	private Intent broadcast(String action, String from_uri)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
		return broadcast;
	}

	private void broadcastDownloaded(String from_uri, String to_path, boolean autoplay)
	{
		Intent broadcast = broadcast(AudioCacheService.DOWNLOAD_BROADCAST_DOWNLOADED, from_uri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(broadcast);
	}

	private void broadcastError(String from_uri, String message)
	{
		Intent broadcast = broadcast(AudioCacheService.DOWNLOAD_BROADCAST_ERROR, from_uri);
		broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(broadcast);
	}
}
