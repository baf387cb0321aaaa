package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save one intent at a time on a worker thread; cancel is handled on the
 * main thread in onStartCommand so it can reach a job already running. Status is kept both in a
 * field and in shared preferences, which clients read.
 */
public class Audio59696_PlaylistManager extends IntentService {

	// The loaded playlist is stored as a static variable, so it can be
	// shared with other classes.
	
	private static Playlist loadedPlaylist;

	/**
	 * Shared by every instance and caller; the service also overwrites it after a successful load
	 * or expand.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return(loadedPlaylist);
	}
		
	/**
	 * Object that takes care of loading and saving the playlist.
	 */

	private volatile Playlist.PlaylistLoader loadTask;

	/**
	 * Object that expands the loaded playlist with the track resources.
	 */

	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Whether it is time to cancel any playlist work.
	 */

	private volatile boolean cancelled;

	/**
	 * State of the PlaylistManager.
	 */

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService needs a worker thread name; the class's simple name is used.
	 */
	public Audio59696_PlaylistManager() {

		super(Audio59696_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		/*
		 * Tell the load/expand tasks to stop what they are doing. A running
		 * save is left to finish.
		 */

		if (status != PlaylistStatus.SAVING) {

			if (loadTask != null) {

				if (loadTask.isPending() || loadTask.isRunning()) {

					// Only the state flag is set; the loader is expected to check it and stop on
					// its own.
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expandTask != null) {

			if (expandTask.isRunning() || expandTask.isPending()) {

				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent can be null when the system restarts the service, so it is checked first.
		if (intent != null) {

			final String action = intent.getAction();

			// This runs on the main thread while onHandleIntent may still be busy, so it sets
			// flags that the worker reads. The cancelled flag is never reset on this instance.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loadTask != null) {

					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandTask != null) {

					expandTask.cancel();
				}

				// The super call after this still queues the cancel intent; onHandleIntent ignores
				// it.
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

				// Load playlist. Note that the result has NOT been expanded.

				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// An empty or missing filename fails at once, without creating a loader.
				if (playlistFilename != null && !("".equals(playlistFilename))) {

					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

					// Cancellation is checked after the load returns, so a playlist loaded despite
					// a late cancel is dropped and reported as an error.
					if (cancelled || ((loadTask != null) && (loadTask.isCancelled()))
							|| ((expandTask != null) && (expandTask.isCancelled()))) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						
					} else {

						// Null covers a missing file, an IO error, a stale file and a failed or
						// cancelled load; EXTRA_STATUS tells them apart.
						if (playlist == null) {
							
							// Broadcast that the playlist could not be loaded.

							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status was set inside loadPlaylist, for example NOT_FOUND or STALE.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFilename);
							sendBroadcast(broadcastIntent);
						}

						else {
							
							// Notify listeners that the playlist was loaded.

							final Intent broadcastIntent = new Intent();
							// The playlist itself is not put in the intent; receivers read
							// getLoadedPlaylist().
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Share the playlist through the static variable.

							loadedPlaylist = playlist;

							// Associate the filename with the broadcast.
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFilename);
							
							sendBroadcast(broadcastIntent);
						}
					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}

			} else if (ACTION_EXPAND.equals(action))
			
			// Expand playlist- we assume that it has been loaded previously and
			// is already saved as the static variable loadedPlaylist. The
			// result of the expansion is broadcast to any listeners and also
			// saved as the updated loadedPlaylist.

			{			

				// Expansion works on loadedPlaylist, so a load must have finished earlier in this
				// process.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final Playlist previousPlaylist = loadedPlaylist;

				if (previousPlaylist != null) {
					
					final String playlistId = previousPlaylist.getId();
					// Missing resource ids default to 0.
					final int filesResource = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResource = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionResource = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResource = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this test,
					// but savePlaylist rejects it.
					final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, previousPlaylist.getId());
						
					} else {
						
						// Expand the playlist.
						if (previousPlaylist != null) {

							final Resources resources = getResources();

							if (resources != null) {

								expandTask = new Playlist.PlaylistExpander(
										previousPlaylist.getId(),
										previousPlaylist.getName());

								// A new expander replaces the old one on each expand, so later
								// cancels act on this one only.
								if (expandTask != null) {

									final String[] filesList = resources
											.getStringArray(filesResource);
									final String[] titlesList = resources
											.getStringArray(titlesResource);
									final String[] descriptionList = resources
											.getStringArray(descriptionResource);
									final String[] trackTypeList = resources
											.getStringArray(trackTypesResource);

									// Keeps the earlier playlist's id, name, folder and modes, and
									// adds the four resource arrays.
									playlist = expandTask
											.setFolder(previousPlaylist.getFolder())
											.setLoadMode(previousPlaylist.getLoadMode())
											.setPlaylistMode(previousPlaylist.getPlaylistMode())
											.setRepeatMode(previousPlaylist.getRepeatMode())
											.addTracks(filesList, titlesList,
													descriptionList, trackTypeList)
											.build();
								}
							}

						}
					}

					// Check to see if cancellation was intended before the
					// expanding could take place.

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					} else if ((expandTask != null) && (expandTask.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						
					} else if (playlist != null) {
							
						setStatus(PlaylistStatus.EXPANDED);
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Share the playlist through the static variable.
						
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
						sendBroadcast(broadcastIntent);
						
						// The broadcast goes out before saving, so listeners may see EXPANDED
						// while status is already SAVING.
						if (saveAfterExpanding) {

							savePlaylist(playlist, playlistFilename);
						}

					} else {

						// Let listeners know that the playlist could not be
						// expanded.

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in loadedPlaylist now; a null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(final String playlistFilename,
			final long maxAgeMillis) {

		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null) {

			try {
				
				// Time is read before the load, so the load's own duration does not count toward
				// the age.
				final long currentTime = System.currentTimeMillis();
				loadTask.load(this, playlistFilename);
				
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					
					return(null);
					
				}
					
				
				// Example: with the 24 h default of 86,400,000 ms, a file saved 25 h earlier has
				// age 90,000,000 and is STALE.
				final long ageMillis = currentTime - loadTask.timestamp;

				// Only return the playlist if it isn't stale.
				
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {

					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
				} else {
					
					setStatus(PlaylistStatus.STALE);
				}

			} catch (final FileNotFoundException e) {
				
				// A missing file is reported as NOT_FOUND, not as an error, so callers can tell
				// "nothing saved yet" from a failure.
				setStatus(PlaylistStatus.NOT_FOUND);
				
				playlist = null;
				
			} catch (final IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
				
				playlist = null;
			}
		}

		return (playlist);
		
	}

	private void savePlaylist(final Playlist playlist,
			final String playlistFilename) {

		// Only one of the two flags leads to a broadcast: SAVED on success, ERROR on failure.
		boolean savedRemotePlaylist = false;
		boolean error = true;
		
		if (playlist != null && playlistFilename != null &&  !"".equals(playlistFilename)) {
			
			setStatus(PlaylistStatus.SAVING);

			// Replaces loadTask, so a cancel during a save reaches the save task, not an earlier
			// load.
			loadTask = new Playlist.PlaylistLoader(playlist);

			if (loadTask != null) {

				error = false;

				try {

					loadTask.save(this, playlistFilename);
					savedRemotePlaylist = true;
					setStatus(PlaylistStatus.SAVED);

				} catch (final IOException e) {
					
					error = true;
					e.printStackTrace();
				}
			}
		}

		if (savedRemotePlaylist) {

			// Notify listeners that the playlist has been saved.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			sendBroadcast(broadcastIntent);

		} else if (error == true){
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	/**
	 * Written with commit(), which is synchronous, so a client that reads getStatus right after a
	 * broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus){
		
		status = newStatus;
		
		final SharedPreferences sharedPrefs = getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null){
		
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if (editor != null){
			
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads only the preferences, not the field, so it works from any component even while the
	 * service is not running.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper){
		
		// Static method that allows clients to check the current playlist status.
		// The status is read from shared preferences.
		
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs = wrapper.getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null){

			if (sharedPrefs.contains(PREF_STATUS)){
			
				final String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
				returnStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return(returnStatus);		
	}
	
	static boolean isExpanding(final ContextWrapper wrapper){
		
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper){
		
		final PlaylistStatus currentStatus = getStatus(wrapper);
		
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper wrapper){
		
		final PlaylistStatus currentStatus = getStatus(wrapper);
		
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * The second parameter is put as the playlist ID extra, not as a filename.
	 */
	private void broadcastError(final String playlistFilename, final String removePlaylistFilename){
	
		// If the filename or the playlist ID is set to a non-null value, then
		// include it as an extra to the broadcast intent.
		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (playlistFilename != null){
			
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		
		if (removePlaylistFilename != null){
			
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, removePlaylistFilename);
		}
		
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Namespace for shared preferences.
	 */
	
	private static final String PREF_NAMESPACE = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The maximum age of a cached playlist before it is considered stale.
	 */

	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 3600 * 24; // 24
																			// hrs
																			// *
																			// 60
																			// min
																			// *
																			// 60
																			// sec
																			// *
																			// 1000
																			// millisec

	/**
	 * IntentService actions.
	 */

	private static final String ACTION_LOAD = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.action.CANCEL";

	/**
	 * IntentService broadcast actions.
	 */

	private static final String BROADCAST_PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.ERROR";

	/**
	 * IntentService extras.
	 */

	private static final String EXTRA_FILENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
