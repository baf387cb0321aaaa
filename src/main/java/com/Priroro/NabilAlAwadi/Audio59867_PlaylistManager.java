/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Cancel requests are caught in onStartCommand on the main
 * thread before they queue, which marks the shared volatile loader and expander so the work in
 * progress stops. onHandleIntent passes everything else to loadPlaylist and savePlaylist. Results
 * go into the static currentPlaylist, which later expand and save requests read, so a load or
 * expand must succeed before a save has anything to write. Each status change after construction
 * goes through setStatus, which also commits it to private shared preferences so getStatus and the
 * is... helpers can read it from another component.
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

// Intent service that reads and writes playlists on a worker thread.
// This service also handles playlist expansion on the same worker thread.
// Application is responsible for monitoring the status using the following
// broadcast events:
//   PLAYLIST_LOADED (string extra is name of file)
//   PLAYLIST_NOT_LOADED (status name plus filename strings are extras)
//   PLAYLIST_SAVED (string extra is name of file)
//   PLAYLIST_EXPANDED (playlist id string is extra with name 'PLAYLIST_ID')
//   ERROR (sends status enum name and string extra is name of file or id)
// The status can always be queried using the getStatus() static method.
public class Audio59867_PlaylistManager extends IntentService
{
    /**
     * These are the intent actions the service accepts. CANCEL is acted on in onStartCommand, not
     * as queued work.
     */
    public static final String ACTION_LOAD = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.action.EXPAND";
    /**
     * These are the broadcast actions the service sends, and each one goes out with
     * CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys are shared by incoming requests and outgoing broadcasts. The *_RES_ID extras
     * carry string-array resource ids that only expansion uses.
     */
    public static final String STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This preferences file and key hold the name of the last status so components outside the
     * service can read it.
     */
    private static final String PREFS_NAME = "com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * The field is static so it outlives each service instance. A successful load or expand sets
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    
    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A cancel request sets this and nothing clears it, so every later load or expand handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio59867_PlaylistManager() {
        super("Audio59867_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A pending or running load is stopped by setting its state directly. This is skipped
    	// while status is SAVING, because savePlaylist reuses the loader field for writing, so a
    	// save in progress is left to finish.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
            // IntentService queues intents and runs them one after another. A cancel must
            // therefore act here, or it would only run once the current job had ended.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	this.stopSelf();
            }
    	}
    	// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The default max age is one day: 1000*60*60*24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
                Playlist playlist = null;
                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if ((filename == null) || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else {
                	playlist = this.loadPlaylist(filename, maxAge);
                	// This check runs after the load returns, so a cancel that arrives mid-load
                	// throws away the result even if loading finished.
                	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else {
                		if (playlist != null) {
                    		Intent send = new Intent();
                    		send.setAction(PLAYLIST_LOADED);
                    		send.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The playlist is stored before the broadcast, so receivers that call
                    		// getCurrentPlaylist see the new one.
                    		currentPlaylist = playlist;
                    		send.putExtra(FILENAME, filename);
                    		this.sendBroadcast(send);
                		}
                		else {
                    		Intent send = new Intent();
                    		send.setAction(PLAYLIST_NOT_LOADED);
                    		send.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    		// ERROR_LOADING. It stays LOADING if the loader failed without
                    		// throwing.
                    		send.putExtra(STATUS, status.name());
                    		send.putExtra(FILENAME, filename);
                    		this.sendBroadcast(send);
                		}
                	}
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The static is read once into a local, so the rest of the expansion works on the
            	// same source playlist.
            	Playlist srcPlaylist = currentPlaylist;
            	Playlist playlist = null;
            	if (srcPlaylist != null) {
                    final String playlist_id = srcPlaylist.getId();
                    // Each id defaults to 0 when the extra is absent, so callers must supply all
                    // four for getStringArray to find real arrays.
                    int files_id = intent.getIntExtra(FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptions_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int track_types_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String files_name = intent.getStringExtra(FILENAME);
                    // A null filename passes this empty-string test. If the save flag is true,
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean save = (!"".equals(files_name)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            		if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError((String) null, srcPlaylist.getId());
            		}
            		else if (srcPlaylist != null) {
            			Resources res = getResources();
            			if (res != null) {
            				expander = new Playlist.PlaylistExpander(srcPlaylist.getId(), srcPlaylist.getName());
            				if (expander != null) {
            					String[] files = res.getStringArray(files_id);
            					String[] titles = res.getStringArray(titles_id);
            					String[] descriptions = res.getStringArray(descriptions_id);
            					String[] track_types = res.getStringArray(track_types_id);
                				// The expanded playlist copies folder, load mode, playlist mode
                				// and repeat mode from the source, and takes its tracks from the
                				// four parallel arrays.
                				playlist = expander.setFolder(srcPlaylist.getFolder()).setLoadMode(srcPlaylist.getLoadMode())
                						.setPlaylistMode(srcPlaylist.getPlaylistMode()).setRepeatMode(srcPlaylist.getRepeatMode())
                						.addTracks(files, titles, descriptions, track_types).build();
            				}
            			}
            		}
            		if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                		// The cancellation has already been reported above.
            		}
            		else if ((expander != null) && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError((String) null, playlist_id);
            		}
            		else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		if (playlist != null) {
                    		Intent send = new Intent();
                    		send.setAction(PLAYLIST_EXPANDED);
                    		send.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The expanded playlist replaces the source as current before
                    		// receivers hear of it.
                    		currentPlaylist = playlist;
                    		send.putExtra(PLAYLIST_ID, playlist.getId());
                    		this.sendBroadcast(send);
                    		// The save runs after the EXPANDED broadcast, so status then moves on
                    		// to SAVING, and then to SAVED or ERROR_SAVING.
                    		if (save) {
                    			this.savePlaylist(playlist, files_name);
                    		}
                		}
            		}
            		else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError((String) null, playlist_id);
            		}
            	}
            	else {
            		// With no current playlist there is no id to report, so the error carries
            		// neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError((String) null, (String) null);
            	}
            } 
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // This saves whatever the last load or expand left. If nothing is current,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Taken care of in onStartCommand()
            }
        }
    }
    
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the stored
     * timestamp is within maxage. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves status unchanged after a failure or cancel that threw nothing.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
    	Playlist playlist = null;
    	// The loader is stored in the field before loading so onStartCommand and onDestroy can
    	// cancel it mid-load.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time the load takes does not count
				// toward the file's age.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = start - loader.timestamp;
					// A maxage of zero or less turns off the age check. Example: start 10,000 and
					// timestamp 4,000 give age 6,000, which is fresh with maxage 86,400,000 but
					// stale with maxage 5,000. A negative age, from a timestamp after start, is
					// stale unless the check is off.
					if ((maxage <= 0) || ((age >= 0) && (age <= maxage))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename is rejected up front with ERROR_SAVING and an
     * ERROR broadcast. Otherwise it writes through a loader and broadcasts PLAYLIST_SAVED, or
     * ERROR on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
    	// This replaces the loader field with a writer for this playlist. onDestroy leaves it
    	// alone while status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
        		Intent send = new Intent();
        		send.setAction(PLAYLIST_SAVED);
        		send.addCategory(Intent.CATEGORY_DEFAULT);
        		send.putExtra(FILENAME, filename);
        		this.sendBroadcast(send);
			}
			catch (IOException e) {
	            e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }
    
    /**
     * The field is written first so broadcastError reads the new value. Then commit writes
     * synchronously, so getStatus called right after from another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Reads the persisted status, not an instance field, so it works when no service instance
     * exists. It returns UNKNOWN if nothing has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper activity) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    static boolean isExpanding(ContextWrapper activity) {
    	// The status is persisted, so this stays true if the service stops mid-expansion and no
    	// later status is written.
    	return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
    	// True while a load or an expansion is underway, going by the last persisted status.
    	PlaylistStatus status = getStatus(activity);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
    	// True while a save or an expansion is underway, going by the last persisted status.
    	PlaylistStatus status = getStatus(activity);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * The STATUS extra carries the status set just before the call. Filename and id are added only
     * when they are non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String id) {
		Intent send = new Intent();
		send.setAction(ERROR);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.putExtra(STATUS, status.name());
		if (filename != null) {
    		send.putExtra(FILENAME, filename);
		}
		if (id != null) {
			send.putExtra(PLAYLIST_ID, id);
		}
		this.sendBroadcast(send);
    }
    
}
