/*
 * Keeps an in-memory map of cache items keyed by URI and hands the slow work to three helper
 * services: one saves the map, one loads it and one downloads audio files. Each request is a
 * startService intent. The replies come back as broadcasts to three receivers registered in
 * onCreate, which update the map and relay the results as this service's own broadcasts. The
 * fields savingFile and loadingFile block a second request for the same file while one is running.
 * The fields loadedFile and pendingFile let selectFile save the current map before loading another
 * one. The CacheTask methods delegate to the map and return defaults once onDestroy has set it to
 * null.
 */
package com.Priroro.NabilAlAwadi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheTask
{
	/**
	 * The ACTION_* values are the intents this service accepts and the broadcasts it sends. The
	 * DOWNLOAD_, SAVER_ and LOADER_ values are the actions the helper services broadcast back,
	 * which the receivers' filters match. The EXTRA_* keys are shared with those helpers.
	 */
	protected final static String
		ACTION_ALREADY_IN_CACHE = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.ALREADY_IN_CACHE",
		ACTION_SAVE_CACHE = "com.Priroro.NabilAlAwadi.AudioCache.action.SAVE_CACHE",
		ACTION_LOAD_CACHE = "com.Priroro.NabilAlAwadi.AudioCache.action.LOAD_CACHE",
		ACTION_DOWNLOAD = "com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
		ACTION_SET_ITEM = "com.Priroro.NabilAlAwadi.AudioCache.action.SET_ITEM",
		ACTION_DELETE = "com.Priroro.NabilAlAwadi.AudioCache.action.DELETE",
		ACTION_START = "com.Priroro.NabilAlAwadi.AudioCache.action.START",
		ACTION_DOWNLOADING = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.DOWNLOADING",
		ACTION_DOWNLOADED = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.DOWNLOADED",
		ACTION_STATUS_CHANGE = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.STATUS_CHANGE",
		ACTION_SAVED = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.SAVED",
		ACTION_LOADED = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.LOADED",
		ACTION_CANCELLED = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.CANCELLED",
		ACTION_DELETED = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.DELETED",
		ACTION_ERROR = "com.Priroro.NabilAlAwadi.AudioCache.broadcast.ERROR",
		EXTRA_FILE = "com.Priroro.NabilAlAwadi.extra.FILE",
		EXTRA_FILENAME = "com.Priroro.NabilAlAwadi.extra.FILENAME",
		EXTRA_STATUS = "com.Priroro.NabilAlAwadi.extra.STATUS",
		EXTRA_AUDIO_CACHE = "com.Priroro.NabilAlAwadi.extra.AUDIO_CACHE",
		EXTRA_FROM_URI = "com.Priroro.NabilAlAwadi.extra.FROM_URI",
		EXTRA_TO_PATH = "com.Priroro.NabilAlAwadi.extra.TO_PATH",
		EXTRA_AUTOPLAY = "com.Priroro.NabilAlAwadi.extra.AUTOPLAY",
		EXTRA_OVERWRITE = "com.Priroro.NabilAlAwadi.extra.OVERWRITE",
		EXTRA_ACCEPT_HEADER = "com.Priroro.NabilAlAwadi.extra.ACCEPT_HEADER",
		EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Priroro.NabilAlAwadi.extra.UNACCEPTABLE_MIME_TYPES",
		EXTRA_ERROR_MESSAGE = "com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE",
		DOWNLOAD_ACTION_CANCEL = "com.Priroro.NabilAlAwadi.FileDownloader.action.CANCEL",
		DOWNLOAD_BROADCAST_DOWNLOADING = "com.Priroro.NabilAlAwadi.FileDownloader.broadcast.DOWNLOADING",
		DOWNLOAD_BROADCAST_DOWNLOADED = "com.Priroro.NabilAlAwadi.FileDownloader.broadcast.DOWNLOADED",
		DOWNLOAD_BROADCAST_CANCELLED = "com.Priroro.NabilAlAwadi.FileDownloader.broadcast.CANCELLED",
		DOWNLOAD_BROADCAST_ERROR = "com.Priroro.NabilAlAwadi.FileDownloader.broadcast.ERROR",
		SAVER_BROADCAST_SAVED = "com.Priroro.NabilAlAwadi.AudioCacheSaver.broadcast.SAVED",
		SAVER_BROADCAST_CANCELLED = "com.Priroro.NabilAlAwadi.AudioCacheSaver.broadcast.CANCELLED",
		SAVER_BROADCAST_ERROR = "com.Priroro.NabilAlAwadi.AudioCacheSaver.broadcast.ERROR",
		LOADER_BROADCAST_LOADED = "com.Priroro.NabilAlAwadi.AudioCacheLoader.broadcast.LOADED",
		LOADER_BROADCAST_CANCELLED = "com.Priroro.NabilAlAwadi.AudioCacheLoader.broadcast.CANCELLED",
		LOADER_BROADCAST_ERROR = "com.Priroro.NabilAlAwadi.AudioCacheLoader.broadcast.ERROR",
		DEFAULT_FILENAME = "com.Priroro.NabilAlAwadi_cache.dat";
		
	/**
	 * Outside listener. It gets every status change only after that change has been broadcast,
	 * through the wrapper installed in onCreate and again after each load.
	 */
	private CacheTask.StatusListener listener;
	
	/**
	 * savingFile and loadingFile hold the name of the save or load in flight, or "" when idle, and
	 * replies for any other name are ignored. loadedFile names the last file loaded successfully.
	 * pendingFile names a file chosen while the current map was still being saved.
	 */
	private String
		savingFile, loadingFile, loadedFile="", pendingFile="";
	/**
	 * These are set and cleared together with savingFile and loadingFile, but the guards in
	 * saveCache and loadCache compare the filenames instead.
	 */
	private boolean saving, loading;
	/**
	 * Starts as a fresh map. It is replaced by the map each successful load delivers and is set to
	 * null in onDestroy, which is why every delegate checks for null.
	 */
	private CacheTask cache=new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Bound to the looper of the thread that constructs the service.
	 */
	private final Handler handler=new Handler();

	@Override
	public void onCreate()
	{
		// Replacing a null map or the shared EMPTY instance gives this service its own map before
		// the status listener is attached to it.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		// Each status change is broadcast as ACTION_STATUS_CHANGE first and then forwarded to the
		// outside listener if one is set.
		cache.setListener(new CacheTask.StatusListener(){@Override public final void onStatusChanged(String s, CacheItem.CacheState b1){broadcastStatus(s, b1); if(listener != null) listener.onStatusChanged(s, b1);}});
		// Each receiver is created and registered only while its field is null, and onDestroy
		// unregisters it and clears the field again.
		if(downloaderReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter(DOWNLOAD_BROADCAST_DOWNLOADED);
			downloadFilter.addAction(DOWNLOAD_BROADCAST_DOWNLOADING);
			downloadFilter.addAction(DOWNLOAD_BROADCAST_CANCELLED);
			downloadFilter.addAction(DOWNLOAD_BROADCAST_ERROR);
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloadFilter);
		}
		if(saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
			saverFilter.addAction(SAVER_BROADCAST_ERROR);
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, saverFilter);
				// Registering the saver receiver also sets the idle state; savingFile has no
				// initializer, so this is where it first becomes "".
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
			loaderFilter.addAction(LOADER_BROADCAST_ERROR);
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// RECEIVER_NOT_EXPORTED, used from API 33, limits delivery to broadcasts sent by this app.
		if(Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START only gets the service created so that its receivers exist, and SET_ITEM does
		// nothing else either.
		String action = intent.getAction();
		if(action.equals(ACTION_START))
		{
			
		}
		else
		if(action.equals(ACTION_SAVE_CACHE))
		{
			// A missing or empty filename falls back to DEFAULT_FILENAME. The same rule applies to
			// loading.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = DEFAULT_FILENAME;
			saveCache(filename);
		}
		else
		if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = DEFAULT_FILENAME;
			loadCache(filename);
		}
		else
		if(action.equals(ACTION_SET_ITEM))
		{
		
		}
		else
		if(action.equals(ACTION_DOWNLOAD))
			download(intent.getStringExtra(EXTRA_FROM_URI)
			, intent.getBooleanExtra(EXTRA_OVERWRITE, false)
			, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)
			);
		else
		if(action.equals(ACTION_DELETE))
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		// The system will not recreate the service after killing it unless new start intents are
		// waiting.
		return START_NOT_STICKY;
	}
    
	/**
	 * Sends the whole map as a parcelable extra, which needs cache to be an AudioCacheMap. A
	 * second request for the file being saved is dropped, but a request for a different file
	 * starts another save. The saver's reply, carrying the filename, ends up in
	 * AudioCacheSaverReceiver.
	 */
	private void saveCache(String filename)
	{
		if(filename == null || filename.length() == 0
		|| cache == null
		// Don't save if currently saving
		|| filename.equals(savingFile))
			return;
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		saverIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
		saverIntent.putExtra(EXTRA_FILENAME, filename);
		
		saving = true;
		savingFile = filename;
		startService(saverIntent);
	}
	
	/**
	 * Starts the loader with only the filename, and the new map arrives in
	 * AudioCacheLoaderReceiver. For example, if pendingFile is "b.dat" and this call loads
	 * "b.dat", pendingFile is cleared so the selection is not loaded twice.
	 */
	final void loadCache(String filename)
	{
		if(filename == null || filename.length() == 0
		|| cache == null
		// Don't load if currently loading
		|| filename.equals(loadingFile))
			return;
			
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra(EXTRA_FILENAME, filename);
		loading = true;
		loadingFile = filename;
		startService(loaderIntent);
		if(filename.equals(pendingFile))
			pendingFile = "";
	}
	
	/**
	 * Example: with "a.dat" loaded, selecting "b.dat" stores "b.dat" as pending and saves "a.dat".
	 * The saver's reply for "a.dat" then calls loadCache("b.dat"). When nothing has been loaded
	 * yet, the file is loaded straight away.
	 */
	public final void selectFile(String filename)
	{
		if(filename == null || filename.length() == 0)
			return;
		// Either load the selected file, or save the map to the previous selected file.
		if(loadedFile == null || loadedFile.length() == 0)
			loadCache(filename);
		else
		if(! filename.equals(loadedFile))
		{
			pendingFile = filename;
			// Wait until the cache map is saved completely before loading another one 
			saveCache(loadedFile);	
		}
		else
			// We're still in the same file, so we don't have to do anything.
			pendingFile = "";
	}
	
	/**
	 * Returns true when the item is reported as already cached or a download was started. It
	 * returns false for a null map, an empty URI or caching being turned off.
	 */
	public final boolean download(String from_uri, boolean overwrite, boolean autoplay)
	{
		if(cache == null || from_uri == null || from_uri.length() == 0)
			return false;
		// Do not download a file thats already cached in local storage. Just broadcast that the item is already in cache.
		if(!overwrite && cache.isCached(from_uri))
		{
			String path = cache.getPath(from_uri);
			// An item marked cached whose file has disappeared falls through and is downloaded
			// again into a newly created path.
			if( new File(path).exists())
			{
				cache.setStatus(from_uri, CacheItem.CacheState.READY);
				Intent result = new Intent();
				result.setAction(ACTION_ALREADY_IN_CACHE);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_FROM_URI, from_uri);
				result.putExtra(EXTRA_TO_PATH, path);
				result.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(result);
				return true;
			}
		}
		// The already-in-cache reply above still works when caching is turned off; this check only
		// stops new downloads.
		if(!CachePreferences.isCachingEnabled())
			return false;
		// Queue the item for download
		cache.setStatus(from_uri, CacheItem.CacheState.QUEUED);
		// Create the audio folder
		new File(cache.getAudioDirectory()).mkdirs();
		// Generate the path to save to
		String path = cache.createPath(from_uri);
		// Setting the path before the intent is built means the downloader and later getPath calls
		// use the same path.
		cache.setPath(from_uri, path);
		// Start the download
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra(EXTRA_FROM_URI, from_uri);
		downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(from_uri));
		downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The downloader is always told not to overwrite, whatever the caller passed in.
		downloadIntent.putExtra(EXTRA_OVERWRITE, false);
		// Reject HTML responses
		ArrayList<String> unacceptable_types = new ArrayList<String>();
		// With text/html listed, an HTML page returned instead of audio is not stored under the
		// audio path.
		unacceptable_types.add("text/html");
		downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable_types);
		startService(downloadIntent);
		return true;
	}

	/**
	 * Sends a cancel intent to the downloader only when the item's status is DOWNLOADING; QUEUED
	 * and every other status are left alone. The resulting CANCELLED broadcast is handled in
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String from_uri)
	{
		if(cache == null
		|| from_uri == null || from_uri.length() == 0)
			return;

		CacheItem.CacheState status = cache.getStatus(from_uri);
		// Only a running download is cancelled
		if(status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING)
		{
			Intent cancel = new Intent(DOWNLOAD_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
			cancel.putExtra(EXTRA_FROM_URI, from_uri);
			startService(cancel);
		}
	}
	
	/**
	 * Returns false when the input is empty, caching is turned off or the URI is not cached.
	 * Otherwise it returns true right away, even when the delete has only been started. The
	 * outcome arrives later as an ACTION_DELETED or ACTION_ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String from_uri)
	{
		if(cache == null
		|| from_uri == null || from_uri.length() == 0
		|| !CachePreferences.isCachingEnabled()
		|| !cache.isCached(from_uri))
			return false;
		final String path = cache.getPath(from_uri);
		// An item with no stored path counts as deleted without any change to its state.
		if(path == null || path.length() == 0)
			return true;
		if(new File(path).exists())
		{
			// FileDeleter gets the path through execute and calls back with the result. The map is
			// changed only in that callback and only if the delete succeeded.
			new FileDeleter(new FileDeleter.DeleteCallback()
			{
				@Override
				public final void onResult(boolean success)
				{
					if(success)
					{
						cache.setLocal(from_uri, false);
						cache.setStatus(from_uri, CacheItem.CacheState.READY);
						broadcastDeleted(from_uri, path);
					}
					else
						broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));
				}
			}).execute(path);
		}
		else
		{
			// When the file is already gone, the item is marked not local and READY, and no
			// DELETED broadcast is sent.
			cache.setLocal(from_uri, false);
			cache.setStatus(from_uri, CacheItem.CacheState.READY);
		}
		
		return true;
	}
	
	//
	// CacheTask Methods
	//
	
	@Override
	public final String getAudioDirectory()
	{
		// Each CacheTask method below passes the call to the current map. Once onDestroy has
		// cleared the map, the getters return "", false, NONE or an empty item, and the setters do
		// nothing.
		return cache != null ? cache.getAudioDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String uri)
	{
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final boolean contains(String uri)
	{
		return cache != null ? cache.contains(uri) : false;
	}
	
	@Override
	public final boolean isCached(String uri)
	{
		return cache != null ? cache.isCached(uri) : false;
	}
	
	@Override
	public final void setLocal(String uri, boolean local)
	{
		if(cache != null)
			cache.setLocal(uri, local);
	}
	
	@Override
	public final void setProgress(String uri, int percent)
	{
		if(cache != null)
			cache.setProgress(uri, percent);
	}
	
	@Override
	public final CacheItem.CacheState getStatus(String uri)
	{
		return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final void setStatus(String uri, CacheItem.CacheState status)
	{
		if(cache != null)
			cache.setStatus(uri, status);
	}
	
	@Override
	public final void setProgressStatus(String uri, int percent, CacheItem.CacheState status)
	{
		if(cache != null)
			cache.setProgressStatus(uri, percent, status);
	}
	
	@Override
	public final void setPath(String uri, String path)
	{
		if(cache != null)
			cache.setPath(uri, path);
	}
	
	@Override
	public final String getPath(String uri)
	{
		return cache != null ? cache.getPath(uri) : "";
	}
	
	@Override
	public final String getFileName(String uri)
	{
		return cache != null ? cache.getFileName(uri) : "";
	}
	
	@Override
	public final String createPath(String uri)
	{
		return cache != null ? cache.createPath(uri) : "";
	}
	
	@Override
	public final void setListener(CacheTask.StatusListener listener)
	{
		// Stored here and not on the map. The wrapper listener on the map forwards to it, so it
		// survives the map being replaced by a load.
		this.listener = listener;
	}
	
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before the save. That clears savingFile, so an unfinished
		// save of the same file cannot block saveCache(loadedFile). The save's own reply will not
		// be received here. If loadedFile is "", saveCache returns without doing anything.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(loadedFile);
		if(cache != null)
		{
			// Detaching the listener stops a map still referenced elsewhere from calling back into
			// this destroyed service.
			cache.setListener((CacheTask.StatusListener)null);
		}
		cache = null;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
        // Gives bound clients access to the service's methods
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Return true to receive onRebind calls.
		return true;
	}

	final void broadcastDownloading(String from_uri, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, from_uri);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(broadcast);
	}
	
	final void broadcastDownloaded(String from_uri, String path, boolean autoplay)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, from_uri);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(broadcast);
	}
	
	/**
	 * The status travels as the enum's name, so a receiver can turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(String item, CacheItem.CacheState status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, item);
		sendBroadcast(broadcast);
	}
	
	final void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
	
	final void broadcastDeleted(String from_uri, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, from_uri);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(broadcast);
	}
	
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty EXTRA_FILE stands for an error that is not tied to a particular item.
		broadcast.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}
	
	final void broadcastFileError(String file)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, file);
		sendBroadcast(broadcast);
	}
	
	final void broadcastErrorMessage(String file, String message)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, file);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Applies the downloader's broadcasts to the map. Replies for URIs the current map does not
	 * contain are ignored, for example after a load has replaced the map. Progress and completion
	 * are relayed as this service's own broadcasts, a cancel only changes the status, and an error
	 * sets ERROR and sends ACTION_ERROR.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(DOWNLOAD_BROADCAST_DOWNLOADING.equals(action))
			{
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri))
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
					// Relay the message
					broadcastDownloading(from_uri, path);
				}
			}
			if(DOWNLOAD_BROADCAST_DOWNLOADED.equals(action))
			{
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri))
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					// Completion marks the item as stored locally and sets its status to
					// DOWNLOADED, and the autoplay flag from the request is passed on.
					cache.setLocal(from_uri, true);
					cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
					// Relay the message
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(from_uri, path, autoplay);
				}
			}
			else
			if(DOWNLOAD_BROADCAST_CANCELLED.equals(action))
			{
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri))
				{
					// Mark the download as cancelled
					cache.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
				}
			}
			else
			if(DOWNLOAD_BROADCAST_ERROR.equals(action))
			{
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri))
				{
					// We couldn't download the file for some reason. Set the status of the item to ERROR.
					cache.setStatus(from_uri, CacheItem.CacheState.ERROR);
					// Broadcast the error to controlling services.
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// When the downloader sent an error message, it goes out as the EXTRA_FILE of
					// the error broadcast; otherwise a broadcast with an empty file is sent.
					if(message != null && message.length() > 0)
						broadcastFileError(message);
					else
						broadcastError();
				}
			}
		}
	}
	
	/**
	 * Acts only on replies whose filename matches savingFile. Saved, cancelled and error replies
	 * each broadcast their own result, clear the saving state, then load any pending file. A file
	 * switch therefore goes ahead even when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(SAVER_BROADCAST_SAVED.equals(action))
			{
				// Is this what we expected?
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					// Load the file that was selected while saving
					if(pendingFile != null && pendingFile.length() > 0)
					{
						// savingFile is already "" by this point, and loadCache clears pendingFile
						// itself when the names match.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else
			if(SAVER_BROADCAST_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else
			if(SAVER_BROADCAST_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFile))
				{
					broadcastError();
					saving = false;
					savingFile = "";
					// Start loading a pending cache file even though saving failed.
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on replies whose filename matches loadingFile. On success the map carried in the
	 * broadcast replaces cache and loadedFile is updated. A cancelled or failed load leaves the
	 * previous map and loadedFile as they were, and only clears the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(LOADER_BROADCAST_LOADED.equals(action))
			{
				// Is this what we expected?
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(loadingFile))
				{
					loadedFile = filename;
					// The new map arrives without a listener, so the same wrapper used in onCreate
					// is attached to it before ACTION_LOADED is sent.
					cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if(filename.equals(pendingFile))
						pendingFile = "";
					cache.setListener(new CacheTask.StatusListener(){@Override public final void onStatusChanged(String s, CacheItem.CacheState b1){broadcastStatus(s, b1); if(listener != null) listener.onStatusChanged(s, b1);}});
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else
			if(LOADER_BROADCAST_CANCELLED.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Is this what we expected?
				if(filename != null && filename.equals(loadingFile))
				{
					// A cancelled load is reported with the same ACTION_CANCELLED broadcast that
					// the saver receiver uses for a cancelled save.
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else
			if(LOADER_BROADCAST_ERROR.equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Is this what we expected?
				if(filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
}
