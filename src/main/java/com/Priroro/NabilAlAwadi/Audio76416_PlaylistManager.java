/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A CANCEL request is caught in onStartCommand on the
 * main thread, so it can reach a job that is already running: it sets a flag and cancels the
 * current loader or expander. Every step goes through setStatus, which keeps the status in a
 * volatile field and also writes it to shared preferences, where the static query helpers read it.
 * A static current playlist connects the actions: LOAD and EXPAND replace it, EXPAND uses it as
 * its template, and SAVE writes it out, so EXPAND or SAVE needs an earlier LOAD or a call to
 * setCurrentPlaylist.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class implements an {@link IntentService} that loads, expands and
 * saves playlists.
 */
public class Audio76416_PlaylistManager extends IntentService
{
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class clears it once it is set.
     */
    private volatile boolean cancelled;
    /**
     * Latest status of this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across service instances and with callers through the static accessors; a successful
     * load or expand replaces it before its broadcast is sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the latest loader, which each load and each save replaces, so CANCEL and onDestroy can
     * mark it cancelled while it works.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Assigned only by the EXPAND action; CANCEL and onDestroy cancel it through this field.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio76416_PlaylistManager()
    {
        // The superclass uses this name for its worker thread.
        super("Audio76416_PlaylistManager");
    }

    /**
     * Lets other components supply the template for EXPAND or the playlist for SAVE without a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed; a pending or running load is.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect even
        // while the worker thread is busy with a long load or expand.
        if (intent != null)
        {
            final String action = intent.getAction();

            // Any other action goes straight to the superclass, which queues it for
            // onHandleIntent.
            if (!"com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.action.CANCEL".equals(action))
                return super.onStartCommand(intent, flags, startId);

            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // The CANCEL intent is still passed to the superclass below; onHandleIntent treats it
            // as a no-op.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.action.LOAD".equals(action))
        {
            // Set first so that isLoadingOrExpanding reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent
                    .getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");

            // Defaults to one day when the extra is absent; zero or a negative value turns the age
            // check in loadPlaylist off.
            final long maxAgeMilliseconds = intent.getLongExtra(
                    "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            Playlist playlist = null;

            // A missing or empty filename is reported as ERROR_LOADING; the error broadcast
            // carries no FILENAME extra when the filename is null.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation can come from the CANCEL flag, the loader or the expander;
                // CANCELLED_LOADING overwrites whatever status loadPlaylist set.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander
                        .isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist; the status stays FRESH as loadPlaylist set it.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(
                                "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Here the status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING from loadPlaylist, or still LOADING when the loader reported
                    // failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }
        }
        else if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // The current playlist is the template; its id is read first so the error broadcasts
            // below can name it.
            Playlist basePlaylist = getCurrentPlaylist();
            Playlist playlist = null;

            if (basePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            }
            else
            {
                final String id = basePlaylist.getId();

                // Each of the four ids defaults to 0 when its extra is absent and is passed to
                // getStringArray as it is.
                final int filesResId = intent.getIntExtra(
                        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent
                        .getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");

                // A null filename passes this test, because only the empty string is excluded;
                // savePlaylist then reports it as ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(
                        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                // A CANCEL that arrived before this point skips building and is reported with the
                // template id.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, basePlaylist.getId());
                }
                else if (basePlaylist != null)
                {
                    final Resources resources = getResources();

                    if (resources != null)
                    {
                        // The expander takes the template's id and name, and the remaining
                        // settings are copied in the builder chain below.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.getId(),
                                basePlaylist.getName());

                        if (playlistExpander != null)
                        {
                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // Keeps the template's folder and modes; the tracks come from the
                            // four arrays.
                            playlist = playlistExpander
                                    .setFolder(
                                            basePlaylist.getFolder())
                                    .setLoadMode(
                                            basePlaylist.getLoadMode())
                                    .setPlaylistMode(
                                            basePlaylist.getPlaylistMode())
                                    .setRepeatMode(
                                            basePlaylist.getRepeatMode())
                                    .addTracks(files, titles,
                                            descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                if (status == PlaylistStatus.CANCELLED_EXPANDING)
                {
                    // The cancellation has already been reported above.
                }
                else if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, id);
                }
                else if (playlist != null)
                {
                    // EXPANDED is set before the broadcast, and the current playlist is replaced
                    // so receivers can fetch the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(
                                "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.getId());

                        sendBroadcast(broadcastIntent);
                    }

                    // Saving moves the status through SAVING to SAVED or ERROR_SAVING, so after a
                    // save-enabled expand the stored status reflects the save rather than
                    // EXPANDED.
                    if (savePlaylist)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    // Reached when no playlist was built, for example when getResources returned
                    // null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, id);
                }
            }
        }
        else if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist reports ERROR_SAVING when there is no current playlist or no filename.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.action.CANCEL".equals(action))
        {
            // Do nothing here because the flag's already been set
        }
    }

    /**
     * Loads the playlist from the specified file unless the file is older
     * than the specified maxAgeMilliseconds.
     *
     * @param filename            The filename to load.
     * @param maxAgeMilliseconds  The max age of the file to load <br/>or <code>0</code>
     *                            to load the file unconditionally.
     * @return The {@link Playlist} instance loaded or <code>null</code> if it
     * couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // Returns null on every path except a fresh, successful load, and the caller tells the
        // cases apart by the status left behind.
        Playlist playlist = null;

        // Stored in the field before loading begins, so CANCEL or onDestroy can mark this loader
        // cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled or failed load sets no status here, so it stays LOADING and null is
                // returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long ageOfFile = now - playlistLoader.timestamp;

                    // The && binds tighter than the ||, so the test is max <= 0 || (0 <= age <=
                    // max); with the default day of 86,400,000 ms, an age of 90,000,000 ms gives
                    // STALE, and a timestamp later than now gives a negative age, which is also
                    // STALE unless max <= 0.
                    if (maxAgeMilliseconds <= 0 || ageOfFile >= 0
                            && ageOfFile <= maxAgeMilliseconds)
                    {
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass and the compiler rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the given playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Covers a null playlist, a null filename and an empty filename.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist; onDestroy checks the SAVING
        // status so it does not cancel this loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null)
            return;

        try
        {
            playlistLoader.save(this, filename);

            // SAVED is set, and the broadcast sent, only after save returns without an
            // IOException.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Sets the status of the most recent load, expand or save operation.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field serves this instance; the preference gives other components the same value
        // through getStatus.
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager", 0);
        if (preferences != null)
        {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS",
                        status.name());
                // commit writes synchronously, so a getStatus call from another component sees the
                // new status as soon as this returns; it blocks only the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gets the status of the most recent load, expand or save operation.
     *
     * @param contextWrapper A {@link ContextWrapper} instance.
     * @return A {@link PlaylistStatus} representing the status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN when nothing has been stored yet; values stored by setStatus are always enum
        // names, so valueOf can parse them.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper
                .getSharedPreferences(
                        "com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager", 0);
        if (preferences != null
                && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Indicates if the playlist manager is currently expanding a playlist.
     *
     * @param contextWrapper A {@link ContextWrapper} instance.
     * @return <code>true</code> if the playlist manager is currently expanding
     * a playlist or <code>false</code> if it isn't.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the stored status, so it reflects the last setStatus call and not whether the
        // service is running.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist manager is currently loading or expanding a
     * playlist.
     *
     * @param contextWrapper A {@link ContextWrapper} instance.
     * @return <code>true</code> if the playlist manager is currently loading or
     * expanding a playlist or <code>false</code> if it isn't.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // Both checks read the same stored value, so each reports only the single latest status.
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist manager is currently saving or expanding a
     * playlist.
     *
     * @param contextWrapper A {@link ContextWrapper} instance.
     * @return <code>true</code> if the playlist manager is currently saving or
     * expanding a playlist or <code>false</code> if it isn't.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcasts information about an error that was encountered during a load,
     * expand or save operation.
     *
     * @param filename   The filename of the playlist being loaded or saved.
     * @param playlistId The id of the playlist being expanded.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The STATUS extra copies the current status, so every caller sets the status before
        // calling this, as each call site in this class does.
        Intent intent = new Intent();
        intent.setAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());

        // Null arguments are left out instead of being sent as null extras, so receivers must
        // check whether FILENAME or PLAYLIST_ID is present.
        if (filename != null)
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }
}
