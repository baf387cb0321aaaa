/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through PlaylistLoader and rejects it if it is older than a maximum age.
 * EXPAND builds a new playlist from the current one plus four string-array resources through
 * PlaylistExpander. SAVE writes the current playlist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander. The static
 * currentPlaylist is replaced after a successful load or expand, and every status change is also
 * written to SharedPreferences so the static getStatus helpers can read it from other components.
 */
package com.Priroro.NabilAlAwadi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.Priroro.NabilAlAwadi.Playlist.PlaylistExpander;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistLoader;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60045_PlaylistManager extends IntentService
{
	/**
	 * Shared with callers through setCurrentPlaylist and getCurrentPlaylist; it is the source for
	 * EXPAND and SAVE, and postProcessPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander are created on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread, so they are volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared within a service instance; it is checked after
	 * a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio60045_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super( "Audio60045_PlaylistManager" );
	}

	@Override 
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running loader is marked cancelled unless the status is SAVING, so a save
		// in progress is left to finish; an active expander is cancelled either way.
		if ( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
		{
			loader.state = LoaderState.CANCELLED;
		}
		
		if ( expander != null && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// This runs on the main thread before the intent is queued, so CANCEL can reach a loader
		// or expander that onHandleIntent is still running. Every intent, CANCEL included, is
		// still passed to super, which queues it; onHandleIntent then ignores CANCEL.
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.action.CANCEL".equals( action ) )
			{
				cancelled = true;
				
				if ( loader != null )
				{
					loader.state = LoaderState.CANCELLED;
				}
				
				if ( expander != null )
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.action.LOAD".equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				
				final String filename = intent.getStringExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME" );
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				final long maxPlaylistAgeMillis = intent.getLongExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
																	   86400000L );
				
				// A missing or empty filename reports ERROR_LOADING without creating a loader.
				if ( filename != null && !"".equals( filename ) )
				{
					final Playlist playlist = loadPlaylist( filename, maxPlaylistAgeMillis );
					
					// Cancellation is checked only after loadPlaylist returns, so a playlist that
					// was read successfully is still discarded if CANCEL arrived in the meantime.
					if ( cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else
					{
						if ( playlist != null )
						{
							postProcessPlaylist( playlist, filename );
						}
						else
						{
							// A null playlist here carries the status loadPlaylist left behind:
							// STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
							// failure without throwing. That status goes into the broadcast so
							// receivers can tell these cases apart.
							final Intent loadErrorIntent = new Intent();

							loadErrorIntent.setAction( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							loadErrorIntent.addCategory( Intent.CATEGORY_DEFAULT );
							loadErrorIntent.putExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name() );
							loadErrorIntent.putExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename );
					
							sendBroadcast( loadErrorIntent );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.action.EXPAND".equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// The static field is copied to a local once, so the whole expansion works from
				// the same source playlist.
				final Playlist unexpandedPlaylist = currentPlaylist;

				if ( unexpandedPlaylist != null )
				{
					Playlist expandedPlaylist = null;
					
					// The id is kept for the error broadcasts, which need it after the expander
					// has run.
					final String unexpandedPlaylistId = unexpandedPlaylist.getId();
					final int filenamesArrayResId = intent.getIntExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesArrayResId = intent.getIntExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsArrayResId = intent.getIntExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesArrayResId = intent.getIntExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					
					final String filename = intent.getStringExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME" );
					// A save after expanding needs SAVE_AFTER_EXPANDING to be true and a filename
					// that is not the empty string. savePlaylist separately rejects a null
					// filename with ERROR_SAVING.
					final boolean shouldSave = !"".equals( filename ) &&
											   intent.getBooleanExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					
					// A cancel that arrives before the expander is built skips the resource reads
					// entirely.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, unexpandedPlaylist.getId() );
					}
					else if ( unexpandedPlaylist != null )
					{
						final Resources res = getResources();
						
						if ( res != null )
						{
							expander = new PlaylistExpander( unexpandedPlaylist.getId(), unexpandedPlaylist.getName() );
							
							if ( expander != null )
							{
								String[] filenames = res.getStringArray( filenamesArrayResId );
								String[] titles = res.getStringArray( titlesArrayResId );
								String[] descriptions = res.getStringArray( descriptionsArrayResId );
								String[] trackTypes = res.getStringArray( trackTypesArrayResId );
								
								// The folder, load mode, playlist mode and repeat mode are copied
								// from the unexpanded playlist before the tracks from the four
								// resource arrays are added.
								expandedPlaylist = expander.setFolder( unexpandedPlaylist.getFolder() )
														   .setLoadMode( unexpandedPlaylist.getLoadMode() )
														   .setPlaylistMode( unexpandedPlaylist.getPlaylistMode() )
														   .setRepeatMode( unexpandedPlaylist.getRepeatMode() )
														   .addTracks( filenames, titles, descriptions, trackTypes )
														   .build();
							}
						}
					}
	 
					// The outcome is decided in order. A cancellation already reported is not
					// reported again. An expander cancelled mid-build gives CANCELLED_EXPANDING. A
					// non-null result gives EXPANDED. Anything else gives ERROR_EXPANDING.
					if ( status == PlaylistStatus.CANCELLED_EXPANDING )
					{
						// The cancellation has already been reported above.
					}
					else if ( ((expander != null) && expander.isCancelled()) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, unexpandedPlaylistId );
					}
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// A null filename makes postProcessPlaylist broadcast PLAYLIST_EXPANDED
						// keyed by playlist id. It also makes the expanded playlist the current
						// one.
						postProcessPlaylist( expandedPlaylist, null );

						if ( shouldSave )
						{
							// The save runs after the expanded broadcast, so the persisted status
							// ends as SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, unexpandedPlaylistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					// With no current playlist there is neither a filename nor an id to report.
					broadcastError( null, null );
				}
			}
			else if ( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.action.SAVE".equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist,
						  	  intent.getStringExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// this is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * A new loader is stored in the field on each call so CANCEL and onDestroy can reach it. Every
	 * outcome except FRESH returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist( final String filename,
								   final long maxAgeMillis )
	{
		Playlist playlist = null;
		
		loader = new PlaylistLoader();

		if ( loader != null )
		{
			try
			{
				// The time is taken before loading, so a slow read does not add to the computed
				// age.
				final long now = System.currentTimeMillis();
				
				loader.load( this, filename );
				
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					final long age = now - loader.timestamp;
					
					// A maxAgeMillis of 0 or less turns the check off. For example, with
					// 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the
					// limit and the playlist is STALE. A negative age, where the timestamp is
					// later than now, is also treated as stale.
					if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or it would never reach its own handler.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	/**
	 * The loader field is replaced with one wrapping the playlist to be written. Because status is
	 * SAVING, onDestroy will not cancel it. An invalid playlist or filename gives ERROR_SAVING
	 * with the filename in the error broadcast.
	 */
	private void savePlaylist( final Playlist playlist,
							   final String filename )
	{
		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			loader = new PlaylistLoader( playlist );
			
			if ( loader != null )
			{
				try
				{
					loader.save( this, filename );
					
					// SAVED is set only after save returns without an exception.
					setStatus( PlaylistStatus.SAVED );
	
					final Intent savedIntent = new Intent();
					
					savedIntent.setAction( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					savedIntent.putExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename );
			
					sendBroadcast( savedIntent );
				}
				catch ( IOException ioe )
				{
					ioe.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
		else
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	// broadcasts a loaded playlist by filename, or an expanded one by id when no filename is given
	private void postProcessPlaylist( final Playlist playlist,
									  final String filename )
	{
		// A null playlist sends no broadcast and leaves currentPlaylist unchanged.
		if ( playlist != null )
		{
			final Intent loadedIntent = new Intent();
			
			loadedIntent.setAction( (filename != null)
									? "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_LOADED"
									: "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			currentPlaylist = playlist;

			if ( filename != null )
			{
				loadedIntent.putExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename );
			}
			else
			{
				loadedIntent.putExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlist.getId() );
			}

			sendBroadcast( loadedIntent );
		}
	}

	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;

		// commit() writes synchronously, so a getStatus call from another component right
		// afterwards sees the new value.
		final SharedPreferences prefs = getSharedPreferences( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager",
															  MODE_PRIVATE );
		if ( prefs != null )
		{
			final SharedPreferences.Editor ed = prefs.edit();
			
			if ( ed != null )
			{
				ed.putString( "STATUS", status.name() );

				ed.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus( final ContextWrapper ctxWrapper )
	{
		// If nothing has been stored under "STATUS" yet, UNKNOWN is returned.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctxWrapper.getSharedPreferences( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager",
															  	   		 MODE_PRIVATE );

		if ( prefs != null )
		{
			if ( prefs.contains( "STATUS" ) )
			{
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS",
																  PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		
		return status;
	}

	static boolean isExpanding( final ContextWrapper ctxWrapper )
	{
		return (PlaylistStatus.EXPANDING == getStatus( ctxWrapper ));
	}

	/**
	 * These helpers read the persisted value, which stays after the service stops. They report the
	 * last status written, not whether the service is running.
	 */
	static boolean isLoadingOrExpanding( final ContextWrapper ctxWrapper )
	{
		PlaylistStatus status = getStatus( ctxWrapper );
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding( final ContextWrapper ctxWrapper )
	{
		PlaylistStatus status = getStatus( ctxWrapper );
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	private void broadcastError( final String filename,
								 final String playlistId )
	{
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction( "com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.ERROR" );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status comes from the field, so each caller runs setStatus before broadcastError.
		// The filename and id extras are added only when non-null, so receivers must check that
		// they are present.
		errorIntent.putExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
			errorIntent.putExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", filename );
		if ( playlistId != null )
			errorIntent.putExtra( "com.Priroro.NabilAlAwadi.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		
		sendBroadcast( errorIntent );
	}
}
