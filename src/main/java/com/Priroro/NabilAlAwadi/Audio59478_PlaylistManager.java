/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches by action: loading goes
 * through loadPlaylist, expanding rebuilds the static current playlist from four string-array
 * resources, and saving goes through savePlaylist, which expansion can also call. Each step
 * records a PlaylistStatus both in the volatile status field and in private shared preferences, so
 * the static getStatus helpers can read progress from other components. Cancellation arrives
 * through onStartCommand on the main thread and flags the loader or expander, and the worker
 * checks those flags after loading or expanding.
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

public class Audio59478_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the last status under PREFS_STATUS; setStatus writes it and
	 * getStatus reads it.
	 */
	public static final String PREFS_NAME = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	// action ids
	public static final String ACTION_LOAD = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.action.CANCEL";

	// broadcast ids
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.Priroro.NabilAlAwadi.Audio59478.PlaylistManager.broadcast.ERROR";

	// load action parameter ids
	public static final String EXTRA_FILENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; without it the load uses 86,400,000 ms (24 * 60 * 60 * 1000, one day), and a
	 * value of 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// expand action parameter ids
	public static final String EXTRA_FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after expansion also needs EXTRA_FILENAME on the same intent; savePlaylist rejects a
	 * null or empty name with ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcast extra ids
	public static final String EXTRA_PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so receivers can tell
	 * STALE, NOT_FOUND or a cancellation apart.
	 */
	public static final String EXTRA_STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";

	/**
	 * Static, so the playlist last loaded or expanded outlives this service instance and is what
	 * EXPAND and SAVE work from; this service replaces it only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker
	 * assigns these; loader is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; the worker checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio59478_PlaylistManager() {
		super("Audio59478_PlaylistManager");
	}

	/**
	 * Lets other code in the package set the playlist that a later EXPAND or SAVE intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Skipped while SAVING so that stopping the service does not flag the loader during a
		// write; only a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still busy with an earlier intent instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Any cancel signal wins over the result, even when a playlist was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and also a
						// loader that ended cancelled or failed without throwing, in which case
						// the status sent is still LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static reference once so the whole expansion works on one playlist
				// even if it is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					playlistId = playlist.getId();
					// A missing resource id extra gives 0, and Resources.getStringArray throws
					// Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so the save is attempted
					// and savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.getId());
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								final String[] playlistFiles = res.getStringArray(filesResId);
								final String[] playlistTrackTitles = res.getStringArray(titlesResId);
								final String[] playlistTrackDescriptions = res.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source playlist's id, name,
								// folder and modes and takes its tracks from the four resource
								// arrays.
								expandedPlaylist = expander.setFolder(playlist.getFolder())
										.setLoadMode(playlist.getLoadMode())
										.setPlaylistMode(playlist.getPlaylistMode())
										.setRepeatMode(playlist.getRepeatMode())
										.addTracks(playlistFiles, playlistTrackTitles, playlistTrackDescriptions, playlistTrackTypes)
										.build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Saving runs only after the EXPANDED broadcast, so receivers get that
						// first and then a SAVED or ERROR broadcast.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Status is SAVING before savePlaylist runs, so onDestroy leaves the loader alone
				// for the whole save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the file through a new loader kept in the field, so a cancel can reach it, then checks
	 * the file's age. With the default 86,400,000 ms, a timestamp 90,000,000 ms old is STALE and
	 * yields null; a timestamp 1,000 ms in the future gives a negative age and is STALE too. Only
	 * a fresh playlist is returned, with status FRESH.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long lastModified = loader.timestamp;
					if (maxAgeMilliSecs > 0 && ((now - lastModified) < 0 || (now - lastModified) > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Writes the playlist through a loader built around it and broadcasts SAVED with the filename;
	 * a null playlist, a null or empty filename or an IOException falls through to ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value;
	 * the volatile field serves this instance's own broadcasts.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; setStatus stores name(), so valueOf maps
	 * the string back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				currentStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends the current status with whichever of filename or playlist id is known; load and save
	 * errors pass the filename, expand errors pass the playlist id, which is null when there was
	 * no current playlist.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
