/*
 * Runs playlist work one request at a time on a background worker. Load intents read a saved
 * playlist file and accept it only if it is young enough. Expand intents rebuild the in-memory
 * playlist with tracks from four string-array resources, and save intents write the in-memory
 * playlist to a file. Results go out as broadcasts carrying the filename or playlist id, while the
 * latest status is kept in a volatile field and copied into shared preferences, so other
 * components can poll it through the static status helpers. The current playlist lives in a static
 * field shared by every instance and by package code through its accessors, and cancel intents act
 * in onStartCommand on the main thread, flagging whatever loader or expander is running.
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
 * Loads audio item resources into a playlist and saves the playlist for future
 * reuse.
 */
public class Audio59479_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for the worker thread it creates, and every intent is handled
     * on that thread in arrival order.
     */
    public Audio59479_PlaylistManager() {
        super("Audio59479_PlaylistManager");
    }

    // LIFECYCLE
    /**
     * The current playlist in memory.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Sets the current playlist.
     * 
     * @param playlist
     *            the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so a playlist set by one service instance stays available after
        // that instance is destroyed and can be read by package code through getCurrentPlaylist.
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled only when the status is not SAVING, so a save
        // in progress is left to finish writing its file while a slow load is stopped by setting
        // its state to CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            // Can interrupt slow loading/reading
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, and through its cancel method, whereas
        // the loader above is stopped by writing its state field directly.
        if (playlistExpander != null) {
            // Can interrupt slow loading/expanding
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles the cancel action as soon as it arrives, before the worker
     * thread gets to it.
     * 
     * @param intent
     *            the service intent
     * @param flags
     *            the start flags
     * @param startId
     *            the start id
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
     *      int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs queued on the worker,
        // so handling cancel here reaches an operation already in progress instead of waiting
        // behind it; the intent may be null when the system restarts the service, hence the check.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Signal stop
                cancelled = true;

                // Cancel playlist's long running operation
                if (playlistStore != null) {
                    // Unlike onDestroy, this cancels the loader even while a save is running.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel playlist's long running operation
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // After requesting the stop, the intent is still handed to the superclass below,
                // which queues it for onHandleIntent, where the cancel branch does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // STATUS
    private volatile boolean cancelled = false;
    /**
     * Both status fields are volatile because the cancel flag is written on the main thread and
     * read on the worker, while status is written on the worker and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // BACKGROUND
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Both handles are created on the worker and read from the main thread; playlistStore is
     * replaced by a new loader on every load and every save, so it always refers to the latest
     * one.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // BACKGROUND
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService uses worker thread
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            long maxAgeMillis;
            Playlist playlist;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours, and a caller passing zero or a negative
                // value switches the age check in loadPlaylist off.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                playlist = null;

                // Validate filename
                if (filename != null && !"".equals(filename)) {
                    // Load playlist if it exists and is within the max age
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancel invoking handler if signaled to stop
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation takes priority over any result: if the flag is set or
                        // either worker reports cancelled, a loaded playlist is discarded without
                        // becoming current, and an error broadcast with CANCELLED_LOADING is sent
                        // instead.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast playlist loaded message
                                Intent i = new Intent();
                                i.setAction(ACTION_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save in memory
                                currentPlaylist = playlist;
                                // Save info
                                i.putExtra(EXTRA_FILENAME, filename);
                                // The loaded playlist has already been made current when this goes
                                // out, so receivers can fetch it through getCurrentPlaylist; the
                                // status stays FRESH as loadPlaylist set it.
                                sendBroadcast(i);
                            }
                        } else {
                            // Handle error
                            Intent i = new Intent();
                            // EXTRA_STATUS tells why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING from loadPlaylist, or LOADING when the loader failed
                            // or was cancelled without throwing.
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save info
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                } else {
                    // Handle invocation error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached when the filename extra is missing or empty, before any loader is
                    // created.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once into a local so the whole expansion works on one
                // playlist even if setCurrentPlaylist replaces it meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra gives null, which does not equal the empty string,
                    // so the save flag is still read and savePlaylist later reports ERROR_SAVING;
                    // only an empty filename forces the flag to false.
                    boolean savePlaylist = (!("".equals(filename)) ? intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    playlist = null;

                    // Expand playlist if built, the same, and not
                    // cancelled up to this point
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, current.getId());
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the current playlist's id and name and copies its
                            // folder, load mode, playlist mode and repeat mode, then adds tracks
                            // from the four arrays in the order files, titles, descriptions, track
                            // types.
                            playlistExpander = new Playlist.PlaylistExpander(current.getId(), current.getName());
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = playlistExpander.setFolder(current.getFolder())
                                        .setLoadMode(current.getLoadMode())
                                        .setPlaylistMode(current.getPlaylistMode())
                                        .setRepeatMode(current.getRepeatMode())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        // Expand playlist
                                        .build();
                            }
                        }
                    }

                    // Cancel invoking handler if signaled to stop
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Testing the status first keeps a cancel seen before expansion from being
                        // broadcast twice, while a cancel that arrives from the main thread during
                        // build is reported here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (playlist != null) {
                        // The expanded playlist replaces the current one before the broadcast,
                        // which carries its id rather than a filename.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Broadcast playlist expanded message
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save in memory
                            currentPlaylist = playlist;
                            // Save info
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(i);
                        }

                        if (savePlaylist) {
                            // Saving after the broadcast moves the status on to SAVING and then
                            // SAVED or ERROR_SAVING, so a caller polling getStatus afterwards may
                            // no longer see EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Invocation error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when build returned null without the expander reporting
                        // cancellation, or when resources were unavailable.
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // Invocation error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Nothing is current to expand, so the error carries neither filename nor
                    // playlist id.
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current, which may have been set by an earlier
                // instance because the field is static; a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Stopping is handled in onStartCommand.
            }
        }
    }

    /**
     * Load the playlist from a file.
     * <p>
     * Accepts a playlist if 1) it exists, 2) it hasn't expired, and 3) it was
     * able to load successfully.
     * 
     * @param filename
     *            the name of the playlist file
     * @param maxAgeMillis
     *            the playlist's maximum age in milliseconds
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long timestamp;
        Playlist playlist = null;

        // Load playlist
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // started, not from when it finished.
                long now = System.currentTimeMillis();
                // Load from file
                playlistStore.load(this, filename);

                // A loader that is cancelled or failed without throwing gets no status here, so
                // LOADING set by the caller remains and null is returned.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    timestamp = playlistStore.timestamp;
                    // Accept playlist if not too old
                    long playlistAgeMillis = now - timestamp;
                    // With now at 100,000,000 and a stored timestamp of 10,000,000 the age is
                    // 90,000,000, above the 86,400,000 default, so the result is STALE and null; a
                    // timestamp later than now gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from read errors, so callers
                // can tell a first run from a broken file.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Setting SAVING before the loader is created means an onDestroy arriving during the
            // write leaves this loader alone.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    // Save to file
                    playlistStore.save(this, filename);
                    // SAVED is set only once save has returned without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast playlist saved message
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save info
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);

                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // One error path covers both rejected arguments and an IOException, and its broadcast
        // includes the filename only when it is not null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // STATUS
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The status is stored under the key STATUS in a private preferences file named by
        // LOG_TAG; commit writes synchronously, so a getStatus call made right after sees the new
        // value.
        SharedPreferences preferences = getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name;
            // UNKNOWN is returned when nothing has been stored yet.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the preferences copy rather than the instance field, so any context in
     * the app can query them even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        // Every error broadcast carries the current status name, which is how receivers tell a
        // cancellation from a loading, expanding or saving failure.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Save info
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    // INITIALIZATION PROPERTIES
    static final String LOG_TAG = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager";

    // INITIALIZATION RECEIVE CODES
    static final String ACTION_LOAD = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.action.CANCEL";

    // BROADCAST SEND CODES
    static final String ACTION_PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.ERROR";

    // INVOCATION CONSTANTS
    static final String EXTRA_FILENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // BROADCAST CONSTANTS
    static final String EXTRA_STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

}
