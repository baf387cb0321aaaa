package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Manages loading, expansion and saving of playlists.
 * 
 * Performs requested action and then stops itself.
 * 
 * Supported actions are:
 *    -- PlaylistManager.ACTION_LOAD   (load a playlist)
 *    -- PlaylistManager.ACTION_EXPAND (expand a playlist)
 *    -- PlaylistManager.ACTION_SAVE   (save a playlist)
 *    -- PlaylistManager.ACTION_CANCEL (cancel a running load or expand)
 * 
 * Uses PlaylistLoader and PlaylistExpander to do the heavy lifting.
 * 
 * Notifies interested parties with broadcasts.
 * 
 * Tracks progress using PlaylistStatus.
 * 
 */
public class Audio59481_PlaylistManager extends IntentService {

	//
	// Supported actions
	// 
	
	public static final String ACTION_LOAD = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.action.LOAD";
	
	/**
	 * Queued like LOAD, so an EXPAND sent after a LOAD runs only once that load has finished.
	 */
	public static final String ACTION_EXPAND = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.action.SAVE";
	
	/**
	 * Handled at once in onStartCommand, not in the serial queue of onHandleIntent.
	 */
	public static final String ACTION_CANCEL = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.action.CANCEL";
	
	//
	// Broadcast action for notifying interested parties
	// 
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.ERROR";

	/**
	 * Sent when a load ends without a playlist and without cancellation; EXTRA_STATUS carries the
	 * reason, such as STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	//
	// Extras for actions and broadcasts
	// 
	
	public static final String EXTRA_FILENAME = 
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
	
	/**
	 * A value of 0 or less turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = 
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The four resource ids must name string arrays; a missing extra falls back to 0, and
	 * Resources.getStringArray throws for an id it cannot find.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_STATUS =
			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
	
	//
	// Our shared preferences
	// 
	
	public static final String PREFERENCES_FILE =
			"com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager";
	
	//
	// Our shared preferences keys (variables)
	// 
	
	public static final String STATUS =
			"STATUS";
	
	//
	// Current playlist and its static getter and setter
	// 
	
	private static Playlist currentPlaylist;
	
	/**
	 * Shared by every instance of the service, because it is static.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	//
	// Current status of PlaylistManager.
	// 
	// Always setStatus to refresh its persisted counterpart. 
	// 
	// Helper static methods allow other components
	// to read current status without having to be 'connected' to PlaylistManager's
	// current incarnation.  
	// 
	// Status also included in broadcasts.
	// 

	private volatile PlaylistStatus status = 
			PlaylistStatus.UNKNOWN;

	//
	// We hang on to the loader so that we can
	// examine and cancel it as needed.
	//
	// It is touched both by the main thread (cancel, destroy)
	// and by the worker thread, so mark as 'volatile'.
	//
	
	private volatile Playlist.PlaylistLoader loader;
	
	//
	// Expander kept for the same reasons, also volatile.
	// 
	
	private volatile Playlist.PlaylistExpander builder;
	
	//
	// Cancel flag for when things are loading/expanding
	// 
	
	private volatile boolean cancelled;
	
	/**
	 * IntentService runs onHandleIntent for one intent at a time on a single worker thread with
	 * this name.
	 */
	public Audio59481_PlaylistManager() {
		
		// Name the worker thread after the service.
		
		super(Audio59481_PlaylistManager.class.getSimpleName());
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
				
	}	
	
	/**
	 * A save is left to finish so that a partly written file is not cut off; loads and expansions
	 * are flagged as cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel unfinished work, but let a running save complete.
		
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isPending() || loader.isRunning())) {
			
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		}
		
		if ((builder != null) && 
				(builder.isPending() || builder.isRunning())) {
			
			builder.cancel();
			
		}
		
		super.onDestroy();
		
	}	
	
	// Override to process CANCEL right away.
	// Other actions are left to the queue of onHandleIntent.
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent can be null when the system restarts the service.
		if (intent != null) {
			
			final String action = intent.getAction();
			
			// This runs on the main thread while the worker may still be busy. Going through the
			// queue would deliver the cancel only after the current job had ended.
			if (ACTION_CANCEL.equals(action)) {
				
				// Interrupt current work
				
				cancelled = 
						true;
				
				// Setting the state field lets the loader see the cancel while it is running. Read
				// after load, it makes isCancelled true.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (builder != null)
					builder.cancel();

				// Stop yourself
				
				stopSelf();
				
			}
			
		}

		// Call through and let IntentService queue it.
		
		return super.onStartCommand(intent, flags, startId);
		
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			final String action = intent.getAction();
			
			// Status is persisted before any work starts, so other components reading getStatus
			// see LOADING at once.
			if (ACTION_LOAD.equals(action)) {
				
				// Update status to reflect our current 'work state' and 
				// then persist it.
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				
				// How 'old' can the data be?
				// Default to 24 hours
				// 0 means accept anything
				
				final long maxAgeMs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				// A null or empty filename counts as an error, not a failed load, and goes out as
				// BROADCAST_ERROR.
				if ((filename != null) && !"".equals(filename)) {
					
					Playlist playlist =
							loadPlaylist(filename, maxAgeMs);
					
					// Any of the three cancel sources wins, even if a playlist came back.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(builder != null && builder.isCancelled())) {
						
						// User didn't cancel, loader didn't cancel and builder didn't cancel. Do we have results?
						
						if (playlist != null) {
						
							// Done! Broadcast results so folks know	
							
							if (playlist != null) {
								
								final Intent broadcast = 
										new Intent();
								
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static playlist is replaced only on success, so a failed
								// load keeps the previous one.
								currentPlaylist =
										playlist;
								
								broadcast.putExtra(EXTRA_FILENAME, filename);
								
								sendBroadcast(broadcast);
								
							}
							
						} else {
							
							// Nothing loaded; the status tells why.
							
							final Intent broadcast = 
									new Intent();
							
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status set inside loadPlaylist explains why nothing loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcast);

						}
						
					} else {
						
						// We were cancelled...
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcastError reads the status field, so setStatus must come first.
						broadcastError(filename, null);
						
					}
					
				} else {
					
					// We have no input to process
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist template = 
						currentPlaylist;

				// Initialize reasonable defaults for flags, parameters, etc.
				
				Playlist playlist =
						null;

				String playlistId =
						null;

				String filename = null;
				
				boolean saveAfterExpanding =
						false;
				
				// With no loaded playlist there is nothing to expand; id, name, folder and modes
				// come from this template, the tracks from the four arrays.
				if (template != null) {

					playlistId = template.getId();
					
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					
					// When the filename is null this is still true if the extra is set;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that came before the expand started skips the resource work.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.getId());

					} else if (template != null) {
					
						Resources resources = getResources();
						
						if (resources != null) {
						
							// Extract template data
							
							builder = new Playlist.PlaylistExpander(template.getId(), template.getName());
							
							if (builder != null) {
								
								// Get arguments set up
																
								final String[] files = 
										resources.getStringArray(filesResId);
								
								final String[] titles = 
										resources.getStringArray(titlesResId);
								
								final String[] descriptions = 
										resources.getStringArray(descriptionsResId);

								final String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								
								playlist = 
										builder.setFolder(template.getFolder()).
										setLoadMode(template.getLoadMode()).
										setPlaylistMode(template.getPlaylistMode()).
										setRepeatMode(template.getRepeatMode()).
										addTracks(files, titles, descriptions, trackTypes).
										build();
								
							}
							
						}
						
					}
					
					// If the cancel path above ran it has already reported, so a builder left
					// over from an earlier expand does not report the cancel a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					} else if ((builder != null) && builder.isCancelled()) {
						
						// We were cancelled...
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						
						// Done! Broadcast results so folks know
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							
							final Intent broadcast = 
									new Intent();
							
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist =
									playlist;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							
							sendBroadcast(broadcast);
							
						}
						
						// The save runs only after the EXPANDED broadcast, so listeners hear of
						// the expansion first; the save then moves the status on to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					
				} else {
					
					// Can't expand without a template...

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {	

				// savePlaylist sets SAVING again for valid input; setting it here also covers a
				// null playlist or filename before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Do nothing. All action handled in onStartCommand.
				
			}

		}

	}

	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		
        Playlist playlist =
        		null;
        
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
	
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the age.
				final long now = 
						System.currentTimeMillis();
				
				// Get data loaded
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {

					boolean stale = false;
					
					// Check timeliness before building...
					
					final long ageMs = 
							now - loader.timestamp;
					
					if (maxAgeMs > 0) { 
						
						// A negative age, where the timestamp is later than now, is also treated
						// as stale. Example: with the default of 86,400,000 ms, data 25 hours old
						// gives 90,000,000 ms and is stale.
						if (ageMs < 0 || ageMs > maxAgeMs) {

							setStatus(PlaylistStatus.STALE);
							stale = true;
							
						}						
						
					}
					
					// Stale data is never turned into a playlist, so the caller gets null with
					// status STALE.
					if (!stale) {
				
						playlist =
								loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					}
					
				}
				
			} catch (FileNotFoundException e) {
				
				// Must be caught before IOException, which it extends, or the NOT_FOUND status
				// could not be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {

				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}

		return playlist;
		
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean saved = 
				false;
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Keep a 'handle' to the loader so that the manager knows
			// what's up... 
			
	        loader = new Playlist.PlaylistLoader(playlist);

	        if (loader == null) {
	        	return;
	        }
	        
			try {
				
				// Save the playlist...
				
				loader.save(this, filename);

				saved = true;
				
				setStatus(PlaylistStatus.SAVED);

				// Done! Broadcast results
				
				final Intent broadcast = 
						new Intent();
				
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				sendBroadcast(broadcast);

		    	// All done, exit...
				
				return;
				
			} catch (IOException e) {

				e.printStackTrace();
				
			}
            
        }
		
		if (!saved) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
		
	}
	
	/**
	 * commit() writes at once, so a following getStatus in another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newstatus) {
	
		status = newstatus;
		
		final SharedPreferences prefs = 
				getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			final SharedPreferences.Editor editor = 
					prefs.edit();
			
			if (editor != null) {
				
				editor.putString(STATUS, status.name());

				editor.commit();
				
			}
			
		}

	}
	
	/**
	 * Reads only the persisted value, so it works without a running service; it returns UNKNOWN if
	 * nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = 
				context.
				getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			if (prefs.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));				
			}

		} 
		
		return status;		
		
	}
	
	static boolean isExpanding(ContextWrapper context) {

		return (getStatus(context) == PlaylistStatus.EXPANDING); 
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status =
				getStatus(context);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING); 
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status =
				getStatus(context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING); 
		
	}
	
	/**
	 * Only the extras that are not null are added; EXTRA_STATUS is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		final Intent broadcast = 
				new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
	
		if (filename != null) {
		
			broadcast.putExtra(EXTRA_FILENAME, filename);

		}
		
		if (playlistId != null) {
		
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		}
		
		sendBroadcast(broadcast);
		
	}
	
}
