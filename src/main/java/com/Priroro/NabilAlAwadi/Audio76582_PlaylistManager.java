package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Priroro.NabilAlAwadi.Playlist.PlaylistExpander;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistLoader;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76582_PlaylistManager extends IntentService {

	// Currently selected playlist (can be null)
	static private Playlist currentPlaylist = null;
	
	// Playlist loader (non-null during loading or saving)
	volatile private PlaylistLoader loader = null;

	// Playlist expander (non-null during expanding)
	volatile private PlaylistExpander expander = null;

	// Status of loading or expanding operation
	volatile private  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Used to signal cancellation
	volatile private boolean cancelled = false;
	
	public Audio76582_PlaylistManager() {
		super("Audio76582_PlaylistManager");
	}
	
	// Set the current playlist (can be null)
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Get the current playlist (can be null)
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so destroying the service does not
		// mark a save in progress as cancelled. Loads and expansions are still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled here because onStartCommand runs on the main thread as each
			// intent arrives. onHandleIntent handles intents one at a time on a worker thread, so
			// a queued CANCEL would only be seen after the current load, expand or save had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				// This flag is checked by the LOAD and EXPAND branches in onHandleIntent. Both the
				// loader and the expander are flagged as well, because either one may be the
				// object currently in use.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// String constants for intent actions and intent extras
	private static final String ACTION_LOAD = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.action.EXPAND";

	private static final String EXTRA_PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";

	// Broadcast intent actions sent by this service
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = "com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.ERROR";

	/**
	 * Entry point of this service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loading from file
				setStatus(PlaylistStatus.LOADING);

				// Which file
				String filename = null;
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Max age of file contents (default: one day)
				long maxAgeMilliseconds = 0;
				// If the extra is missing, the maximum age is 86400000 ms, which is one day.
				maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					// Load the file
					Playlist playlist = null;
					playlist = loadPlaylistFile(filename, maxAgeMilliseconds);
					// The result is discarded if any of the three cancellation signals was raised
					// during the load, even if loading succeeded.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Successfully loaded
							if (playlist != null) {
								// Send broadcast to notify listeners
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is replaced only on success, and
								// before the broadcast is sent, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Failed to load, broadcast notification
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylistFile set: STALE, NOT_FOUND
							// or ERROR_LOADING. It can also still be LOADING if the loader was
							// cancelled or failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// No file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand current playlist

				setStatus(PlaylistStatus.EXPANDING);
				// Get current playlist
				Playlist cur = currentPlaylist;
				String id = null;
				if (cur != null) {
					id = cur.getId();
					// Any resource id extra that is missing defaults to 0, and that value is
					// passed on unchanged to getStringArray.
					int filesResId = 0;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							filesResId);
					int titlesResId = 0;
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							titlesResId);
					int descriptionsResId = 0;
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
					int trackTypesResId = 0;
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A save is only requested when a file name is not empty. A null file name
					// still passes this check, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cur.getId());
					} else {
						// When the playlist is expanded, the playlist's id, name, folder and
						// modes are copied over, and the tracks are replaced by the arrays read
						// from resources.
						if (cur != null) {
							// Expand current playlist
							Resources rsrc = getResources();
							if (rsrc != null) {
								expander = new PlaylistExpander(cur.getId(),
										cur.getName());
								if (expander != null) {
									// Get string arrays from resources
									String[] files = rsrc
											.getStringArray(filesResId);
									String[] titles = rsrc
											.getStringArray(titlesResId);
									String[] descriptions = rsrc
											.getStringArray(descriptionsResId);
									String[] trackTypes = rsrc
											.getStringArray(trackTypesResId);
									expandedPlaylist = expander
											.setFolder(cur.getFolder())
											.setLoadMode(cur.getLoadMode())
											.setPlaylistMode(cur.getPlaylistMode())
											.setRepeatMode(cur.getRepeatMode())
											.addTracks(files, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before success, so a playlist built by an expander
					// that was cancelled meanwhile is neither stored nor saved.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					} else if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						// Success
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast notification
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current playlist before the
							// broadcast is sent and before any save.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Something went wrong
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Something went wrong
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current at the moment the SAVE intent is
				// handled, which can be a playlist stored by an earlier LOAD or EXPAND.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Load a playlist from an external file. If maxAgeMilliseconds is less than
	 * or equal to zero, max age of file contents is unlimited. If more than
	 * zero, max age of file contents is restricted to maxAgeMilliseconds.
	 * 
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliseconds) {
		Playlist p = null;
		/*
		 * Instantiate a playlist loader
		 */
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				/*
				 * Save current system time
				 */
				long rightNow = System.currentTimeMillis();
				/*
				 * Load the playlist
				 */
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					/*
					 * Cancelled or failed
					 */
					p = null;
				} else {
					long contentsAgeMilliseconds = rightNow - loader.timestamp;
					// A maxAgeMilliseconds of zero or less disables the age check. A negative age
					// means the stored timestamp is later than now, and that is also treated as
					// stale. With the default of 86400000 (24 * 60 * 60 * 1000), contents saved 25
					// hours ago are STALE.
					if (maxAgeMilliseconds > 0
							&& (contentsAgeMilliseconds < 0 || contentsAgeMilliseconds > maxAgeMilliseconds)) {
						/*
						 * File is too old
						 */
						setStatus(PlaylistStatus.STALE);
					} else {
						/*
						 * Successfully loaded
						 */
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return p;
		}
		return null;
	}

	/**
	 * Save a playlist into an external file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Is there a playlist and a file name?
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			// Yes
			// Serialize the playlist
			setStatus(PlaylistStatus.SAVING);
			// Assigning the loader here lets onStartCommand and onDestroy reach the object doing
			// the save.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				/*
				 * Notify listeners that playlist was saved
				 */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// On success the method returns early. Every other path, including a null
				// playlist, an empty or null file name and an IOException, ends in ERROR_SAVING
				// and an error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept both in the field and in SharedPreferences. commit() writes
	 * synchronously, so another component calling getStatus sees the new value as soon as this
	 * method returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor e = sharedPrefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}

	// Get the status of the current loading or expanding operation
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant. Only setStatus writes this key, and it always stores
			// s.name().
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	// Are we expanding a playlist?
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Are we loading or expanding?
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Are we saving or expanding?
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The broadcast carries the current status name, so callers must call setStatus before this
	 * method. Receivers tell cancellation, a missing file name and other errors apart by that
	 * status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
}
