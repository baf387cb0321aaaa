/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from resource string arrays, and saving it. Each job sets a
 * status that is kept in a volatile field and also saved to SharedPreferences, so static helpers
 * can read it from any ContextWrapper without a service instance. Outcomes are sent as broadcasts
 * carrying the status, filename or playlist id. The result of a successful load or expand is
 * stored in a static field that expand and save later read. A cancel request is handled in
 * onStartCommand and sets flags that the worker checks.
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

/**
 * IntentService hands queued intents to onHandleIntent one at a time, in arrival order, on a
 * single background thread, and stops the service when the queue is empty.
 */
public class Audio59698_PlaylistManager extends IntentService {
    /**
     * Request actions. Callers put one of these on the Intent that starts the service.
     */
    private static final String CANCEL_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.action.CANCEL";
    private static final String LOAD_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions sent when a job finishes. Every broadcast also gets CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by requests and broadcasts. EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear in
     * both directions.
     */
    private static final String EXTRA_FILENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the preferences file and the key under which the status name is stored.
     */
    private static final String PREF_NAME = "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them, while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save replaces this field, so it always refers to the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;

    /**
     * Static, so the playlist outlives the service instance between requests. It is set only after
     * a load or expand succeeds.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio59698_PlaylistManager() {
        super("Audio59698_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is left alone.
        // Otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a job is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                // Give up!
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

        // A cancel intent is still passed on and queued here. When it reaches onHandleIntent,
        // nothing more happens.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist newPlaylist = null;

            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age defaults to one day. A value of zero or less turns off the age
                // check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename reports ERROR_LOADING without trying to load.
                if ((filename != null) && (!"".equals(filename))) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Abort if we've been asked to exit
                if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent bcIntent = new Intent();

                        bcIntent.setAction(PLAYLIST_LOADED_ACTION);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(newPlaylist);

                        bcIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(bcIntent);
                    }
                }
                else {
                    // No playlist and no cancel means the status set by loadPlaylist is reported:
                    // STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader failed
                    // without throwing.
                    Intent bcIntent = new Intent();

                    bcIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    bcIntent.putExtra(EXTRA_STATUS, status.name());
                    bcIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(bcIntent);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read once from the static field, so later changes to that field
                // don't affect this expand.
                final Playlist src = currentPlaylist;

                if (src != null) {
                    final String srcId = src.getId();

                    // Each resource id defaults to 0 when absent. Callers need to pass all four
                    // string-array ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int artistsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int albumsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int yearsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename turns saving off here. A null filename passes this
                    // test, so the save is tried and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before building, and a cancel is reported
                    // immediately with the source id.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.getId());

                        newPlaylist = null;
                    }
                    else if (src != null) {
                        final Resources rs = getResources();

                        if (rs != null) {
                            // Storing the builder in the field lets onStartCommand or onDestroy
                            // cancel it while build() runs.
                            expander = new Playlist.PlaylistExpander(src.getId(), src.getName());

                            if (expander != null) {
                                final String[] filenames = rs.getStringArray(filesResId);
                                final String[] artists = rs.getStringArray(artistsResId);
                                final String[] albums = rs.getStringArray(albumsResId);
                                final String[] years = rs.getStringArray(yearsResId);

                                // The expanded playlist keeps the source id, name, folder and
                                // modes; the tracks come from the four resource arrays.
                                newPlaylist =
                                        expander.setFolder(src.getFolder()).
                                                 setLoadMode(src.getLoadMode()).
                                                 setPlaylistMode(src.getPlaylistMode()).
                                                 setRepeatMode(src.getRepeatMode()).
                                                 addTracks(filenames, artists, albums, years).
                                                 build();
                            }
                        }
                    }

                    // Order of checks: a cancel already reported, then a cancel during build, then
                    // success, and otherwise an error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    }
                    else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcId);
                    }
                    else if (newPlaylist != null) {
                        // The save below moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING. So EXPANDED lasts only until the save begins.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent bcIntent = new Intent();

                            bcIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);

                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                            sendBroadcast(bcIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the expanded broadcast
                            // is sent. Receivers therefore get EXPANDED before SAVED.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load completes without cancel or failure and the data is
     * fresh enough. Each outcome sets its own status, and onHandleIntent reports that status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so the age is measured from the start of the
                // request. Example: maxAge 86,400,000 and a timestamp two days old gives age
                // 172,800,000, which is too old, so the status is STALE. A timestamp in the future
                // makes the age negative, and that is also STALE.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    final long playlistAge = now - loader.timestamp;

                    // Ignore playlists that are too old
                    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the field. Because the status is SAVING
     * first, onDestroy will not cancel this loader. A successful save returns early, and every
     * other path falls through to the error report at the end.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent bcIntent = new Intent();

                bcIntent.setAction(PLAYLIST_SAVED_ACTION);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

                bcIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcIntent);

                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes the preference synchronously. The stored status is therefore in place before
     * any broadcast that follows, so receivers calling getStatus see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
    }

    /**
     * Reads the stored status and returns UNKNOWN when none has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return status;
        }

        if (settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * These helpers let callers check from outside the service whether a job of these kinds is
     * marked as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status comes from the field, so callers set the status before calling this. The filename
     * and id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent bcIntent = new Intent();

        bcIntent.setAction(PLAYLIST_ERROR_ACTION);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        sendBroadcast(bcIntent);
    }
}
