/*
 * Runs playlist work off the main thread. Each queued intent is handled in order by
 * onHandleIntent, which does one of three things: load a playlist from a basename, expand the
 * current playlist with tracks from four string-array resources, or save the current playlist.
 * Each outcome is reported as a broadcast. The loaded or expanded playlist is kept in a static
 * field that other code reaches through the static accessors. Each load, expand and save records
 * its progress as a PlaylistStatus, both in a volatile field and in a private preferences file
 * that the static getStatus helpers read from any context. A cancel intent is caught in
 * onStartCommand on the main thread, before it waits in the queue, and flags the running loader or
 * expander.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** A service for handling requests from the UI thread to load, expand, or save playlists. The
 *  service runs on a separate background thread.
 */
public class Audio59480_PlaylistManager extends IntentService {
    /**
     * The name passed to super names the worker thread that IntentService runs onHandleIntent on.
     */
    public Audio59480_PlaylistManager() {
        super("Audio59480_PlaylistManager");
    }

    /**
     * Last status passed to setStatus, and the source of the status extra in broadcasts. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The load and expand paths replace this playlist on success, and a save request writes
     * whatever it holds at that moment.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Held by the class rather than an instance, so it stays set after the service stops, for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a write under way is not
        // flagged. Otherwise a running or pending loader is marked CANCELLED by setting its state
        // directly.
        if(status != PlaylistStatus.SAVING    &&
           playlistFile != null               &&
           (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, as long as it is running or pending.
        if(playlistExpander != null &&
           (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        if(intent != null) {
            // Intents to cancel me may be waiting in the message queue behind other intents.
            // Sending me an intent with this action will cause me to cancel my work right away.
            final String action = intent.getAction();
            if(Audio59480_Constants.ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // Once set, the flag stays set for the life of this instance, since nothing clears
                // it. The load and expand paths check it after their work returns.
                cancelled = true;

                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service at once, as in the other managers: onDestroy cancels
                // the running work, and the requests still queued are dropped.
                stopSelf();
            }
        }

        // Every intent, the cancel one included, is passed to the base class, which queues it for
        // onHandleIntent and returns the restart mode.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            // Loading sets LOADING first; loadPlaylist then may set FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and the branch below turns the result into exactly one broadcast.
            if(Audio59480_Constants.ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String basename = intent.getStringExtra(Audio59480_Constants.EXTRA_PLAYLIST_BASENAME);
                // Without the extra, a file older than one day (86,400,000 ms) counts as stale. A
                // value of zero or less turns the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(Audio59480_Constants.EXTRA_MAX_STALE_TIME,
                                                              Audio59480_Constants.MILLISECS_PER_DAY);

                if(basename != null && !"".equals(basename)) {
                    final Playlist playlist = loadPlaylist(basename, maxAgeMillis);

                    // Cancellation is tested first. A playlist that did load is still dropped, and
                    // not made current, if a cancel arrived while loading.
                    if(cancelled ||
                       (playlistFile != null && playlistFile.isCancelled()) ||
                       (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(basename, null);
                    }
                    else if(playlist != null)  {
                        // Broadcast that the playlist has been loaded.
                        if(playlist != null) {
                            final Intent notificationIntent = new Intent();
                            notificationIntent.setAction(Audio59480_Constants.BROADCAST_PLAYLIST_LOADED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh load replaces the shared playlist; a stale, missing or
                            // unreadable file leaves the previous one in place.
                            currentPlaylist = playlist;
                            notificationIntent.putExtra(Audio59480_Constants.EXTRA_PLAYLIST_BASENAME, basename);
                            sendBroadcast(notificationIntent);
                        }
                    }
                    else {
                        // The status extra carries whatever loadPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
                        // without throwing.
                        final Intent notificationIntent = new Intent();
                        notificationIntent.setAction(Audio59480_Constants.BROADCAST_PLAYLIST_NOT_LOADED);
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra(Audio59480_Constants.EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                        notificationIntent.putExtra(Audio59480_Constants.EXTRA_PLAYLIST_BASENAME, basename);
                        sendBroadcast(notificationIntent);
                    }
                }
                else {
                    // A null or empty basename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(basename, null);
                }
            }
            else if(Audio59480_Constants.ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on a snapshot of the shared playlist taken once here, so a
                // concurrent setCurrentPlaylist does not change it midway.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist
                final Playlist currentList = currentPlaylist;

                if(currentList != null) {
                    final String playlistId = currentList.getId();

                    // Resource IDs of the string arrays the playlist is expanded with
                    int expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes;
                    // A missing extra defaults to zero, which names no resource, so getStringArray
                    // would throw Resources.NotFoundException. Callers must supply all four ids.
                    expandedFiles = intent.getIntExtra(Audio59480_Constants.EXTRA_EXPANDED_FILES_RES_ID, 0);
                    expandedTitles = intent.getIntExtra(Audio59480_Constants.EXTRA_EXPANDED_TITLES_RES_ID, 0);
                    expandedDescriptions = intent.getIntExtra(Audio59480_Constants.EXTRA_EXPANDED_DESCRIPTIONS_RES_ID, 0);
                    expandedTrackTypes = intent.getIntExtra(Audio59480_Constants.EXTRA_EXPANDED_TRACKTYPES_RES_ID, 0);

                    // Save the expanded playlist to a file?
                    final String playlistBasename = intent.getStringExtra(Audio59480_Constants.EXTRA_PLAYLIST_BASENAME);
                    boolean saveAfterExpanding = false;
                    // A missing basename extra is null, which passes this test. If the save flag
                    // is set anyway, savePlaylist rejects the null name and reports ERROR_SAVING.
                    if(!"".equals(playlistBasename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(Audio59480_Constants.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    // A cancel seen before the work starts skips the expander entirely and reports
                    // CANCELLED_EXPANDING with the current playlist's id.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, currentList.getId());
                    }
                    else if(currentList != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The expander is stored in a field so that onStartCommand and
                            // onDestroy can cancel it from the main thread while build runs.
                            playlistExpander = new Playlist.PlaylistExpander(currentList.getId(), currentList.getName());
                            if(playlistExpander != null) {
                                String[] expandedFileUrls = resources.getStringArray(expandedFiles);
                                String[] expandedTitleStrings = resources.getStringArray(expandedTitles);
                                String[] expandedDescriptionStrings = resources.getStringArray(expandedDescriptions);
                                String[] expandedTrackTypeStrings = resources.getStringArray(expandedTrackTypes);

                                // The expanded playlist keeps the current folder and modes;
                                // the tracks come from the four arrays.
                                playlist =
                                        playlistExpander.setFolder(currentList.getFolder()).
                                                     setLoadMode(currentList.getLoadMode()).
                                                     setPlaylistMode(currentList.getPlaylistMode()).
                                                     setRepeatMode(currentList.getRepeatMode()).
                                                     addTracks(expandedFileUrls, expandedTitleStrings,
                                                        expandedDescriptionStrings, expandedTrackTypeStrings).
                                                     build();
                            }
                        }
                    }

                    // Exactly one outcome is reported: an early cancel (already broadcast), a
                    // cancel during build, a built playlist, or failure with ERROR_EXPANDING.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    }
                    else if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                    else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            final Intent notificationIntent = new Intent();
                            notificationIntent.setAction(Audio59480_Constants.BROADCAST_PLAYLIST_EXPANDED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast is sent,
                            // so a receiver calling getCurrentPlaylist sees it.
                            currentPlaylist = playlist;
                            notificationIntent.putExtra(Audio59480_Constants.EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(notificationIntent);
                        }
                        // Saving follows the EXPANDED broadcast on the same worker thread, so the
                        // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, playlistBasename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither a
                    // basename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            }
            else if(Audio59480_Constants.ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current when this request is handled; if there is
                // none, savePlaylist reports ERROR_SAVING.
                final String basename = intent.getStringExtra(Audio59480_Constants.EXTRA_PLAYLIST_BASENAME);
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, basename);
            }
            else if(Audio59480_Constants.ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Holds the last loader created by loadPlaylist or savePlaylist. It is volatile so the main
     * thread sees the latest one when cancelling.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Returns the playlist only when the load completed without cancellation or failure and the
     * file is fresh. Otherwise it returns null, and the status says why.
     */
    private Playlist loadPlaylist(String basename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
                // The clock is read before the load, so age is measured from the start of the
                // request rather than its end.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, basename);

                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAgeMillis at 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit, so the status becomes STALE and null
                    // is returned.
                    final long age = now - playlistFile.timestamp;
                    // A negative age means the stored timestamp is in the future; it is treated as
                    // stale as well.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Writes the playlist under the basename and broadcasts PLAYLIST_SAVED. A null playlist, a
     * null or empty basename, or an IOException each end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String basename) {
        boolean writeOK = false;

        if(playlist != null &&
           basename != null && !"".equals(basename) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile means onDestroy finds this loader while the status is SAVING,
            // and leaves it alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, basename);
                setStatus(PlaylistStatus.SAVED);
                writeOK = true;

                final Intent intent = new Intent();
                intent.setAction(Audio59480_Constants.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio59480_Constants.EXTRA_PLAYLIST_BASENAME, basename);
                sendBroadcast(intent);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        if(!writeOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(basename, null);
        }
    }

    /**
     * commit writes synchronously, so the preference already holds the new status when the caller
     * goes on to broadcast. A receiver calling getStatus then reads the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(Audio59480_Constants.PREF_FILE_PLAYLIST_MANAGER,
                                                       MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(Audio59480_Constants.PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, so it works from any context without a service instance, and
     * returns UNKNOWN if nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(Audio59480_Constants.PREF_FILE_PLAYLIST_MANAGER,
                                                    MODE_PRIVATE);
        if(prefs != null && prefs.contains(Audio59480_Constants.PREF_PLAYLIST_STATUS)) {
            String statusName = prefs.getString(Audio59480_Constants.PREF_PLAYLIST_STATUS,
                                                PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return(status);
    }

    /**
     * Each of these helpers is a single read of the stored status. For example,
     * isSavingOrExpanding is true for SAVING or EXPANDING and false for SAVED.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every error broadcast carries the current status name, which is how receivers tell error
     * kinds apart. The basename and id extras are added only when non-null.
     */
    private void broadcastError(String basename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio59480_Constants.BROADCAST_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio59480_Constants.EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if(basename != null) {
            intent.putExtra(Audio59480_Constants.EXTRA_PLAYLIST_BASENAME, basename);
        }
        if(playlistId != null) {
            intent.putExtra(Audio59480_Constants.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Action, extra and broadcast names are plain strings shared with senders and receivers;
     * changing one breaks any sender or filter still using the old value.
     */
    static class Audio59480_Constants {
        static final String PREF_FILE_PLAYLIST_MANAGER =
                "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager";

        static final String PREF_PLAYLIST_STATUS = "STATUS";

        static final long MILLISECS_PER_SEC = 1000;
        /**
         * 86,400 seconds times 1,000 gives 86,400,000 ms, the default stale limit for loading.
         */
        static final long MILLISECS_PER_DAY = 86400 * MILLISECS_PER_SEC;

        static final String ACTION_LOAD_PLAYLIST = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.action.LOAD";
        static final String ACTION_EXPAND_PLAYLIST = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.action.EXPAND";
        static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.action.CANCEL";
        static final String ACTION_SAVE_PLAYLIST = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.action.SAVE";

        static final String EXTRA_PLAYLIST_BASENAME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
        static final String EXTRA_MAX_STALE_TIME = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS";
        static final String EXTRA_EXPANDED_FILES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID";
        static final String EXTRA_EXPANDED_TITLES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID";
        static final String EXTRA_EXPANDED_DESCRIPTIONS_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_EXPANDED_TRACKTYPES_RES_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String EXTRA_PLAYLIST_ID = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID";

        static final String BROADCAST_PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.ERROR";
        static final String BROADCAST_PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }
}
