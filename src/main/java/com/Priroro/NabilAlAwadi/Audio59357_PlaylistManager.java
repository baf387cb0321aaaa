/*
 * An IntentService that loads, expands and saves one shared in-memory playlist, and reports each
 * result by broadcast and by a status saved in private SharedPreferences. onHandleIntent runs
 * LOAD, EXPAND and SAVE one at a time on the worker thread. LOAD goes through loadPlaylist. EXPAND
 * builds a new playlist from resource string arrays with a PlaylistExpander and may then call
 * savePlaylist. CANCEL is caught in onStartCommand on the main thread, so it can flag the running
 * loader or expander while a queued job is still busy. Status changes go through setStatus, which
 * persists them so the static query methods can read progress from any component.
 */
package com.Priroro.NabilAlAwadi;

import static com.Priroro.NabilAlAwadi.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59357_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance between intents. A successful LOAD or EXPAND
     * writes it, and EXPAND and SAVE read it.
     */
    private static Playlist           currentPlaylist;
    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing
     * resets it, so any LOAD or EXPAND still queued on this instance also ends as cancelled.
     */
    private volatile boolean          cancelled;
    /**
     * Replaced by every loadPlaylist and savePlaylist call. It holds the latest loader so that
     * CANCEL and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader   store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; it is the value sent in the STATUS extra of
     * broadcasts.
     */
    private volatile PlaylistStatus   status = UNKNOWN;
    
    public Audio59357_PlaylistManager()
    {
        // The name is given to IntentService's worker thread.
        super("Audio59357_PlaylistManager");
    }
    // ---------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }
    // ---------------------------------------------------------------------
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    // ---------------------------------------------------------------------
    /**
     * Ensures that any long-running background tasks are cancelled immediately
     * before this service is terminated.
     */
    @Override
    public void onDestroy()
    {
        // A loader is left alone while status is SAVING, so destroying the service does not
        // interrupt a save. Only a loading store is marked cancelled.
        if(status != SAVING && store != null  &&  (store.isPending() || store.isRunning()))
        {
            // Cancellation is signalled by writing the loader's state directly. loadPlaylist and
            // onHandleIntent poll it through isCancelled.
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null  &&  (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    // ---------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent can be null when the system restarts the service.
        if(intent != null)
        {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives. In onHandleIntent it would wait behind the job it is meant to stop.
            if("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(store != null)            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
                if(expander != null)         expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still queued by the superclass, and it later reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
    // ---------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.LOAD".equals(action))
            {
                // Loads a previously saved playlist from storage.
                setStatus(LOADING);
                final String  filename      = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long    max_age_msecs = intent.getLongExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if(filename == null  ||  "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }                
                Playlist p = loadPlaylist(filename, max_age_msecs);
                // Cancellation is checked after loading returns and wins even when a playlist was
                // loaded, so a cancelled load never replaces currentPlaylist.
                if(cancelled  ||  (store != null && store.isCancelled())  ||  (expander != null && expander.isCancelled()))
                {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if(p != null) // success!
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    currentPlaylist = p;
                    broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                else // did not load previously saved playlist from disk
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left. It can be STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader reported failure without
                    // throwing, and it is FRESH when getPlaylist returned null.
                    broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.EXPAND".equals(action))
            {
                // Must be called with a previously loaded playlist already in memory.  Adds the items to the playlist; fetches remote
                // playlist entries.
                setStatus(EXPANDING);
                // The playlist is copied into a local once, so the rest of the expansion works on
                // one object.
                final Playlist p                  = currentPlaylist;
                if(p == null) // without a playlist, there's nothing for us to do
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String   playlist_id        = p.getId();
                // A missing resource-id extra yields 0.
                final int      track_files_res_id = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0);
                final int      track_types_res_id = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final int      titles_res_id      = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int      descripts_res_id   = intent.getIntExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final String   filename           = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, because !"".equals(null) is true. In that case
                // savePlaylist later rejects it and reports ERROR_SAVING.
                final boolean  save_after         = !"".equals(filename) && (intent.getBooleanExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist new_playlist = null;
                
                // A CANCEL that arrived before this intent was dequeued stops expansion before any
                // resources are read.
                if(cancelled)
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, p.getId());
                    return;
                }
                else if(p != null)
                {
                    // Expand the playlist.
                    Resources res = getResources();
                    if(res != null)
                    {
                        // The expander is stored in the field before building, so CANCEL or
                        // onDestroy can cancel it mid-build.
                        expander = new Playlist.PlaylistExpander(p.getId(), p.getName());
                        if(expander != null)
                        {
                            String[] files        = res.getStringArray(track_files_res_id);
                            String[] titles       = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descripts_res_id);
                            String[] track_types  = res.getStringArray(track_types_res_id);
                            
                            // The folder and the load, playlist and repeat modes are carried over
                            // from the current playlist. The four arrays are passed in the order
                            // files, titles, descriptions, track types.
                            new_playlist = expander.setFolder(p.getFolder())
                                .setLoadMode(p.getLoadMode())
                                .setPlaylistMode(p.getPlaylistMode())
                                .setRepeatMode(p.getRepeatMode())
                                .addTracks(files, titles, descriptions, track_types)
                                .build();
                        }
                    }
                }               
                // A cancelled expander takes precedence over any playlist it returned.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                else if(new_playlist == null)
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                else
                {
                    setStatus(EXPANDED);
                    
                    // Keep the expanded playlist in memory.
                    if(new_playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast goes
                        // out.
                        currentPlaylist = new_playlist;
                        broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", new_playlist.getId());
                        sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast. Status then moves on to SAVING and
                    // ends at SAVED or ERROR_SAVING.
                    if(save_after)  savePlaylist(new_playlist, filename);
                }
            }
            else if("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.SAVE".equals(action))
            {
                // Setting SAVING here also makes onDestroy skip cancelling the store from this
                // point on.
                setStatus(SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME");
                savePlaylist(p, filename);
            }
            else if("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }
    // ---------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long max_age_msecs)
    {
        Playlist p = null;
        // A fresh loader replaces whatever store held before.
        store = new Playlist.PlaylistLoader();
        if(store == null)  return null;
        try
        {
            // The time is taken before load, so age is measured from when the load began.
            long now = System.currentTimeMillis();
            store.load(Audio59357_PlaylistManager.this, filename);
            // When the loader is cancelled or failed, status stays LOADING and p stays null.
            if(!store.isCancelled() && !store.hasFailed())
            {
                long loaded_at = store.timestamp;
                long age = now - loaded_at;
                // A maximum age of 0 or less turns the check off. For example, with the default
                // 86400000 and a copy saved 25 hours ago, age is 90000000, so status is STALE and
                // null is returned. A timestamp in the future gives a negative age and is treated
                // as stale too.
                if(max_age_msecs > 0 && (age < 0 || age > max_age_msecs))
                {
                    // Cache is stale; ignore it
                    setStatus(STALE);
                }
                else
                {
                    // FRESH is set after getPlaylist whether or not it returned a playlist.
                    p = store.getPlaylist(Audio59357_PlaylistManager.this);
                    setStatus(FRESH);
                }
            }
        }
        catch(FileNotFoundException fnfe)
        {
            // No saved copy of the selected playlist exists.
            setStatus(NOT_FOUND);
        }
        catch(IOException ioe)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            ioe.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return p;
    }
    // ---------------------------------------------------------------------
    private void savePlaylist(final Playlist p, final String filename) 
    {
        // A null playlist covers SAVE arriving before any successful LOAD or EXPAND.
        if(p == null || filename == null || "".equals(filename)) // invalid parameters
        {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        // This loader wraps the playlist to be written. Like loadPlaylist, it replaces the store
        // field.
        store = new Playlist.PlaylistLoader(p);
        if(store == null)  return;

        try
        {
            store.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver that calls getStatus sees it.
            setStatus(SAVED);
            // The playlist was saved on disk successfully.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
    // ---------------------------------------------------------------------
    private void setStatus(PlaylistStatus s)
    {
        this.status = s;
        // Each status change rewrites the preference, and commit writes synchronously. Callers of
        // getStatus in other components therefore read the value as soon as this returns.
        SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }
    // ---------------------------------------------------------------------
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            String name = prefs.getString("STATUS", UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }
    // ---------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return status == EXPANDING;
    }
    // ---------------------------------------------------------------------
    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        // Expansion counts as loading too.
        return status == LOADING  ||  status == EXPANDING;
    }
    // ---------------------------------------------------------------------
    static boolean isSaving(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        // EXPANDING also counts as saving, whether or not that expansion will save afterwards.
        return status == SAVING  ||  status == EXPANDING;
    }
    // ---------------------------------------------------------------------
    private void broadcastError(final String filename, final String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before the call. The filename and playlist-id extras
        // are added only when non-null, so a receiver must allow for either being absent.
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlist_id != null)
        {
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(intent);
    }
}
