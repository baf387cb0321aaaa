/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The result of a successful load or expand goes into the
 * static current playlist, which later expand and save requests read, so an expand only has
 * something to work on after a load or an earlier expand. Each step is written to a status field
 * and also to shared preferences, so other components can read it through the static query
 * methods. A cancel request is acted on in onStartCommand on the main thread, which sets flags
 * that the worker checks.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This is a custom IntentService that encapsulates loading, saving 
 * and expanding playlists.  The current PlaylistLoader and PlaylistExpander 
 * are kept in fields so that they can be cancelled.
 * 
 */

public class Audio60044_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance and is shared with callers. It is replaced only
	 * when a load or an expand succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it, while onStartCommand and onDestroy run on the
	 * main thread and read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset here, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds whichever loader was created last, either for loading or for saving, so that
	 * cancellation can reach it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	public Audio60044_PlaylistManager()
	{
		super("Audio60044_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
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
	
	@Override
	public void onDestroy()
	{
		// A loader that is busy saving is not marked cancelled, so a write in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING)
		{
			if ((storage != null) && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check for cancel command
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to DEFAULT_MAX_AGE_MILLISECS, which is 86,400,000 ms, one day.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, max_age);
					// Cancellation is checked only after the load returns, so a cancel that
					// arrives mid-load discards the result even if a playlist was read. A
					// cancelled expander left over from an earlier expand also counts.
					if (cancelled || ((storage != null) && storage.isCancelled()) || 
						((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast goes out, so
							// receivers can read it. The status stays FRESH, as loadPlaylist set
							// it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra tells why nothing was returned: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported a failure.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlist_id = playlist.getId();
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be set and the filename to be non-empty. A null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that has already arrived skips the build entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.getId());
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it mid-build. The expanded copy keeps the source's id, name, folder
							// and load, playlist and repeat modes, and its tracks come from four
							// resource string arrays.
							expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null)
							{
								final String[] files = res.getStringArray(files_res_id);
								final String[] titles = res.getStringArray(titles_res_id);
								final String[] descriptions = res.getStringArray(
									descriptions_res_id);
								final String[] track_types = res.getStringArray(
									track_types_res_id);
								expanded = expander.setFolder(playlist.getFolder()).
									setLoadMode(playlist.getLoadMode()).setPlaylistMode(playlist.getPlaylistMode()).
									setRepeatMode(playlist.getRepeatMode()).addTracks(files, titles,
									descriptions, track_types).build();
							}
						}
					}
					// Checking the status here keeps an early cancellation from being broadcast a
					// second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The cancellation has already been reported above.
					}
					else if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist_id);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
							sendBroadcast(broadcastIntent);
						}
						// Saving starts after the EXPANDED broadcast, and it moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save_after_expanding)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlist_id);
					}
				}
				else
				{
					// There was no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			}	
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded. A null playlist or filename
				// ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only if the loader neither failed nor was cancelled and the data is
	 * fresh; otherwise it returns null with the reason left in status. For example, with max_age
	 * 86,400,000 a file stamped 90,000,000 ms ago gives STALE. A timestamp in the future (age < 0)
	 * is also stale, and max_age <= 0 turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not add to the
				// measured age.
				final long current_time = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					final long age = current_time - storage.timestamp;
					if ((max_age > 0l) && ((age < 0l) || (age > max_age)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Any other I/O error, unlike a missing file, is printed and reported as
				// ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this save loader and, because status is
			// SAVING, leaves it alone.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null)
				return;
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid input or when the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * getStatus called from other components sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, 
			MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a reference to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The current status name goes with the error so that receivers can tell which failure it was.
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		sendBroadcast(broadcastIntent);			
	}
	
	/**
	 * Name of the preferences file in which setStatus persists the status under PREFS_STATUS.
	 */
	private static final String PREFS = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
	/**
	 * 86,400 seconds times 1,000, which is one day in milliseconds.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400L * 1000l;
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.Priroro.NabilAlAwadi.Audio60044.PlaylistManager.broadcast.ERROR";
	
}
