/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. LOAD reads a file through
 * a PlaylistLoader and accepts it only if its stored timestamp is within a maximum age; EXPAND
 * rebuilds the current playlist with tracks from four string-array resources and can then save it;
 * SAVE writes the current playlist to a file. A successful load or expand is kept in the static
 * currentPlaylist, which other code in the package reads. Each setStatus call also writes the
 * status to private shared preferences, so the static helpers can check progress from any context.
 * A CANCEL intent is handled as soon as it arrives, ahead of queued work, by flagging the running
 * loader and expander.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59695_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, and before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; the worker checks it after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    public Audio59695_PlaylistManager() {
        super("Audio59695_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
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
        // A save in progress is not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled in every status, including SAVING, unlike the loader above.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a load or expansion that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, which is 24 hours; a value of zero or less turns the
                // age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result, so a playlist that loaded fully is
                    // dropped if a CANCEL came in during the load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Successfully loaded
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                }

            } else if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expansion works from one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    Playlist playlist = null;
                    String origPlaylistId = origPlaylist.getId();
                    // Each resource id defaults to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so savePlaylist can be true
                    // here; savePlaylist then reports ERROR_SAVING instead of writing.
                    boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.getId());
                    } else if (origPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the original id and name and copies folder,
                            // load, playlist and repeat modes, so only the track list changes.
                            expander = new Playlist.PlaylistExpander(origPlaylist.getId(), origPlaylist.getName());
                            if (expander != null) {
                                String[] fileNames = r.getStringArray(filesResId);
                                String[] trackTitles = r.getStringArray(titlesResId);
                                String[] trackDescriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlist = expander
                                        .setFolder(origPlaylist.getFolder())
                                        .setLoadMode(origPlaylist.getLoadMode())
                                        .setPlaylistMode(origPlaylist.getPlaylistMode())
                                        .setRepeatMode(origPlaylist.getRepeatMode())
                                        .addTracks(fileNames, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Skips a second broadcast when the cancel was already reported before
                    // expanding.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        // Successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(resultIntent);
                        }

                        // Save playlist only after broadcasting that the playlist has been expanded
                        if (savePlaylist) {
                            // savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status, so
                            // after an expand-and-save the stored status no longer reads EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // A null currentPlaylist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME"));

            } else if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // Only if loading wasn't cancelled, go ahead and attempt to parse the file
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the file in milliseconds; for example a timestamp 10 hours old gives
                    // 36000000, within the 86400000 default, so the playlist is accepted as FRESH.
                    long timestamp = currentTimeMillis - loader.timestamp;
                    // If we have an expiration time, require the timestamp to be within
                    // the maximum age
                    if (maxAgeMillis <= 0 || (timestamp >= 0 && timestamp <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before the broader IOException so a missing file gets its own NOT_FOUND
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field, so onDestroy and a CANCEL act on this save loader
            // from now on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Successfully saved file
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                    // Returning here skips the error path below, which every other route through
                    // this method reaches.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached when the playlist or filename is missing or the save throws; filename may be
        // null, in which case broadcastError leaves it out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Callers must call this before broadcastError, because the error broadcast reports the status
     * stored here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store the status in the SharedPreferences so that readStatus can see it
        SharedPreferences pref = getSharedPreferences("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before the service has
     * handled any intent.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager",
                MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                // The stored string is always an enum name written by setStatus, which valueOf
                // turns back into the constant.
                status = PlaylistStatus.valueOf(pref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a SAVE is running and also during an expansion, which may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status with an optional filename and playlist id; each is added only when
     * non-null, so receivers must allow for a missing extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(resultIntent);
    }
}
