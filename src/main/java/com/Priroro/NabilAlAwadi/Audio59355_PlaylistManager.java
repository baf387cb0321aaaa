/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome by a broadcast with the default category. A loaded or expanded playlist is
 * kept in a static field that outlives the service instance, so receivers read it through
 * getCurrentPlaylist after the broadcast. Expansion works on whatever playlist that field already
 * holds. Each step writes its status to private preferences, which the static helpers read from
 * any context. A cancel request is handled on the main thread in onStartCommand, setting flags
 * that the worker checks once its current load or expansion returns.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59355_PlaylistManager extends IntentService 
{
	/**
	 * Reused for saving as well as loading, so onDestroy checks the status before cancelling it;
	 * volatile because the main thread sets its state while the worker thread runs it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * broadcastError sends this value, so each path sets it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it is still readable after the service stops itself when its queue empties.
	 */
	private static Playlist currentPlaylist;
	
	public Audio59355_PlaylistManager() 
	{	
		super("Audio59355_PlaylistManager");
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	/**
	 * Unless a save is in progress, an active load task is marked cancelled; an active expansion
	 * is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		// If we're currently loading the file, cancel that task now.
		// If we're currently saving the file, we'll wait for that file-writing to finish.
		if (!(status == PlaylistStatus.SAVING))
		{
			if (loadTask != null)
			{
				if (loadTask.isPending() || loadTask.isRunning())
				{
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// If we're currently expanding the playlist, cancel that task now.
		if (expandTask != null)
		{
			if (expandTask.isPending() || expandTask.isRunning())
			{
				expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the load or
	 * expansion task while the worker thread is still busy with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Cancel this entire service, if it's running.
			if (Audio59355_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loadTask != null)
				{
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less turns off the age check in loadPlaylist.
				final long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours
				
				Playlist playlist = null;
				
				// A missing or empty filename skips the load and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				
					// After loading, if the activity hasn't cancelled, broadcast either
					// an error or a successful load.
					if (!cancelled && !(loadTask != null && loadTask.isCancelled()) && 
						!(expandTask != null && expandTask.isCancelled()))
					{
						// A null result carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
						// failure.
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction
								(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						// Reached when the cancel flag is set or either task reports cancellation.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist already set by an earlier load; without one the error
				// broadcast has neither filename nor ID.
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				
				if (unexpandedPlaylist != null)
				{
					final String playlistID = unexpandedPlaylist.getId();
					
					final int filesResID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the save flag set savePlaylist is
					// still called and reports ERROR_SAVING.
					final boolean writeToStorage = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (!cancelled)
					{
						if (unexpandedPlaylist != null)
						{
							Resources resources = this.getResources();
							if (resources != null)
							{
								// Built from the template's ID and name; its folder and modes are
								// copied just below.
								expandTask = 
									new Playlist.PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
								if (expandTask != null)
								{
									final String[] files = 
										resources.getStringArray(filesResID);
									final String[] titles = 
										resources.getStringArray(titlesResID);
									final String[] descriptions =
										resources.getStringArray(descriptionsResID);
									final String[] trackTypes =
										resources.getStringArray(trackTypesResID);
									
									Playlist.PlaylistExpander planner = expandTask;
									// Keeps the template's folder and modes; the tracks come
									// from the four arrays.
									playlist = planner.setFolder(unexpandedPlaylist.getFolder())
																		.setLoadMode(unexpandedPlaylist.getLoadMode())
																		.setPlaylistMode(unexpandedPlaylist.getPlaylistMode())
																		.setRepeatMode(unexpandedPlaylist.getRepeatMode())
																		.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						// Cancelled before expansion began; the report carries only the playlist
						// ID.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						String noFilename = null;
						broadcastError(noFilename, unexpandedPlaylist.getId());
					}
					
					// After expanding, if the activity hasn't cancelled, broadcast either
					// an error or a successful expansion, and save the playlist in the cache
					// if flagged to do so.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The cancellation has already been reported above.
					}
					else if (expandTask != null && expandTask.isCancelled())
					{
						// Covers a cancel sent while build() was running.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						String noFilename = null;
						broadcastError(noFilename, playlistID);
					}
					else if (playlist != null)
					{
						// After the optional save below, the status moves on to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio59355_PlaylistManager.setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(expandedIntent);
						}
						
						if (writeToStorage)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Reached when resources were unavailable or the build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						String noFilename = null;
						broadcastError(noFilename, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					String noFilename = null;
					broadcastError(noFilename, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(Audio59355_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	
	/**
	 * Returns a playlist only when the file was read and is fresh; every other outcome returns
	 * null and leaves its reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null)
		{
			try
			{
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();			
				loadTask.load(this, filename);
				
				// If the load task was cancelled or failed to read
				// the file, there's nothing we can use.
				if (loadTask.isCancelled() || loadTask.hasFailed())
				{
				}
				else
				{
					// Example: with maxAge 86400000, a file stamped 2 hours earlier has fileAge
					// 7200000 and is FRESH, one stamped 25 hours earlier is STALE, and a timestamp
					// later than now gives a negative age, which is STALE unless maxAge is zero or
					// less.
					final long fileAge = now - loadTask.timestamp;
					
					// If we have a file but there's no maximum age parameter
					// or there is a maximum age parameter and the file's age
					// is within its bounds, load it from the file.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
					{
						// Get a new Playlist object from the load task.
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException must be caught before IOException, which it extends.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Any failure, whether a null playlist, a null or empty filename, or an IOException while
	 * writing, ends in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load task, so onDestroy now finds status SAVING and leaves this write
			// alone.
			loadTask = new Playlist.PlaylistLoader(playlist);
			
			if (loadTask == null)
			{
				return;
			}
			
			try
			{
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		if (success == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			String noPlaylistId = null;
			broadcastError(filename, noPlaylistId);
		}
	}
	
	
	/**
	 * Uses commit, which writes before returning, so a status read from another context right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Reads the persisted value, so it works without a reference to the service and returns the
	 * last status written even after the service has stopped; UNKNOWN when no status was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = 
			cw.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(STATUS_PREFERENCE))
			{
				s = PlaylistStatus.valueOf(
						sp.getString(STATUS_PREFERENCE, 
									 PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return s;
	}
	
	
	static boolean isExpanding(ContextWrapper cw)
	{
		if (getStatus(cw) == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus st = getStatus(cw);
		
		if (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus st = getStatus(cw);
		
		if (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Filename and ID extras are added only when non-null; EXTRA_STATUS always holds the current
	 * status.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistID != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		sendBroadcast(errorIntent);
	}
	
	
	/**
	 * Request actions handled by onStartCommand and onHandleIntent.
	 */
	static final String ACTION_LOAD 
		= "com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.action.LOAD";

	static final String ACTION_EXPAND 
		= "com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.action.EXPAND";

	static final String ACTION_SAVE 
		= "com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.action.SAVE";

	static final String ACTION_CANCEL 
		= "com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent by this service, each with CATEGORY_DEFAULT.
	 */
	static final String ACTION_BROADCAST_ERROR = 
		"com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.broadcast.ERROR";

	static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
		"com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
		"com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
		"com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";

	static final String EXTRA_FILES_RES_ID
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_MAX_AGE_MILLISECS
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_STATUS
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";

	static final String EXTRA_PLAYLIST_ID
		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Name of the private preferences file holding the status under the STATUS key.
	 */
	static final String STATUS_PREFERENCES 
		= "com.Priroro.NabilAlAwadi.Audio59355.PlaylistManager";


	private static final String STATUS_PREFERENCE
		= "STATUS";
}
