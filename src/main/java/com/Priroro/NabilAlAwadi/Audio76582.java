/*
 * Shows one fixed audio playlist as a list screen with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or expanded by
 * Audio76582_PlaylistManager. That service gets the playlist object through a static slot and
 * reports back through broadcasts handled by PlaylistManagerReceiver. onStart binds the player and
 * registers three broadcast receivers, and onStop undoes all of them, so player updates reach the
 * screen only between those calls. Playback state comes back as broadcasts to AudioServiceReceiver
 * and through a one-second polling runnable that moves the seek bar, while row context menus set
 * sounds, share, show track info and manage cached downloads.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Priroro.NabilAlAwadi.AudioService.PlaybackState;
import com.Priroro.NabilAlAwadi.Playlist.AdvanceReason;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistMode;
import com.Priroro.NabilAlAwadi.Playlist.RepeatMode;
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
 * Implements View.OnClickListener itself, so every control in the music bar routes through onClick
 * once onCreate has wired it.
 */
public class Audio76582 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog: 3 shows an indeterminate progress dialog while a track-info
	 * task runs, 2 shows the finished details, and 0 is built by DialogFactory.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * -1 means not yet resolved; onCreate replaces it with ThemeHelper.getThemeId, and the value
	 * also selects the app name used in share text.
	 */
	int themeColor = -1;
	private static boolean cacheEnabled = true;
	private static ThemeHelper.ActionBarHelper _actionBarHelper = new ThemeHelper.ActionBarHelper();
	/**
	 * Holds STREAM until onStart reads the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused for every status message.
	 */
	private Toast _statusToast = null;
	/**
	 * True only for a creation without saved state; cleared after the first auto-play decision in
	 * refreshList or onServiceConnected.
	 */
	private boolean initialLoad;
	private boolean _serviceBound = false;
	/**
	 * Stops onStart from calling bindService again while a bind is pending; _serviceBound is set
	 * only once onServiceConnected runs.
	 */
	private boolean _bindingInProgress = false;
	private boolean _retainingInstance;
	/**
	 * These four flags gate both adding the context-menu entries and acting on them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Whether the playlist resources need the manager service to expand them; saved in the bundle
	 * so a recreation during expansion keeps the same path.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh action in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * consumes it.
	 */
	private boolean startProgressWhenReady;
	private boolean _cacheBound;
	private boolean _titleBlinkOn = false;
	// Handler for posting work to the UI thread
	private final Handler _handler = new Handler();
	/**
	 * The list shown in the rows; onServiceConnected may replace it with the service's own object
	 * and the manager receiver with the manager's, and the adapter is repointed each time.
	 */
	private Playlist _playlist;
	/**
	 * Added to list positions to turn them into playlist indices in clicks and context menus.
	 */
	private int _playlistOffset;
	/**
	 * Scroll state captured in onSaveInstanceState or read in onRestoreInstanceState, applied once
	 * in onResume and then cleared.
	 */
	private Parcelable _listState;
	private AudioServiceReceiver _serviceReceiver;
	private SetRingtoneReceiver _ringtoneReceiver;
	private PlaylistManagerReceiver _playlistReceiver;
	private MenuItem _refreshMenuItem;
	/**
	 * Display rotation recorded in onCreate; stays -1 when no display was returned.
	 */
	private int _lastRotation = -1;
	/**
	 * Set on bind, kept after unbinding in onStop, and cleared only in onDestroy.
	 */
	private AudioService _audioService;
	private AudioCacheService audioCacheService;
	private ImageView _backgroundImage;
	private ImageButton _playButton;
	private ImageButton _pauseButton;
	private SeekBar _seekBar;
	private TextView _totalTimeView;
	private TextView _currentTimeView;
	private TextView _trackTitleView;
	private String _statusText;
	/**
	 * Each tick flips the elapsed-time label between visible and invisible, so the time blinks
	 * while playback is paused; stopBlinking forces it visible again afterwards.
	 */
	private BlinkTimer _blinkController = new BlinkTimer(new Runnable() { public void run() {
		if (_currentTimeView != null) {
			if (_titleBlinkOn) {
					_currentTimeView.setVisibility(View.VISIBLE);
			} else {
					_currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			_titleBlinkOn = !_titleBlinkOn;
		}
	} });
	/**
	 * True while the track-info dialog is up; saved so the dialog content survives recreation, and
	 * cleared by its OK button or by cancelling.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; must be set before showDialog(DIALOG_TRACK_INFO_PROGRESS)
	 * because onPrepareDialog reads it to choose and start the task.
	 */
	AudioItem _pendingTrackItem;
	/**
	 * Vertical scroll of the info dialog's scroll view, saved with the state and reapplied after
	 * the dialog is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
	 */
	private View _trackInfoView;
	TrackInfoTask _trackInfoTask;
	private CacheTask _cacheTask;
	private CacheSyncTask _cacheSyncTask;
		
	/**
	 * Reconciles the cache service's record for each playlist item with what is on disk and what
	 * the player is doing, off the UI thread; the Boolean result says whether any record changed
	 * so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Outer activity the task reads everything from; it must be set before execute.
		 */
		Audio76582 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			
			// Nothing is checked until both a playlist and a bound cache service exist; the result
			// is then false.
			if (activity._playlist != null && 
					activity.audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				// With a player reference the pass also repairs play-state records; without one,
				// only the local-file check in the else branch runs.
				if (activity._audioService != null) {
					// When another playlist is playing, items are compared with AudioItem.empty()
					// instead of the service's current item.
					boolean playlistPlaying = activity._playlist.isSamePlaylist(activity._audioService.getPlaylist());
					AudioItem playingItem = null;
					if (playlistPlaying) {
						playingItem = activity._audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					
					int playlistSize = activity._playlist.size();
					// isCancelled is checked on every item so the cancel(true) in onStop ends the
					// loop early.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = activity._playlist.getItem(i);
						if (item != null) {
							String url = item.getUri();
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.isCached()
										&& !(cachingEnabled && activity.cachedFileExists(url))) {
									// The cached file is missing or caching is off
									activity.audioCacheService.setLocal(url, false);
									changed = true;
								}
								// The state comes from the record fetched before any setLocal call
								// above.
								CacheItem.CacheState cacheState = cacheItem.getState();
								// Queued records start downloading only with auto-download on, and
								// live streams or non-downloadable items stay queued.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Download the file
									if (item.isDownloadable() && !item.getSource().isLiveStream()) {
										activity.audioCacheService.download(
												item.getUri(), false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A record left in PLAYING or STREAMING for any item other
									// than the service's current one, or for every item when
									// another playlist plays, is reset to STOPPED.
									if (!playlistPlaying || !isPlayingItem) {
										// Clean up stale PLAYING|STREAMING cache item
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current item's record is rewritten on every pass while it plays
							// or is paused, so changed is true then even if the state was already
							// right; a stopped player leaves the record alone.
							if (playlistPlaying && isPlayingItem) {
								if (activity._audioService.isPlaying()) {
									if (activity._audioService.isStreaming()) {
										// Make sure the cache item is in streaming state
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										// Make sure the cache item is in playing state
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity._audioService.isPaused()) {
									// Make sure the cache item is in paused state
									activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int playlistSize = activity._playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = activity._playlist.getItem(i);
						if (item != null) {
							String url = item.getUri();
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.isCached()) {
									if (!(cachingEnabled && activity.cachedFileExists(url))) {
										// The cached file is missing or caching is off
										activity.audioCacheService.setLocal(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Boxed because the raw AsyncTask passes its result as Object.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean returnValue = (Boolean) result;
			// A cancelled task never touches the list; the cast relies on doInBackground always
			// returning a Boolean, which it does.
			if (!isCancelled() && returnValue) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Cancellation needs no cleanup here; onStop already drops the task reference.
		 */
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Sets up views and then decides how the playlist arrives: built inline, loaded or expanded by
	 * the manager service, or left to a manager operation already in flight.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// The controls layout is inflated into the stub; NO_ID leaves the inflated root with its
		// own id so the lookups below find it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Nothing was inflated, so hide the stub.
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// ColorParser.parse throws IllegalArgumentException on bad input, which is
						// swallowed so the layout's title color stays.
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// Could not parse color--ignore it
					}
				}
			}
		}
		// Play and pause are kept in fields because setPlayPauseVisibility toggles them on each
		// state change; prev, next and the mode boxes are only wired to onClick.
		if (_playButton == null) {
			_playButton = (ImageButton) findViewById(R.id.play);
		}
		if (_playButton != null) {
			_playButton.setOnClickListener(this);
		}
		if (_pauseButton == null) {
			_pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (_pauseButton != null) {
			_pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffle_box = findViewById(R.id.indicator_shuffle_box);
		if (shuffle_box != null) {
			shuffle_box.setOnClickListener(this);
		}
		View repeat_box = findViewById(R.id.indicator_repeat_box);
		if (repeat_box != null) {
			repeat_box.setOnClickListener(this);
		}
		
		// Set up the action bar
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, _actionBarHelper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeColor);
		}
		
		// Set up the listview
		ListView listView = this.getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		_backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (_backgroundImage != null) {
			ImageLoader.load(_backgroundImage, this.getResources(), 
					R.drawable.audio76582_background_image);
		}
		
		// A saved pending track-info item sets startPlayback, which together with showingTrackInfo
		// forces a load with max age 0 below.
		boolean startPlayback = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			_pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (_pendingTrackItem != null) {
				startPlayback = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			_statusText = savedInstanceState.getString(
					"StatusText");
			if (_statusText != null) {
				// The title view shows the restored text at once; setTrackTitle also writes it
				// back to _statusText.
				setTrackTitle(_statusText);
			}
			startProgressWhenReady = 
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = 
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = 
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// initialLoad is true only when no bundle exists, so a rotation never triggers the
		// auto-play of track 0.
		this.initialLoad = savedInstanceState == null;
		
		// Only when the manager service is idle does this screen start a load or build the list;
		// otherwise work already in flight reports through the receiver registered in onStart.
		if (!Audio76582_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Audio76582_track_types, 
					R.array.Audio76582_track_files);
			
			// Expandable playlists go through the manager, and PlaylistManagerReceiver handles the
			// load result, falling back to expandPlaylist when nothing was loaded.
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Load the playlist in the PlaylistManager service
				loadPlaylist(showingTrackInfo || startPlayback ? 
						0L : 24L * 60L * 60L * 1000L);
						// Max age of the saved playlist: none while
						// track info is pending, otherwise one day
			} else {
				// Playlist doesn't need expanded, so don't use a service.
				this._playlist = new Playlist.PlaylistExpander(this)
					.setFolder("Audio76582/playlist_455231_378700_76582")
					.setResources(
							this, 
							R.array.Audio76582_track_files, 
							R.array.Audio76582_track_titles, 
							R.array.Audio76582_track_descriptions, 
							R.array.Audio76582_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setPlaylistMode(this.getShuffleMode())
					.setRepeatMode(this.getRepeatMode())
					.setOwner(this.getClass().getName())
					.build();
				this.refreshList(listView);
			}
		} else {
			// A fresh instance finding the manager busy still has to decide whether the refresh
			// action belongs in the menu; a recreated one restored both flags from the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Audio76582_track_types, 
						R.array.Audio76582_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			// An expansion already underway shows the spinner. showLoadingIndicator defers it until the
			// refresh menu item exists.
			if (Audio76582_PlaylistManager.isExpanding(this)) {
				showLoadingIndicator();
			}
		}
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		WindowHelper.apply(this);
		// The rotation is read once here and kept in _lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			_lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Binds the player and registers receivers only when not already done, then syncs the seek bar
	 * with whatever player reference exists.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.onStart(this);
		
		ThemeHelper.updateActionBar(getSupportActionBar(), themeColor);
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The START intent creates the service through BIND_AUTO_CREATE and carries PLAYER_TYPE 0;
		// the connection arrives in playerConnection.onServiceConnected.
		if (!_serviceBound && !_bindingInProgress) {
			_bindingInProgress = true;
			Intent startIntent = new Intent(
					"com.Priroro.NabilAlAwadi.audio.action.START", 
					null, 
					this, 
					AudioService.class);
			startIntent.putExtra(
					"com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 
					0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start; onStop unregisters and nulls it,
		// so the null checks keep registrations balanced.
		if (_serviceReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track change and error, all in
			// the default category.
			IntentFilter filter = 
				new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.Priroro.NabilAlAwadi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_serviceReceiver = new AudioServiceReceiver();
			if (_serviceReceiver != null) {
				registerReceiver(_serviceReceiver, filter);
			}
		}
		if (_ringtoneReceiver == null) {
			IntentFilter filter = 
				new IntentFilter(SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
			filter.addAction(
					SetRingtoneReceiver.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_ringtoneReceiver = new SetRingtoneReceiver();
			if (_ringtoneReceiver != null) {
				registerReceiver(_ringtoneReceiver, filter);
			}
		}
		// Manager broadcasts report a load, a failed load, a save, an expansion and an error.
		if (_playlistReceiver == null) {
			IntentFilter filter = 
				new IntentFilter("com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_playlistReceiver = new PlaylistManagerReceiver();
			if (_playlistReceiver != null) {
				registerReceiver(_playlistReceiver, filter);
			}
		}
		// Called again from onServiceConnected once the bind completes.
		updateSeekBar();
	}
	
	/**
	 * Returning from the background refreshes an expandable playlist by the manager's status: a
	 * finished expansion is run again, and a saved one is reloaded with a limit of 86,400,000 ms,
	 * which is 24 × 60 × 60 × 1000.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (this.playlistExpandable) {
			AnalyticsTracker.onRestart();
			PlaylistStatus status = 
				Audio76582_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is less than a day old
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Applied once and cleared so a later resume keeps the user's own scroll.
		if (_listState != null) {
			this.getListView().onRestoreInstanceState(_listState);
			_listState = null;
		}
		
		AnalyticsTracker.onResume(this);
	}
	
    @Override
    public void onBackPressed() {
		AnalyticsTracker.onBackPressed(this);
    	super.onBackPressed();
    }
	
	@Override
	protected void onPause() {
		AnalyticsTracker.onPause(this);
		super.onPause();
		
		// Saving the list position here lets refreshList restore the scroll on the next load.
		savePlaylistPosition();
		_retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Playback keeps running when the user leaves.
	}
	
	/**
	 * Tears down what onStart set up: save, cancel the sync task, unbind, unregister, drop cached
	 * views, clear the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {		
			// A save is skipped while the manager is already saving or expanding; expandPlaylist
			// itself asks for a save after expanding.
			boolean saveOnConfChange = 
				Audio76582_PlaylistManager.isSavingOrExpanding(this);
			if (!saveOnConfChange) {
				savePlaylist();
			}
		}
		
		if (_cacheSyncTask != null) {
			_cacheSyncTask.cancel(true);
			_cacheSyncTask = null;
		}
		
		// Only the flags are cleared, so the next onStart binds again; _audioService still holds
		// the old reference.
		if (_serviceBound) {
			unbindService(playerConnection);
			_serviceBound = false;
			_bindingInProgress = false;
		}
		if (_serviceReceiver != null) {
			unregisterReceiver(_serviceReceiver);
			_serviceReceiver = null;
		}
		if (_ringtoneReceiver != null) {
			unregisterReceiver(_ringtoneReceiver);
			_ringtoneReceiver = null;
		}
		if (_playlistReceiver != null) {
			unregisterReceiver(_playlistReceiver);
			_playlistReceiver = null;
		}
		
		// Dropping the cached views makes setTrackTitle and updateSeekBar look them up again after
		// restart, and lets updateSeekBar refill the title.
		_trackTitleView = null;
		_seekBar = null;
		
		// hideLoadingIndicator also clears startProgressWhenReady, so a deferred spinner request
		// does not survive the stop.
		hideLoadingIndicator();
		AnalyticsTracker.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		AnalyticsTracker.onDestroy(this);
		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		_blinkController.stop();
		
		// A cancelled AsyncTask does not deliver onPostExecute, so a late info result is dropped.
		if (_trackInfoTask != null) {
			_trackInfoTask.cancel(true);
			_trackInfoTask = null;
		}
		_pendingTrackItem = null;
		_audioService = null;
		
		// Clean up images
		if (_backgroundImage != null) {
			// Both the image and the background drawable are cleared so the view no longer
			// references the loaded picture.
			_backgroundImage.setImageDrawable(null);
			_backgroundImage.setBackgroundDrawable(null);
			_backgroundImage = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being recreated for a configuration change; onPause resets
		// it.
		_retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
    	// Every key written here is read back in onCreate, except listState, which
    	// onRestoreInstanceState reads.
    	super.onSaveInstanceState(savedState);
    	
		// Save list position
		_listState = getListView().onSaveInstanceState();
    	savedState.putParcelable("listState", _listState);
    	
		if (_pendingTrackItem != null) {
    		savedState.putParcelable(
    				"GettingTrackInfo", 
    				_pendingTrackItem);
    	}
		savedState.putBoolean(
				"ShowingTrackInfo", 
				showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise
		// TrackInfoScrollY is not written and onCreate falls back to 0.
		if (showingTrackInfo && _trackInfoView != null) {
			View scrollView = _trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString(
				"TrackInfoTitle", 
				trackInfoTitle);
		savedState.putString(
				"TrackInfoAlbum", 
				trackInfoAlbum);
		savedState.putString(
				"TrackInfoArtist", 
				trackInfoArtist);
		savedState.putString(
				"TrackInfoYear", 
				trackInfoYear);
		savedState.putString(
				"TrackInfoShoutcast", 
				trackInfoShoutcast);
		savedState.putString(
				"TrackInfoDescription", 
				trackInfoDescription);
		savedState.putBoolean(
				"StartProgressWhenActionReady", 
				startProgressWhenReady);
		savedState.putBoolean(
				"NeedRefreshAction", 
				needRefreshAction);
		savedState.putBoolean(
				"PlaylistIsExpandable", 
				playlistExpandable);
		savedState.putString(
				"StatusText", 
				_statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
    	_listState = savedState.getParcelable("listState");
	}
	
	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays in the background
	 * and save it afterwards; the PLAYLIST_EXPANDED broadcast later swaps it in and hides the
	 * spinner.
	 */
	private void expandPlaylist() {
    	// Start an intent to trigger the service
		Intent managerIntent = 
			new Intent(
    				"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.action.EXPAND", 
    				null, 
    				getApplicationContext(), 
    				Audio76582_PlaylistManager.class);
    
        // The built playlist carries only folder, modes and owner; the resource ids put on the
        // intent describe the tracks.
        Playlist playlist = new Playlist.PlaylistExpander(this)
    			.setFolder("Audio76582/playlist_455231_378700_76582")
    			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setPlaylistMode(this.getShuffleMode())
				.setRepeatMode(this.getRepeatMode())
				.setOwner(this.getClass().getName())
				.build();
		if (playlist != null) {
			// Share the playlist with the manager service,
			// which expands it in the background.
			Audio76582_PlaylistManager.setCurrentPlaylist(playlist);
			
			// Pass the data structures describing the playlist
	    	managerIntent.putExtra(
	    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 
	    			R.array.Audio76582_track_files);
	    	managerIntent.putExtra(
	    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 
	    			R.array.Audio76582_track_titles);
	    	managerIntent.putExtra(
	    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	    			R.array.Audio76582_track_descriptions);
	    	managerIntent.putExtra(
	    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
	    			R.array.Audio76582_track_types);
	    	managerIntent.putExtra(
	    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", 
	    			"Audio76582_playlist.json");
	    	managerIntent.putExtra(
	    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	    			true);
	    	// Started only after setCurrentPlaylist, so the manager finds this playlist object
	    	// when it handles the intent.
	    	startService(managerIntent);
	    	
	    	// Show the loading indicator
	    	showLoadingIndicator();
		} else {
	    	// When no playlist could be built, the current list is redrawn unchanged and no
	    	// spinner is shown.
	    	Toast.makeText(
	    			this, 
	    			R.string.unable_to_expand_playlist, 
	    			Toast.LENGTH_LONG).show();
	    	refreshList(this.getListView());
		}
	}
	
	/**
	 * Binds _playlist to the list, creating the adapter the first time and swapping its playlist
	 * afterwards, restores the saved scroll, and on the first load with a player decides whether
	 * to start track 0.
	 */
	private void refreshList(ListView listView) {
		if (listView != null) {
    		// View the playlist
    		if (this.getListAdapter() == null) {
    			ListAdapter adapter = new PlaylistAdapter(
    					this,  
    					_playlist, 
    					R.layout.audio_list_row_audio76582);
    			setListAdapter(adapter);
    		} else {
    			ListAdapter listAdapter = this.getListAdapter();
    			PlaylistAdapter adapter = 
   					(PlaylistAdapter) listAdapter;
    			if (adapter != null) {
    				adapter.setPlaylist(_playlist);
    			}
    		}
    		
    		// listIndex and listTop come from savePlaylistPosition; with nothing saved both
    		// default to 0, the top of the list.
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			int listIndex = prefs.getInt("listIndex", 0);
    			int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
    		}
    		
    		// Auto-play happens once: when the player is stopped, or paused on a different
    		// playlist; a player already on this list is left alone. Without a player yet,
    		// onServiceConnected makes the same decision.
    		if (initialLoad && _playlist != null && _audioService != null) {
    			boolean samePlaylist = _playlist.isSamePlaylist(_audioService.getPlaylist());
    			if (_audioService.isStopped()) {
    				playTrack(0);
    			} else if (_audioService.isPaused() && !samePlaylist) {
    				// Paused on a different list
    				playTrack(0);
    			}
    			
    			initialLoad = false;
    		}
		}
	}
	
	/**
	 * Moves the playlist cursor to offsetIndex, hands the whole playlist to the service and asks
	 * it to play that index.
	 */
	private void playTrack(int offsetIndex) {
		if (_playlist != null) {
			_playlist.setCurrentIndex(offsetIndex);
		}
		
		// The item is fetched from the adapter at the same index; nothing is sent when it is null
		// or no player exists, though the cursor has already moved.
		AudioItem trackToPlay = (AudioItem) getListAdapter().getItem(offsetIndex);
		if (trackToPlay != null && _audioService != null) {
			_audioService.setPlaylist(_playlist);
			_audioService.updatePlaylist();
			_audioService.setAutoPlay(false);
			// Start playing with the service
     		Intent startIntent = new Intent(
     				_audioService.getPlayAction(), 
    				null, 
    				this, 
    				_audioService.getClass());
     		// TRACK_INDEX tells the service which entry of the handed playlist to play; a tap on
     		// row 3 with offset 0 sends 3.
     		startIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", offsetIndex);
     		startService(startIntent);
     		
     		// Clearing the cached title view makes the next updateSeekBar refill the title from
     		// the service's now-playing text.
     		_trackTitleView = null;
     		// When unbound, the same play intent is used to bind, and updateSeekBar then runs from
     		// onServiceConnected.
     		if (!_serviceBound) {
     			_bindingInProgress = true;
     			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
     		} else {
     			updateSeekBar();
     		}
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// With offset 0, position 4 gives index 4; a negative result is ignored.
		int playlistIndex = _playlistOffset + position;
    	if (playlistIndex >= 0) {
    		playTrack(playlistIndex);
    	}
    	
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Applies the repeat mode to service and playlist, updates the indicator and persists the
	 * mode; the onClick path passes a message to toast, the menu paths pass null so no toast
	 * appears.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusText) {
		// Store this in preferences immediately so that it 
		// will be the first place checked when this activity 
		// restarts.
		if (_audioService != null) {
			_audioService.setRepeatMode(repeatMode);
		}
		if (_playlist != null) {
			_playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = 
			getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name so getRepeatMode can rebuild it with valueOf.
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}
	
	/**
	 * Shuffles the activity's list and, unless already in the same order, the service's list, then
	 * redraws rows, updates the indicator and persists the mode.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String statusText) {
		if (_playlist != null) {
			_playlist.setPlaylistMode(shuffleMode);
			// Choosing SEQUENTIAL only sets the mode on each list; no reordering happens here.
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				_playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (_audioService != null) {
			serviceList = _audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				// If the service's list already has the activity list's order, such as when both
				// are the same object shuffled just above, it is not shuffled a second time.
				boolean serviceListEqualsActivityList = false;
				if (_playlist != null) {
					serviceListEqualsActivityList = serviceList.hasSameOrder(_playlist);
				}
				if (!serviceListEqualsActivityList) {
					// Shuffle the list the service is using.
					serviceList.shuffle();
				}
			}
		}
		// The rows show the playlist's new order
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = 
			getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}
	
	/**
	 * Preferences win: the stored text must be a RepeatMode name because valueOf throws otherwise,
	 * and OFF is the default when nothing is stored.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = 
			getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			String repeatPref = 
				prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatPref);
		}
		// Reached only when getSharedPreferences returned null.
		if (repeatMode == null) {
			if (_playlist != null) {
				repeatMode = _playlist.getRepeatMode();
			} else if (_audioService != null) {
				repeatMode = _audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;
		SharedPreferences prefs = 
			getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			String shufflePref = prefs.getString(
					PREF_PLAYLIST_MODE, 
					PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(shufflePref);
		}
		if (shuffleMode == null) {
			// Preferences didn't answer, so ask the live playlist,
			// or if that's not available, the service.
			if (_playlist != null) {
				shuffleMode = _playlist.getPlaylistMode();
			} else if (_audioService != null) {
				shuffleMode = _audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Named file holding the shuffle and repeat modes; the list scroll position goes to the
	 * activity's own getPreferences file instead.
	 */
	private static final String AUDIO_ACTIVITY_PREFERENCES = 
		"com.Priroro.NabilAlAwadi.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Records the first visible row and its pixel offset so setSelectionFromTop can restore the
	 * exact scroll; row 5 scrolled 20 px under the top stores 5 and -20.
	 */
	private void savePlaylistPosition() {
		// 1st visible position
		int currentPosition = getListView().getFirstVisiblePosition();
		// Pixels from top of list
		View v = getListView().getChildAt(0);
		// An empty list has no child, so the offset defaults to 0.
		int currentTop = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentPosition);
				editor.putInt("listTop", currentTop);
				// Player state and current index are stored as well whenever a playlist exists.
				if (_playlist != null) {
					editor.putString("playerState", _playlist.getPlayerState().name());
					editor.putInt("currentTrack", _playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	// Hands the given playlist to the service, keeping the service's
	// current track selected in it.
	private void syncServicePlaylist(Playlist playlist) {
		// With no player or no playlist nothing happens; with a player holding no list, the given
		// one is handed over without index matching.
		if (_audioService != null && playlist != null) {
			Playlist serviceList = _audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// A service list that is neither equal nor the same playlist ends the method
				// early, so the service keeps its own list untouched.
				if (!serviceList.isEqualTo(_playlist)) {
					if (!serviceList.isSamePlaylist(playlist)) {
						return;
					}
					
					// The service list's cursor is trusted only if it points at the item actually
					// playing; otherwise the playing item is searched in the new list, first with
					// indexOf and then by URI.
					int currTrackIndex = serviceList.getCurrentIndex();
					if (currTrackIndex == -1 || 
							!AudioItem.isSame(
									serviceList.getItem(currTrackIndex), 
									_audioService.getCurrentItem())) {
						// Current serviceList item is not 
						// the item in playback, so search for
						// the item in playback.
						AudioItem activeItem = _audioService.getCurrentItem();
						if (activeItem != null) {
							currTrackIndex = playlist.indexOf(activeItem);
							if (currTrackIndex == -1) {
								// Fall back to matching by URI
								currTrackIndex = playlist.indexOfUri(activeItem.getUri());
							}
						} else {
							currTrackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's cursor where it
					// was.
					if (playlist.isValidIndex(currTrackIndex)) {
						playlist.setCurrentIndex(currTrackIndex);
					}
				}
				
				// The new list takes the service's current playback state before it is handed
				// over.
				playlist.setPlaybackState(_audioService.getState());
			}
			
			_audioService.setPlaylist(playlist);
			_audioService.updatePlaylist();
		}
	}
	
	/**
	 * Builds the menu from two resources; the share provider gets an intent for the current track,
	 * and the refresh action exists only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					// Set file with share history to the provider
					provider.setShareHistoryFileName("share_history.xml");
					// setShareIntent is called only here, so the shared text reflects the track
					// playing when the menu was created.
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Add the preferences menu items
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Keeping the refresh item lets showLoadingIndicator swap in the progress view later, and
		// a spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
			_refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				// Show the loading indicator
				showLoadingIndicator();
			}
		} else {
			_refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the matching entries in the shuffle and repeat submenus from the stored modes each
	 * time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check checkbox if shuffle is on
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				int shuffleId = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL checks the on entry.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_off;
				} else {
					shuffleId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = subMenu.findItem(shuffleId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		
		// Check checkbox if repeat is on
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles playback and mode items here; ids left unhandled go to ThemeHelper and then the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Handle item selection
		switch (item.getItemId()) {
		// Stop is sent to the service as an intent, and is a no-op without a player reference.
		case R.id.stop:
			if (_audioService != null) {
				Intent stopIntent = new Intent(
						_audioService.getStopAction(), 
						null, 
						this, 
						_audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Save playlist position
			savePlaylistPosition();
			
			// Start an intent to trigger a refresh of the playlist
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so after the mode changes the item is still
		// offered to ThemeHelper and the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Repeat items count as handled only when a playlist exists; otherwise nothing changes and
		// the item falls through.
		case R.id.repeat_mode_off:
			if (_playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (_playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (_playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// This item always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(
					this, 
					R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		if (!handled) {
			handled = ThemeHelper.handleMenuItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}
	
	/**
	 * True only when a player exists and its playlist is the same playlist as this screen's;
	 * broadcasts, seeking and prev/next all depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (_audioService != null && 
				_playlist != null && 
				_playlist.isSamePlaylist(_audioService.getPlaylist()));
	}
	
	/**
	 * Builds the long-press menu for a row: each entry's item id is the row position and its group
	 * id names the action, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu, 
			View view, 
			ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		
		AdapterView.AdapterContextMenuInfo menuInfo = 
			(AdapterView.AdapterContextMenuInfo) info;
		
		// Rows whose offset index is out of range get no entries from this method.
		int playlistOffsetIndex = 
			menuInfo.position + _playlistOffset;
		
		if (this._playlist != null && 
				this._playlist.isValidIndex(playlistOffsetIndex)) {
			AudioItem item = this._playlist.getItem(
					playlistOffsetIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				
				// Group 6 opens track info; groups 1 to 4 below are ringtone, notification, alarm
				// and share.
				menu.add(
						6, 
						menuInfo.position, 
						0, 
						R.string.audio_context_menu_track_info);
			} else {
				// A null item at a valid index still gets the sound and share entries, under a
				// generic header.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also requires isGsmPhone.
			if (ringtoneMenuEnabled && isGsmPhone()) {
				menu.add(
						1, 
						menuInfo.position, 
						0, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(
						2, 
						menuInfo.position, 
						0, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(
						3, 
						menuInfo.position, 
						0, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(
						4, 
						menuInfo.position, 
						0, 
						R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Decodes the group id chosen in onCreateContextMenu and applies it to the row's playlist
	 * index, taken from the item id.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = false;
		int trackIndex = menuItem.getItemId();
		// An id of -1 carries no row position, so the superclass handles it.
		if (trackIndex != -1) {
			// With offset 0, row 7 acts on playlist index 7.
			int offsetIndex = _playlistOffset + trackIndex;
			
			// This is called if the user clicks on one of the context menus
			switch (menuItem.getGroupId()) {
			case 1:
				// Groups 1 to 3 differ only in the RingtoneManager type passed to setAsRingtone.
				if (ringtoneMenuEnabled) {
					setAsRingtone(
							offsetIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setAsRingtone(
							offsetIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					setAsRingtone(
							offsetIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					
					if (this._playlist != null) {
						AudioItem item = this._playlist
								.getItem(offsetIndex);
						if (item != null) {
							// Build share string
							String shareString = getShareText(item);
							if (shareString.length() == 0) {
								shareString = getString(
										R.string.listening_to, 
										ThemeHelper.getAppName(this, themeColor));
							}
							
							// Start an intent to share
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									Intent.EXTRA_TEXT, 
									shareString);
						} else {
							Toast.makeText(
									this, 
									R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this, 
								R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (this._playlist != null) {
					AudioItem item = this._playlist
							.getItem(offsetIndex);
					if (item != null) {
						item.getSource().isLiveStream();
						
						// The pending item is set before showDialog because onPrepareDialog reads
						// it to start the info task.
						_pendingTrackItem = item;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Groups 11 and 12 download a non-live, downloadable item, directly when the cache
			// service is bound and otherwise through a DOWNLOAD intent; they differ only in the
			// last download argument and the AUTOPLAY extra, true for 11 and false for 12.
			case 11:
				if (_playlist != null) {
					AudioItem item = _playlist.getItem(
							offsetIndex);
					if (item != null && 
							item.isDownloadable() && 
							!item.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false, true);
						} else {
							// Go through service
							Intent cacheStartIntent = new Intent(
									"com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							cacheStartIntent.putExtra(
									"com.Priroro.NabilAlAwadi.extra.FROM_URI", 
									item.getUri());
							cacheStartIntent.putExtra(
									"com.Priroro.NabilAlAwadi.extra.AUTOPLAY", 
									true);
							startService(cacheStartIntent);
						}
					}
				}
				break;
			case 12:
				if (_playlist != null) {
					AudioItem item = _playlist.getItem(
							offsetIndex);
					if (item != null && 
							item.isDownloadable() && 
							!item.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false, false);
						} else {
							// Go through service
							Intent cacheStartIntent = new Intent(
									"com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							cacheStartIntent.putExtra(
									"com.Priroro.NabilAlAwadi.extra.FROM_URI", 
									item.getUri());
							cacheStartIntent.putExtra(
									"com.Priroro.NabilAlAwadi.extra.AUTOPLAY", 
									false);
							startService(cacheStartIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs a bound cache service; without one nothing happens.
				if (_playlist != null && audioCacheService != null) {
					AudioItem item = _playlist.getItem(
							offsetIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14: {
				playTrack(offsetIndex);
			}
			break;
			case 15: {
				playTrack(offsetIndex);
			}
			break;
			// Pause and stop act only when the row is the current entry of the playlist the
			// service is playing; otherwise the selection does nothing.
			case 16: {
					boolean playMediaFile = 
						_audioService != null &&
						_playlist != null;
					if (playMediaFile) {
						playMediaFile = _playlist.isSamePlaylist(_audioService.getPlaylist()) &&
								_playlist.isCurrentIndex(offsetIndex);
					}
					
					if (playMediaFile) {
						_audioService.updatePlaylist();
						_audioService.setAutoPlay(false);
						Intent startIntent = new Intent(
								_audioService.getPauseAction(), 
								null, 
								this, 
								_audioService.getClass());
						startService(startIntent);
					}
				}
				break;
			case 17: {
					boolean stopMediaFile = 
						_audioService != null &&
						_playlist != null;
					if (stopMediaFile) {
						stopMediaFile = _playlist.isSamePlaylist(_audioService.getPlaylist())
								&& _playlist.isCurrentIndex(offsetIndex);
					}
					
					if (stopMediaFile) {
						_audioService.updatePlaylist();
						_audioService.setAutoPlay(false);
						Intent startIntent = new Intent(
								_audioService.getStopAction(), 
								null, 
								this, 
								_audioService.getClass());
						startService(startIntent);
					}
				}
				break;
			// Restart seeks the playing track to 0 when the row is current, and with a cache
			// service resets the row's saved progress to 0; the rows redraw only if something was
			// reset.
			case 18: {
					if (_audioService != null && _playlist != null) {
						boolean resetPauseOffset;
						if (_playlist.isSamePlaylist(_audioService.getPlaylist()) 
								&& _playlist.isCurrentIndex(offsetIndex)) {
							_audioService.updatePlaylist();
							_audioService.setAutoPlay(false);
							_audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										_playlist.getUri(offsetIndex), 
										0);
							}
							resetPauseOffset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									_playlist.getUri(offsetIndex), 
									0);
							resetPauseOffset = true;
						} else {
							resetPauseOffset = false;
						}
						
						if (resetPauseOffset) {
							ListAdapter listAdapter = this.getListAdapter();
							if (listAdapter != null) {
								((BaseAdapter) listAdapter).notifyDataSetChanged();							
							}
						}
					}
				}
				break;
			case 19:
				// Delete the cached download
				if (_playlist != null) {
					AudioItem item = _playlist.getItem(
							offsetIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.getUri());
						} else {
							// Go through service
							Intent cacheStartIntent = new Intent(
									"com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							cacheStartIntent.putExtra(
									"com.Priroro.NabilAlAwadi.extra.FROM_URI", 
									item.getUri());
							startService(cacheStartIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly, skipping handled = true.
				return super.onContextItemSelected(menuItem);
			}
			
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	/**
	 * Builds the dialog for an id once; the activity then reuses it, and onPrepareDialog fills it
	 * before each show.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		
		switch (dialogId) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running info task and removes the
				// dialog, so a later request builds a fresh one.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() { 
							public final void onCancel(DialogInterface dialog) {
								if (_trackInfoTask != null) {
									_trackInfoTask.cancel(true);
									_trackInfoTask = null;
									_pendingTrackItem = null;
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							}
						});
			}
			break;
		case DIALOG_TRACK_INFO: {
				// The view is kept in a field because onPrepareDialog and onSaveInstanceState read
				// it after creation.
				_trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(_trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					// User can also dismiss by touching outside dialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}
	
	/**
	 * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
	 * starts the task that fetches those fields for _pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Filled only while showingTrackInfo is true; otherwise the dialog keeps its previous
			// text.
			if (showingTrackInfo && _trackInfoView != null) {
				TextView titleText = 
					(TextView) _trackInfoView.findViewById(
						R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(
								getString(
								R.string.track_has_no_title));
					}
				}
				
				// Each optional section is a heading, a divider line and a text; all three show
				// when the value is non-empty and are set GONE otherwise, so no blank rows remain.
				View artistHeading = 
					_trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = 
					_trackInfoView.findViewById(
						R.id.artist_line);
				TextView artistText = 
					(TextView) _trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = 
					_trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = 
					_trackInfoView.findViewById(
						R.id.album_line);
				TextView albumText = 
					(TextView) _trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = 
					_trackInfoView.findViewById(
						R.id.year_heading);
				View yearLine = 
					_trackInfoView.findViewById(
						R.id.year_line);
				TextView yearText = 
					(TextView) _trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = 
					_trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = 
					_trackInfoView.findViewById(
						R.id.shoutcast_line);
				TextView shoutcastText = (TextView) 
					_trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = 
					_trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = 
					_trackInfoView.findViewById(
						R.id.description_line);
				TextView descriptionText = 
					(TextView) _trackInfoView.findViewById(
							R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Scroll the view to a stored value
						final ScrollView scrollView = 
							(ScrollView) _trackInfoView.findViewById(
								R.id.scrollview);
						// Posted so the scroll is applied after the dialog's views are laid out;
						// the saved offset is restored only when a description is present.
						if (scrollView != null) {
							scrollView.post(new Runnable() { public void run() {
								// Restore the saved scroll position
								scrollView.scrollTo(0, trackInfoScrollY);
							} });
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// _pendingTrackItem must be set before calling this
			final AudioItem item = _pendingTrackItem;
			if (item != null) {
				// Live streams fetch stream stats from the URI, other items read tags from an
				// asset or a plain file, and each task is kept in _trackInfoTask so cancel and
				// destroy can stop it.
				if (item.getSource().isLiveStream()) {
					_pendingTrackItem = item;
					
					LocalTrackInfoTask trackInfoTask =
						new LocalTrackInfoTask(new Audio76582_StreamStatsLoadedListener(this, item));
					_trackInfoTask = trackInfoTask;
					trackInfoTask.execute(new String[] { item.getUri() });
				} else {
					_pendingTrackItem = item;
					
					TrackInfoCallback listener = new Audio76582_TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask trackInfoTask =
							new AssetTrackInfoTask(listener);
						_trackInfoTask = trackInfoTask;
						try {
							String audioTrackFile = item.getUri();
							// Asset paths are prefixed with the playlist folder, or the fixed
							// folder when no playlist exists; folder F and URI a.mp3 open F/a.mp3.
							String audioTrackFolder = (_playlist != null) ?
								_playlist.getFolder() : "Audio76582/playlist_455231_378700_76582";
							if (audioTrackFolder != null &&
									!"".equals(audioTrackFolder)) {
								audioTrackFile = audioTrackFolder + 
									"/" + 
									audioTrackFile;
							}
							
							trackInfoTask.execute(new AssetFileDescriptor[] {
									this.getAssets().openFd(audioTrackFile) });
						} catch (IOException e) {
							// The file does not exist
							e.printStackTrace();
							// A missing asset clears the task and pending item and posts
							// Audio76582_ShowTrackInfoRunnable, which runs after this callback
							// returns.
							_trackInfoTask = null;
							_pendingTrackItem = null;
							final Handler handler = _handler;
							if (handler != null) {
								handler.post(new Audio76582_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoTask trackInfoTask =
							new FileInfoTask(listener);
						_trackInfoTask = trackInfoTask;
						trackInfoTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Without a pending item the error runnable is posted rather than run inline, so
				// it executes after onPrepareDialog returns.
				final Handler handler = _handler;
				if (handler != null) {
					handler.post(new Audio76582_TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns true when no TelephonyManager is available or the device reports any phone type
	 * other than NONE, so a non-GSM phone also counts.
	 */
	private boolean isGsmPhone() {
		boolean isGsm = false;
		
		TelephonyManager telephonyManager = (TelephonyManager) 
			getSystemService(TELEPHONY_SERVICE);
		
		// Devices without telephony report PHONE_TYPE_NONE
		if (telephonyManager == null || 
				telephonyManager.getPhoneType() != 
					TelephonyManager.PHONE_TYPE_NONE) {
			isGsm = true;
		}
		
		return isGsm;
	}
	
	/**
	 * Checks storage, playlist, index and stream type, then leaves the work to SetRingtoneService
	 * with the item, folder and RingtoneManager type; each failure shows a toast.
	 */
	private void setAsRingtone(int offsetIndex, int ringtoneType) {
		final boolean externalStorageAvailable = 
			Environment.MEDIA_MOUNTED.equals(
					Environment.getExternalStorageState());
    	if (externalStorageAvailable) {
	    	if (_playlist != null) {
				// An out-of-range index yields null and the could-not-get-item toast.
				AudioItem item = (_playlist.isValidIndex(offsetIndex)) ? 
						_playlist.getItem(offsetIndex) : null;
				if (item != null) {
					// Live streams are refused with a toast naming the sound type; for other items
					// notification and alarm sounds go ahead on every device, while TYPE_RINGTONE
					// also needs isGsmPhone.
					if (item.getSource().isLiveStream()) {
						Toast.makeText(
								this, 
								getString(
										R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtoneType)), 
										Toast.LENGTH_LONG).show();
					} else if (isGsmPhone() || ringtoneType != 
							RingtoneManager.TYPE_RINGTONE) {
						// Let the service set the sound
						Intent setRingtoneIntent = new Intent(
								this, 
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", 
								item);
						setRingtoneIntent.putExtra(
								"com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", 
								_playlist.getFolder());
						setRingtoneIntent.putExtra(
								"com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", 
								ringtoneType);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
    	} else {
    		Toast.makeText(
    				this, 
    				getString(
    						R.string.unable_to_set_no_external_storage, 
    						getRingtoneTypeName(ringtoneType)), 
    				Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for the toasts; every caller passes
	 * one of these three, and any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(ringtoneType));
		}
		
		return typeName;
	}
	
	/**
	 * On connection the activity reconciles playlists with the service, possibly adopting the
	 * service's list object, and makes the first-load auto-play decision.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			_audioService = (AudioService) serviceBinder.getService();
			_serviceBound = true;
			// Now that the service can be queried, the bar is sized and the play or pause button
			// chosen.
			updateSeekBar();
			
			// Reflect a paused player in the view
			if (_audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			
			if (_playlist != null && _audioService != null) {
				Playlist serviceList = _audioService.getPlaylist();
				// A non-empty service list of the same playlist replaces _playlist, so activity
				// and service share one object and the adapter is pointed at it; a non-empty list
				// of a different playlist is left alone.
				if (serviceList != null && 
						serviceList.size() != 0) {
					// The service already has a playlist; adopt it
					// when it can replace this one.
					if (_playlist.isSamePlaylist(serviceList)) {
						_playlist = serviceList;
						_audioService.updatePlaylist();
						_audioService.setAutoPlay(false);
						
						// When the _playlist object is replaced,
						// the adapter must be updated with
						// the new _playlist reference.
						PlaylistAdapter adapter = 
							(PlaylistAdapter) Audio76582.this
								.getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// An empty or missing service list receives this screen's playlist.
					_audioService.setPlaylist(_playlist);
					_audioService.updatePlaylist();
					_audioService.setAutoPlay(false);
				}
				
				// Same first-load rule as refreshList: play track 0 if stopped or paused on
				// another list, then never again for this instance.
				if (initialLoad) {
					boolean samePlaylist = _playlist.isSamePlaylist(_audioService.getPlaylist());
					if (_audioService.isStopped() ||
							(_audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			
			// Set the shuffle and repeat mode
			updateModeIndicators();
		}
		
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; _audioService still references the old service.
			_serviceBound = false;
		}
	};
	
	/**
	 * Stores the cache service and selects this screen's cache file on connect; a disconnect
	 * clears the bound flag and the cache task reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.getService();
			_cacheBound = true;
			
			audioCacheService.selectFile(CACHE_FILENAME);
		}
		
		public final void onServiceDisconnected(ComponentName className) {
			_cacheBound = false;
			_cacheTask = null;
		}
	};
	
	// True when the cache service knows a local file for the URL and it exists.
	private boolean cachedFileExists(String url) {
		// A null or empty URL, or no bound cache service, gives false without touching the file
		// system.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}
	
	private void startBlinking() {
		if (_blinkController != null) {
			_blinkController.start();
		}
	}
	
	private void stopBlinking() {
		// Stopping needs the label view, which is then forced visible so a blink that ended in the
		// hidden phase does not leave it hidden.
		if (_blinkController != null && _currentTimeView != null) {
			_blinkController.stop();
			_currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Puts the bar and elapsed label back at zero, looking the bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (_seekBar == null) {
			_seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (_seekBar != null) {
			_seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Shows the spinner in the refresh action, or records the request in startProgressWhenReady
	 * when that menu item does not exist yet.
	 */
	private final void showLoadingIndicator() {
		if (_refreshMenuItem != null) {
			_refreshMenuItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Hides the spinner and drops any pending request for it.
	 */
	private final void hideLoadingIndicator() {
		if (_refreshMenuItem != null) {
			_refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Applies the manager service's results: loaded and expanded lists replace _playlist and are
	 * synced to the player, a failed load falls back to expansion, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded list to the service when it has no
				// playlist or is using this one.
				boolean recoverServicePlaylist = 
					_audioService != null && 
						(_audioService.getPlaylist() == null || 
							_audioService.getPlaylist().isSamePlaylist(_playlist));
				
				// The recover flag above was computed against the old _playlist before it is
				// replaced; repeat and shuffle come from preferences so the loaded list follows
				// the user's saved modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				
				Playlist playlist = 
					Audio76582_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					_playlist = playlist;
					
					_playlist.setRepeatMode(repeatMode);
					_playlist.setPlaylistMode(shuffleMode);
					
					// syncServicePlaylist keeps the player's current track selected in the new
					// list when the service holds the same playlist.
					syncServicePlaylist(_playlist);
					
					refreshList(getListView());
					
					updateModeIndicators();
					
					// The newly loaded list is written back through the manager.
					savePlaylist();
					
					// If the service had no list or was on this playlist, it is handed the new
					// list object.
					if (recoverServicePlaylist) {
						_audioService.setPlaylist(_playlist);
						_audioService.updatePlaylist();
					}
					
					updateSeekBar();
					
					// A player paused on this playlist makes the elapsed time blink again.
					if (_audioService != null && 
							isPlayingThisPlaylist() &&
							_audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
		    	expandPlaylist();
			} else if ("com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				// Show the new playlist in this Activity's list
				boolean playlistChanged = 
					_audioService != null && 
						(_audioService.getPlaylist() == null || 
							_audioService.getPlaylist().isSamePlaylist(_playlist));
				// As for a load, the flag above uses the old _playlist; unlike a load, no save is
				// started here because expandPlaylist asked the manager to save after expanding.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				
				Playlist playlist = 
					Audio76582_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					_playlist = playlist;
					_playlist.setRepeatMode(repeatMode);
					_playlist.setPlaylistMode(shuffleMode);
					
					syncServicePlaylist(_playlist);
					
					refreshList(getListView());
					
					updateModeIndicators();
					
					if (playlistChanged) {
						_audioService.setPlaylist(_playlist);
						_audioService.updatePlaylist();
					}
				}
				
				// The spinner is hidden even when the manager has no playlist to give.
				hideLoadingIndicator();
			} else if ("com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
				// Nothing to update after saving
			} else if ("com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra =
					intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING changes the screen, by hiding the spinner; other statuses
				// are ignored.
				if (statusExtra != null) {
					// Update the user interface if necessary
		    		PlaylistStatus status = 
		    			PlaylistStatus.valueOf(statusExtra);
		    		switch (status) {
		    		case ERROR_EXPANDING:
		    			hideLoadingIndicator();
		    			break;
		    		default:
		    			break;
		    		}
				}
			}
		}
	}
	
	/**
	 * Receives SetRingtoneService results; both actions are registered in onStart but produce no
	 * screen change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public static final String BROADCAST_RINGTONE_SET = 
			"com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET";
		public static final String BROADCAST_ERROR = 
			"com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR";
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results of setting a ringtone need no UI update.
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio76582 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no UI update.
		}
	}
	
	/**
	 * Mirrors the player's broadcasts in the controls, but only while the service plays this
	 * screen's playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
					// The STATE extra must name a PlaybackState constant for valueOf.
					switch (PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button and zeroes the progress.
					case Preparing:
						if (_audioService != null) {
							setTrackTitle(_audioService.getNowPlayingText());
						}
						setPlayPauseVisibility(true);
						stopBlinking();
						if (_seekBar != null) {
							_seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped clears the title unless it already reads no_track, which stays as
					// the empty-player message.
					case Stopped:
						resetSeekBar();
						setPlayPauseVisibility(false);
						stopBlinking();
						if (_statusText != null
								&& !_statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing restarts the one-second seek updates through updateSeekBar.
					case Playing:
						updateSeekBar();
						setPlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						setPlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Rows redraw on every state change so they reflect the new state.
					ListAdapter listAdapter = getListAdapter();
					if (listAdapter != null) {
						((BaseAdapter) listAdapter).notifyDataSetChanged();
					}
				} else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
					if (_seekBar != null) {
						// A missing extra counts as position 0.
						int position = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
						_seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; real text is blanked while the player is
					// stopped unless the title already reads no_track, so stopped with title Song
					// and new text Song gives an empty title.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (_audioService != null && _audioService.getState() == PlaybackState.Stopped
								&& _statusText != null
								&& !_statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update here
				} else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
					// Errors replace the title with the service's message.
					String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (_totalTimeView == null) {
			_totalTimeView = (TextView) 
				findViewById(R.id.time_total);
		}
		if (_totalTimeView != null) {
			_totalTimeView.setText(totalTime);
		}
	}
	
	private void setCurrentTime(String currentTime) {
		// Update visible scrubber label to match the scrubber position
		if (_currentTimeView == null) {
			_currentTimeView = (TextView) 
				findViewById(R.id.time_current);
		}
		if (_currentTimeView != null) {
			_currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * Also records the text in _statusText, which onSaveInstanceState keeps and the receivers
	 * compare with no_track.
	 */
	private void setTrackTitle(String trackTitle) {
		_statusText = trackTitle;
		
		if (_trackTitleView == null) {
			_trackTitleView = (TextView) 
				findViewById(R.id.track_title);
		}
		if (_trackTitleView != null) {
			_trackTitleView.setText(trackTitle);
		}
	}
	
    /**
     * visible marks a state where pause should be offered; pause shows only if that holds and this
     * playlist is the service's, otherwise play shows, so visible true while another playlist
     * plays still shows play.
     */
    private void setPlayPauseVisibility(boolean visible) {
    	boolean isPlaying =
    		visible && isPlayingThisPlaylist(); 
    	
    	if (_playButton == null) {
	    	_playButton = (ImageButton) 
	    		this.findViewById(R.id.play);
    	}
    	if (_playButton != null) {
	 		if (isPlaying) {
	     		_playButton.setVisibility(View.GONE);
	    		} else {
	    			_playButton.setVisibility(View.VISIBLE);
	    		}
    	}
    	
    	if (_pauseButton == null) {
	    	_pauseButton = (ImageButton) 
	    		this.findViewById(R.id.pause);
    	}
    	if (_pauseButton != null) {
	    	if (isPlaying) {
	    		_pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		_pauseButton.setVisibility(View.GONE);
	    	}
    	}
	}

	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView shuffleIndicator = (ImageView) 
    		findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) 
    		findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_indicator_repeat_all));
				break;
			case OFF:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_indicator_repeat_one));
				break;
			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the single Toast is re-texted and shown.
	 */
	private void showToast(String status) {
		if (status != null && status.length() > 0) {
    		if (_statusToast == null) {
    			_statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (_statusToast != null) {
    			_statusToast.setText(status);
    			_statusToast.show();
    		}
		}
	}
	
	/**
	 * Moves the bar and label to the service's position and reposts itself every 1000 ms while
	 * playing; it stops once playback stops or onStop drops the bar reference.
	 */
	private Runnable progressUpdater = new Runnable() { public void run() {
		if (_audioService != null) {
			if (_seekBar != null) {
				int position = _audioService.getPosition();
				// -1 means no position, and the label then shows 0:00.
				if (position != -1) {
					_seekBar.setProgress(position);
					setCurrentTime(
							TimeFormatter.format(position));
				} else {
					_seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
					
				// Update every 1 second
				if (_audioService.isPlaying()) {
					_seekBar.postDelayed(
							progressUpdater, 
							1000L);
				}
			}
		}
	} };
	
	/**
	 * Looks the bar up afresh, disables it unless this playlist is the one playing, and otherwise
	 * sizes it to the track, sets times and title, starts the one-second updates, installs the
	 * seek listener and picks play or pause.
	 */
	private void updateSeekBar() {
		_seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (_seekBar != null) {
			if (_audioService == null || !isPlayingThisPlaylist()) {
				_seekBar.setEnabled(false);
			} else {
				_seekBar.setEnabled(true);
			
				// Without a track the bar is zeroed but stays enabled.
				if (_audioService.hasTrack()) {
					// The bar's range is the track duration, so getPosition values map straight
					// onto it.
					_seekBar.setMax(
							_audioService.getDuration());
					if (_trackTitleView == null) {
						setTrackTitle(_audioService.getNowPlayingText());
					}
					int position = _audioService.getPosition();
					if (position != -1) {
						_seekBar.setProgress(position);
						setCurrentTime(
								TimeFormatter.format(position));
					} else {
						_seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = _audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1) {
						setTotalTime(
								TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					// Update every 1 second
					if (_audioService.isPlaying()) {
						_seekBar.postDelayed(
								progressUpdater, 
								1000L);
					}
				} else {
					_seekBar.setProgress(0);
				}
	
				_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(
							SeekBar seekBar, 
							int progress,
							boolean fromUser) {
						// setProgress calls from the updaters fire this listener with fromUser
						// false and are ignored, so only the user's drags seek.
						if (fromUser) {
							if (_audioService != null) {
								AudioService service = 
									_audioService;
								// A drag while another playlist plays only moves the label.
								if (Audio76582.this.isPlayingThisPlaylist()) {
									// Seek the service
									service.seekTo(progress);
								}
								// Update visible seekbar label to 
								// match the seekbar position
								setCurrentTime(
										TimeFormatter.format(progress));
							}
						}
					}
		
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
		
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Show either the play or the pause button
				// depending on the current playback state.
				setPlayPauseVisibility(_audioService.isPlaying());
			}
		}
	}
	
	/**
	 * Asks the manager to read the saved playlist file, passing maxAge as the MAX_AGE_MILLISECS
	 * extra; PlaylistManagerReceiver handles the loaded or not-loaded result.
	 */
	private void loadPlaylist(long maxAge) {
    	// Start an intent to load the saved playlist (or refresh if necessary)
		Intent managerIntent = 
			new Intent(
					"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.action.LOAD", 
					null, 
					this, 
					Audio76582_PlaylistManager.class);
    	managerIntent.putExtra(
    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", 
    			"Audio76582_playlist.json");
    	managerIntent.putExtra(
    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
    			maxAge);
    	startService(managerIntent);
	}
	
	/**
	 * Saves the current _playlist to the same JSON file loadPlaylist reads; called from onStop and
	 * after each load.
	 */
	private void savePlaylist() {
    	// Start an intent to trigger the service
		Intent managerIntent = 
			new Intent(
					"com.Priroro.NabilAlAwadi.Audio76582.PlaylistManager.action.SAVE", 
					null, 
					this, 
					Audio76582_PlaylistManager.class);
    	managerIntent.putExtra(
    			"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", 
    			"Audio76582_playlist.json");
    	
    	// Hand the playlist to the manager so the service saves it.
		Audio76582_PlaylistManager.setCurrentPlaylist(_playlist);
    	startService(managerIntent);
	}
	
	/**
	 * Cache record file selected when the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio76582_cache.dat";
	
    /**
     * Builds a plain-text ACTION_SEND intent: with a service track it uses the now-playing text
     * plus the URI when shareable, so title X and URI u give listening_to of X followed by a space
     * and u; otherwise the playlist's current item through getShareText; failing both, the app
     * name.
     */
    private Intent createShareIntent() {
    	String currentTrack = "";
		AudioService service = _audioService;
		if (service != null && service.hasTrack()) {
        	String curTrackTitle = service.getNowPlayingText();
        	// The no_track text is never shared as a title.
        	if (curTrackTitle != null &&
        			curTrackTitle.length() > 0 &&
        			!curTrackTitle.equals(
        					getString(R.string.no_track))) {
        		currentTrack = 
        			getString(
						R.string.listening_to, 
						curTrackTitle);
			}
			AudioItem currentItem = 
				service.getCurrentItem();
			if (currentItem != null && currentItem.isUriShareable()) {
				if (currentTrack.length() > 0) {
					currentTrack += " ";
				}
				currentTrack += currentItem.getUri();
			}
		} else if (_playlist != null && _playlist.getCurrentIndex() != -1) {
			AudioItem item = _playlist.getCurrentItem();
			currentTrack = getShareText(item);
		}
    	// A service track with no usable title and an unshareable URI also ends here.
    	if (currentTrack.length() == 0) {
    		currentTrack = 
    			getString(
    					R.string.listening_to, 
    					ThemeHelper.getAppName(this, themeColor));
    	}
    	
    	// Start an intent to share
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(
				Intent.EXTRA_TEXT, 
				currentTrack);
		
		return shareIntent;
    }
    
    /**
     * Builds "title (artist, album, year) url", leaving out empty parts. For example,
     * title "A" with year "B" and a public URL "u" gives "A (B) u". Without a title only the
     * URI is used. The result is always wrapped in listening_to.
     */
    private String getShareText(AudioItem item) {
    	String shareString = "";
    	String title = "";
    	if (item != null) {
    		title = item.getTitle();
    		if (title != null && title.length() > 0) {
    			shareString = title;
	    		boolean hasArtist = false;
	    		String artist = "";
	    		boolean hasAlbum = false;
	    		String album = "";
	    		boolean hasYear = false;
	    		String year = "";
	    		artist = item.getArtist();
	    		if (artist != null && artist.length() > 0) {
	    			hasArtist = true;
	    		}
	    		album = item.getAlbum();
	    		if (album != null && album.length() > 0) {
	    			hasAlbum = true;
	    		}
	    		year = item.getYear();
	    		if (year != null && year.length() > 0) {
	    			hasYear = true;
	    		}
	    		
	    		// With all three parts, title T, artist A, album B and year C give T (A, B, C);
	    		// album and year alone give T (B, C).
	    		if (hasArtist || hasAlbum || hasYear) {
	    			shareString += " (";
	    			
	    			if (hasArtist) {
	    				shareString += artist;
	    				if (hasAlbum) {
	    					shareString += ", " + album;
	    				}
	    				if (hasYear) {
	    					shareString += ", " + year;
	    				}
	    			} else if (hasAlbum) {
	    				shareString += album;
	    				if (hasYear) {
	    					shareString += ", " + year;
	    				}
	    			} else if (hasYear) {
	    				shareString += year;
	    			}
	    			
	    			shareString += ")";
	    		}
	    		if (item.isUriShareable()) {
	    			if (shareString.length() > 0) {
	    				shareString += " ";
	    			}
	    			shareString += item.getUri();
	    		}
    		} else {
        		// Without a title the URI is used even when it is not marked shareable.
        		String publishedURL = item.getUri();
        		if (publishedURL != null &&
        				publishedURL.length() > 0) {
        			shareString += item.getUri();
        		}
    		}
    	}
    	
    	return getString(R.string.listening_to, shareString);
    }

	/**
	 * Dispatches control taps by view id; play, pause and stop go to the service as intents, while
	 * prev and next reach the service only when it plays this playlist and otherwise just move
	 * this list's cursor and redraw.
	 */
	public final void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			
			if (viewId == R.id.play) {
				// Replay this song, or start this playlist again
				if (_audioService != null) {
					// Play always hands this screen's playlist to the service and plays its
					// current index, 0 when there is no playlist.
					_audioService.setPlaylist(_playlist);
					_audioService.updatePlaylist();
		     		Intent startIntent = new Intent(
		     				_audioService.getPlayAction(), 
		    				null, 
		    				this, 
		    				_audioService.getClass());
		     		startIntent.putExtra(
		     				"com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", 
							(_playlist == null) ? 0 : _playlist.getCurrentIndex());
		     		startIntent.putExtra(
		     				"com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 
		     				0);
		     		startService(startIntent);
				}
			} else if (viewId == R.id.pause) {
				if (_audioService != null) {
					Intent startIntent = new Intent(
							_audioService.getPauseAction(), 
							null, 
							this, 
							_audioService.getClass());
					startService(startIntent);
				}
			} else if (viewId == R.id.stop) {
				if (_audioService != null) {
					Intent startIntent = new Intent(
							_audioService.getStopAction(), 
							null, 
							this, 
							_audioService.getClass());
					startService(startIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent startIntent = new Intent(
							_audioService.getRewindAction(), 
							null, 
							this, 
							_audioService.getClass());
					startService(startIntent);
				} else if (_playlist != null) {
					_playlist.previous();
					ListAdapter listAdapter = this.getListAdapter();
					if (listAdapter != null) {
						((BaseAdapter) listAdapter).notifyDataSetChanged();							
					}					
				} else {
					Toast.makeText(
							Audio76582.this, 
							getString(R.string.error_no_playlist), 
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent startIntent = new Intent(
							_audioService.getSkipAction(), 
							null, 
							this, 
							_audioService.getClass());
					startService(startIntent);
				} else if (_playlist != null) { 
					_playlist.next(AdvanceReason.MANUAL);
					ListAdapter listAdapter = this.getListAdapter();
					if (listAdapter != null) {
						((BaseAdapter) listAdapter).notifyDataSetChanged();							
					}
				} else {
					Toast.makeText(
							Audio76582.this, 
							getString(R.string.error_no_playlist), 
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two modes and toasts the new one.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(
							PlaylistMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							PlaylistMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
				// mode.
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(
							RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}
}
