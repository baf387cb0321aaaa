/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Every step records a
 * PlaylistStatus in both a volatile field and shared preferences, so the static helpers let other
 * components read the last status without binding to the service. The static currentPlaylist links
 * the actions: a successful load or expansion replaces it, and EXPAND and SAVE work on it, so
 * those two need a prior load or a call to setCurrentPlaylist. CANCEL is handled on the main
 * thread in onStartCommand, which flags the running loader or expander while onHandleIntent is
 * still busy.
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

/**
 * Loads, expands and saves playlists in a background thread, via an IntentService.
 */
public class Audio59697_PlaylistManager extends IntentService {
    
    /** The playlist that was last loaded or expanded. */
    private static Playlist currentPlaylist;
    
    /** Set the current playlist. */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        // EXPAND and SAVE read this field, so whatever is set here is what those actions work on,
        // until a later successful load or expansion replaces it.
        currentPlaylist = aPlaylist;
    }
    
    /** Get the current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /** The PlaylistLoader we are currently using to load or save a playlist. */
    private volatile Playlist.PlaylistLoader loader; 
    
    /** The PlaylistExpander we are currently using to expand a playlist. */
    private volatile Playlist.PlaylistExpander expander;
    
    /** Has the current operation been cancelled? */
    private volatile boolean cancelRequested;
    
    /** The current status of the playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set the current status of the playlist and store it in the shared
     * preferences, so that other components can read it.
     */
    private void setStatus(PlaylistStatus aStatus) {
        // The field is set before the preferences so that broadcastError, which reads the field,
        // reports the new value; commit() writes synchronously, so the stored value is in place
        // before any broadcast that follows.
        status = aStatus;
        SharedPreferences preferences = 
            getSharedPreferences("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Get the last stored status from another activity or service.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when nothing has been stored yet; a stored value always comes from a
        // constant's name(), so valueOf gets a matching name.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = 
            wrapper.getSharedPreferences("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return playlistStatus;
    }
    
    /** Is a playlist being expanded? */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        // The value comes from the preferences and not the instance field, so this works from any
        // component without a reference to the service.
        if (getStatus(wrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }
    
    /** Is a playlist being loaded or expanded? */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus playlistStatus = getStatus(wrapper);
        if (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }
    
    /** Is a playlist being saved or expanded? */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus playlistStatus = getStatus(wrapper);
        if (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }
    
    /**
     * The name passed to the superclass is used for the worker thread that runs onHandleIntent.
     */
    public Audio59697_PlaylistManager() {
        super("Audio59697_PlaylistManager");
    }
    
    @Override 
    public void onCreate() {
        super.onCreate();
    }
    
    @Override 
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is marked cancelled
        // through its state, and an expansion is stopped through cancel().
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy, so a CANCEL takes effect
        // on the running task instead of waiting in the queue behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * On handling the intent passed to this intent service, we figure out 
     * what kind of task we are to run (eg. loading a playlist, expanding a 
     * playlist, etc.) and run it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // Load a playlist
            if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = 
                    intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms; a value of 0 or less turns off the age
                // check in loadPlaylist.
                long maxAgeMillisecs = 
                    intent.getLongExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // publishes nothing even if a playlist was read.
                    if (!cancelRequested && 
                            !(loader != null && loader.isCancelled()) &&
                            !(expander != null && expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // Broadcast that the playlist has been loaded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // a receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // We could not load the playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", 
                                    status.name());
                            broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // We were cancelled while loading the playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            
            // Expand a playlist
            else if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the expansion on one playlist even if the static field is
                // replaced while it runs.
                final Playlist tempPlaylist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                if (tempPlaylist != null) {
                    playlistId = tempPlaylist.getId();
                    // Each of these ids must name a string-array resource, because all four are
                    // read with getStringArray below.
                    filesResId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = 
                        intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when the filename is not the empty string; a null
                    // filename gets past this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = 
                            intent.getBooleanExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.getId());
                    } else if (tempPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before building, so
                            // onStartCommand or onDestroy can cancel it while build() runs.
                            expander = new Playlist.PlaylistExpander(tempPlaylist.getId(), tempPlaylist.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The expanded playlist keeps the folder, load mode, playlist mode
                                // and repeat mode of the one being expanded, with the tracks from
                                // the four arrays added.
                                expandedPlaylist = expander.
                                        setFolder(tempPlaylist.getFolder()).
                                        setLoadMode(tempPlaylist.getLoadMode()).
                                        setPlaylistMode(tempPlaylist.getPlaylistMode()).
                                        setRepeatMode(tempPlaylist.getRepeatMode()).
                                        addTracks(files, titles, descriptions, types).
                                        build();
                            }
                        }
                    }
                    // The checks run in order: a cancellation already reported above, a
                    // cancellation during the build, success, and otherwise an error such as a
                    // null build result.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        // The expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Broadcast that the playlist has been expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As for loads, the shared playlist is swapped before the broadcast
                            // goes out.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", 
                                    expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save comes after the EXPANDED broadcast, so status then moves on to
                        // SAVING and finally SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // We had some error while expanding the playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor a playlist id is known here, so the error broadcast
                    // carries only the status.
                    broadcastError(null, null);
                }
            }
            
            else if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist tempPlaylist = currentPlaylist;
                final String filename = 
                    intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                // A null shared playlist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(tempPlaylist, filename);
            }
        
            // Cancelling is handled in onStartCommand().  Do nothing here.
            else if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }
    
    /**
     * Load a playlist from disk.  
     *
     * @return the loaded Playlist object, or null if the method fails. 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // The loader is kept in a field so CANCEL or onDestroy can mark it cancelled while load()
        // is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed.
                } else {
                    // Example: with the default maximum of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before now, the age exceeds the maximum, so the status becomes
                    // STALE and null is returned; a timestamp after now gives a negative age,
                    // which is also STALE.
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && 
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // The playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // The FileNotFoundException handler must come before the IOException one, because
                // a handler for its superclass would already catch it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /** Save a playlist to disk. */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader is stored in the same field as a load; onDestroy checks for SAVING
            // status so that it leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save() returns without throwing, and the
                    // PLAYLIST_SAVED broadcast follows it.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /** Broadcasts the current status as an error, with the filename and playlist id if given. */
    private void broadcastError(String filename, String playlistId) {
        // The broadcast takes the status from the field, so each caller sets the error status
        // first; the filename and id extras are added only when they are not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", 
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
