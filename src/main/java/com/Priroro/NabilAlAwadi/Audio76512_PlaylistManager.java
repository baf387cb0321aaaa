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
 * IntentService running load, expand and save requests one at a time on its worker thread.
 * Progress is kept in a shared status field and mirrored to preferences, so other components can
 * read it without binding.
 */
public class Audio76512_PlaylistManager extends IntentService {
    /** Name of file containing playlist status preferences. */
    private static final String PLAYLIST_MANAGER_PREFS_NAME
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager";

    /** Key to read/write playlist status preference. */
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS
            = "STATUS";

    /** Intent action for loading a playlist. */
    private static final String LOAD_ACTION
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.action.LOAD";

    /** Intent action for expanding a playlist. */
    private static final String EXPAND_ACTION
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.action.EXPAND";

    /** Intent action for saving the current playlist. */
    private static final String SAVE_ACTION
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.action.SAVE";

    /** Intent action for cancelling a load or expand operation. */
    static final String CANCEL_ACTION
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.action.CANCEL";

    /** Intent action for broadcasting that a playlist has been loaded. */
    static final String PLAYLIST_LOADED_BROADCAST
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Intent action for broadcasting that a playlist has not been loaded. */
    static final String PLAYLIST_NOT_LOADED_BROADCAST
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Intent action for broadcasting that a playlist has been expanded. */
    static final String PLAYLIST_EXPANDED_BROADCAST
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Intent action for broadcasting that a playlist has been saved. */
    static final String PLAYLIST_SAVED_BROADCAST
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Intent action for broadcasting that an error has occurred. */
    static final String ERROR_BROADCAST
            = "com.Priroro.NabilAlAwadi.Audio76512.PlaylistManager.broadcast.ERROR";

    /** Filename of playlist, used for loading from and saving to permanent storage. */
    static final String FILENAME_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";

    /** Maximum age of playlist file, in milliseconds. */
    static final String MAX_AGE_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Resource ID of a list of audio files. */
    static final String FILES_RES_ID_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";

    /** Resource ID of a list of track titles. */
    static final String TITLES_RES_ID_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource ID of a list of track descriptions. */
    static final String DESCRIPTIONS_RES_ID_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource ID of a list of track types. */
    static final String TRACK_TYPES_RES_ID_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Flag indicating whether newly-expanded playlist should be saved to storage. */
    static final String SAVE_AFTER_EXPANDING_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Playlist status, used when broadcasting errors or a playlist that was not loaded. */
    private static final String STATUS_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";

    /** Playlist ID, used when broadcasting errors or an expanded playlist. */
    static final String PLAYLIST_ID_EXTRA
            = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

    /** Reads and writes playlist files. */
    private volatile Playlist.PlaylistLoader playlistStore;

    /** Expands the current playlist with tracks from resources. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Most recently loaded or expanded playlist, giving clients in this
     * process direct access to it.
     */
    private static Playlist currentPlaylist;

    /** Replaces the current playlist. */
     static void setCurrentPlaylist(Playlist p) {
        // Static and unsynchronized, so it is shared across instances in this process and written
        // from the worker thread. Readers on other threads may see a stale value.
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Flag indicating whether cancellation has been requested, used to halt loading/expanding. */
    private volatile boolean cancelRequested = false;

    /** Current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio76512_PlaylistManager() {
        super("Audio76512_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    // Only the state flag is set. The loader is expected to poll it, so an
                    // operation blocked in I/O may still run to completion after destruction.
                    playlistStore.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending()
                    || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // requests one at a time. A queued cancel would only arrive after the work it should
            // stop.
            if (Audio76512_PlaylistManager.CANCEL_ACTION.equals(intent.getAction())) {
                // The flag is never reset and lives as long as this instance. Every later request
                // on the same instance is therefore treated as cancelled.
                cancelRequested = true;

                if (playlistStore != null) {
                    playlistStore.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping ends the service once current work returns. Requests still queued
                // behind it are dropped.
                stopSelf();
            }
        }


        // Cancel intents are still passed to the superclass, so they also reach onHandleIntent,
        // where no action branch matches them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio76512_PlaylistManager.LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra defaults to 86400000 ms (24 × 60 × 60 × 1000), which is one day.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L); // Default of one day

                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // gives no playlist even if the file was read in full.
                    if ((!cancelRequested)
                            && ((playlistStore == null) || (!playlistStore.isCancelled()))
                            && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedBroadcast = new Intent();
                                loadedBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio76512_PlaylistManager.currentPlaylist = loadedPlaylist;
                                loadedBroadcast.putExtra(FILENAME_EXTRA, filename);
                                sendBroadcast(loadedBroadcast);
                            }
                        } else {
                            Intent notLoadedBroadcast = new Intent();
                            notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist set, such as STALE or
                            // NOT_FOUND. It is sent so receivers can tell why nothing was loaded.
                            notLoadedBroadcast.putExtra(STATUS_EXTRA, status.name());
                            notLoadedBroadcast.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(notLoadedBroadcast);
                        }
                    } else { // was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio76512_PlaylistManager.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist basePlaylist = Audio76512_PlaylistManager.getCurrentPlaylist();
                String originalPlaylistId = null;

                Playlist expandedPlaylist = null;

                if (basePlaylist != null) {
                    originalPlaylistId = basePlaylist.getId();

                    // Zero is never a valid resource ID, so getStringArray on a missing extra
                    // throws Resources.NotFoundException. That exception is not caught here.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0x0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0x0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0x0);
                    final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0x0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, but savePlaylist rejects it later and
                    // broadcasts ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename))
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null,
                                basePlaylist.getId());
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // A new expander replaces the field each time, so onDestroy and cancel
                            // act only on the latest expand.
                            playlistExpander
                                    = new Playlist.PlaylistExpander(basePlaylist.getId(), basePlaylist.getName());

                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);

                                expandedPlaylist
                                        = playlistExpander.setFolder(basePlaylist.getFolder())
                                        .setLoadMode(basePlaylist.getLoadMode())
                                        .setPlaylistMode(basePlaylist.getPlaylistMode())
                                        .setRepeatMode(basePlaylist.getRepeatMode())
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // Expander cancellation is checked before the result, so a cancelled expand is
                    // reported as cancelled even if build returned a playlist.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that read getCurrentPlaylist see the expanded one.
                            Audio76512_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.getId());
                            sendBroadcast(expandedBroadcast);
                        }

                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else { // expanding error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }

            } else if (Audio76512_PlaylistManager.SAVE_ACTION.equals(action)) {
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(Audio76512_PlaylistManager.getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * Loads a playlist from persistent storage if the age of the saved file
     * does not exceed the specified maximum age.
     *
     * @param filename file containing the saved playlist
     * @param maxAgeMillisecs maximum age of file to load; zero or less means no limit
     * @return playlist, or null if not loaded
     */
    private Playlist loadPlaylist(final String filename,
                                  long maxAgeMillisecs) {
        Playlist rval = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the file's
                // age.
                final long nowMillisecs =  System.currentTimeMillis();
                playlistStore.load(this, filename);

                // A cancelled or failed load with no exception leaves the status at LOADING, and
                // the method returns null.
                if ((!playlistStore.isCancelled())
                    && (!playlistStore.hasFailed())) {

                    final long ageMillisecs
                            = nowMillisecs - playlistStore.timestamp;

                    // A timestamp in the future gives a negative age and counts as stale. A limit
                    // of zero or less accepts any age. Example: with a limit of 86400000 and an
                    // age of 90000000, the file is STALE.
                    if ((maxAgeMillisecs > 0)
                            && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rval = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rval;
    }

    /**
     * Saves a playlist to persistent storage. Any failures will
     * be broadcast.
     *
     * @param p playlist to save
     * @param filename name of file to save playlist to
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the playlistStore field, so a cancel during a save flags this saver.
            // onDestroy leaves it alone only because the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(p);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intentNotify = new Intent();
                intentNotify.setAction(PLAYLIST_SAVED_BROADCAST);
                intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
                intentNotify.putExtra(FILENAME_EXTRA, filename);
                sendBroadcast(intentNotify);
                // The early return skips the error broadcast at the end. Only the invalid-input
                // and IOException paths reach it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist status and saves it to preferences.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs
                = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, newStatus.name());
                // commit is synchronous, so getStatus in another component reads the new value
                // right after this returns. apply would not guarantee that.
                editor.commit();
            }
        }
    }

    /**
     * Convenience method for retrieving last set status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches an
                // enum constant.
                rval = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return rval;
    }

    /**
     * Convenience method to determine if playlist is currently being expanded.
     *
     * @return true if EXPANDING status, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to determine if playlist is currently being loaded
     * or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to determine if playlist is currently being saved or
     * expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to broadcast an error alert.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentNotify = new Intent();
        intentNotify.setAction(ERROR_BROADCAST);
        intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status, so callers must set the status before calling this
        // method.
        intentNotify.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intentNotify.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intentNotify.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        sendBroadcast(intentNotify);
    }
}
