/*
 * Shows an audio playlist as a list with player controls that drive the bound AudioService, plus
 * context-menu actions for ringtones, sharing, downloads and a track-info dialog. The playlist is
 * either built at once from array resources or, when expandable, loaded, expanded and saved by
 * Audio59354_PlaylistManager. The manager passes the result back through its static
 * current-playlist slot and broadcasts that PlaylistManagerReceiver handles. Playback changes come
 * back as AudioServiceReceiver broadcasts and through the bound service object, and they drive the
 * seek bar, play/pause buttons, blinking time and list rows. onStart binds the service and
 * registers receivers, and onStop undoes both. List position and modes are kept in preferences,
 * and dialog and spinner state in the saved-instance bundle.
 */
package com.Priroro.NabilAlAwadi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause, previous and next buttons and for
 * the shuffle and repeat indicator boxes; onClick routes each click by view id.
 */
public class Audio59354 extends SherlockListActivity implements View.OnClickListener
{
    /**
	 * Thread to check the cache status of files.
	 */
	final class CacheSyncTask extends AsyncTask<Void, File, Boolean> 
	{
		/**
		 * The activity whose playlist, audio service and cache service the background pass reads
		 * and updates.
		 */
		Audio59354 activity;
		
		/** Check for files that are marked as local but are not in the
		 * media folder and remove that setting. Also make sure all files
		 * are marked with the correct status.
		 * @param params Unused.
		 */
		protected final Boolean doInBackground(Void... params) 
		{
			// Have files been removed from cache folder, so that local
			// status should be removed from cache table?
			boolean refreshList = false;
			
			// Nothing is checked unless the activity has both a playlist and a cache service. With
			// an audio service bound, each row's cache state is also matched against what the
			// service is doing; without one, only stale local flags are cleared. Both loops stop
			// early once the task is cancelled. refreshList records whether any row changed, so
			// that onPostExecute knows whether to redraw.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both preferences are read once per run, so every item in the pass is judged
				// against the same settings.
				final boolean keepCachedCopy = CachePreferences.isCachingEnabled();
				final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Playback status is only matched when the service's playlist is this list.
					// Otherwise currentItem is AudioItem.empty() and playingFromHere is false, so
					// any row still marked PLAYING or STREAMING is reset to STOPPED below.
					boolean playingFromHere = 
						activity.playlist.isSamePlaylist(
								activity.audioService.getPlaylist());
					
					AudioItem currentItem = playingFromHere? 
							activity.audioService.getCurrentItem() :
								AudioItem.empty();
					
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							// Check that if item is marked in db as local, 
							// that the file really is local.
							String uri = item.getUri();
							boolean currentTrack = item.isSameAs(currentItem);
							
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = 
									activity.cacheService.getItem(uri);
								
								if (cacheItem.isCached())
								{
									// A cached flag is cleared when caching is turned off, or when
									// no file exists at the cache service's path for this uri.
									if (!keepCachedCopy || 
											!activity.isCopyInMediaFolder(uri))
									{
										// Local flag is no longer valid.
										// Clear the status.
										activity.cacheService.setLocal(
												uri, false);
										refreshList = true;
									}
								}

								// Check that items correspond to 
								// their actual status.
								CacheItem.CacheState cacheItemState = 
									cacheItem.getState();
								
								// QUEUED rows are sent for download again only when auto-download
								// is on, and only for downloadable items that are not live
								// streams. The two false flags are the same arguments that
								// context-menu group 12 passes.
								if (downloadQueued && 
										cacheItemState == 
											CacheItem.CacheState.QUEUED)
								{
									// Item is marked as Queued.
									if (item.isDownloadable() && 
											!item.getSource().isLiveStream())
										activity.cacheService.download(
												item.getUri(), false, false);
								}
								else if (cacheItemState == CacheItem.CacheState.PLAYING
										|| cacheItemState == 
											CacheItem.CacheState.STREAMING)
								{
									// Item is marked as playing.
									if (!playingFromHere || !currentTrack)
									{
										// Item is not the playing track
										// in playlist.
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										refreshList = true;
									}
								}
							}
							// For the current track the service's own state wins: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and any other state
							// leaves the row as set above. Each write marks the list for refresh
							// even when the stored value was already the same.
							if (playingFromHere && currentTrack)
							{
								// Item apparently is currently playing.
								if (activity.audioService.isPlaying())
								{
									// Item is currently playing, 
									// make sure the status is updated 
									// in the cache table. 
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										refreshList = true;
									}
									else
									{
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										refreshList = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									// Item is currently paused,
									// make sure the status is updated.
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									refreshList = true;
								}
							}
						}
					}
				}
				else
				{
					// With no bound audio service there is no playback state to compare against,
					// so only the local flag is checked.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							// Check that if item is marked in db as local, 
							// that the file really is local.
							String uri = item.getUri();
							
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = 
									activity.cacheService.getItem(uri);
								
								if (cacheItem.isCached())
								{
									if (!keepCachedCopy || 
											!activity.isCopyInMediaFolder(uri))
									{
										// Local flag is no longer valid.
										// Clear the status.
										activity.cacheService.setLocal(uri,
												false);
										refreshList = true;
									}
								}
							}
						}
					}
				}			
			}
			return new Boolean(refreshList);
		}

		protected final void onPostExecute(Boolean refreshList)
		{
			// This runs on the UI thread and is skipped after cancellation; onStop cancels the
			// task when the activity stops.
			if (!isCancelled() && refreshList)
			{
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		protected final void onCancelled()
		{
			// No clean-up.
		}
	}

	/**
	* <p>Handler for messages received from the cache service.</p>
	*/
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Audio59354 activity;

	    public AudioCacheServiceReceiver()
	    {
	    }

	    /**
	     * Handle broadcasted messages from cache service.
	     */
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// No messages are handled.
	    }
	}

	/**
	* <p>Listener for messages received from the audio service.</p>
	*/
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    /**
	     * Inner class, so each instance reads and updates this activity's fields directly. onStart
	     * creates and registers one, and onStop unregisters it and drops the reference.
	     */
	    public AudioServiceReceiver()
	    {
	    }

	    /**
	     * Handle broadcast messages from the audio service.
	     */
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// Every broadcast is ignored unless the bound service is playing this activity's
	    	// playlist, so playback of another list never changes these controls.
	    	String action = intent.getAction();
	    	
	    	if (isServicePlayingPlaylist())
	    	{
		    	if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".
		    			equals(action))
		    	{
		    		// Changes in playback state are reported here.
		    		
		    		String state = intent.
		    			getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
		    		
		    		intent.getIntExtra(
		    				"com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
		    		
		    		// The state extra must be one of PlaybackState's constant names: valueOf
		    		// throws IllegalArgumentException for any other string and
		    		// NullPointerException when the extra is absent.
		    		AudioService.PlaybackState playbackState =
		    			AudioService.PlaybackState.valueOf(state);
		    		
		    		switch (playbackState)
		    		{
		    			case Preparing:
		    			{
		    				// Audio service may currently be preparing an 
		    				// item. In that case we need to update the labels.
		    				if (audioService != null)
			    				setTrackTitle(audioService.getNowPlayingText());

		    				// While an item is preparing, the pause button shows, the time stops
		    				// blinking and the position resets to 0:00 before the first
		    				// POSITION_CHANGED arrives.
		    				updatePlayButtons(true);
		    				stopBlinking();

		    				if (seekBar != null)
		    					seekBar.setProgress(0);
		    				setCurrentTimeText("0:00");
		    				
		    				break;
		    			}
		    			case Stopped:
		    			{
		    				// Playback has been stopped.
		    				resetSeekBar();
		    				
		    				updatePlayButtons(false);
		    				stopBlinking();
		    				
		    				// The title is blanked only if it does not already hold the "no track"
		    				// text, so that placeholder stays visible after a stop.
		    				if (statusText != null && 
		    						!statusText.equals(
		    								getString(R.string.no_track)))
		    					setTrackTitle("");

		    				break;
		    			}
		    			// updateSeekBar reads the duration and position from the service and
		    			// starts the one-second progressUpdater loop again.
		    			case Playing:
		    			{
		    				// Item has started playing.
	    					updateSeekBar();
	    					
		    				// Set up the play/pause status.
	    					updatePlayButtons(true);
	    					stopBlinking();
	
	    					break;
		    			}
		    			case Paused:
		    			{
		    				// Paused shows the play button and makes the current time blink;
		    				// stopBlinking in the other states makes it steadily visible again.
		    				updatePlayButtons(false);
		    				startBlinking();
		    				break;
		    			}
		    			default:
		    				break;
		    		}
		    		
		    		// Update list view checkmarks.
		    		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    		// Rows are redrawn after every state change so the marks for the playing track
		    		// follow the service.
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();
		    	}
		    	else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".
		    			equals(action))
		    	{
		    		// Audio file has started and seekbar needs to be updated.

		    		if (seekBar != null)
		    		{
			    		// The position is in the same units as the seek bar's max, which
			    		// updateSeekBar takes from the service's duration; it defaults to 0 when
			    		// the extra is missing.
			    		int currentPosition = 
			    			intent.getIntExtra(
			    					"com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
			    		seekBar.setProgress(currentPosition);
			    		setCurrentTimeText(
			    				TimeFormatter.format(currentPosition));
			    	}
		    	}
		    	else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".
		    			equals(action))
		    	{
		    		String titleText = intent.getStringExtra(
		    				"com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");

		    		// A missing or empty text shows the "no track" string. A real title is blanked
		    		// while the service is stopped, unless the current status text is already "no
		    		// track".
		    		if (titleText == null || titleText.length() == 0)
		    			titleText = getString(R.string.no_track);
		    		else
		    		{
		    			if (audioService != null)
		    			{
			    			AudioService.PlaybackState playbackState = 
			    				audioService.getState();
			    			
			    			if (playbackState == AudioService.PlaybackState.Stopped)
			    			{
			    				// There is a current track, but if it is
			    				// stopped we won't display the track status
			    				// text.
				    			if (statusText != null && 
				    					!statusText.equals(
				    							getString(R.string.no_track)))
				    				titleText = "";
			    			}
		    			}
		    		}
		    		setTrackTitle(titleText);
		    	}
		    	else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".
		    			equals(action))
		    	{
		    		// This message is posted when the audio service
		    		// moves to a new track. Nothing to do.
		    	}
		    	else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".
		    			equals(action))
		    	{
		    		// Handle error trying to play/pause/etc.
		    		
		    		String errorMessage = intent.getStringExtra(
		    				"com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
		    		// An error replaces the track title only when the intent carries a message.
		    		if (errorMessage != null)
		    			setTrackTitle(errorMessage);
		    	}
	    	}
	    }
	}
	
	/**
	 * Receive intents with notice about ringtone status.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone result actions are matched, and neither branch changes anything on screen.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".
					equals(action))
			{
				
			}
			else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".
					equals(action))
			{
				
			}
		}
	}
	
	/**
	 * Receive intents with notice about playlist load/expand/save.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * The LOADED and EXPANDED branches follow one sequence: decide whether the service plays
		 * this list, take the manager's playlist, apply the stored modes, sync it with the
		 * service, then redraw the rows and indicators.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isPlayingFromHere is computed before the field is replaced, so it compares against
			// the old list. It is true when a service is bound and its playlist is either null or
			// the same playlist. For example, a bound service holding a different list gives
			// false, and that list is left alone.
			if ("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action))
			{
				// The playlist has been loaded into memory.
				
		        boolean isPlayingFromHere = 
					!(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
		    	
				// The modes are read from preferences before the list is swapped, so the stored
				// shuffle and repeat choices are applied to whatever the manager produced.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playbackOrder = getPlaybackOrder();

				Playlist newPlaylist = Audio59354_PlaylistManager.
										getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(playbackOrder);
					// setPlaylist carries the service's current track index into the new list,
					// then hands the list to the service. It relies on the field having just been
					// set to newPlaylist.
					setPlaylist(playlist);

					restoreListView(getListView());
					
					updateIndicators();
					
					// Save this activity's playlist.
					savePlaylist();
					
					// setPlaylist returns early without handing the list over when the service's
					// list is not the same playlist, so when the service was playing the old list,
					// the new one is handed over here explicitly.
					if (isPlayingFromHere)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					
					updateSeekBar();
					// A paused service gets its blinking time restarted, as onServiceConnected
					// does.
					if (audioService != null && isServicePlayingPlaylist())
					{
						AudioService.PlaybackState playerState =
							audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action))
			{
				// The playlist was requested to load, but could not be loaded.
				// Need to use the expander.
				expandPlaylist();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action))
			{
				// The playlist has been expanded.
				
		        boolean isPlayingFromHere = 
					!(audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));
		    	
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playbackOrder = getPlaybackOrder();
				
				Playlist newPlaylist = Audio59354_PlaylistManager.
											getCurrentPlaylist();
				// Unlike a load, an expansion does not call savePlaylist here; expandPlaylist
				// already asks the manager to save after expanding.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(playbackOrder);
					setPlaylist(playlist);

					// The list view needs to be redisplayed so it is in 
					// the proper order.
					restoreListView(getListView());
					updateIndicators();

					if (isPlayingFromHere)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}

				// The refresh spinner is hidden whether or not a playlist came back.
				hideRefreshProgress();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action))
			{
				// Playlist has been saved in internal storage.
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.ERROR".
					equals(action))
			{
				// Only ERROR_EXPANDING has any effect: it hides the spinner that expandPlaylist
				// started. The status extra must name a PlaylistStatus constant, or valueOf
				// throws.
				String statusStr = 
					intent.getStringExtra(
							"com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
						{
						}
					}
				}
			}
		}
	}
    
	/**
	 * Whether the track resources need the manager to load or expand them. It decides whether
	 * onStop saves the list and whether onRestart reloads or expands it, and it is kept in the
	 * bundle.
	 */
	private boolean playlistExpandable;

	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private boolean retainingInstance;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle. It is saved in the bundle and compared with the "no
	 * track" string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * These flags decide both whether a context-menu item is added and whether its action is
	 * carried out.
	 */
	private boolean shareMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private ImageView backgroundImage;
	/**
	 * Scroll state of the list. onRestoreInstanceState fills it and onResume applies it once, then
	 * clears it.
	 */
	private Parcelable listState;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady
	 * remembers a spinner request made before that item existed, so onCreateOptionsMenu can honour
	 * it.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * The refresh menu item, or null before the menu is created or when the refresh item was
	 * removed; both spinner helpers check it.
	 */
	private MenuItem refreshItem;
	private PlaylistManagerReceiver playbackReceiver;
	private SeekBar seekBar;
	/**
	 * serviceBound turns true in onServiceConnected. bindRequested stops onStart from asking to
	 * bind again while a bind is in flight, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * The list shown in the rows. onServiceConnected may replace it with the service's own
	 * playlist object, after which both share one state.
	 */
	private Playlist playlist;
	private CacheTask cacheUpdater;
	/**
	 * Created with the activity and used to post removal of dialog 3 out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private boolean blinkOn = false;
	/**
	 * Replaced in onStart by the default play mode from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * One toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private Toast statusToast = null;
	private AudioCacheService cacheService;
	
	/**
	 * Shared by all instances; supplies the action-bar setting for the "list" screen.
	 */
	private static ThemeHelper.ActionBarHelper helper =
		new ThemeHelper.ActionBarHelper(); 
	/**
	 * -1 means the theme has not been looked up yet; onCreate reads it once from ThemeHelper.
	 */
	int themeId = -1;

	/**
	 * Receives the track information and shows it in the track info dialog.
	 */
	class TrackInfoListener implements LocalTrackInfoTask.StreamStatsListener, TrackInfoCallback
	{
		/**
		 * The track the dialog describes; its title and description fill the dialog whichever
		 * callback fires.
		 */
		AudioItem track;
		
		public TrackInfoListener(AudioItem track)
		{
			this.track = track;
		}
		
		/**
		 * Fills the fields from the stream statistics (the song title below the track title after a
		 * blank line), then replaces the progress dialog (3) with the info dialog (2).
		 */
		public void onStreamStats(StreamMetadata metadata) 
		{
			// The status line uses the online text when getStreamStatus is non-zero. For example,
			// a track titled T with song title S gives the title T, a blank line, then S; without
			// metadata only T and an empty stream block remain.
			final String crlf = System.getProperty("line.separator");
			trackInfoTitle = track.getTitle();
			trackInfoShoutcast = "";
			if (metadata != null && metadata != StreamMetadata.empty())
			{
				if (metadata.getSongTitle().length() > 0)
					trackInfoTitle += crlf + crlf + metadata.getSongTitle();
				trackInfoShoutcast = 
					(metadata.getStreamStatus() != 0 ?
						getString(R.string.metadata_status_online) :
						getString(R.string.metadata_status_offline)) + crlf +
					getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + crlf +
					getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + crlf +
					getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + crlf +
					getString(R.string.metadata_bitrate, metadata.getBitrate());
			}
			// Stream statistics carry no artist, album or year, so these stay empty and
			// onPrepareDialog hides their sections.
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = track.getDescription();
			trackInfoScrollY = 0;
			trackInfoLoader = null;
			// Clearing pendingTrack before swapping dialog 3 for dialog 2 means
			// onSaveInstanceState no longer records a lookup in progress.
			pendingTrack = null;
			removeDialog(3);
			showingTrackInfo = true;
			showDialog(2);
		}

		/**
		 * A null info still opens the dialog, with only the title and description filled.
		 */
		public void onTrackInfo(TrackInfo info) 
		{
			trackInfoTitle = track.getTitle();
			trackInfoArtist = info != null ? info.getArtist() : "";
			trackInfoAlbum = info != null ? info.getAlbum() : "";
			trackInfoYear = info != null ? info.getYear() : "";
			trackInfoShoutcast = "";
			trackInfoDescription = track.getDescription();
			trackInfoScrollY = 0;
			trackInfoLoader = null;
			pendingTrack = null;
			removeDialog(3);
			showingTrackInfo = true;
			showDialog(2);
		}
		
	}
	/**
	 * The track whose info is being fetched while dialog 3 is up. It is saved in the bundle, and
	 * onPrepareDialog for dialog 3 reads it to start the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup; cancelling dialog 3 and onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	
    /**
     * Contents of dialog 2, kept in fields and in the bundle so the dialog can be prepared again
     * after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, saved only while the dialog is showing and
     * applied after its text is set.
     */
    int trackInfoScrollY;
    /**
     * True from when dialog 2 is shown until it is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
	private CacheSyncTask cacheTask;
	
	private int rotation = -1;

	/**
	 * True only on a fresh start. It is used once by whichever of restoreListView and
	 * onServiceConnected first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Added to list row positions to turn them into playlist indices when rows are clicked or
	 * long-pressed.
	 */
	private int listOffset;

    /**
     * Builds the controls and restores bundle state. It then either asks the manager to load an
     * expandable playlist, with the result arriving later through PlaylistManagerReceiver, or
     * builds the static playlist at once. Binding happens in onStart, and autoplay waits until
     * both the playlist and the service are present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list); // use our layout
        
        {
        	// Use ViewStub to include the player controls.
        	final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            // The stub is replaced by the music_controls layout so the buttons looked up below
            // exist. NO_ID as the inflated id leaves the inflated view's own id unchanged.
            if (stub != null)
            {
                stub.setLayoutResource(R.layout.music_controls);
        		stub.setInflatedId(View.NO_ID);
        		final View stubView = stub.inflate();
        		if (stubView == null)
        			stub.setVisibility(View.GONE);
        		else
        		{
	    			final TextView statusTextView = 
	    				(TextView) stubView.findViewById(R.id.track_title);
	    			if (statusTextView != null)
	    			{
	    				// If the colour string does not parse, the title keeps the colour from its
	    				// layout.
	    				try
	    				{
	    		            final int statusTextColor = 
	    		            	ColorParser.parse("#bebebe");
	    		            
	    		            statusTextView.setTextColor(statusTextColor);
	    				}
	    				catch (IllegalArgumentException e)
	    				{
	    					// No-op
	    				}
	    			}
        		}
            }

        }

        if (playButton == null)
        {
	        playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        	prevButton.setOnClickListener(this);
        
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        	nextButton.setOnClickListener(this);
        
        final View shuffleView = findViewById(R.id.indicator_shuffle_box);
        if (shuffleView != null)
        	shuffleView.setOnClickListener(this);
        
        final View repeatView = findViewById(R.id.indicator_repeat_box);
        if (repeatView != null)
        	repeatView.setOnClickListener(this);
        
        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
        	ThemeHelper.setupActionBar(bar, false, helper.getSetting(this, "list"));
        	ThemeHelper.applyTheme(this, bar, themeId);
        }

        final ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
			ImageLoader.load(backgroundImage, getResources(), 
					R.drawable.audio59354_background_image);
        }
        

        // Records that a track-info lookup was in progress before the activity was recreated.
        boolean gettingTrack = false;
        
        // Keys match those written in onSaveInstanceState; listState is restored separately in
        // onRestoreInstanceState.
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrack != null)
        		gettingTrack = true;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}
        	
        	startProgressWhenReady = 
        		savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = 
        		savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable =
        		savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
                
        // Only autoplay when the activity is not being restored.
        autoPlayPending = savedInstanceState == null;

        // The manager handles create/save/expand.
		if (!Audio59354_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle, expandability is computed from the track types and files
			// arrays. When it is busy, the else branch sends no second request and only shows the
			// spinner for an expansion in progress.
			playlistExpandable = 
				Playlist.isExpandable(this,
						R.array.Audio59354_track_types,
						R.array.Audio59354_track_files);
			
	        if (playlistExpandable)
	        {
	        	// If the playlist is expandable, we need to show the refresh 
				// action item.
				needRefreshAction = true;
				
				// Request the loading of the playlist.
	        	long maximumAge = 86400000L;
	        	// The age limit falls from 86,400,000 ms (one day) to 0 when the track-info dialog
	        	// is showing or its lookup is pending.
	        	if (showingTrackInfo || gettingTrack)
	        		maximumAge = 0;
	        	requestPlaylistLoad(maximumAge);
	        }
	        else
	        {
	        	// The playlist is not expandable. Just build the 
				// playlist from the static resources.
			    playlist = 
    				new Playlist.PlaylistExpander(this).
	    				setFolder("Audio59354/playlist_455231_378700_59354").
	    				setResources(this,
	    						R.array.Audio59354_track_files,
	    						R.array.Audio59354_track_titles,
	    						R.array.Audio59354_track_descriptions,
	    						R.array.Audio59354_track_types).
	    				setLoadMode(Playlist.LoadMode.AUTOMATIC).
	    				setPlaylistMode(getPlaybackOrder()).
	    				setRepeatMode(getRepeatMode()).
	    				setOwner(getClass().getName()).
	    				build();
				// The static playlist is complete at this point, so the adapter is attached right
				// away.
				restoreListView(listView);
	        }
		}
		else
		{
			// A restored bundle already supplied playlistExpandable and needRefreshAction, so they
			// are only recomputed on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = 
					Playlist.isExpandable(this,
							R.array.Audio59354_track_types,
							R.array.Audio59354_track_files);
				
				// If the playlist is expandable, we need to show the refresh 
				// action item.
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio59354_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
        
		// The hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AnalyticsTracker.onCreate(this, 
				(LinearLayout) findViewById(
						R.id.contentLayout));
		WindowHelper.apply(this);

    	// The display rotation is recorded once, at creation.
    	Display display = 
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();

    	if (display != null)
    		rotation = display.getRotation();
    }

	@Override
	protected void onStart() 
	{			
		// Each step checks a guard so it runs once per start: the bind is requested only until
		// onStop clears bindRequested, and each receiver is registered only while its field is
		// null, which matches onStop's unregister-and-null. Service broadcasts that arrive before
		// the bind completes are ignored, because isServicePlayingPlaylist needs audioService.
		super.onStart();

		AnalyticsTracker.onStart(this);

		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

		// Set default play mode from the preferences.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the service.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", 
					null,
					this,
					AudioService.class);

			intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			
			bindService(intent, 
					playbackConnection, 
					Context.BIND_AUTO_CREATE);
		}
		
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
			filter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
			filter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
			filter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playbackReceiver == null)
		{
			IntentFilter filter = 
				new IntentFilter("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playbackReceiver = new PlaylistManagerReceiver();
			if (playbackReceiver != null)
			{
				registerReceiver(playbackReceiver, filter);
			}
		}

		// Update seek bar.
		updateSeekBar();
	}
	
	@Override
	protected void onRestart() 
	{
		// When the list is expandable, an EXPANDED list is expanded again and a SAVED one is
		// reloaded with a one-day age limit; any other status does nothing.
		super.onRestart();
		
        if (playlistExpandable)
        {
	        AnalyticsTracker.onRestart();
	        
	        PlaylistStatus playlistStatus = 
				Audio59354_PlaylistManager.getStatus(this);
	        
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
        }
		
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Get the list to scroll to previous position.
	 */
	@Override
	protected void onResume()
	{
		// The saved scroll state is applied once and then dropped, so later resumes do not jump
		// back to it.
		super.onResume();

		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onBackPressed()
	{
		AnalyticsTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Save the list position as well as the track currently being played.
	 */
	@Override
	protected void onPause()
	{
		// savePlaybackState writes the first visible row and its offset, which restoreListView
		// reads on the next build.
		AnalyticsTracker.onPause(this);
		
		super.onPause();
		
		// First save the playback state.
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does nothing.
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// A save is skipped while the manager is already saving or expanding; an expansion saves
		// by itself.
		if (playlistExpandable)
		{
			if (!Audio59354_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
				
		// Cancelling the task makes its onPostExecute skip the list refresh.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Clearing bindRequested together with serviceBound lets the next onStart bind again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playbackReceiver != null)
		{
			unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
		
		// The views are dropped so setTrackTitle and updateSeekBar look them up again. A null
		// trackTitleView also makes updateSeekBar reread the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();

		AnalyticsTracker.onStop(this);
	}

    @Override
    protected void onDestroy() 
    {
		// Cancels any track-info lookup, drops the service reference and releases the background
		// image's drawables.
		AnalyticsTracker.onDestroy(this);

    	super.onDestroy();
        // A blinker left running for a paused service would tick on after the screen is gone.
        blinker.stop();
    	
        if (trackInfoLoader != null)
        {
        	trackInfoLoader.cancel(true);
        	trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        if (backgroundImage != null)
        {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// listState is kept in the field as well as in the bundle, so onResume can apply it.
    	listState = getListView().onSaveInstanceState();
    	savedInstanceState.putParcelable("listState", listState);

    	if (pendingTrack != null)
    	{
    		savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    	}
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	// The dialog's scroll offset is read only while dialog 2 is showing; otherwise nothing is
    	// stored and onCreate's default of 0 applies.
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(
    				R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
    	}

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady",
    			startProgressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Refresh the playlist and its contents.
     */
    private void expandPlaylist()
    {
		// The manager service expands a new playlist that has this list's folder, modes and owner
		// but was built without the resource arrays. It is handed the resource ids, the JSON file
		// name and the save-after-expanding flag, and it reports back with PLAYLIST_EXPANDED or
		// ERROR. The spinner runs until one of those arrives.
		final Intent expandIntent = 
			new Intent("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.action.EXPAND", 
					null, 
					getApplicationContext(), 
					Audio59354_PlaylistManager.class);
		
		Playlist tempPlaylist = 
			new Playlist.PlaylistExpander(this).
				setFolder("Audio59354/playlist_455231_378700_59354").
				setLoadMode(Playlist.LoadMode.AUTOMATIC).
				setPlaylistMode(getPlaybackOrder()).
				setRepeatMode(getRepeatMode()).
				setOwner(getClass().getName()).
				build();
		
		// If the build returns null, a toast explains and the current list is redrawn unchanged.
		if (tempPlaylist != null)
		{
			// Hand the temporary playlist to the manager.
			Audio59354_PlaylistManager.
				setCurrentPlaylist(tempPlaylist);

			expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio59354_track_files);
			expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio59354_track_titles);
			expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio59354_track_descriptions);
			expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio59354_track_types);
			expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
					"Audio59354_playlist.json");
			expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					true);
			
			startService(expandIntent);
			
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			
			restoreListView(getListView());
		}
	}

	/**
	 * Restore the previous appearance of the list.
	 */
	private void restoreListView(ListView listView) 
	{
		// The first call creates the adapter, and later calls swap the playlist into the existing
		// one. The saved first row and its offset are then restored.
		if (listView != null)
		{
	    	if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, 
				        playlist, 
				        R.layout.audio_list_row_audio59354));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
	    	
	        // Restore position to where the user left.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Autoplay starts track 0 when the service is stopped, or when it is paused on a
			// different playlist; && binds before ||. For example, a service paused on this same
			// list is left paused.
			if (autoPlayPending && playlist != null && audioService != null)
			{
				// Are we trying to play the same playlist as the one of
				// the service?
				boolean playingFromHere = 
						playlist.isSamePlaylist(
								audioService.getPlaylist());
				
				if (audioService.isStopped() || 
						audioService.isPaused() && !playingFromHere)
				{
					playTrackAt(0);
				}

				autoPlayPending = false;
			}
		}
    }

    /**
     * Start playing the track at the given position.
     */
	private void playTrackAt(int position) 
	{
		// position is a playlist index, and the adapter is read at that same index, so an adapter
		// must already be set. The current index is set first so the list handed to the service
		// already points at the chosen track. The service then gets an explicit play action with
		// TRACK_INDEX rather than autoplay. If the service is not yet bound, the same intent is
		// also used to bind.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
        AudioItem listItem = 
        	(AudioItem) getListAdapter().getItem(position);
        if (listItem != null && audioService != null)
        {
    		audioService.setPlaylist(playlist);
    		audioService.updatePlaylist();
    		audioService.setAutoPlay(false);
    		
			Intent intent = 
				new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", position);
			
			startService(intent);
			// Dropping the title view makes updateSeekBar reread the now-playing text from the
			// service.
			trackTitleView = null;
			
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent,
						playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
			else 
			{
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView,
			View v,
			int position,
			long id)
	{
		// Row positions are shifted by listOffset, and negative results are ignored.
		int index = listOffset + position;
		if (index >= 0)
			playTrackAt(index);
		
		super.onListItemClick(listView, v, position, id);
	}
	
	/**
	 * Set the repeat mode for the playlist and the service.
	 * @param repeatMode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode goes to the service, the playlist and the indicator, and is stored as
		// REPEAT_MODE in the preferences that getRepeatMode reads. Menu choices pass null for
		// silence; the indicator box passes a message, which appears only when non-empty.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs =
			getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity",
					Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null &&
			toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Set the playlist mode.
	 * @param playlistMode
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode,
			String toastMessage)
	{
		// The field playlist is shuffled first. The local variable below shadows the field and
		// holds the service's list, which is shuffled only when its order differs from this one's,
		// so a list already in the new order is not shuffled again. The choice is stored as
		// PLAYLIST_MODE for getPlaybackOrder.
		if (playlist != null)
		{
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// Also update the service's playlist.
		Playlist playlist = null;
		if (audioService != null)
		{
			playlist = audioService.getPlaylist();
		}

		if (playlist != null)
		{
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null ||
				(!playlist.hasSameOrder(this.playlist))))
			{
				playlist.shuffle(); 
			}
		}	
		// The rows show the playlist's new order
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs =
			getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity",
					Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null &&
			toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The stored name must match a RepeatMode constant, since valueOf throws otherwise; with
	 * nothing stored the result is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs =
			getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity",
					Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", 
						Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			repeatMode = 
				playlist != null ? playlist.getRepeatMode() :
					audioService != null ? audioService.getRepeatMode() :
						Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the value used when nothing is stored.
	 */
	private Playlist.PlaylistMode getPlaybackOrder()
	{
		Playlist.PlaylistMode playlistMode = null;

		SharedPreferences prefs =
			getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity",
					Context.MODE_PRIVATE);
		if (prefs != null)
		{
			playlistMode = Playlist.PlaylistMode.valueOf(
					prefs.getString("PLAYLIST_MODE", 
					Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		// If there are no preferences, use default value, which is by order.
		if (playlistMode == null)
		{
			playlistMode = 
			playlist != null ? playlist.getPlaylistMode() :
				audioService != null ? audioService.getPlaylistMode() :
					Playlist.PlaylistMode.SEQUENTIAL;
		}
		
		return playlistMode;
	}

	/**
	 * Save the list position and the current playback state.
	 */
	private void savePlaybackState()
	{
		// Saves the first visible row and its child's top offset, or 0 when the list has no
		// children. For example, row 7 scrolled 30 pixels past the top stores 7 and -30, which
		// setSelectionFromTop restores exactly.
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				// The player state and current index are stored only when a playlist exists.
				if (playlist != null)
				{
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
		
	/**
	 * The share provider gets a snapshot intent from createShareIntent when the menu is built. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
	 * started now that the item exists.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    { 	
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	if (shareMenuVisible)
    	{
	        // Set up the intent for the Share Action Provider.
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null)
	    	{
				ShareActionProvider provider = (ShareActionProvider) 
						shareItem.getActionProvider();
				
				if (provider != null)
		    	{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
		    	}
	    	}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
	    
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
	    	menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored mode; any repeat value other than the
		// three known ones checks the off entry.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.PlaylistMode playbackOrder = getPlaybackOrder();
				MenuItem modeOptionItem = 
					shuffleSubMenu.findItem(
							playbackOrder == Playlist.PlaylistMode.SEQUENTIAL ?
							R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
				
				if (modeOptionItem != null)
				{
					modeOptionItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem modeOptionItem = 
					repeatSubMenu.findItem(
							repeatMode == Playlist.RepeatMode.OFF ?
							R.id.repeat_mode_off :
								repeatMode == Playlist.RepeatMode.ONE_TRACK ?
									R.id.repeat_mode_single :
									repeatMode == Playlist.RepeatMode.ALL_TRACKS ?
											R.id.repeat_mode_all :
											R.id.repeat_mode_off);
				
				if (modeOptionItem != null)
				{
					modeOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called by the framework for Options Menu item selection.
	 * @param item The item that was selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Repeat choices are applied and consumed only when a playlist exists. Items not consumed
		// here go to ThemeHelper and then to the superclass.
		int id = item.getItemId();
        boolean consumed = false;

       if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent =
					new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
				startService(intent);
			}
			consumed = true;
		}
		else if (id == R.id.refresh)
		{
			savePlaybackState();	// Save current track and other settings.
			expandPlaylist();
			consumed = true;
		}
		else if (id == R.id.share)
		{
			Intent intent = createShareIntent();
			startActivity(intent);
			consumed = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			// Going to the current track only shows a toast.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
            consumed = true;
		}
		
		return consumed || ThemeHelper.handleMenuItem(this, item) ||
				super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service is bound, a playlist exists and the service's playlist is the same
	 * playlist. Broadcasts, skip buttons, seeking and the pause button all depend on it.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && 
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, 
    		View v,
    		ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// Each added item's id is the row position, so onContextItemSelected can find the track.
    	// The group id names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
    	// sound, 4 share.
    	AdapterView.AdapterContextMenuInfo info =
    		(AdapterView.AdapterContextMenuInfo) menuInfo;

    	// Add the offset to get into the coordinates of the whole playlist.
    	int index = info.position + listOffset;
        // An index outside the playlist adds no items at all.
        if (playlist != null && playlist.isValidIndex(index)) 
        {
        	AudioItem item = playlist.getItem(index);
        	if (item != null)
        	{
	    		menu.setHeaderTitle(item.getTitle());

        	    menu.add(6,
        	    		info.position,
        	    		0,
        	    		R.string.audio_context_menu_track_info);
        	}
        	else
        	{
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}

			// See that the phone service is on (for ringtone).
        	if (ringtoneMenuEnabled && hasPhoneService())
        	{
	        	// Add ringtone.
        	    menu.add(1, 
        	    		info.position,
        	    		0,
        	    		R.string.audio_context_menu_ringtone);
        	}
        	
        	if (notificationMenuEnabled)
        	{
	        	// Add notifications.
        	    menu.add(2,
        	    		info.position,
        	    		0,
        	    		R.string.audio_context_menu_notification_sound);
        	}

        	if (alarmMenuEnabled)
        	{
	        	// Add alarm sound.
        	    menu.add(3,
        	    		info.position,
        	    		0,
        	    		R.string.audio_context_menu_alarm_sound);
        	}

        	if (shareMenuEnabled)
        	{
	        	// Add Share item.
        	    menu.add(4,
        	    		info.position,
        	    		0,
        	    		R.string.audio_context_menu_share);
        	}
        }
    }
    
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean consumed = false;
		
	    int id = item.getItemId(); 
	    // Item ids hold row positions, and listOffset is added to reach the playlist index,
	    // matching onCreateContextMenu.
	    if (id != AdapterView.INVALID_POSITION)
	    {
	    	id += listOffset;
	    	switch (item.getGroupId())
	    	{
	    		case 1:
	    		{
	    			if (ringtoneMenuEnabled)
	    			{
	    				setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
	    			}
	    			break;
	    		}
	    		case 2:
	    		{
	    			if (notificationMenuEnabled)
	    			{
	    				setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
	    			}
	    			break;
	    		}
	       		case 3:
	    		{
	    			if (alarmMenuEnabled)
	    			{
	    				setAsRingtone(id, RingtoneManager.TYPE_ALARM);
	    			}
	    			break;
	    		}
	    		case 4:
	    		{
	    			if (shareMenuEnabled)
	    			{
	    				Intent intent = null;

	    				// Put up a "Share via..." activity here.
		    			if (playlist != null)
		    			{
			    			AudioItem selectedItem = playlist.getItem(id);
			    			if (selectedItem != null)
			    			{
			    				// An empty text falls back to "listening to" with the app name.
			    				String message = getNowPlayingText(selectedItem);
			    				if (message.length() == 0)
			    					message = 
			    						getString(R.string.listening_to,
			    							ThemeHelper.getAppName(this, 
			    									themeId));
			    				
		    					intent = new Intent(Intent.ACTION_SEND);
		    					intent.setType("text/plain");
		    					intent.putExtra(Intent.EXTRA_TEXT, message);
			    			}
			    			else
			    			{
			    				Toast.makeText(this, 
			    						R.string.error_could_not_get_selected_item, 
			    						Toast.LENGTH_LONG).show();
			    			}
		    			}
		    			else
		    			{
		    				Toast.makeText(this, 
		    						R.string.error_no_playlist, 
		    						Toast.LENGTH_LONG).show();
		    				
		    			}

		    			if (intent != null)
		    				startActivity(intent);
	        		}
	    			break;
	    		}
	    		case 6:
	    		{
	    			if (playlist != null)
	    			{
	    				AudioItem selectedItem = playlist.getItem(id);
	    				if (selectedItem != null)
	    				{
	    					selectedItem.getSource().isLiveStream();
	    					// pendingTrack must be set before showDialog(3), because
	    					// onPrepareDialog for dialog 3 reads it to start the lookup.
	    					pendingTrack = selectedItem;
	    					showDialog(3);
	    				}
	    			}
	    			break;
	        	}
	    		case 11:
	    		{
	    			if (playlist != null)
	    			{
	    				AudioItem selectedItem = playlist.getItem(id);
	    				if (selectedItem != null && 
	    						selectedItem.isDownloadable() && 
	    						!selectedItem.getSource().isLiveStream())
	    				{
	    					// The download goes through the bound cache service when there is one,
	    					// and otherwise through a DOWNLOAD intent carrying the uri and the
	    					// autoplay flag.
	    					if (cacheService != null)
	    						cacheService.download(selectedItem.getUri(), 
	    								false, 
	    								true);
	    					else
	    					{
	        					Intent intent =
	        						new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
	            								null,
	            								getApplicationContext(),
	            								AudioCacheService.class);
	        					
	        					intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", 
	        							selectedItem.getUri());
	        					intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", 
	        							true);
	        					startService(intent);
	    					}
	    				}
	    			}
		    		
		    		break;
	    		}
	    		case 12:
	    		{
	    			if (playlist != null)
	    			{
	    				AudioItem selectedItem = playlist.getItem(id);
	    				if (selectedItem != null && 
	    						selectedItem.isDownloadable() && 
	    						!selectedItem.getSource().isLiveStream())
	    				{
	    					// Same as group 11, but with autoplay off.
	    					if (cacheService != null)
	    						cacheService.download(selectedItem.getUri(), 
	    								false, 
	    								false);
	    					else
	    					{
	        					Intent intent =
	        						new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
	            								null,
	            								getApplicationContext(),
	            								AudioCacheService.class);
	        					
	        					intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", 
	        							selectedItem.getUri());
	        					intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", 
	        							false);
	        					startService(intent);
	    					}
	    				}
	    			}
		    		
		    		break;
	    		}
	    		case 13:
	    		{
	    			if (playlist != null && cacheService != null)
	    			{
	    				AudioItem selectedItem = playlist.getItem(id);
	    				if (selectedItem != null)
	    					cacheService.cancelDownload(selectedItem.getUri());
	    			}
		    		
		    		break;
	    		}
	    		case 14:
	    		{
	    			playTrackAt(id);
	    			break;
	    		}
	    		case 15:
	    		{
	    			playTrackAt(id);
	    			break;
	    		}
	    		case 16:
	    		{
	    			// Pause
	    			if (audioService != null && 
	    					playlist != null)
	    			{
	    				// Pause applies only when the row is the current track of the playlist the
	    				// service is playing.
	    				if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
	    						playlist.isCurrentIndex(id))
	    				{
	    					audioService.updatePlaylist();
	    					audioService.setAutoPlay(false);

	    					startService(new Intent(audioService.getPauseAction(),
	    							null,
	    							this,
	    							audioService.getClass()));
	    				}
	    			}
	    			
	    			break;
	    		}
	    		case 17:
	    		{
	    			// Stop
	    			if (audioService != null && 
	    					playlist != null)
	    			{
	    				// Stop applies only under the same condition as pause.
	    				if (playlist.isSamePlaylist(
	    						audioService.getPlaylist()) && 
	    					playlist.isCurrentIndex(id)) 
	    				{
	    					audioService.updatePlaylist();
	    					audioService.setAutoPlay(false);

	    					startService(new Intent(audioService.getStopAction(),
	    							null,
	    							this,
	    							audioService.getClass()));
	    				}
	    			}
	    			break;
	    		}
	    		case 18:
	    		{
	    			// Reset the playback position.
	    			boolean refresh = false;
	    			
	    			// For the service's current track, playback seeks to 0 and the stored progress
	    			// is cleared. For any other row only the stored progress is cleared, and that
	    			// needs the cache service.
	    			if (audioService != null && 
	    					playlist != null)
	    			{
	    				if (playlist.isSamePlaylist(
	    					audioService.getPlaylist()) && 
	    					playlist.isCurrentIndex(id))
	    				{
	    					audioService.updatePlaylist();
	    					audioService.setAutoPlay(false);
	    					audioService.seekTo(0);
	    					
	    					if (cacheService != null)
	    						cacheService.setProgress(playlist.getUri(id), 0);
	    					refresh = true;
	    				}
	    				else if (cacheService != null)
	    				{
	    					cacheService.setProgress(playlist.getUri(id), 0);
	    					refresh = true;
	    				}
	    			}
	    			if (refresh)
	    			{
		    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    			if (adapter != null)
		    			{
		    				adapter.notifyDataSetChanged();
		    			}
	    			}
	    			break;
	    		}
	    		case 19:
	    		{
	    			if (playlist != null)
	    			{
	    				AudioItem selectedItem = playlist.getItem(id);
	    				if (selectedItem != null)
	    				{
	    					// The cached copy is deleted through the bound service when there is
	    					// one, or else through a DELETE intent.
	    					if (cacheService != null)
	    						cacheService.deleteCachedFile(selectedItem.getUri());
	    					else
	    					{
	    						Intent intent =
	    							new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE",
	        								null,
	        								getApplicationContext(),
	        								AudioCacheService.class);
	    						
	    						intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", 
	    								selectedItem.getUri());
	    						startService(intent);
	    					}
	    				}
	    			}
	    			break;
	    		}
	    		// Unknown groups go to the superclass without being marked as consumed here.
	    		default:
	    			return super.onContextItemSelected(item);
	    	}
	    	
	    	consumed = true;
	    }
	    else
	    {
	    	consumed = super.onContextItemSelected(item);
	    }

	    return consumed;
	}
	
    @Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 0 comes from DialogFactory, 2 is the track info and 3 is the loading progress.
		// Managed dialogs are reused by showDialog, so the per-track content is filled in
		// onPrepareDialog, and dialog 3 is removed rather than dismissed so it is rebuilt each
		// time.
		Dialog retval = null;
		switch (id)
		{
			case 0:
			{
				retval = DialogFactory.create(this);
				break;
			}
			case 2:
			{
				// Track info dialog.
	            trackInfoView = LayoutInflater.from(this).
	            	inflate(R.layout.audio_track_info, null);
	            
	              retval = new AlertDialog.Builder(this).
	            	  setTitle(R.string.track_info_dialog_title).
	            	  setView(trackInfoView).
	            	  setPositiveButton(android.R.string.ok, 
	            			  new DialogInterface.OnClickListener()
	            	  	{
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Once closed, onPrepareDialog and onSaveInstanceState no longer
								// treat the info as on screen.
								showingTrackInfo = false;
							}
	            	  	}).
	            	  setOnCancelListener(new DialogInterface.OnCancelListener()
	            	  {
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
	            	  
	            	  }).
	            	  create();
				break;
			}
			case 3:
			{
				// Progress dialog while the track info is loading.
				ProgressDialog dialog = new ProgressDialog(this);
				retval = dialog;
				dialog.setMessage(
						getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface arg0)
						{
							// Cancelling the progress dialog also cancels the lookup and forgets
							// the pending track.
							if (trackInfoLoader != null)
							{
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					});
				break;
			}
			default:
				retval = super.onCreateDialog(id);
				break;
		}
		return retval;
	}

    @Override
	protected void onPrepareDialog(int id,
			Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the track-info fields on each show. In each section the heading,
		// divider and text share one visibility, and a null or empty value hides all three. Dialog
		// 3 starts the lookup for pendingTrack.
		switch (id)
		{
			case 2:
			{
	            if (showingTrackInfo && trackInfoView != null)
	            {
	               	TextView textView = 
    	            	(TextView) trackInfoView.findViewById(R.id.title_text);
    	            if (textView != null)
    	            {
    	            	String title = trackInfoTitle;
    	            	// A null or empty title shows the "track has no title" text instead.
    	            	if (title != null && title.length() > 0)
    	            	{
	        	            textView.setText(title);
    	            	}
    	            	else
    	            	{
    	            		textView.setText(getString(
    	            				R.string.track_has_no_title));
    	            	}
    	            }
    	            
    	            final View artistHeading =
    	            	trackInfoView.findViewById(R.id.artist_heading);
    	            final View artistLine =
    	            	trackInfoView.findViewById(R.id.artist_line);
	               	final TextView artistTextView = 
    	            	(TextView) trackInfoView.findViewById(R.id.artist_text);

	               	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	               	{
	    	            if (artistHeading != null)
	    	            	artistHeading.setVisibility(View.VISIBLE);
	    	            if (artistLine != null)
	    	            	artistLine.setVisibility(View.VISIBLE);
	    	            if (artistTextView != null)
	    	            {
	    	            	artistTextView.setText(trackInfoArtist);
	    	            	artistTextView.setVisibility(View.VISIBLE);
	    	            }
	               	}
	               	else
	               	{
		    	            if (artistHeading != null)
		    	            	artistHeading.setVisibility(View.GONE);
		    	            if (artistLine != null)
		    	            	artistLine.setVisibility(View.GONE);
		    	            if (artistTextView != null)
		    	            {
		    	            	artistTextView.setVisibility(View.GONE);
		    	            }
	               	}

    	            final View albumHeading =
    	            	trackInfoView.findViewById(R.id.album_heading);
    	            final View albumLine =
    	            	trackInfoView.findViewById(R.id.album_line);
	               	final TextView albumTextView = 
    	            	(TextView) trackInfoView.findViewById(R.id.album_text);

	               	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	               	{
	    	            if (albumHeading != null)
	    	            	albumHeading.setVisibility(View.VISIBLE);
	    	            if (albumLine != null)
	    	            	albumLine.setVisibility(View.VISIBLE);
	    	            if (albumTextView != null)
	    	            {
	    	            	albumTextView.setText(trackInfoAlbum);
	    	            	albumTextView.setVisibility(View.VISIBLE);
	    	            }
	               	}
	               	else
	               	{
		    	            if (albumHeading != null)
		    	            	albumHeading.setVisibility(View.GONE);
		    	            if (albumLine != null)
		    	            	albumLine.setVisibility(View.GONE);
		    	            if (albumTextView != null)
		    	            {
		    	            	albumTextView.setVisibility(View.GONE);
		    	            }
	               	}
	               	
    	            final View yearHeading =
    	            	trackInfoView.findViewById(R.id.year_heading);
    	            final View yearLine =
    	            	trackInfoView.findViewById(R.id.year_line);
	               	final TextView yearTextView = 
    	            	(TextView) trackInfoView.findViewById(R.id.year_text);

	               	if (trackInfoYear != null && trackInfoYear.length() > 0)
	               	{
	    	            if (yearHeading != null)
	    	            	yearHeading.setVisibility(View.VISIBLE);
	    	            if (yearLine != null)
	    	            	yearLine.setVisibility(View.VISIBLE);
	    	            if (yearTextView != null)
	    	            {
	    	            	yearTextView.setText(trackInfoYear);
	    	            	yearTextView.setVisibility(View.VISIBLE);
	    	            }
	               	}
	               	else
	               	{
		    	            if (yearHeading != null)
		    	            	yearHeading.setVisibility(View.GONE);
		    	            if (yearLine != null)
		    	            	yearLine.setVisibility(View.GONE);
		    	            if (yearTextView != null)
		    	            {
		    	            	yearTextView.setVisibility(View.GONE);
		    	            }
	               	}
	               	
    	            final View shoutcastHeading =
    	            	trackInfoView.findViewById(R.id.shoutcast_heading);
    	            final View shoutcastLine =
    	            	trackInfoView.findViewById(R.id.shoutcast_line);
	               	final TextView shoutcastTextView = 
    	            	(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

	               	if (trackInfoShoutcast != null && 
	               			trackInfoShoutcast.length() > 0)
	               	{
	    	            if (shoutcastHeading != null)
	    	            	shoutcastHeading.setVisibility(View.VISIBLE);
	    	            if (shoutcastLine != null)
	    	            	shoutcastLine.setVisibility(View.VISIBLE);
	    	            if (shoutcastTextView != null)
	    	            {
	    	            	shoutcastTextView.setText(trackInfoShoutcast);
	    	            	shoutcastTextView.setVisibility(View.VISIBLE);
	    	            }
	               	}
	               	else
	               	{
		    	            if (shoutcastHeading != null)
		    	            	shoutcastHeading.setVisibility(View.GONE);
		    	            if (shoutcastLine != null)
		    	            	shoutcastLine.setVisibility(View.GONE);
		    	            if (shoutcastTextView != null)
		    	            {
		    	            	shoutcastTextView.setVisibility(View.GONE);
		    	            }
	               	}
	               	
    	            final View descriptionHeading =
    	            	trackInfoView.findViewById(R.id.description_heading);
    	            final View descriptionLine =
    	            	trackInfoView.findViewById(R.id.description_line);
	               	final TextView textTextView = 
    	            	(TextView) trackInfoView.findViewById(R.id.description_text);

	               	if (trackInfoDescription != null && 
	               			trackInfoDescription.length() > 0)
	               	{
	    	            if (descriptionHeading != null)
	    	            	descriptionHeading.setVisibility(View.VISIBLE);
	    	            if (descriptionLine != null)
	    	            	descriptionLine.setVisibility(View.VISIBLE);
	    	            if (textTextView != null)
	    	            {
	    	            	textTextView.setText(trackInfoDescription);
	    	            	textTextView.setVisibility(View.VISIBLE);

	            		    // The scroll is posted so it runs after the text just set has been
	            		    // laid out.
	            		    ScrollView scrollView = (ScrollView) 
	            		    	trackInfoView.findViewById(R.id.scrollview);
	            		    
	            	        if (scrollView != null)
	            	        {
	    	            		final ScrollView scrollView1 = scrollView;
	            		    	scrollView.post(new Runnable() {
	                    			public void run() {
	                    				scrollView1.scrollTo(0, trackInfoScrollY);
	                    	        }
	                            });
	            	        }
	    	            }
	               	}
	               	else
	               	{
		    	            if (descriptionHeading != null)
		    	            	descriptionHeading.setVisibility(View.GONE);
		    	            if (descriptionLine != null)
		    	            	descriptionLine.setVisibility(View.GONE);
		    	            if (textTextView != null)
		    	            {
		    	            	textTextView.setVisibility(View.GONE);
		    	            }
	               	}
	            }
	            
				break;
			}
			case 3:
			{
				// The loader depends on the source: a live stream uses LocalTrackInfoTask with the
				// uri, an asset uses AssetTrackInfoTask with an opened asset descriptor, and
				// anything else uses FileInfoTask with the uri. Each one reports to a
				// TrackInfoListener that replaces dialog 3 with dialog 2.
				final AudioItem track = pendingTrack;
				if (track != null)
				{
					if (track.getSource().isLiveStream())
					{
						pendingTrack = track;
	    				final TrackInfoListener listener =
	    					new TrackInfoListener(track);
	    				final LocalTrackInfoTask loader =
	    					new LocalTrackInfoTask(listener);
	    				trackInfoLoader = loader;
	    				loader.execute(track.getUri());
					}
					else
					{
						pendingTrack = track;
						final TrackInfoListener listener =
							new TrackInfoListener(track);
						if (track.isAsset())
						{
							final AssetTrackInfoTask loader = 
								new AssetTrackInfoTask(listener);
							trackInfoLoader = loader;
    							
							try
							{
	    						String fromUri = track.getUri();
	    						// Asset paths are prefixed with the playlist folder; for example,
	    						// folder f and uri t.mp3 open f/t.mp3. A null or empty folder
	    						// leaves the uri as it is.
	    						String folderName = playlist != null ? playlist.getFolder() : null;
	    						if (folderName != null && !"".equals(folderName))
	    							fromUri = folderName + "/" + fromUri;
	    						
							    	AssetFileDescriptor fd = 
							    		getAssets().openFd(fromUri);
    								loader.execute(fd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the removal is posted so it
								// runs after onPrepareDialog returns.
								e.printStackTrace();
								
								trackInfoLoader = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											public void run()
											{
												removeDialog(3);
											}
										});
								}
							}
						}
						else
						{
							final FileInfoTask loader = 
								new FileInfoTask(listener);
							trackInfoLoader = loader;
							loader.execute(track.getUri());
						}
					}
				}
				else
				{
					// No track to get information for.
					if (handler != null)
					{
						handler.post(new Runnable()
    						{
								public void run()
								{
									removeDialog(3);
								}
								
    						});
					}
				}
				
				break;
			}
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Returns false only if the device reports that it has no phone.
	 */
	private boolean hasPhoneService()
	{
		// A missing telephony manager counts as having a phone, so only a device that reports
		// PHONE_TYPE_NONE gets false.
		TelephonyManager telephony =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return telephony == null || 
			telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(int id, 
			int type)
	{
        // External storage must report "mounted". Every failure below shows a toast, and the
        // storage and live-stream messages name the sound type.
        boolean hasExternalStorage =
    "mounted".equals(Environment.getExternalStorageState());
        
        if (hasExternalStorage)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(id)? 
									playlist.getItem(id) : null;
				if (item != null)
				{
					if (item.getSource().isLiveStream())
					{
						// Live streams can't be set as
						// ringtones because they don't have local files to use.
						String message = 
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(type));
						Toast.makeText(this, 
								message,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// See that the phone service is on (for ringtone).
						// If it is not on, report an error and do not attempt
						// to set the ringtone.
						if (!hasPhoneService() && 
								type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService receives the item, the playlist folder and the
							// type; its result broadcasts reach SetRingtoneReceiver.
							Intent intent = new Intent(this, 
									SetRingtoneService.class);
							intent.putExtra(
									"com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);

							// Put the folder to use and the ringtone type
							// to use.
							intent.putExtra(
								"com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage is mounted.
			String message = 
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeLabel(type));
			Toast.makeText(this, 
					message,
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get the text of the ringtone type to be used in a toast.
	 * @param type RingtoneManager.TYPE_NOTIFICATION, TYPE_ALARM or
	 *   TYPE_RINGTONE.
	 * @return String to be inserted in a toast. If the type is not 
	 *    one of the specified values, an exception is thrown.
	 */
	private String getRingtoneTypeLabel(int type) 
	{
		// Throws IllegalArgumentException for any other type; every caller here passes one of the
		// three.
		String label = null;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				label = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				label = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				label = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return label;
	}

	/**
	 * Create and return an intent to be used either by an intent or by the
	 * shared action provider.
	 */
	private Intent createShareIntent()
	{
	    // With a service track, the text is "listening to" plus the now-playing title, unless that
	    // title is the "no track" string. A space and the uri are appended when the item's uri is
	    // shareable; for example, title S and uri u give the listening text for S, a space, then
	    // u. Without a service track, the playlist's current item is described instead. If all of
	    // this is empty, the app name is used.
	    String nowPlayingText = "";
	    
		if (audioService != null && audioService.hasTrack())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0)
			{
				if (!title.equals(getString(R.string.no_track)))
				{
					nowPlayingText = getString(R.string.listening_to,
							title);
				}
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null)
			{
				if (currentItem.isUriShareable())
				{
					if (nowPlayingText.length() > 0)
					{
				        nowPlayingText = nowPlayingText + " ";
					}
			        nowPlayingText = nowPlayingText +
			        		currentItem.getUri();
				}
			}
		}
		else
		{
			// The current index of the playlist still points to the 
			// last item played.
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlayingText = getNowPlayingText(
						playlist.getCurrentItem());
			}
		}
		
		if (nowPlayingText.length() == 0)
		{
			nowPlayingText = getString(R.string.listening_to,
					ThemeHelper.getAppName(this, themeId));
		}
		
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

		return intent;
	}

	/**
	 * The variable uri holds the title and then the artist before any uri. For example, title T,
	 * artist A, album B and no year give "T (A, B)", then a space and the uri if it is shareable.
	 * With no title, only the uri is used, and a null item gives an empty string. The result is
	 * always wrapped in the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		StringBuilder b = new StringBuilder();
		
		String uri;
		if (item != null)
		{
			uri = item.getTitle();
			
			if (uri != null && uri.length() > 0)
			{
		        b.append(uri);
		        
		        uri = item.getArtist();
		        String albumName = item.getAlbum();
		        String year = item.getYear();
		        boolean hasArtist = (uri != null) && (uri.length() > 0);
		        boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
		        boolean hasYear = (year != null) && (year.length() > 0);
		        
		        if (hasArtist || hasAlbum || hasYear)
		        {
		        	b.append(" (");
		        	if (hasArtist)
		        	{
			        	b.append(uri);
			        	if (hasAlbum)
			        	{
				        	b.append(", ");
				        	b.append(albumName);
			        	}
			        	if (hasYear)
			        	{
				        	b.append(", ");
				        	b.append(year);
			        	}
		        	}
		        	else if (hasAlbum)
		        	{
		        		b.append(albumName);
			        	if (hasYear)
			        	{
				        	b.append(", ");
				        	b.append(year);
			        	}
		        	}
		        	else if (hasYear)
		        	{
		        		b.append(year);
		        	}
		        	b.append(")");
		        }
		        
		        if (item.isUriShareable())
				{
		        	if (b.length() > 0)
	        	{
			        b.append(" ");
		        }
		        b.append(item.getUri());
				}
			}
			else
			{
	        	// Without a title, show the URI.
				uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
	        		b.append(item.getUri());
				}
	        }
		}

		return getString(R.string.listening_to, b.toString());
	}

	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			
			// The service gets this playlist, then a play action starting at the playlist's
			// current index, or at 0 without a playlist.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					Intent intent =
						new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
					
					// Play from the current index.
					int trackIndex =
						playlist != null ? playlist.getCurrentIndex() : 
							0;
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", 
							trackIndex);

					intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE",
							0);
					
					startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass()); 
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Start service to go to the previous.
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getRewindAction(),
							null,
							this,
							audioService.getClass())); 
				}
				else if (playlist != null)
				{
					playlist.previous();
		    		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					// Start service to go to the next.
					startService(new Intent(audioService.getSkipAction(),
							null,
							this,
							audioService.getClass())); 
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
		    		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box)
			{
				// Toggles between the two modes, using the stored order as the current state.
				if (getPlaybackOrder() == Playlist.PlaylistMode.SEQUENTIAL)
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat_box)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                	case OFF:
                		setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
        					getString(R.string.repeating_current_song));
                		break;
                	case ONE_TRACK:
                		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
    							getString(R.string.repeating_all_songs));
                		break;
                	case ALL_TRACKS:
                		setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
                		break;
                	default:
                		break;
           		}
			}
		}
	}
	
	private void showRefreshProgress()
	{
		// Before the menu exists there is no item to animate, so the request is remembered and
		// onCreateOptionsMenu starts the spinner later.
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		// The pending request flag is cleared even when there is no item.
		if (refreshItem != null)
			refreshItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seekbar with status of the currently playing audio.
	 * If the service is not playing this activity's playlist, disables the 
	 * seekbar.
	 */
	private void updateSeekBar()
	{
    	// The seek bar is looked up on every call because onStop drops it. When the service plays
    	// this list and has a track, the max is set to the duration and the progress to the
    	// position, with 0 and "0:00" for -1. The progress loop starts while playing. Otherwise
    	// the bar is disabled.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			// Is the service playing this activity's playlist?
        	if (audioService != null && isServicePlayingPlaylist())
        	{
    			seekBar.setEnabled(true);
    			
    			if (audioService.hasTrack())
    			{
    				seekBar.setMax(audioService.getDuration());
    				
    				// The title is reread from the service only when the view reference was
    				// dropped.
    				if (trackTitleView == null)
    					setTrackTitle(
    							audioService.getNowPlayingText());
			    	
    				int position = audioService.getPosition();
    				if (position != -1)
    				{
        				seekBar.setProgress(position);
        				setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else
    				{
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");
    				}
    				int duration = audioService.getDuration();
    				if (duration != -1)
    				{
        				setTotalTimeText(
        					TimeFormatter.format(duration));
    				}
    				else
    				{
        				setTotalTimeText("0:00");
    				}
    					
	    			if (audioService.isPlaying())
    					seekBar.postDelayed(progressUpdater, 1000L);
    			}
    			else
    			{
    				seekBar.setProgress(0);
    			}
    			
				// Set up a listener for changes in the seek bar
				// that came from the user.
    			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
					public void onProgressChanged(SeekBar seekBar,
						int progress,
						boolean fromUser)
					{
						// Only user drags seek, and only while the service still plays this list;
						// the time label follows the drag either way.
						if (fromUser &&
							audioService != null)
						{
							if (isServicePlayingPlaylist())
											audioService.seekTo(progress);

						setCurrentTimeText(
							TimeFormatter.format(progress));
						}
					}
					
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// No-op.
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// No-op.
					}
					});
        			
    				updatePlayButtons(audioService.isPlaying());
        	}
        	else
        	{
        		seekBar.setEnabled(false);
        	}
    	}
	}
	
	/**
	 * Request the playlist manager to load the playlist.
	 * @param maxAgeMilliseconds Age up to which the playlist is considered
	 *    fresh enough to be used.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds)
	{
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list. The age limit travels as an extra.
		Intent loadIntent =
			new Intent("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.action.LOAD", null, this,
					Audio59354_PlaylistManager.class);
		loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
				"Audio59354_playlist.json");
		
		loadIntent.putExtra(
				"com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAgeMilliseconds);
		startService(loadIntent);
	}
	
	private void savePlaylist()
	{
		Intent saveIntent = 
			new Intent("com.Priroro.NabilAlAwadi.Audio59354.PlaylistManager.action.SAVE", null, this, 
					Audio59354_PlaylistManager.class);

		saveIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
				"Audio59354_playlist.json");
		
		// The playlist goes through the manager's static slot, not through the intent.
		Audio59354_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * The pause button shows only while playing and while the service plays this list; otherwise
	 * the play button shows. For example, a service playing another list leaves the play button
	 * visible here.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		// Only show the pause button if the service is playing this 
		// activity's playlist.
		isPlaying = isPlaying && isServicePlayingPlaylist();
		
		if (playButton == null)
			 playButton = 
				 (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
			 pauseButton = 
				 (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) 
	{
		ImageView shuffleIndicator = 
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}	
				case SHUFFLE:
				{
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				}	
				default:
				{
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	}
	
	/**
	 * Any mode outside the three known values shows the repeat-off icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) 
	{
		ImageView repeatIndicator = 
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}	
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				}	
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				}	
				default:
				{				
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
			}
		}
	}

	/**
	 * Update both the shuffle and repeat indicators from the saved modes.
	 */
	private void updateIndicators()
	{
		// Both indicators follow the stored preferences, not the playlist's own modes.
		updateShuffleIndicator(getPlaybackOrder());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void showToast(String message)
	{
		// Null or empty messages are ignored. The single toast is created lazily and then only has
		// its text replaced.
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Update the "total time" field.
	 * @param text String to use in the total time field.
	 */
	private void setTotalTimeText(String text)
	{
		// The view is looked up once and cached; a missing view makes the update a no-op.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Update the "current time" field.
	 * @param text String to use in the current time field.
	 */
	private void setCurrentTimeText(String text)
	{
		// Cached the same way as the total time view; the blinker and stopBlinking use this same
		// reference.
		if (currentTimeView == null)
		{
			currentTimeView = 
				(TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTrackTitle(String text)
	{
		// The text is recorded even when the view is missing, so it still reaches the bundle and
		// is applied on recreation.
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = 
				(TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stop blinking the current time and make it visible.
	 */
	private void stopBlinking()
	{
		// The blinker may have left the time invisible, so it is made visible again once blinking
		// stops.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the current time, as done while paused.
	 */
	private void startBlinking()
	{
		// Starts only the timer; the runnable below does the toggling.
		if (blinker != null)
			blinker.start();
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Is there a copy of the given track in the media folder?
	 */
	private boolean isCopyInMediaFolder(String uri)
	{
		// False without a cache service or with a null or empty uri; otherwise it checks for a
		// file at the cache service's path for this uri.
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getPath(uri)).exists();
	}
	
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
		// If the service already holds a non-empty list that is the same playlist, that object is
		// adopted so its index and state are kept, and the adapter is pointed at it. If the
		// service's list is missing or empty, this one is handed over. A different non-empty list
		// is left alone. Autoplay then follows the same rule as restoreListView.
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = 
				(AudioService) ((ServiceBinder) binder).getService();
			serviceBound = true;
			
        	updateSeekBar();
        	if (audioService.getState() == AudioService.PlaybackState.Paused)
        	{
        		startBlinking();
        	}
			
			if (playlist != null && audioService != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				
				if (oldPlaylist != null && oldPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(oldPlaylist))
					{
						// Keep the state of the playlist the service 
						// already has.
						playlist = oldPlaylist;
						
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter =
							(PlaylistAdapter) getListAdapter();
						if (adapter != null)
							adapter.setPlaylist(oldPlaylist);
					}
				}
				else
				{
					// The audio service's playlist is empty.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}
				
				if (autoPlayPending)
				{
					if (audioService.isStopped() || 
							audioService.isPaused() && 
							!playlist.isSamePlaylist(audioService.getPlaylist()))
						playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateIndicators();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The cache service is pointed at this list's own cache data file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			cacheBound = true;
			
			cacheService.selectFile("Audio59354_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			
			cacheUpdater = null;
		}
    };

	/**
	 * Toggles the visibility of the current time, making it blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the time between visible and invisible; blinkOn holds which one comes
		// next.
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Updates the seek bar and current time every second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself every second while the service is playing and stops once it is not. A
		// position of -1 is passed to the bar as is and shown as 0:00.
		public void run()
		{
	        if (audioService != null)
    		{
	    		if (seekBar != null)
	    		{
	    			int seekPosition = audioService.getPosition();
	    			if (seekPosition != -1)
	    			{
	    				seekBar.setProgress(seekPosition);
	    				setCurrentTimeText(TimeFormatter.format(seekPosition));
	    			}
	    			else
	    			{
	    				seekBar.setProgress(seekPosition);
	    				setCurrentTimeText("0:00");
	    			}
	    			
	    			// Keep checking as long as song is playing.
	    			if (audioService.isPlaying())
	    			{
	    				 // Repeat in one second.
	    				 seekBar.postDelayed(progressUpdater, 1000L);
	    			}
	    		}
    		}
    	}
	};

	/**
	 * Hand the playlist to the service, carrying over the service's current
	 * track position when the service is playing the same playlist.
	 */
	private void setPlaylist(final Playlist playlist)
	{
    	// When the service's list isEqualTo the field, only the playback state is copied.
    	// Otherwise a service list that is not the same playlist makes the method return without
    	// handing anything over. The service's current index is used when it still points at the
    	// service's current item; if not, the current item is looked up in the new list, first
    	// directly and then by uri. For example, an index of 3 whose item no longer matches, with
    	// the current item at 5 in the new list, gives index 5.
    	if (audioService != null && playlist != null)
    	{
			Playlist playlistInSvc = audioService.getPlaylist();
			if (playlistInSvc != null)
			{
				Playlist.prepare();
				if (!playlistInSvc.isEqualTo(this.playlist))
				{
					if (!playlistInSvc.isSamePlaylist(playlist))
						return;

					int index = playlistInSvc.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(
							playlistInSvc.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOfUri(currentItem.getUri());
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state before it is handed to the
				// service.
				playlist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
		}
	}
}
