/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. A CANCEL intent is caught in onStartCommand
 * on the main thread, so it can flag and cancel the running loader or expander while the worker is
 * still busy. The current playlist lives in a static field. Load and expand results replace it,
 * save reads it, and other classes share it through the static getter and setter. Every status
 * change is also written to private shared preferences, so other components can poll it through
 * the static getStatus helpers.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60047_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by other classes. It is replaced by setLoadedPlaylist and by a
     * successful load or expand, just before the matching broadcast.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted value. It
     * is volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. While a save runs it holds the saving loader, not a loading one.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelRequested;


    public Audio60047_PlaylistManager() {
        // The name given to super is used for the worker thread.
        super("Audio60047_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * While the status is SAVING the loader is left alone, because loadTask then holds the loader
     * that is writing the file. Loads and expansions that are still pending or running are
     * cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the running job. The CANCEL intent is still passed to super and
     * later reaches an empty branch of onHandleIntent.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE jobs never overlap.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day (86,400,000 ms); a value of 0 or less turns
                // the staleness check off.
                long maxAge = intent.getLongExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and reports ERROR_LOADING at once.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even a fully loaded playlist is dropped
                    // and reported as CANCELLED_LOADING. The expandTask check also looks at the
                    // expander left by an earlier EXPAND job.
                    if (cancelRequested || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            notifyPlaylistLoaded(playlist, filename);
                        } else {
                            // The status here is whatever loadPlaylist left, such as STALE or
                            // NOT_FOUND, and it is sent with the broadcast.
                            notifyPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); // status and filename
                }
            } else if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist already held in the static field. With none
                // loaded, the job reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = loadedPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String id = playlist.getId();
                    // Callers must supply all four parallel string-array ids; the default of 0
                    // names no resource.
                    int filesId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                    // A missing filename still passes the empty-string test, so save can be true
                    // with a null filename, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else {
                        if (playlist != null ) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expandTask = new Playlist.PlaylistExpander(playlist.getId(), playlist.getName());
                                if (expandTask != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] types = resources.getStringArray(typesId);
                                    // The expanded playlist keeps the folder and modes of the
                                    // loaded one and adds the tracks from the four parallel
                                    // resource arrays.
                                    Playlist.PlaylistExpander pe = (expandTask.setFolder(playlist.getFolder())).setLoadMode(playlist.getLoadMode());
                                    // build returns the expanded playlist, which the checks below
                                    // report.
                                    newPlaylist = (pe.setPlaylistMode(playlist.getPlaylistMode())).setRepeatMode(playlist.getRepeatMode()).addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Outcomes are checked in priority order: a cancel already reported above,
                    // then a cancel that reached the expander during build, then success, and
                    // otherwise an error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            notifyPlaylistExpanded(newPlaylist);
                        }
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or a save error.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                // Saves the static playlist; if none is loaded or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.action.CANCEL".equals(action)) {
                // ... see onStartCommand
            }
        }
    }

    // Blocking call
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is read before the load, so the age does not include the load's own
                // duration.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    // cancelled or failed
                } else {
                    long age = now - loadTask.timestamp;
                    // Example: with maxAge of one day, a file stamped 25 hours ago gives an age of
                    // 90,000,000 ms, which exceeds 86,400,000, so it is STALE and null is
                    // returned. A timestamp in the future, giving a negative age, is also STALE.
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND is reported apart from other I/O errors, so receivers can tell a
                // missing file from one that failed to read.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Blocking I/O
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader is kept in loadTask, which is why onDestroy checks for SAVING
            // before cancelling it.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    notifyPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Reached on a null playlist, a missing or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status so any component with a context can check it; with no stored
     * value the result is UNKNOWN. The stored value stays until the next setStatus, even after the
     * service ends.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The static playlist is replaced before sending, so receivers can fetch it through
     * getLoadedPlaylist; only the filename travels in the intent.
     */
    private void notifyPlaylistLoaded(Playlist playlist, String filename) {
        // Broadcast PLAYLIST loaded
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private void notifyPlaylistNotLoaded(String filename) {
        // Broadcast PLAYLIST not loaded
        Intent intent = new Intent();
        intent.setAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void notifyPlaylistSaved(String filename) {
        // Broadcast PLAYLIST saved
        Intent intent = new Intent();
        intent.setAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * As with a load, the expanded playlist replaces the static one, and only its id is sent.
     */
    private void notifyPlaylistExpanded(Playlist playlist) {
        // Broadcast PLAYLIST expanded
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * The status extra separates a cancel from an error. Load and save errors carry the filename,
     * expand errors carry the playlist id, and null values are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent intent = new Intent();
        intent.setAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
}
