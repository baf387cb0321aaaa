/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, keeps the
 * resulting playlist in a static shared field and reports each outcome by broadcast. Loading reads
 * a file through PlaylistLoader and rejects it when it is older than a maximum age. Expanding
 * rebuilds the current playlist with tracks from four string-array resources through
 * PlaylistExpander, and can save the result afterwards. Saving writes the current playlist, so
 * expand and save depend on an earlier load or setCurrentPlaylist. Every step records a status
 * both in a field and in private shared preferences, which the static query helpers read back.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Priroro.NabilAlAwadi.Playlist.PlaylistExpander;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59354_PlaylistManager extends IntentService {
	private static final String TAG = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 ms, one day; used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String ACTION_LOAD = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives a single service instance and is shared between the load,
	 * expand and save requests and other callers of the getter and setter.
	 */
	private static Playlist					currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy and onStartCommand
	 * paths, hence volatile.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader			loader;
	private volatile PlaylistExpander		expander;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean				cancelled;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	public Audio59354_PlaylistManager() {
		super("Audio59354_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The SAVING check leaves a running save alone, because savePlaylist reuses the loader field
	 * for the PlaylistLoader that writes the file.
	 */
	@Override
	public void onDestroy() {
		//Set a flag to notify worker thread to cancel if it's loading or expanding.
		//Not doing true interruption on device filesystem I/O.
		//Use an explicit cancel Intent instead.

		//If loading:
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;

		//If expanding:
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		//...Destroy
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request; the cancel intent is then queued too
	 * but matches no action there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			//Set a flag and interrupt.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which repeats the cancellation for a loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			//Load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSeconds);

					// Loading is not interrupted, so cancellation is only checked once it returns;
					// an expander left over from an earlier expand request also counts as a cancel
					// here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent i1 = new Intent();
							i1.setAction(BROADCAST_PLAYLIST_LOADED);
							i1.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i1.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i1);
						}
					}
					else {
						// A null playlist without cancellation means the status set in
						// loadPlaylist explains why, e.g. a day-old file gives a NOT_LOADED
						// broadcast with status STALE.
						final Intent i1 = new Intent();
						i1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i1.addCategory(Intent.CATEGORY_DEFAULT);
						i1.putExtra(EXTRA_STATUS, status.name());
						i1.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i1);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			//Expand
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// All four IDs must be supplied: a missing extra defaults to 0, which is not a
					// resource ID, and getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the later save rejects it and reports
					// ERROR_SAVING; only an empty filename disables saving here.
					final boolean alsoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// A cancel that arrived before this request ran skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							//Create the expander
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							//Expand the playlist
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Folder and the three modes are carried over from the current
								// playlist; only the track list comes from the resource arrays.
								expanded = expander
												.setFolder(playlist.getFolder())
												.setLoadMode(playlist.getLoadMode())
												.setPlaylistMode(playlist.getPlaylistMode())
												.setRepeatMode(playlist.getRepeatMode())
												.addTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent i1 = new Intent();
							i1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i1.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers reading getCurrentPlaylist see the new tracks.
							setCurrentPlaylist(expanded);
							i1.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
							sendBroadcast(i1);
						}

						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (alsoSave) savePlaylist(expanded, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist means nothing was loaded or set, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			//Save
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(playlist, filename);
			}
			//ACTION_CANCEL is handled in onStartCommand because no work is being done in onHandleIntent()
		}
	}

	/**
	 * The age is now minus the loader's timestamp, with now taken before the load; e.g. a
	 * timestamp 90,000,000 ms old against the one-day default exceeds 86,400,000, so the status
	 * becomes STALE and null is returned. A negative age also counts as stale, a max age of 0 or
	 * less turns the check off, and a cancelled or failed load returns null with the status still
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist newPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					//If loading was neither cancelled nor failed, use the playlist unless it is too old:
					long millisSinceLoaded = now - loader.timestamp;
					if (maxAgeMilliSeconds > 0L && (millisSinceLoaded < 0L || millisSinceLoaded > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Success broadcasts SAVED and returns early; every other path, including bad arguments and
	 * write errors, falls through to the single error report at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent i1 = new Intent();
				i1.setAction(BROADCAST_PLAYLIST_SAVED);
				i1.addCategory(Intent.CATEGORY_DEFAULT);
				i1.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i1);
				return;	//saved successfully
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//Saving failed:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a receiver calling getStatus after the broadcast this
	 * precedes reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so any context can query it without a service instance; it is
	 * UNKNOWN until a status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status sent is the one most recently set; filename and id extras are left out when null,
	 * so receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i1 = new Intent();
		i1.setAction(BROADCAST_ERROR);
		i1.addCategory(Intent.CATEGORY_DEFAULT);
		//Always include the final status on error
		i1.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i1.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i1);
	}
}
