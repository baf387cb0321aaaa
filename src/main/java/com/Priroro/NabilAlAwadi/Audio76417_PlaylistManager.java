/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome by broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the held one plus
 * four string-array resources through Playlist.PlaylistExpander, and SAVE writes the held
 * playlist. A playlist that loads or expands successfully is kept in a static field so other
 * components in the same process can read it. Each step records a PlaylistStatus in a volatile
 * field and in SharedPreferences, and the static query helpers read it from there. CANCEL is acted
 * on in onStartCommand on the main thread, so it flags the running tasks without waiting in the
 * queue.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76417_PlaylistManager
        extends IntentService
{
    /**
     * Last value passed to setStatus, sent in every error and not-loaded broadcast; volatile
     * because the main thread (onStartCommand, onDestroy) reads it while onHandleIntent writes it
     * on the worker thread.
     */
    private volatile PlaylistStatus  status    = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked after loading and before expanding; nothing in this class
     * sets it back to false for this service instance.
     */
    private volatile boolean         cancelled = false;
    /**
     * Holds the loader for a load and also the saver created in savePlaylist, so main-thread
     * callbacks can mark whichever is current as cancelled.
     */
    private volatile Playlist.PlaylistLoader  loadTask;
    private volatile Playlist.PlaylistExpander  expandTask;

    //
    // Holds instance of playlist in memory for easy sharing among components
    //
    static private Playlist  loadedPlaylist = null;
    /**
     * Process-wide slot shared by this service and other components; LOAD and EXPAND replace it
     * only on success.
     */
    static void  setPlaylist  (Playlist playlist)  { loadedPlaylist = playlist; }
    static Playlist  getPlaylist()  { return loadedPlaylist; }


    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio76417_PlaylistManager()
    {
        super("Audio76417_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While saving, loadTask holds the saver, so it is left alone here and an in-progress save
        // is not cancelled; the expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING)
        {
            if ((  loadTask != null) &&
                (( loadTask.isPending()) || ( loadTask.isRunning())))
            {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expandTask != null) &&
            ((expandTask.isRunning()) || (expandTask.isPending())))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int  onStartCommand(Intent intent, int  flags, int  startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches tasks already
        // running; super still queues the intent, where onHandleIntent ignores it. stopSelf leads
        // to onDestroy, which cancels pending tasks again.
        if ((intent != null) &&
	        ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            if (loadTask != null)
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expandTask != null)
                expandTask.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void  onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String  action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String  fileName = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 ms, that is 24 hours.
                long    maxAge   = intent.getLongExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                       86400000L);
                Playlist  playlist = null;
                // A null or empty name never reaches the loader; with a null name the error
                // broadcast carries no FILENAME extra.
                if ((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                }
                else
                {
                    playlist = loadPlaylist(fileName,maxAge);
                    // Any of three cancellation sources discards the result, even a successful
                    // load, and reports CANCELLED_LOADING instead of PLAYLIST_LOADED.
                    if ((!cancelled) &&
                                ((loadTask   == null) || !loadTask.isCancelled()) &&
                                ((expandTask == null) || !expandTask.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent  broadcast = new Intent();
                                broadcast.setAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling getPlaylist see
                                // the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null without cancellation; STATUS
                            // then holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                            // the loader reported failure without throwing.
                            Intent  broadcast = new Intent();
                            broadcast.setAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,null);
                    }
                }
            }
            else if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the shared playlist, so a later setPlaylist does not
                // change this expansion.
                Playlist  playlist   = loadedPlaylist;
                if (playlist != null)
                {
                    String    playlistId = playlist.getId();
                    Playlist  expanded   = null;
                    // Missing resource ids default to 0.
                    int       filesRes   = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int       titlesRes  = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int       descsRes   = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int       typesRes   = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String    fileName   = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                    // An empty file name turns autosave off; a null name still reads the extra,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean   autosave   =
	                    ("".equals(fileName)) ? false :
	                    	intent.getBooleanExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancellation that arrived before expansion starts is reported here, and
                    // the status it sets makes the result checks below skip it.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null,playlist.getId());
                    }
                    else if (playlist != null)
                    {
                        Resources  res = getResources();
                        if (res != null)
                        {
                            expandTask = new Playlist.PlaylistExpander(playlist.getId(),playlist.getName());
                            if (expandTask != null)
                            {
                                // Each array is looked up by its id; an id with no matching
                                // resource makes getStringArray throw Resources.NotFoundException.
                                String[]  files  = res.getStringArray(filesRes);
                                String[]  titles = res.getStringArray(titlesRes);
                                String[]  descs  = res.getStringArray(descsRes);
                                String[]  types  = res.getStringArray(typesRes);
                                // The expanded playlist keeps the source's id, name, folder and
                                // load, playlist and repeat modes, adding tracks from the four
                                // parallel arrays.
                                expanded = expandTask.setFolder(playlist.getFolder())
                                        .setLoadMode(playlist.getLoadMode())
                                        .setPlaylistMode(playlist.getPlaylistMode())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .addTracks(files, titles, descs, types)
                                        .build();
                            }
                        }
                    }
                    // Checks run in order: cancellation already reported, expander cancelled
                    // during build, build returned null, success.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // The cancellation has already been reported above.
                    }
                    else if ((expandTask != null) && (expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null,playlistId);
                    }
                    else if (expanded == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null,playlistId);
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.EXPANDED);
                        if ((expanded != null))
                        {
                            Intent  broadcast = new Intent();
                            broadcast.setAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting its id, so
                            // receivers find the expanded version.
                            loadedPlaylist = expanded;
                            broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(broadcast);
                        }
                        // Saving follows the broadcast, so the status moves EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING.
                        if (autosave)
                            savePlaylist(expanded,fileName);
                    }
                }
                else
                {
                    // No playlist is held, so the error carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null,(String)null);
                }
            }
            else if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.action.SAVE".equals(action))
            {
                // Set before saving so onDestroy, which checks for SAVING, leaves the save task
                // running.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loads and is fresh; otherwise null with STALE, NOT_FOUND or
     * ERROR_LOADING, or with status unchanged when the loader is cancelled or failed without
     * throwing. A maxAge of zero or less turns off the age check.
     */
    private Playlist  loadPlaylist(String fileName, long maxAge)
    {
        Playlist  playlist = null;
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null)
        {
            try
            {
                // Taken before the read, so the age counts from when loading started.
                long  now = System.currentTimeMillis();
                loadTask.load(this,fileName);
                if ((!loadTask.isCancelled()) && (!loadTask.hasFailed()))
                {
                    // now becomes the file's age; for example, with a timestamp 90000000 ms old
                    // and maxAge 86400000, 90000000 > 86400000 gives STALE and null. A negative
                    // age, a timestamp in the future, is stale as well.
                    now -= loadTask.timestamp;
                    if ((maxAge > 0) && ((now < 0) || (now > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * main method to save playlists
     * @param playlist playlist to save
     * @param filename name of the file to save to
     */
    private void    savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty name skips the save and broadcasts ERROR_SAVING with
        // whatever name was given.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saver wrapping this playlist, so the field now
            // refers to the save.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null)
            {
                try
                {
                    loadTask.save(this, filename);
                    // SAVED is recorded before the broadcast, so receivers reading the status see
                    // it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent  broadcast = new Intent();
                    broadcast.setAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }



    /**
     * Runs on the worker thread; commit writes synchronously so readStatus in other components
     * sees the new value as soon as this returns.
     */
    private void  setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor  editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
     * a stored string that is not a constant name, though setStatus stores only name() values.
     */
    static PlaylistStatus  readStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean  isExpanding(ContextWrapper ctxWrapper)
    {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean  isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = readStatus(ctxWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean  isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = readStatus(ctxWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Sends the current status, so callers set the error status before calling; FILENAME and
     * PLAYLIST_ID extras are added only when non-null.
     */
    private void  broadcastError(String filename, String playlistId)
    {
        Intent  broadcast = new Intent();
        broadcast.setAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS",status.name());
        if (filename != null)
            broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

}
