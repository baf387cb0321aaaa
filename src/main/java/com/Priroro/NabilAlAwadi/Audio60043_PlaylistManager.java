package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service to load, expand and save a Playlist

public class Audio60043_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance; IntentService stops itself after each
	 * queue drains, so an instance field would be lost between LOAD and a later EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;		
	private volatile boolean			cancelled;
	/**
	 * Reused for both loading and saving; savePlaylist replaces it, so a cancel during SAVING
	 * could hit the save loader, which onDestroy guards against.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	
	// Pass a new Playlist to the Manager
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Get the currently loaded/expanded Playlist
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	/**
	 * IntentService needs a worker thread name; all LOAD, EXPAND and SAVE intents run one at a
	 * time on that thread.
	 */
	public Audio60043_PlaylistManager () {
		super("Audio60043_PlaylistManager");
	}
	
    @Override
    public void onCreate () {
    	// Call parent
    	super.onCreate();
    }
    
    @Override
    public void onDestroy () {
    	// Cancel any active loader or expander
    	if (status != PlaylistStatus.SAVING && loader != null &&
    			(loader.isPending() || loader.isRunning())) {
    		// A save in progress is never cancelled on destroy, so a half-written file is not left
    		// behind by this path.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	// Call parent
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// Intent may be null when the system restarts the service.
    	if (intent != null) {
    		String action = intent.getAction();
    		
    		// CANCEL is handled here on the main thread rather than queued, because a queued
    		// cancel would only run after the current load or expand had finished.
    		if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.action.CANCEL".equals(action)) {
    			// Set flag to cancel loading or expanding
    			cancelled = true;
    			
    			// Set loader state to cancelled
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			// Cancel expander
    			if (expander != null)
    				expander.cancel();
    			
    			// Stop this service
    			stopSelf();
    		}
    	}
    	
    	// Call parent
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent (Intent intent) {
		// Each action ends with a broadcast: LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR, so a
		// listener always learns the outcome.
		if (intent != null) {
			// Get action code
			String action = intent.getAction();

			// Load playlist
			if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.action.LOAD".equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);

				// Store current playlist location
				String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");

				// Store max age (default one day)
				long maxAge = intent.getLongExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Load playlist
				if (filename != null && ! "".equals(filename)) {
					// Sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING); a null
					// result means the status explains why.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Handle cancellation during load
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Set error status
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast error
						broadcastError(filename, null);
					}
					else {
						// Handle completion or failure loading playlist
						if (loadedPlaylist != null) {
							// Playlist was loaded successfully
							
							// If the loadPlaylist method was successful at loading the playlist,
							// it has also set the approprate status
							
							// Broadcast load completion
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Set current playlist
								Audio60043_PlaylistManager.setCurrentPlaylist(loadedPlaylist);

								// Include file name in broadcast
								broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);

								// Broadcast playlist load
								sendBroadcast(broadcast);
							}
						}
						else {
							// Playlist was not loaded; the status set by loadPlaylist tells why
							Intent broadcast = new Intent();
							broadcast.setAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Include status and file name in broadcast
							broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);

							// Broadcast that no playlist was loaded
							sendBroadcast(broadcast);
						}
					}
				}
				else {
					// A missing or empty filename is treated as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// Expand playlist
			else if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.action.EXPAND".equals(action)) {
				// Set status
				setStatus(PlaylistStatus.EXPANDING);

				// Get playlist to expand
				Playlist playlistToExpand = getCurrentPlaylist();
				// EXPAND needs an earlier successful LOAD or setCurrentPlaylist, since it reads
				// the static playlist.
				if (playlistToExpand != null) {
					// Get ID of playlist to expand
					String playlistID = playlistToExpand.getId();

					// Get item string array resource IDs
					int filesArrayID = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
					// Missing extras default to resource ID 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all four arrays.
					int titlesArrayID = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayID = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayID = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// See if playlist should be saved after expanding
					String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
					// A null filename does not force this to false; savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ?
							false :
								intent.getBooleanExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

							// Expand playlist
							Playlist expandedPlaylist = null;

							// Handle cancellation before expansion
							if (cancelled) {
								// Set error status
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);

								// Broadcast error
								broadcastError(null, playlistToExpand.getId());
							}
							else {
								// Check current playlist
								if (playlistToExpand != null) {
									// Ensure resources are available
									Resources res = getResources();
									// The expander is stored in the field before expanding so a
									// CANCEL arriving meanwhile can reach it.
									if (res != null) {
										// Create new expander
										expander = new Playlist.PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());

										// Make sure expander creation was successful
										if (expander != null) {
											// Get string arrays
											String[] files = res.getStringArray(filesArrayID);
											// The four arrays are read by index together by
											// expand, so they are expected to line up item for
											// item.
											String[] titles = res.getStringArray(titlesArrayID);
											String[] descriptions = res.getStringArray(descriptionsArrayID);
											String[] trackTypes = res.getStringArray(trackTypesArrayID);

											// Expand current playlist
											expandedPlaylist = expander.setFolder(playlistToExpand.getFolder()).setLoadMode(playlistToExpand.getLoadMode()).
													setPlaylistMode(playlistToExpand.getPlaylistMode()).setRepeatMode(playlistToExpand.getRepeatMode()).
													addTracks(files, titles, descriptions, trackTypes).build();
										}
									}
								}
							}

							// Handle cancellation during expansion
							if (status == PlaylistStatus.CANCELLED_EXPANDING) {
								// The cancellation has already been reported above.
							}
							else if (expander != null && expander.isCancelled()) {
								// Set error status
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);

								// Broadcast cancellation
								broadcastError(null, playlistID);
							}
							else {
								// Handle completion or error expanding playlist
								if (expandedPlaylist != null) {
									// Set status
									setStatus(PlaylistStatus.EXPANDED);

									// Broadcast expansion completion
									if (expandedPlaylist != null) {
										// The current playlist is replaced before broadcasting so
										// a receiver reading getCurrentPlaylist sees the expanded
										// one.
										Intent broadcast = new Intent();
										broadcast.setAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);

										// Set current playlist
										Audio60043_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

										// Set expanded playlist ID extra in broadcast
										broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

										// Broadcast playlist expansion
										sendBroadcast(broadcast);

										// Check if expanded playlist should be saved
										if (saveAfterExpanding) {
											// Save expanded playlist
											savePlaylist(expandedPlaylist, filename);
										}
									}
								}
								else {
									// Set error status
									setStatus(PlaylistStatus.ERROR_EXPANDING);

									// Broadcast error
									broadcastError(null, playlistID);
								}
							}
				}
				else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist ID is available, so the error carries neither filename nor ID.
					broadcastError(null, null);
				}
			}

				// Save playlist
				else if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.action.SAVE".equals(action)) {
					// Set status
					setStatus(PlaylistStatus.SAVING);

					// Get filename
					String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");

					// Save current playlist
					savePlaylist(currentPlaylist, filename);
				}

				// Cancel any current activity
				else if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.action.CANCEL".equals(action)) {
					// Handled in onStartCommand
				}
		}
	}

	/**
	 * Returns null unless the file opens, is fresh and loads; status is set on every path except a
	 * cancel or error reported by open.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		// Set default playlist
		Playlist loadedPlaylist = null;

		// Create loader
		loader = new Playlist.PlaylistLoader();

		// Load playlist
		if (loader != null) {
			// Time is taken before open so a slow open does not age the file.
			try {
				// Get current system time
				long currentTimeMillis = System.currentTimeMillis();

				// See if saved playlist exists
				loader.load(this, filename);
				// Leaves status unchanged here; the caller checks cancellation, and an open error
				// yields a NOT_LOADED broadcast with the LOADING status.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Do nothing
				}
				else {
					// See how old the load file is
					long fileAge = currentTimeMillis - loader.timestamp;

					// Check if file is stale
					if (maxAgeMillis > 0 &&
							(fileAge < 0 || fileAge > maxAgeMillis)) {
						// File is stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// File is loadable
						// Load playlist from file
						loadedPlaylist = loader.getPlaylist(this);

						// Mark file as not stale
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Saved playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Print stack trace for debugging
				e.printStackTrace();

				// Set status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Return loaded Playlist
		return loadedPlaylist;
	}
	
	/**
	 * Null playlist or null/empty filename sends ERROR_SAVING without touching the file.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Set status
			setStatus(PlaylistStatus.SAVING);

			// Save playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// No loader to save with
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send save broadcast
					Intent broadcast = new Intent();
					broadcast.setAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Include file name in broadcast
					broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);

					// Broadcast playlist save
					sendBroadcast(broadcast);
				}
				catch (IOException e) {
					// Print stack trace for debugging
					e.printStackTrace();

					// Set error status
					setStatus(PlaylistStatus.ERROR_SAVING);

					// Broadcast error
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Persisted with commit so other components and later service instances can read it through
	 * getStatus.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		// Set status
		status = newStatus;
		
		// Store status
		SharedPreferences prefs = getSharedPreferences(
				"com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		// Set default status
		PlaylistStatus manageStatus = PlaylistStatus.UNKNOWN;
		
		// Load status from preferences
		SharedPreferences prefs = context.getSharedPreferences(
				"com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager", 0);
		if (prefs != null) {
			// If status pref is set, return it
			if (prefs.contains("STATUS")) {
				// Get stored status
				String statusName = prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());
				
				// Return enum value matching status name
				manageStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		
		// Return stored value, or default if not found 
		return manageStatus;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last state written even after the service has
	 * stopped.
	 */
	static boolean isExpanding (ContextWrapper context) {
		// Get status
		PlaylistStatus status = getStatus(context);
		
		// Return true if expanding
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		// Get status
		PlaylistStatus status = getStatus(context);
		
		// Return true if either are active
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		// Get status
		PlaylistStatus status = getStatus(context);
		
		// Return true if either are active
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Carries the status current at the time of sending, which tells the receiver which step
	 * failed.
	 */
	private void broadcastError (String filename, String playlistID) {
		// Send error broadcast
		Intent broadcast = new Intent();
		broadcast.setAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set error status in broadcast
		broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());

		// Set filename in broadcast, if applicable
		if (filename != null)
			broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);

		// Set playlist ID in broadcast, if applicable
		if (playlistID != null)
			broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistID);

		// Broadcast error
		sendBroadcast(broadcast);
	}
}
