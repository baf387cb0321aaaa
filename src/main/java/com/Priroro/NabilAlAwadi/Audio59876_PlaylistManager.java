/*
 * A background service that loads, expands and saves playlists one request at a time and reports
 * each outcome by broadcast. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND rebuilds the current playlist from string-array resources with
 * Playlist.PlaylistExpander, and SAVE hands the current playlist to savePlaylist. A loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE depend on an earlier LOAD or
 * EXPAND having set it. Every status change goes through setStatus, which also writes the status
 * to private shared preferences so other components can poll it with getStatus and the is*
 * helpers. CANCEL is acted on in onStartCommand and sets flags that the worker checks after its
 * long steps.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run on IntentService's single worker thread, while onStartCommand and onDestroy run on
 * the main thread; the fields they share are volatile so the worker sees those writes.
 */
public class Audio59876_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on; CANCEL takes effect in onStartCommand instead.
     */
    public static final String ACTION_EXPAND                 = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD                   = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL                 = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE                   = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.action.SAVE";
    
    /**
     * Result actions, each sent with CATEGORY_DEFAULT so receivers must accept that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file and key under which setStatus stores the status name for getStatus to read
     * back.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";
    
    public static final String EXTRA_FILENAME                    = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS           = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS                      = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID                = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID               = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID          = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID                 = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Mirrors the last setStatus call; broadcastError reads it, so callers set the status before
     * broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so it refers to whichever operation ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Once CANCEL arrives it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the result outlives the service instance that produced it; EXPAND and SAVE read it
     * back.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * The name is given to the worker thread.
     */
    public Audio59876_PlaylistManager() {
        super("Audio59876_PlaylistManager");
    }

    @Override
    public void onCreate() {
        
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader created for saving is left alone, so a save already in progress still completes
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, so an expansion in progress stops
        // building.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because intents there are processed in
            // order, so a CANCEL queued behind a running LOAD would only be seen after that load
            // had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels the same loader and
                // expander again.
                stopSelf();
            }
        }
        
        // The intent is still queued, so onHandleIntent receives CANCEL later and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before validation so pollers see the request as active at
                // once.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, one day, when the caller gives no age.
                final long  maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
                
                // A missing or empty filename is an error; when it is null the error broadcast
                // carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a playlist that finished loading despite a
                    // cancel is discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent intnt = new Intent();
                            intnt.setAction(BROADCAST_PLAYLIST_LOADED);
                            intnt.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers can fetch
                            // it with getCurrentPlaylist straight away.
                            setCurrentPlaylist(playlist);
                            intnt.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intnt);
                        }
                    }
                    else {
                        Intent intnt = new Intent();
                        intnt.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intnt.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing was returned: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the loader
                        // reported failure without throwing.
                        intnt.putExtra(EXTRA_STATUS, status.name());
                        intnt.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intnt);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist tempPlaylist 
                    = Audio59876_PlaylistManager.getCurrentPlaylist();
                // Expansion needs a playlist from an earlier LOAD or EXPAND.
                if (tempPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String tempPlaylistId   
                        = tempPlaylist.getId();
                    // The four ids default to 0 and must name string-array resources for
                    // getStringArray to read.
                    final int tempFilesResId        
                        = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int tempTitlesResId       
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int tempDescriptionsResId 
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int tempTrackTypesResId   
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; with the flag set,
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING after EXPANDED.
                    final boolean saveAfterExpanding
                        = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    final Playlist initialPlaylist 
                        = tempPlaylist;
                    // Cleared so the variable can hold the built result; if the build is skipped
                    // it stays null and the request ends as ERROR_EXPANDING.
                    tempPlaylist = null;
                    
                    // Checked before the resource arrays are read, so a request cancelled while
                    // queued does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylistId);
                    }
                    else {
                        if (initialPlaylist != null) {
                            final Resources resources 
                                = this.getResources();
                            if (resources != null) {
                                // Kept in the field so CANCEL and onDestroy can cancel it while
                                // the tracks are being added.
                                expander = new Playlist.PlaylistExpander(initialPlaylist.getId(), initialPlaylist.getName());
                                if (expander != null) {
                                    final String[] files 
                                        = resources.getStringArray(tempFilesResId);
                                    final String[] titles
                                        = resources.getStringArray(tempTitlesResId);
                                    final String[] descriptions 
                                        = resources.getStringArray(tempDescriptionsResId);
                                    final String[] trackTypes 
                                        = resources.getStringArray(tempTrackTypesResId);
                                    // The new playlist keeps the old id, name, folder and modes;
                                    // the tracks come from the resource arrays.
                                    tempPlaylist 
                                        = expander
                                            .setFolder(initialPlaylist.getFolder())
                                            .setLoadMode(initialPlaylist.getLoadMode())
                                            .setPlaylistMode(initialPlaylist.getPlaylistMode())
                                            .setRepeatMode(initialPlaylist.getRepeatMode())
                                            .addTracks(files,titles,descriptions,trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    
                    PlaylistStatus expandStatus = PlaylistStatus.UNKNOWN;
                
                    // Cancellation takes priority over any built result. When the cancelled flag
                    // skips the build, CANCELLED_EXPANDING was already broadcast, so expandStatus
                    // stays UNKNOWN and nothing more is broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // The expander was cancelled during the build, so its result is ignored.
                        expandStatus = PlaylistStatus.CANCELLED_EXPANDING;
                    }
                    else if (tempPlaylist == null) {
                        // No playlist was built, for example because getResources returned null.
                        expandStatus = PlaylistStatus.ERROR_EXPANDING;
                    }
                    else {
                        expandStatus = PlaylistStatus.EXPANDED;
                    }
                    
                    switch (expandStatus) {
                        case CANCELLED_EXPANDING: {
                            setStatus(expandStatus);
                            broadcastError(null, tempPlaylistId);
                            break;
                        }
                        case EXPANDED: {
                            setStatus(expandStatus);
                            if (tempPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, as in LOAD, so receivers can read the
                                // expanded playlist.
                                setCurrentPlaylist(tempPlaylist);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.getId());
                                sendBroadcast(intent2);                            
                                // Saving follows the EXPANDED broadcast, so receivers get EXPANDED
                                // first and then SAVED or an error, and the status moves on to
                                // SAVING.
                                if (saveAfterExpanding) {
                                    savePlaylist(tempPlaylist, filename);
                                }                           
                            }
                            break;
                        }
                        case UNKNOWN: {
                            // Nothing more to report; see the first branch above.
                            break;
                        }
                        case ERROR_EXPANDING:
                        default: {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, tempPlaylistId);
                            break;                          
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Stored before any checks; savePlaylist replaces it with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename
                    = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio59876_PlaylistManager.getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the load succeeded and the saved copy is fresh; otherwise
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        
        Playlist playlist = null;        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file is not counted in the
                // age.
                final long now
                    = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age
                        = now - loader.timestamp;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } 
                }
            } 
            catch (FileNotFoundException fnfe) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        
        return playlist;
    }
    
    /**
     * A null playlist or a missing or empty filename is reported as ERROR_SAVING without touching
     * the loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through the loader field, so onDestroy sees the SAVING status and
            // leaves it to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that polls getStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);                            
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so the stored status is up to date before any broadcast that
     * follows it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs 
            = this.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor 
                = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                editor.commit();
            };
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise turns the stored name back
     * into the enum value.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs 
            = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null 
            && prefs.contains(SHARED_PREFERENCES_STATUS)
        ) {
            status = PlaylistStatus.valueOf(
                 prefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus tempStatus 
            = getStatus(context);
        return (tempStatus == PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING);    
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus tempStatus 
            = getStatus(context);
        return (tempStatus == PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING);    
    }
    
    /**
     * Receivers get the status name always, and the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent); 
    }
}
