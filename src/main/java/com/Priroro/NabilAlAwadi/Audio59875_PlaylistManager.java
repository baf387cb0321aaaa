package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one queued intent at a time on a single worker thread, so only one load,
 * expand or save runs at once; cancellation arrives through onStartCommand on the main thread
 * instead.
 */
public class Audio59875_PlaylistManager extends IntentService {
	
	/**
	 * Static so the UI can read the result after this service instance is destroyed; it stays null
	 * until a load or an expand succeeds.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status 			= PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
	 * the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile	= null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set once by a cancel request and never reset, so every later load or expand in this same
	 * service instance reports as cancelled.
	 */
	private volatile boolean cancelled				= false;
    
	// Static public constants
	// Actions supported by this service.
	public static final String ACTION_LOAD		= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND	= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE		= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL	= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.action.CANCEL";
	
	// Broadcasts sent by this service.
	public static final String BROADCAST_PLAYLIST_LOADED	= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED		= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR				= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_STATUS					= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME				= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID			= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID			= "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
	
	// Shared preference store and keys
	private static final String PREF_STORE	= "com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager";
	private static final String PREF_STATUS	= "STATUS";
	
	// Setter for current playlist
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	// Getter for the current playlist, shared between the UI and this service.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Constructor.
	public Audio59875_PlaylistManager() {
		super("Audio59875_PlaylistManager");
	}
	
	// Lifecycle callbacks
	// 
	// Start
	@Override
	public void onCreate() {
		
		// Call to super-class method
		super.onCreate();
	}

	// Stop
	@Override
	public void onDestroy() {
		
		// Cancel any in-progress operations
		if (this.status != PlaylistStatus.SAVING) {
			// A save is never interrupted here, because the same field holds the writer while
			// saving.
			if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		// Call to super-class method
		super.onDestroy();
	}
	
	// Handles cancellation right away, before queued intents are processed.
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If an intent is supplied, and its action is 'cancel',
		// attempt to cancel any in-progress operations.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Setting the flag before stopSelf lets the worker thread see the cancellation on its
			// next check, even if the loader or expander has not been created yet.
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		
		// Call to super-class method
        return super.onStartCommand(intent, flags, startId);
    }
	
	// Runs on the worker thread for each queued intent.
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// 
			// Load a playlist
			// 
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				
				// Get options (the maximum age defaults to one day)
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Try to load the playlist if a filename was given.
				if (filename != null && !"".equals(filename)) {
					
					// Load the playlist.
					p = this.loadPlaylist(filename, maxAgeInMilliseconds);
					
					// Test for cancellation between any lengthy operations.
					if (!this.cancelled
						&&
						(this.playlistFile == null || !this.playlistFile.isCancelled())
						&&
						(this.playlistExpander == null || !this.playlistExpander.isCancelled())
						) {
						if (p != null) {
							// Playlist successfully loaded.
							if (p != null) {
								// Prepare a broadcast for the UI.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Record the loaded playlist.
								this.setCurrentPlaylist(p);
								
								// Send the broadcast for the UI.
								broadcast.putExtra(EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left, such as NOT_FOUND,
							// STALE or ERROR_LOADING, so the UI can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					} else {
						// Broadcast an error
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					// Broadcast an error
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			// 
			// Expand the currently-loaded playlist.
			// 
			else if (ACTION_EXPAND.equals(action)) {
				Playlist full = null;
				
				// Set the status
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Get the current playlist
				final Playlist simple = currentPlaylist;
				if (simple != null) {
					
					// Kept apart from the expander so the error broadcasts below can still name
					// the playlist when no expander was built.
					final String playlistID = simple.getId();
    				
    				// Get extras
    				final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int typesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename passes this test; savePlaylist then rejects it and
    				// broadcasts ERROR_SAVING.
    				final boolean saveAfterExpanding = (
							!"".equals(filename)
    						&&
    						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
    						);
    				
    				// Expand the playlist
    				if (this.cancelled) {
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					this.broadcastError(null, simple.getId());
    				} else if (simple != null && this.getResources() != null) {
    					// Create an expander for this playlist.
    					this.playlistExpander = new Playlist.PlaylistExpander(simple.getId(), simple.getName());
						if (playlistExpander != null) {
							
							// Get the string arrays
			    			final Resources r = this.getResources();
			    			// A resource ID of 0, the default when an extra is missing, makes
			    			// getStringArray throw Resources.NotFoundException.
			    			final String[] files = r.getStringArray(filesResourceID);
			    			final String[] titles = r.getStringArray(titlesResourceID);
			    			final String[] descriptions = r.getStringArray(descriptionsResourceID);
			    			final String[] types = r.getStringArray(typesResourceID);
			    			
			    			full = playlistExpander
			    					.setFolder(simple.getFolder())
			    					.setLoadMode(simple.getLoadMode())
			    					.setPlaylistMode(simple.getPlaylistMode())
			    					.setRepeatMode(simple.getRepeatMode())
			    					.addTracks(files, titles, descriptions, types)
			    					.build();
						}
    				}
    				// 
    				// Test for cancellation
    				if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
    					// The cancellation has already been reported above.
    				} else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
    					// This checks only the expander; a cancel flag set before the expander
    					// existed was already handled above.
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					this.broadcastError(null, playlistID);
    				} else {
    					if (full != null) {
							// Playlist successfully expanded.
    						this.setStatus(PlaylistStatus.EXPANDED);
							if (full != null) {
								// Prepare a broadcast.
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Keep a record of the expanded playlist.
								this.setCurrentPlaylist(full);
								
								// Send the broadcast for the UI.
								broadcast.putExtra(EXTRA_PLAYLIST_ID, full.getId());
								this.sendBroadcast(broadcast);
							}
							
							if (saveAfterExpanding) {
								this.savePlaylist(full, filename);
							}
    					} else {
    						// Broadcast an error
    						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    						this.broadcastError(null, playlistID);
    					}
    				}
				} else {
					// Broadcast an error
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			// 
			// Save the currently-loaded playlist.
			// 
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again; setting it here first also covers a null
				// playlist or filename.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			}
			//
			// Cancel all in-progress operations
			//
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do; cancellation is handled in onStartCommand().
			}
		}
	}
	
	// Internal method to load a cached playlist from a file.
	// 
	// Arguments:
	//   filename - the file to read.
	//   maxAgeInMilliseconds - the maximum age of the cached copy;
	//     zero or less accepts any age.
	//
	// Returns:
	//   The loaded Playlist, or null if the Playlist could not be
	//     loaded, is stale, or loading was cancelled.
	// 
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeInMilliseconds
			) {
		
		Playlist playlist = null;
		// Stored in the field so a cancel request from the main thread can reach it while load()
		// is running.
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile == null) {
			// Error creating the loader.
		} else {
			// Read the cached copy of the playlist
			try {
				final long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					// Cancelled or failed.
				} else {
					// Check age of the playlist
					final long age = now - this.playlistFile.timestamp;
					// A negative age, which means a timestamp in the future, is treated as stale
					// unless the age check is turned off.
					if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
						playlist = this.playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						// Data present are too old to use.
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// Internal method to save a playlist.
	// 
	// Arguments:
	//   p - the playlist to save.
	//   filename - the file to write.
	// 
	// Returns:
	//   void.
	// 
	private void savePlaylist(
			final Playlist p,
			final String filename
			) {
		if (p == null || filename == null || "".equals(filename)) {
			// Broadcast an error.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			// Begin saving
			this.setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel request during a save also marks this writer as
			// CANCELLED.
			this.playlistFile = new Playlist.PlaylistLoader(p);
			if (this.playlistFile == null) {
				// Error creating the writer.
				return;
			} else {
				//	 Attempt to save the Playlist
				try {
					// Save the playlist
					this.playlistFile.save(this, filename);
					// Broadcast a success message.
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);
				} catch (IOException e) {
					// Broadcast an error
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}
	
	// Helper methods to update and get the ongoing Playlist status.
	// 
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Committed synchronously so that getStatus, called from the UI process side, sees the new
		// value at once.
		SharedPreferences prefs = this.getSharedPreferences(PREF_STORE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREF_STORE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				final String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	static boolean isExpanding(final ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus s = getStatus(wrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus s = getStatus(wrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	// Internal method to broadcast errors
	// 
	// Arguments:
	//   filename - the file concerned, or null.
	//   playlistID - the playlist concerned, or null.
	//   
	// Returns:
	//   void.
	// 
	private void broadcastError(final String filename, final String playlistID) {
		// Broadcast an error.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this to report the right
		// reason.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.sendBroadcast(broadcast);
	}
}
