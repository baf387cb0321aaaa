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
 * Background service that loads, expands and saves the current
 * {@link Playlist}, using {@link Playlist.PlaylistLoader} for loading and
 * saving and {@link Playlist.PlaylistExpander} for expanding.<br />
 * <br />
 * The outcome of each action is sent as a broadcast with the category
 * android.intent.category.DEFAULT. Failures and cancellations are reported
 * with {@link #ACTION_ERROR}, carrying the {@link PlaylistStatus} name and,
 * where known, the file name or playlist ID. The last status is also kept in
 * shared preferences, see {@link #getStatus(ContextWrapper)}.
 *
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 * @see IntentService
 */
public class Audio76520_PlaylistManager
    extends IntentService
{
    private static final String TAG = "Audio76520_PlaylistManager";

    private static final String ACTION_BASE
    = "com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.action.";

    private static final String EXTRA_BASE
    = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.";

    // Shared preferences file and key holding the last status
    private static final String PREFS_FILE
    = "com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action to load the stored {@link Playlist}, replacing the current
     * {@link Playlist}. Can set optional maximum age of (milliseconds old)
     * {@link Playlist} as a Long using {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    static final String ACTION_LOAD = ACTION_BASE + "LOAD";

    /**
     * Action to expand the current {@link Playlist} with tracks built from
     * string array resources. Can be cancelled with {@link #ACTION_CANCEL}.
     * Uses an optional extra: {@link #EXTRA_SAVE_AFTER_EXPANDING}, indicating
     * that the {@link Playlist} should be saved after the expansion is
     * complete.
     */
    static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

    /**
     * Action to save the current {@link Playlist} to the file given by
     * {@link #EXTRA_FILENAME}. If successful,
     * {@link #ACTION_PLAYLIST_SAVED} is broadcast.
     */
    static final String ACTION_SAVE = ACTION_BASE + "SAVE";

    /**
     * Action to cancel whatever is happening
     */
    static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String ACTION_BROADCAST_BASE
    = "com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.";
    static final String ACTION_ERROR = ACTION_BROADCAST_BASE + "ERROR";

    // Broadcast when the current playlist is not loaded successfully
    static final String ACTION_PLAYLIST_NOT_LOADED
    = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    // Broadcast when the current Playlist is loaded successfully
    static final String ACTION_PLAYLIST_LOADED
    = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";

    // Broadcast when the current Playlist is expanded successfully
    static final String ACTION_PLAYLIST_EXPANDED
    = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";

    // Broadcast when the current Playlist is saved successfully
    static final String ACTION_PLAYLIST_SAVED
    = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";

    /* EXTRA PARAMETERS */

    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    // Optional (with ACTION_EXPAND) extra determines whether to save the
    // expanded playlist to the file named by EXTRA_FILENAME
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
    + "SAVE_AFTER_EXPANDING";

    // Optional extra (with Action ACTION_LOAD) to set the maximum age
    // (milliseconds old) of a stored playlist file to allow for loading.
    // Defaults to one day; a value of 0 or less disables the check.
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
    + "MAX_AGE_MILLISECS";

    // Extra (String) containing the name of the file to load or save
    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    // Extras (with ACTION_EXPAND) holding the resource IDs of the string
    // arrays with the file locations, titles, descriptions and track types
    // of the tracks to add
    static final String EXTRA_FILES_RES_ID="com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID="com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID="com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID="com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Held statically so that every instance of the service and its callers share one current
     * playlist; it stays null until a load, an expansion or setCurrentPlaylist supplies one.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread in onHandleIntent,
     * hence volatile; it is never reset, so once set it cancels every later load and expansion
     * handled by this instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Mirrors the last value written by setStatus, so broadcastError can report the current status
     * without reading the preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio76520_PlaylistManager() {
        // The worker thread takes its name from TAG.
        super(TAG);
    }

    static void setCurrentPlaylist(final Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is left to finish
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // Cancel is handled here, before queueing, because onHandleIntent runs intents one at a
        // time on a worker thread; a queued cancel would only be seen after the load or expansion
        // it is meant to stop had finished.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelRequested = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) {
                expander.cancel();
            }

            // The cancel intent is still passed on to the queue below, where onHandleIntent
            // ignores it.
            stopSelf();
        }


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            Playlist playlist;

            // An empty or missing file name fails at once without creating a loader, so the error
            // broadcast carries no file name when it was null.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading returns, so a cancelled load broadcasts
                // ERROR with CANCELLED_LOADING even if a playlist was read, and the current
                // playlist is left unchanged.
                if (cancelRequested
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoaded = new Intent();
                            playlistLoaded
                                    .setAction(Audio76520_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            playlistLoaded
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success; on failure the
                            // previous playlist stays current.
                            currentPlaylist = playlist;
                            playlistLoaded
                                    .putExtra(
                                            Audio76520_PlaylistManager.EXTRA_FILENAME,
                                            filename);
                            sendBroadcast(playlistLoaded);
                        }
                    } else {
                        final Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded
                                .setAction(Audio76520_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded
                                .addCategory(Intent.CATEGORY_DEFAULT);

                        // Status here is whatever loadPlaylist set, for example NOT_FOUND, STALE
                        // or ERROR_LOADING, or still LOADING if the loader reported an error or
                        // cancellation without throwing.
                        playlistNotLoaded.putExtra(
                                Audio76520_PlaylistManager.EXTRA_STATUS, status
                                        .name());
                        playlistNotLoaded
                                .putExtra(
                                        Audio76520_PlaylistManager.EXTRA_FILENAME,
                                        filename);
                        sendBroadcast(playlistNotLoaded);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A local copy is taken so that a concurrent setCurrentPlaylist cannot switch the
            // playlist part way through the expansion.
            Playlist currentPlaylistToUse = currentPlaylist;
            Playlist expandedPlaylist = null;
            Resources r;
            boolean saveAfterExpanding = false;

            String filename = null;
            String expanderPlaylistId = null;
            if (currentPlaylistToUse != null) {
                expanderPlaylistId = currentPlaylistToUse.getId();

                // Resource IDs default to 0, which getStringArray does not accept, so callers must
                // supply all four.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saving is turned off only for an empty name; a missing name still lets
                // savePlaylist run, and it then reports ERROR_SAVING.
                saveAfterExpanding = ("".equals(filename))
                        ? false
                        : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistToUse.getId());
                } else if (currentPlaylistToUse != null) {
                    r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylistToUse.getId(),
                                currentPlaylistToUse.getName());
                        if (expander != null) {
                            String files[] = r.getStringArray(files_res_id);
                            String titles[] = r.getStringArray(titles_res_id);
                            String descriptions[] = r.getStringArray(descriptions_res_id);
                            String track_types[] = r.getStringArray(track_types_res_id);

                            // The expansion keeps the folder and modes of the current playlist
                            // and takes the tracks built from the four arrays, index by index.
                            expandedPlaylist = expander
                                    .setFolder(currentPlaylistToUse.getFolder())
                                    .setLoadMode(currentPlaylistToUse.getLoadMode())
                                    .setPlaylistMode(currentPlaylistToUse.getPlaylistMode())
                                    .setRepeatMode(currentPlaylistToUse.getRepeatMode())
                                    .addTracks(files, titles,
                                            descriptions,
                                            track_types).build();
                        }
                    }
                }

                // A cancelled expander wins over a built result, so a playlist produced just
                // before cancellation is thrown away.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The cancellation has already been reported above.
                } else if (((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expanderPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        final Intent playlistExpanded = new Intent();
                        playlistExpanded
                                .setAction(Audio76520_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        playlistExpanded
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpanded.putExtra(
                                Audio76520_PlaylistManager.EXTRA_PLAYLIST_ID,
                                expandedPlaylist.getId());
                        sendBroadcast(playlistExpanded);
                    }
                    // The save runs only after the EXPANDED broadcast has been sent, so listeners
                    // see the expansion even if saving later fails.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expanderPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // NOTE: cancellation takes place in onStartCommand
        }
    }

    // Loads the playlist stored in the given file; returns null if loading
    // failed, was cancelled or the file is older than maxAgeMillisecs
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so slow reads do not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long elapsedTime = (now - loader.timestamp);

                    // A negative age means the file's modification time lies in the future; such a
                    // file is treated as stale as well. For example, with the one-day default, a
                    // file modified 25 hours ago gives an elapsed time of 90000000 ms, which
                    // exceeds 86400000, so it is STALE.
                    if ((maxAgeMillisecs > 0)
                            && ((elapsedTime < 0) || (elapsedTime > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Saves the given playlist to the given file and broadcasts the result
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so a later cancel or onDestroy acts on the save loader, not
            // on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent playlistSaved = new Intent();
                    playlistSaved
                            .setAction(Audio76520_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(
                            Audio76520_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus s) {
        status = s;
        SharedPreferences playlistManagerPrefs = getSharedPreferences(
                PREFS_FILE, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();
            if (playlistManagerPrefsEditor != null) {
                playlistManagerPrefsEditor.putString(PREF_STATUS, s.name());
                // commit writes synchronously, so getStatus called from another component straight
                // after sees the new value.
                playlistManagerPrefsEditor.commit();
            }
        }
    }

    /**
     * Reads the status that has been persisted, so it reflects the state even when no service
     * instance is alive; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = cw.getSharedPreferences(
                PREFS_FILE, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains(PREF_STATUS)) {
                String status = playlistManagerPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
                s = PlaylistStatus.valueOf(status);
            }
        }

        return s;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXTRA_STATUS is always included; the file name and playlist ID are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(Audio76520_PlaylistManager.ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audio76520_PlaylistManager.EXTRA_STATUS, status
                .name());
        if (filename != null)
            error.putExtra(Audio76520_PlaylistManager.EXTRA_FILENAME,
                    filename);

        if (playlistId != null)
            error.putExtra(
                    Audio76520_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        sendBroadcast(error);
    }
}
