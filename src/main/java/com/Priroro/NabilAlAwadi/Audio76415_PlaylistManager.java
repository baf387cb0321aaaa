/*
 * An IntentService that loads, expands and saves the one playlist kept in the static
 * currentPlaylist, and reports each outcome by broadcast. LOAD, EXPAND and SAVE intents are queued
 * and handled one at a time on the worker thread in onHandleIntent. CANCEL is acted on at once in
 * onStartCommand on the main thread, which sets cancelRequested and cancels the running loader or
 * expander. Every step goes through setStatus, which keeps the status in a volatile field and also
 * in private SharedPreferences, so the static readStatus helpers can report progress to other
 * components. Error broadcasts carry the status name so receivers can tell which stage failed.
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

public class Audio76415_PlaylistManager extends IntentService {
	public static final String AUDIO_76415_PACKAGE_NAME = "com.Priroro.NabilAlAwadi.Audio76415";

	// Actions provided by service and broadcasts:
	public static final String ACTION_LOAD = AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.action.LOAD";

	public static final String INTENT_FILTER_ACTION_PLAYLIST_LOADED =
		AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String INTENT_FILTER_ACTION_PLAYLIST_NOT_LOADED =
		AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_EXPAND = AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.action.EXPAND";

	public static final String INTENT_FILTER_ACTION_PLAYLIST_EXPANDED =
		AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_SAVE = AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.action.SAVE";

	public static final String INTENT_FILTER_ACTION_PLAYLIST_SAVED =
		AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_CANCEL = AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	public static final String INTENT_FILTER_ACTION_ERROR =
		AUDIO_76415_PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
		"com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER_PREFERENCE_NAME =
		AUDIO_76415_PACKAGE_NAME + ".PlaylistManager";

	private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS =
		"STATUS";

	/**
	 * Shared by every instance and by package code through the static accessors. A successful load
	 * or expand replaces it, and EXPAND and SAVE read it, so either one before any load (or
	 * setCurrentPlaylist) finds null and fails.
	 */
	private static Playlist currentPlaylist;

	/**
	 * This and the fields below are volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the most recent load or save, replaced on each call to loadPlaylist or
	 * savePlaylist; it is what CANCEL and onDestroy mark as cancelled.
	 */
	private volatile Playlist.PlaylistLoader
		ioTask;

	private volatile Playlist.PlaylistExpander
		expandTask;

	/**
	 * Set only by CANCEL and never reset in this class, so after a cancel every later LOAD in this
	 * instance reports CANCELLED_LOADING, and so does every later EXPAND that has a current
	 * playlist.
	 */
	private volatile boolean
		cancelRequested;

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio76415_PlaylistManager() {
		super("Audio76415_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels unfinished work when the service is torn down, but a loader in use while status is
	 * SAVING is left alone so an in-progress save can finish.
	 */
	@Override
	public void onDestroy() {
		// Terminate any pending IO process:
		if (status != PlaylistStatus.SAVING &&
			ioTask != null && (ioTask.isRunning() || ioTask.isPending())) {
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Terminate any pending expand process:
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still running in onHandleIntent. Every intent, CANCEL included, is still passed to
	 * super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				// Terminate any pending IO process:
				if (ioTask != null) {
					ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Terminate any pending expand process:
				if (expandTask != null) {
					expandTask.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// task still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A maxAge of 0 or less turns off the age check in loadPlaylist.
				final String
					filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day:
				final long
					maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails at once without creating a loader, and the error
				// broadcast then has no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); // status is PlaylistStatus.ERROR_LOADING
				}
				else {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and takes priority over its
					// result, even if a playlist was read. A cancelled expandTask left over from
					// an earlier CANCEL also counts.
					if (cancelRequested ||
						(ioTask != null && ioTask.isCancelled()) ||
						(expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null); // status is PlaylistStatus.CANCELLED_LOADING
					}
					else {
						if (p != null) {
							// Broadcast that playlist was loaded:
							if (p != null) {
								final Intent i = new Intent();
								i.setAction(INTENT_FILTER_ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, so a failed or
								// stale load keeps the previous playlist.
								currentPlaylist = p;
								i.putExtra(Audio76415_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
						else {
							// Broadcast that playlist was not loaded:
							final Intent i = new Intent();
							// Reached when loadPlaylist returned null without a cancel, and the
							// status says why, for example STALE, NOT_FOUND or ERROR_LOADING.
							i.setAction(INTENT_FILTER_ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(Audio76415_PlaylistManager.EXTRA_STATUS, status.name());
							i.putExtra(Audio76415_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
					}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Rebuilds the current playlist from four string-array resources and makes the
				// result current.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist
					p = currentPlaylist;
				if (p != null) {
					final String
						playlistIdForExpandError = p.getId();
					// All four ids must name string-array resources, because getStringArray throws
					// Resources.NotFoundException for an id such as the default 0.
					final int
						resIdRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String
						filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off. A missing (null) filename still passes
					// this check and later makes savePlaylist report ERROR_SAVING.
					final boolean
						saveAfterExpand = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Validate and expand p:
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, p.getId()); // status is PlaylistStatus.CANCELLED_EXPANDING
					}
					else if (p != null) {
						final Resources
							resources = getResources();
						if (resources != null) {
							// The builder starts from p's id and name, then copies p's folder and
							// its load, playlist and repeat modes, adds the resource tracks, and
							// build() returns the new playlist.
							expandTask = new Playlist.PlaylistExpander(p.getId(), p.getName());
							if (expandTask != null) {
								// Get the arrays to populate the playlist:
								final String
									files[] = resources.getStringArray(resIdRes),
									titles[] = resources.getStringArray(titlesRes),
									descriptions[] = resources.getStringArray(descriptionsRes),
									trackTypes[] = resources.getStringArray(trackTypesRes);

								// Populate a new playlist ...
								expandedPlaylist = expandTask.setFolder(p.getFolder()).setLoadMode(p.getLoadMode())
									.setPlaylistMode(p.getPlaylistMode()).setRepeatMode(p.getRepeatMode())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					}
					else if (expandTask != null && expandTask.isCancelled()) { // expand cancelled
						// A CANCEL that arrived while building marks expandTask cancelled. That is
						// reported instead of the result, and currentPlaylist keeps p.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistIdForExpandError); // status is PlaylistStatus.CANCELLED_EXPANDING
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast that playlist was expanded:
						if (expandedPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(INTENT_FILTER_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast is sent,
							// so receivers that call getCurrentPlaylist see it.
							currentPlaylist = expandedPlaylist;
							i.putExtra(Audio76415_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(i);
						}

						// Save playlist if EXTRA_SAVE_AFTER_EXPANDING:
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, filename); // broadcasts that playlist was saved
					}
					else {
						// Reached when no Resources were available or build() returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistIdForExpandError); // status is PlaylistStatus.ERROR_EXPANDING
					}
				}
				else {
					// With no current playlist the error carries neither a filename nor a playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null); // status is PlaylistStatus.ERROR_EXPANDING
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist checks the playlist and filename itself, so a null currentPlaylist
				// or a missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist
					p = currentPlaylist;
				final String
					filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, filename); // sets status!
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: cancelling is handled in onStartCommand
			}
		}
		}

	/**
	 * Loads through a fresh loader stored in ioTask so that a CANCEL can mark it. It returns the
	 * playlist only when the file's timestamp is within maxAge; otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING. now is read before the load, so the time spent
	 * reading is not counted in the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		ioTask = new Playlist.PlaylistLoader();
		if (ioTask != null) {
			try {
				// The current time:
				final long now = System.currentTimeMillis();

				// Open the file:
				ioTask.load(this, filename);
				// A cancelled or failed loader yields null; if it failed without throwing, status
				// stays LOADING.
				if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
					// Check valid age:
					final long delta = now - ioTask.timestamp;
					// Example: now 100000, timestamp 40000, maxAge 50000 gives delta 60000, which
					// is over 50000, so STALE. A timestamp later than now (negative delta) also
					// counts as stale.
					if (maxAge > 0 && (delta < 0 || delta > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						result = ioTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
		}

	/**
	 * Writes p to filename through a new loader and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and exactly
	 * one error broadcast carrying the given filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		String filenameForError = filename;

		if (p != null && filename != null && !"".equals(filename)) {
			// Ask loader to save
			setStatus(PlaylistStatus.SAVING);
			// Assigning ioTask lets onDestroy see this loader, and onDestroy skips it while status
			// is SAVING.
			ioTask = new Playlist.PlaylistLoader(p);
			if (ioTask != null) {
				try {
					ioTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that playlist was saved:
					final Intent i = new Intent();
					i.setAction(INTENT_FILTER_ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Audio76415_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(i);
				}
				catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}
		}
		else
			setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast to notify of error?
		if (status == PlaylistStatus.ERROR_SAVING)
			broadcastError(filenameForError, null); // status is PlaylistStatus.ERROR_SAVING
	}

	/**
	 * Updates the in-memory status first, then stores its name with commit(), which writes
	 * synchronously on the calling thread so a later readStatus from another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		// Set local copy
		this.status = status;

		// Set persisted copy
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_NAME,
			Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the stored enum
	 * name, which setStatus wrote from the same enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper ownerContext) {
		PlaylistStatus result;

		// Assume unknown status
		result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = ownerContext.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_NAME,
			Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PLAYLIST_MANAGER_PREFERENCES_STATUS)) {
			final String statusName = pref.getString(PLAYLIST_MANAGER_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		// Return the found result
		return result;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so callers can check
	 * progress without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper ownerContext) {
		// Check status
		return readStatus(ownerContext) == PlaylistStatus.EXPANDING;
		}

	static boolean isLoadingOrExpanding(ContextWrapper ownerContext) {
		// Check status
		final PlaylistStatus status = readStatus(ownerContext);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ownerContext) {
		// Check status:
		final PlaylistStatus status = readStatus(ownerContext);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the status field as EXTRA_STATUS, so callers must call setStatus before this. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error from loading/expanding/saving!
		final Intent
			i = new Intent();
		i.setAction(INTENT_FILTER_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status -- used to find out which error occured:
		i.putExtra(Audio76415_PlaylistManager.EXTRA_STATUS, status.name());
		// The filename (in case of IO errors):
		if (filename != null)
			i.putExtra(Audio76415_PlaylistManager.EXTRA_FILENAME, filename);
		// The playlist id (in case of expanding errors):
		if (playlistId != null)
			i.putExtra(Audio76415_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}
}
