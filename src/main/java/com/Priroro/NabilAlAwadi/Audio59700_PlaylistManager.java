/*
 * Loads, expands and saves playlists as queued work on the single background worker of an
 * IntentService, and reports each outcome as a broadcast with the default category. LOAD reads a
 * playlist file and, if it is young enough, keeps it in a process-wide static field. EXPAND
 * rebuilds that current playlist with tracks taken from four string-array resources and can go on
 * to save it. SAVE writes the current playlist to a file. Each status change is stored both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static query methods.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59700_PlaylistManager extends IntentService {

    /**
     * Action names accepted by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    public static final String LOAD = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.action.LOAD";

    public static final String SAVE = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.action.SAVE";

    public static final String EXPAND = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.action.EXPAND";

    public static final String CANCEL = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use their own prefix, which differs from the prefix of the action and broadcast
     * names.
     */
    private static final String EXTRA_PREFIX = "com.Priroro.NabilAlAwadi.PlaylistManager";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Broadcast actions sent by this service; each one carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key under which the last status is stored by its enum name.
     */
    private static final String SHARED_PREFS_FILENAME = "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager";

    private static final String SHARED_PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and can be read
     * through the package-level accessors.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio59700_PlaylistManager() {
        super("Audio59700_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The SAVING check exists because savePlaylist also stores its loader in playlistLoader,
        // so a save in progress is not marked cancelled; a pending or running expander is
        // cancelled in every case.
        if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) )
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ( expander != null && (expander.isPending() || expander.isRunning() ))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            // Handled here because IntentService queues intents and would reach this one only
            // after the current work ends; the super call still enqueues it, where onHandleIntent
            // ignores it.
            if ( CANCEL.equals( action )) {
                cancelled = true;
                if ( playlistLoader != null )
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if ( expander != null )
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( LOAD.equals( action )) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // The default maxAge is 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24 );
                // A missing or empty filename fails at once with ERROR_LOADING; broadcastError
                // leaves out a null filename.
                if ( filename == null || "".equals( filename )) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                } else {
                    final Playlist playlist = loadPlaylist( filename, maxAge );
                    // The expander field keeps the expander of the last EXPAND, so an earlier
                    // cancelled expansion also makes this load count as cancelled.
                    if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( expander != null && expander.isCancelled() )) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else {
                        // A null playlist leaves whatever status loadPlaylist set (STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed), and
                        // that status name travels in the broadcast.
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                Intent intent2 = new Intent();
                                intent2.setAction( PLAYLIST_LOADED );
                                intent2.addCategory( Intent.CATEGORY_DEFAULT );
                                // The static field is set before the broadcast so that receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra( EXTRA_FILENAME, filename );
                                sendBroadcast( intent2 );
                            }
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setAction( PLAYLIST_NOT_LOADED );
                            intent2.addCategory( Intent.CATEGORY_DEFAULT );
                            intent2.putExtra( EXTRA_STATUS, status.name() );
                            intent2.putExtra( EXTRA_FILENAME, filename );
                            sendBroadcast( intent2 );
                        }
                    }
                }
            } else if ( EXPAND.equals( action )) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so the expansion works on one playlist even if the static
                // field changes meanwhile.
                final Playlist playlist = currentPlaylist;
                if ( playlist != null ) {
                    final String playlistID = playlist.getId();
                    // All four array ids must be supplied; a missing extra yields 0, which is not
                    // a valid resource id.
                    final int filesRes = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesRes = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsRes = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesRes = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and the later savePlaylist call then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist expandedPlaylist = null;
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.getId() );
                    } else if ( playlist != null ) {
                        final Resources res = getResources();
                        if ( res != null ) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while the build is still running.
                            expander = new Playlist.PlaylistExpander( playlist.getId(), playlist.getName() );
                            if ( expander != null ) {
                                final String[] files = res.getStringArray( filesRes );
                                final String[] titles = res.getStringArray( titlesRes );
                                final String[] descriptions = res.getStringArray( descriptionsRes );
                                final String[] trackTypes = res.getStringArray( trackTypesRes );
                                // The new playlist copies the folder, load mode, playlist mode and
                                // repeat mode of the current one, and adds tracks from the four
                                // resource arrays.
                                expandedPlaylist = expander.setFolder( playlist.getFolder() )
                                    .setLoadMode( playlist.getLoadMode() )
                                    .setPlaylistMode( playlist.getPlaylistMode() )
                                    .setRepeatMode( playlist.getRepeatMode() )
                                    .addTracks( files, titles, descriptions, trackTypes )
                                    .build();
                            }
                        }
                    }

                    // Outcomes are checked in order: an earlier cancel, a cancelled expander,
                    // success, and otherwise failure; only one broadcast is sent.
                    if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
                        // The cancellation has already been reported above.
                    } else if ( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistID );
                    } else if ( expandedPlaylist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        if ( expandedPlaylist != null ) {
                            Intent intent2 = new Intent();
                            intent2.setAction( PLAYLIST_EXPANDED );
                            intent2.addCategory( Intent.CATEGORY_DEFAULT );
                            // The current playlist is replaced before the broadcast, for the same
                            // reason as after a load.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.getId() );
                            sendBroadcast( intent2 );
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so listeners get that
                        // first and then PLAYLIST_SAVED or ERROR.
                        if ( save )
                            savePlaylist( expandedPlaylist, filename );
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistID );
                    }
                } else {
                    // With no current playlist the error carries neither a filename nor a playlist
                    // id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }

            } else if ( SAVE.equals( action )) {
                setStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                Playlist playlist = currentPlaylist;
                // Saves whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist( playlist, filename );
            } else if ( CANCEL.equals( action )) {
                // cancelled flag was set in onStartCommand() when CANCEL received
            }
        }
    }
        
    /**
     * Returns a playlist only when the loaded one is fresh. The age is measured from a time taken
     * before loading, so load time is not counted. Example: maxAge 86,400,000 and a timestamp two
     * days old give an age of 172,800,000, which is too old, so the status is STALE and the result
     * is null.
     */
    private Playlist loadPlaylist( String filename, long maxAge ) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader != null ) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load( this, filename );
                if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
                    final long age = now - playlistLoader.timestamp;
                    // A maxAge of zero or less turns off the age check; a timestamp later than now
                    // (negative age) counts as stale.
                    if ( maxAge <= 0 || ( age >= 0 && age <= maxAge )) {
                        playlist = playlistLoader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            } catch ( FileNotFoundException e ) {
                // FileNotFoundException is caught first because it is a subclass of IOException.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }
    
    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early. Invalid arguments and
     * IOExceptions both fall through to ERROR_SAVING.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( playlist == null || filename == null || "".equals( filename )) {
            // invalid arguments are reported as a save error below
        } else {
            setStatus( PlaylistStatus.SAVING );
            // The new loader replaces playlistLoader, and onDestroy relies on the SAVING status to
            // leave it running.
            playlistLoader = new Playlist.PlaylistLoader( playlist );
            if ( playlistLoader != null ) {
                try {
                    playlistLoader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(PLAYLIST_SAVED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent2);
                    }                        
                    return;
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }
        
    /**
     * commit writes synchronously before returning, so the status is stored by the time the worker
     * moves on.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_FILENAME, MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( SHARED_PREFS_PLAYLIST_STATUS, status.name() );
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the status from preferences rather than from a service instance, so any context can
     * call it; it returns UNKNOWN if nothing has been written yet, and valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus( ContextWrapper wrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences( SHARED_PREFS_FILENAME, MODE_PRIVATE );
        if ( prefs != null ) {
            if ( prefs.contains( SHARED_PREFS_PLAYLIST_STATUS )) {
                status = PlaylistStatus.valueOf(
                    prefs.getString( SHARED_PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name() ));
            }
        }
        return status;
    }
    
    
    /**
     * Each of these predicates does one preference read through getStatus.
     */
    static boolean isExpanding( ContextWrapper wrapper ) {
        return getStatus( wrapper ) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding( ContextWrapper wrapper ) {
        final PlaylistStatus status = getStatus( wrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding( ContextWrapper wrapper ) {
        final PlaylistStatus status = getStatus( wrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The current status name lets receivers tell the causes apart (ERROR_LOADING,
     * CANCELLED_EXPANDING, ERROR_SAVING and so on), since all errors share one action.
     */
    private void broadcastError( String filename, String playlistID ) {
        Intent intent = new Intent();
        intent.setAction( ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            intent.putExtra( EXTRA_FILENAME, filename );
        if ( playlistID != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
        sendBroadcast( intent );
    }
}
