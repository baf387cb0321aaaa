/*
 * Shows a playlist of audio tracks as a list and drives their playback through a bound
 * AudioService, sharing one Playlist object with the service when the two describe the same list.
 * The playlist is built directly from string-array resources, or, when those resources mark it
 * expandable, it is loaded or expanded by the Audio60047_PlaylistManager service. That service
 * hands the result back through its static loaded-playlist slot and a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. Playback state flows back through broadcasts caught by
 * AudioServiceReceiver, which updates the seek bar, time labels, play/pause buttons and the pause
 * blinker. Shuffle and repeat modes live in a named preferences file and are reapplied to each
 * playlist taken from the manager. The list scroll position is kept in the activity's own
 * preferences.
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
import android.text.format.DateUtils;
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

import com.Priroro.NabilAlAwadi.CacheItem.CacheState;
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
 * Activity that shows a playlist of audio tracks and controls their playback
 * through an <code>AudioService</code>.
 */
public class Audio60047 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Named preferences file that holds the repeat and shuffle settings. The list position is kept
	 * apart from it, in the activity's own getPreferences file, by savePosition and setupList.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.Priroro.NabilAlAwadi.AudioActivity";
	/**
	 * The keys store the enum's name() string; getRepeatMode and getShuffleMode read it back with
	 * valueOf, so renaming an enum constant invalidates stored values.
	 */
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * File name handed to the cache service through selectFile as soon as the cache connection
	 * reports it is connected.
	 */
	private static final String CACHE_FILENAME = "Audio60047_cache.dat";

	/**
	 * Ids passed to showDialog: the finished track-info dialog and the indeterminate progress
	 * dialog shown while its metadata loads. Id 0 is also handled in onCreateDialog, through
	 * DialogFactory.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

	/**
	 * Static, so every instance of this screen reads its action bar setting through the same
	 * helper.
	 */
	private static ThemeHelper.ActionBarHelper actionBarStyle = new ThemeHelper.ActionBarHelper();

	/**
	 * The current color scheme, or -1 if it has not been determined yet.
	 */
	int accentColor = -1;

	/**
	 * The playlist to use.
	 */
	private Playlist playlist;

	/**
	 * True only on a launch without saved state, until setupList or onServiceConnected (whichever
	 * finds both a playlist and a service) decides whether to auto-play track 0 and clears it.
	 */
	private boolean initialLaunch;

	/**
	 * Indicates the type of player to use.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Whether the playlist is loaded and expanded by the playlist manager
	 * service.
	 */
	private boolean playlistExpandable;

	/**
	 * Saved list view state.
	 */
	private Parcelable listState;

	/**
	 * Indicates the menu item that shows a progress indicator.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * startProgressWhenReady records a spinner request made before the refresh menu item existed,
	 * and onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item is
	 * kept at all. Both flags go into the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Added to a list row position to get the playlist index. It stays 0 in this class, so row n
	 * maps to track n.
	 */
	private int listOffset;

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Last text put in the title view, kept so it can be saved and restored across recreation.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast statusToast = null;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean retainingInstance;
	private CacheSyncTask cacheSyncTask;
	private CacheTask cacheObserver;

	private AudioService audioService;
	/**
	 * serviceBinding stops a second bindService while one is pending. serviceBound is set only by
	 * onServiceConnected, and onStop unbinds only when it is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Indicates whether to show a dialog containing information about the
	 * currently selected track.
	 */
	boolean showingTrackInfo;

	/**
	 * Track-info dialog state: the inflated view, its scroll offset, the running loader, the item
	 * being looked up and the loaded tag strings. All but the view and the loader go into the
	 * saved state so the dialog can be rebuilt after recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	TrackInfoTask trackInfoLoader;
	AudioItem pendingTrackItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Visibility to apply on the blinker's next tick. Each tick flips it, so the current-time
	 * label alternates between shown and hidden while the service is paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Ticks are ignored until setCurrentTime has found the label.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Main-thread handler used by onPrepareDialog to post dialog cleanup runnables, so they run
	 * after preparation has returned.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		// The UI is built and saved state restored before the playlist source is chosen. The
		// playlist then comes straight from resources, from the playlist manager's cache or
		// expansion, or from a manager job already running.
		super.onCreate(savedState);

		setContentView(R.layout.audio_list);

		ViewStub stub_music_controls = (ViewStub)findViewById(R.id.music_controls);
		if (stub_music_controls != null)
		{
			// The stub is replaced by the controls layout, and its root gets no id, so the
			// controls are found below by their own ids.
			stub_music_controls.setLayoutResource(R.layout.music_controls);
			stub_music_controls.setInflatedId(View.NO_ID);

			View layout = stub_music_controls.inflate();

			if (layout == null)
			{
				// If inflation produced nothing, the stub is hidden so it takes no space.
				stub_music_controls.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitleText = (TextView)layout.findViewById(R.id.track_title);
				if (trackTitleText != null)
				{
					// An unparsable color string throws IllegalArgumentException. It is ignored,
					// so the title keeps the layout's text color.
					try
					{
						int textColor;

						textColor = ColorParser.parse("#bebebe");
						trackTitleText.setTextColor(textColor);
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}

		// Play and pause are kept in fields because updatePlayButtons later swaps their
		// visibility; the other controls only need this activity as their click listener.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		View indicator_shuffle_box = findViewById(R.id.indicator_shuffle_box);
		if (indicator_shuffle_box != null)
		{
			indicator_shuffle_box.setOnClickListener(this);
		}
		View indicator_repeat_box = findViewById(R.id.indicator_repeat_box);
		if (indicator_repeat_box != null)
		{
			indicator_repeat_box.setOnClickListener(this);
		}
		
		// The theme id is looked up only while the field still holds its -1 default.
		if (accentColor == -1)
		{
			accentColor = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// The action bar is set up with the style stored under the "list" setting, then tinted
			// with the current accent color.
			ThemeHelper.setupActionBar(actionBar, false, actionBarStyle.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, accentColor);
		}

		ListView listView = getListView();
		// Long-pressing a row opens the track menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// Load background image.
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		// The background image is loaded only when the layout contains the view; onDestroy
		// releases its drawables.
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, this.getResources(), R.drawable.audio60047_background_image);
		}

		// True if the UI will be showing a dialog containing the track info.
		boolean restoringTrackInfo;

		if (savedState != null)
		{
			// Restoration happens only when the activity is recreated; a fresh launch goes to the
			// else branch.
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

			pendingTrackItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a lookup was in flight (its item was saved)
			// or when the finished dialog itself was open.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			// The saved now-playing text is shown at once, so the title is not blank until the
			// service next reports.
			statusText = savedState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Only a launch with no saved state may auto-play track 0.
		initialLaunch = savedState == null;

		// When the manager is idle, this activity starts the work itself. When the manager is
		// already loading or expanding, the result will arrive as a broadcast, so only the flags
		// and spinner are set up here.
		if (!Audio60047_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Try to load the playlist from resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60047_track_types, R.array.Audio60047_track_files);
			// Expandable playlists show the refresh action and are loaded through the manager
			// service rather than built here.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long cacheTimeout;

				// Accept a cached playlist of up to one day old, unless track
				// info is being restored.
				if ((!showingTrackInfo && !restoringTrackInfo))
				{
					// Without track info being restored, a cached playlist up to DAY_IN_MILLIS
					// (86,400,000 ms) old is accepted; while track info is being restored, the
					// timeout passed is 0.
					cacheTimeout = DateUtils.DAY_IN_MILLIS * 1;
				}
				else
				{
					cacheTimeout = 0;
				}

				// Load and expand playlist on background service.
				loadPlaylist(cacheTimeout);
			}
			else
			{
				// Create the playlist and set the list adapter.
				playlist = new Playlist.PlaylistExpander(this).setFolder("Audio60047/playlist_455231_378700_60047").setResources(this, R.array.Audio60047_track_files, R.array.Audio60047_track_titles, R.array.Audio60047_track_descriptions, R.array.Audio60047_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

				// The resource-built playlist exists right away, so the adapter can be attached
				// immediately instead of waiting for a broadcast.
				setupList(listView);
			}
		}
		else
		{
			// On a fresh launch there are no saved flags, so they are recomputed from resources;
			// after recreation they already came from the bundle.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio60047_track_types, R.array.Audio60047_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion gets its spinner now, or once the menu exists if the refresh
			// item is not there yet.
			if (Audio60047_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AnalyticsTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		WindowHelper.apply(this);

		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The rotation is recorded only when a default display is returned.
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		AnalyticsTracker.onStart(this);

		// The action bar tint is reapplied on every start, not only in onCreate.
		ThemeHelper.updateActionBar(this.getSupportActionBar(), accentColor);
		
		// The default play mode is read again on every start.
		playbackType = PodcastPreferences.getDefaultPlayMode(this);

		// Create the service connection (only when not bound or binding).
		if (!serviceBound && !serviceBinding)
		{
			Intent intent;

			// Marked before the call so that another onStart or playTrack does not bind a second
			// time while the connection is pending.
			serviceBinding = true;

			// Create the audio service intent.
			intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the audio service receiver (only once).
		if (audioServiceReceiver == null)
		{
			// The receivers are registered here and unregistered in onStop. onStop also nulls the
			// fields, so each start registers fresh ones and each stop has exactly one
			// registration to undo.
			IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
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

		// Create the ringtone service receiver (only once).
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create the playlist manager receiver (only once).
		if (playlistReceiver == null)
		{
			// One filter covers every outcome the playlist manager reports;
			// PlaylistManagerReceiver dispatches on the action.
			IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the seek bar with the current service reference. Without a service it just
		// disables the bar, and onServiceConnected repeats the refresh once bound.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists need work on restart: an expanded playlist is expanded
		// again, and a saved one is reloaded, accepting a copy up to a day old.
		if (playlistExpandable)
		{
			AnalyticsTracker.onRestart();

			PlaylistStatus status = Audio60047_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the saved playlist, accepting a cached copy of up to one
				// day old.
				long cacheTimeout;

				cacheTimeout = DateUtils.DAY_IN_MILLIS * 1;
				loadPlaylist(cacheTimeout);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// listState is filled by onRestoreInstanceState or onSaveInstanceState and applied once
		// here. It is then dropped so a later resume does not jump back to it.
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

	@Override
	protected void onPause()
	{
		AnalyticsTracker.onPause(this);

		super.onPause();

		// Each pause writes the scroll position and playback index, which setupList reads back
		// when it next attaches the list.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// The playlist is handed to the manager to be saved, unless the manager is already
			// saving or expanding it.
			if (!Audio60047_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			// A running cache sync is cancelled and dropped, so no background pass outlives the
			// stopped screen.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens only once the connection completed; both flags are reset so the next
		// onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these cached views makes the next updateSeekBar and setTrackTitle look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner and also any deferred spinner request.
		hideRefreshIndicator();

		AnalyticsTracker.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		AnalyticsTracker.onDestroy(this);

		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinker.stop();

		// A lookup still running is cancelled, so its result never reaches a destroyed activity.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;

		// The background drawables are detached before the view reference is dropped.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// The list state is stored in the bundle and also kept in the field, so onResume can still
		// apply it if the instance survives.
		listState = getListView().onSaveInstanceState();
		savedState.putParcelable("listState", listState);

		// The key is written only while a lookup is pending; onCreate reads a missing key as no
		// lookup.
		if (pendingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is left out and onCreate restores it as 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		// The spinner and refresh flags are saved so the refresh action and its spinner reappear
		// after recreation.
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);

		listState = savedState.getParcelable("listState");
	}

	/**
	 * Starts the playlist manager service to expand the playlist in the
	 * background.
	 */
	private void expandPlaylist()
	{
		Intent intent;

		// The expander is built without track resources; it carries only the folder, modes and
		// owner. It is parked in the manager's static slot before the service is started with the
		// resource ids it needs to fill it.
		intent = new Intent("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio60047_PlaylistManager.class);

		Playlist newPlaylist = new Playlist.PlaylistExpander(this).setFolder("Audio60047/playlist_455231_378700_60047").setLoadMode(Playlist.LoadMode.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null)
		{
			Audio60047_PlaylistManager.setLoadedPlaylist(newPlaylist);

			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60047_track_files);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60047_track_titles);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60047_track_descriptions);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60047_track_types);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio60047_playlist.json");
			// The manager is asked to save the result itself once expansion finishes.
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
			// PlaylistManagerReceiver.
			showRefreshIndicator();
		}
		else
		{
			// When nothing could be built, the user is told and the list is attached with whatever
			// playlist the activity already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
	}

	/**
	 * Sets up the list adapter and makes sure the saved position is restored.
	 * 
	 * @param listView
	 */
	private void setupList(ListView listView)
	{
		SharedPreferences settings;

		if (listView != null)
		{
			// The first call creates the adapter. Later calls, such as after a reload, only swap
			// in the new playlist, so the list keeps its view state.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60047));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restores the first visible row and its pixel offset written by savePosition; the
			// defaults of 0 and 0 put the list at its top.
			settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Auto-play is decided here or in onServiceConnected, whichever first finds both the
			// playlist and the service. Clearing initialLaunch stops it from running a second
			// time.
			if (initialLaunch && playlist != null && audioService != null)
			{
				boolean currentList;

				Playlist servicePlaylist = audioService.getPlaylist();
				// For example, with the service stopped, track 0 plays. Paused on this same
				// playlist, it is left alone so the user can resume. Paused on another playlist,
				// track 0 replaces it.
				currentList = playlist.isSamePlaylist(servicePlaylist);

				// Start track 0 if the service is stopped, or paused on a different
				// playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !currentList))
				{
					// Play the first track when the activity is first
					// launched.
					playTrack(0);
				}

				initialLaunch = false;
			}
		}
	}

	/**
	 * Sets the playlist to use and starts playing the specified track.
	 * 
	 * @param trackIndex
	 *            The index of the track to start playing.
	 */
	private void playTrack(int trackIndex)
	{
		AudioItem track;

		// The current index is set first, so the playlist handed to the service already points at
		// the chosen track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is read through the list adapter, so an adapter must already be set. A null
		// item or an unbound service leaves only the index change.
		track = (AudioItem)getListAdapter().getItem(trackIndex);
		if (track != null && audioService != null)
		{
			Intent intent;

			// The service gets this playlist, refreshes from it and has auto-play off before the
			// play intent names the exact track index.
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Nulling the cached title view makes updateSeekBar fetch the new now-playing text
			// from the service.
			trackTitleView = null;

			// Without a connection, binding with the same intent lets onServiceConnected refresh
			// the seek bar later; with one, it is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View listItem, int listIdx, long itemId)
	{
		int trackIndex;

		// The row position plus the offset gives the playlist index; a negative result is ignored.
		trackIndex = listOffset + listIdx;
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}

		super.onListItemClick(listView, listItem, listIdx, itemId);
	}

	/**
	 * Sets the current repeat mode for the audio service and the playlist. It
	 * also saves the mode in settings and provides the ImageView showing the
	 * repeat mode with the correct artwork.
	 * 
	 * @param mode
	 *            The new repeat mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		SharedPreferences settings;

		// The mode is applied to the service and to the activity playlist separately, since the
		// service may be holding a different playlist.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		// Save the current repeat mode in settings.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Stored by enum name so getRepeatMode can restore it on the next launch and
		// onPrepareOptionsMenu can check the right item.
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Only indicator taps pass a message; menu selections pass null and show no toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the current shuffle mode for the audio service and the playlist. It
	 * also saves the mode in settings and provides the ImageView showing the
	 * shuffle mode with the correct artwork.
	 * 
	 * @param mode
	 *            The new shuffle mode.
	 */
	private void setShuffleMode(PlaylistMode mode, String message)
	{
		SharedPreferences settings;
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			// The activity playlist is reshuffled every time SHUFFLE is chosen, even if shuffle
			// was already on.
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		// The service playlist gets the same mode. It is shuffled again only when hasSameOrder
		// reports a different order from the activity playlist, so a list already in that order is
		// left alone.
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);

			if (mode == PlaylistMode.SHUFFLE)
			{
				boolean sameTracks;

				sameTracks = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!sameTracks)
				{
					// Shuffle the service playlist.
					servicePlaylist.shuffle();
				}
			}
		}

		// The rows show the playlist's new order
		BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
		// The rows are redrawn to show the playlist's new order.
		if (baseAdapter != null)
		{
			baseAdapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);

		// Save mode in settings.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Returns the current repeat mode of the playlist.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences settings;
		RepeatMode mode = null;

		// Try to retrieve the current repeat mode.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			// The stored name is read with OFF as the default. valueOf throws
			// IllegalArgumentException for a name that is not a RepeatMode constant.
			String repeatMode = settings.getString(PREFERENCE_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(repeatMode);
		}

		// Check the activity playlist.
		if (mode == null)
		{
			// The playlist, then the service, then OFF are consulted only when no preferences
			// object was returned.
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Returns the current playlist mode of the playlist.
	 */
	private PlaylistMode getShuffleMode()
	{
		SharedPreferences settings;
		PlaylistMode mode = null;

		// Try to retrieve the current playlist mode.
		settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			// Same scheme as getRepeatMode, with SEQUENTIAL as the default name and the final
			// fallback.
			String playlistMode = settings.getString(PREFERENCE_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(playlistMode);
		}

		// Check the activity playlist.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the list position.
	 */
	private void savePosition()
	{
		SharedPreferences settings;
		ListView listView;
		int listIndex;
		View view;
		int listTop;

		listView = getListView();
		// The first visible row and how far its top sits from the list top are saved. For example,
		// row 12 scrolled 30 px up gives listIndex 12 and listTop -30. An empty list gives a top
		// of 0.
		listIndex = listView.getFirstVisiblePosition();
		view = listView.getChildAt(0);
		listTop = (view == null) ? 0 : view.getTop();

		// Save the first visible item and its position.
		settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				// With a playlist, its player state name and current index are stored next to the
				// scroll position.
				if (playlist != null)
				{
					String state = playlist.getPlayerState().name();
					editor.putString("playerState", state);
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Initializes the action bar menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ShareActionProvider shareActionProvider;
		MenuInflater inflater;
		MenuItem shareMenuItem;

		inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			// The share item is wired to a provider that records history in its own file and
			// starts with an intent for what is playing now.
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The intent is built once, when the menu is created, so it reflects the track
					// playing at that moment.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable playlists. A spinner requested before this
		// point is shown now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			// Clearing the field makes later spinner requests be deferred instead of touching a
			// removed item.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the correct menu items when the options menu is about to be
	 * opened.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				int menuId;

				// Fix the checked state of the shuffle sub menu.
				menuId = getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int menuId;

				// Fix the checked state of the repeat sub menu.
				RepeatMode repeatMode = getRepeatMode();
				// Each repeat mode checks its own item; unknown modes fall back to the "off" item.
				switch (repeatMode)
				{
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}

				menuItem = subMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles action bar item clicks.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();
		boolean handled = false;

		switch (menuId)
		{
		case R.id.stop:
			// The stop action is sent to the service only when a service reference exists; the
			// item counts as handled either way.
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		case R.id.refresh:
			// The position is saved first so setupList can restore it when the expanded playlist
			// arrives.
			savePosition();
			expandPlaylist();
			handled = true;
			break;

		// The shuffle cases leave handled false, so after switching mode the item is also offered
		// to ThemeHelper.handleMenuItem and then the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists; otherwise they fall
			// through to the theme helper and superclass.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;
		}

		// Items not handled above are offered first to ThemeHelper, then to the superclass.
		if (!handled)
		{
			if (ThemeHelper.handleMenuItem(this, item))
			{
				handled = true;
			}
			else
			{
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * @return True if the playlist is currently active.
	 */
	private boolean isPlaylistActive()
	{
		boolean active;

		// Needs both references; true only when isSamePlaylist matches. Broadcast handling, the
		// seek bar and the prev/next buttons all depend on this check.
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist;

			servicePlaylist = audioService.getPlaylist();
			active = playlist.isSamePlaylist(servicePlaylist);
		}
		else
		{
			active = false;
		}

		return active;
	}

	/**
	 * Checks the requirements to build a context menu and adds the items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// The group id selects the action and the item id carries the row position, which
		// onContextItemSelected turns back into a track index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackIndex = info.position + listOffset;
		// An out-of-range index leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());

				// The track-info entry is offered only when the item itself is available.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a device that can take calls, per hasTelephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Performs the appropriate action when a context menu item is selected.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean handled = false;
		int index = menuItem.getItemId();
		int trackIndex;

		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (index != -1)
		{
			trackIndex = listOffset + index;
			switch (menuItem.getGroupId())
			{
			// Groups 1 to 3 map to the RingtoneManager ringtone, notification and alarm types.
			// They count as handled even when the matching option is turned off.
			case 1:
				if (ringtoneEnabled)
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled)
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled)
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (contextShareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null)
						{
							// Create the sharing intent.
							String shareText = buildShareText(item);
							// An empty share text falls back to the listening_to string filled
							// with the app name.
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// The share is started only when an item was found; otherwise the user already
					// saw a toast.
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						item.getSource().isLiveStream();
						// The item is only stored as pending before the progress dialog is shown;
						// onPrepareDialog starts the actual lookup.
						pendingTrackItem = item;
						showDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						if (item.isDownloadable() && !item.getSource().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.getUri(), false, true);
							}
							else
							{
								Intent intent;

								intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						if (item.isDownloadable() && !item.getSource().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.getUri(), false, false);
							}
							else
							{
								Intent intent;

								intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				handled = true;
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				handled = true;
				break;
			case 14:
				playTrack(trackIndex);
				handled = true;
				break;
			case 15:
				playTrack(trackIndex);
				handled = true;
				break;
			case 16:
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaylistActive = (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex));

					if (isPlaylistActive)
					{
						Intent intent;

						audioService.updatePlaylist();
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaylistActive = (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex));

					if (isPlaylistActive)
					{
						Intent intent;

						audioService.updatePlaylist();
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean notifyDataSetChanged = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaylistActive = (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackIndex));

					if (isPlaylistActive)
					{
						// Seek to the beginning of the track.
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							String uri;

							uri = playlist.getUri(trackIndex);
							audioCacheService.setProgress(uri, 0);
						}

						notifyDataSetChanged = true;
					}
					else if (audioCacheService != null)
					{
						String uri;

						uri = playlist.getUri(trackIndex);
						audioCacheService.setProgress(uri, 0);

						notifyDataSetChanged = true;
					}

					if (notifyDataSetChanged)
					{
						BaseAdapter baseAdapter;

						// Notify the adapter of the reset.
						baseAdapter = (BaseAdapter)getListAdapter();
						if (baseAdapter != null)
						{
							baseAdapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.getUri());
						}
						else
						{
							Intent intent;

							intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				// Unknown group ids go to the superclass.
				return super.onContextItemSelected(menuItem);
			}
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Builds the requested dialog.
	 * 
	 * @param dialogId
	 *            The identifier of the dialog to create.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId)
	{
		LayoutInflater inflater;
		Dialog dialog;

		switch (dialogId)
		{
		case 0:
			// Dialog id 0 is built entirely by DialogFactory.
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill its fields and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
					// reopened after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_PROGRESS_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling acts only while a loader runs. It stops the loader, forgets the item and
			// removes the dialog, so the next showDialog builds a fresh one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// User cancelled the dialog. Clean up and dismiss it.
					if (trackInfoLoader != null)
					{
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;

						removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	}

	/**
	 * Modifies dialog layouts before they are shown.
	 * 
	 * @param dialogId
	 *            Identifier of the dialog to prepare.
	 * @param dialog
	 *            The dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO)
		{
			// The info dialog is filled from the trackInfo strings, and only while
			// showingTrackInfo is set.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title;

				title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					// A missing or empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title.setText(trackInfoTitle);
					}
					else
					{
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				// Fetch all the views.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				// Each field follows one rule: a non-empty string shows its heading, divider and
				// text, and otherwise all three are GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Assign the description.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout. ScrollView.scrollTo clamps
							// to content size, which is not yet measured at this point.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == DIALOG_PROGRESS_TRACK_INFO)
		{
			// Each preparation of the progress dialog starts a lookup for pendingTrackItem. Live
			// streams read stream metadata, assets open a descriptor from the package, and
			// anything else reads a file by URI.
			AudioItem item = pendingTrackItem;

			if (item != null)
			{
				if (item.getSource().isLiveStream())
				{
					StreamMetadataHandler completeListener;
					LocalTrackInfoTask task;

					// Keep track of the item until the operation is finished.
					pendingTrackItem = item;
					completeListener = new StreamMetadataHandler(this, item);

					task = new LocalTrackInfoTask(completeListener);
					// The loader is kept so a cancelled dialog or onDestroy can stop it.
					trackInfoLoader = task;
					task.execute(item.getUri());
				}
				else
				{
					final TrackInfoCallback completeListener;

					// Keep track of the item until the operation is finished.
					pendingTrackItem = item;
					completeListener = new TrackTagsHandler(this, item);

					if (item.isAsset())
					{
						// Create an asset-based loader task.
						AssetTrackInfoTask task = new AssetTrackInfoTask(completeListener);
						trackInfoLoader = task;
						try
						{
							AssetFileDescriptor descriptor;
							String filename;

							// Get the file from the assets folder in the .apk.
							filename = item.getUri();
							// For example, folder "a/b" with URI "x.mp3" opens "a/b/x.mp3"; a null
							// or empty folder opens the URI as given.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}
							descriptor = getAssets().openFd(filename);
							task.execute(descriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// When the asset cannot be opened, the lookup state is cleared and the
							// cleanup runnable is posted so it runs after preparation returns.
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new ClearTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Create a file-based loader task.
						FileInfoTask task = new FileInfoTask(completeListener);
						trackInfoLoader = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no pending item there is nothing to load; the dialog is dismissed and the user
				// told after preparation returns.
				if (handler != null)
				{
					// The error runnable is posted rather than run here, so it acts after
					// preparation has returned.
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks whether the device supports calling. This is used to determine
	 * whether to show the "Set as ringtone" menu and, if it is selected,
	 * whether to allow the ringtone to be set.
	 * 
	 * @return True if there is no telephony manager or the device has a phone
	 *         type other than none.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony;
		TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony. Only a manager reporting
		// PHONE_TYPE_NONE returns false, which hides and refuses the ringtone option.
		hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasTelephony;
	}

	/**
	 * Sets the specified audio track as ringtone, notification or alarm sound.
	 * 
	 * @param index
	 *            Zero-based index of the track to use.
	 */
	private void setRingtone(int index, int type)
	{
		String state;
		boolean haveExternalStorage;

		// The checks run in order: mounted external storage, a playlist, a valid item, not a live
		// stream, and for the ringtone type a telephony-capable device. Only then is
		// SetRingtoneService started.
		state = Environment.getExternalStorageState();
		haveExternalStorage = Environment.MEDIA_MOUNTED.equals(state);
		if (haveExternalStorage)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.getSource().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Converts a RingtoneManager ringtone type to its name.
	 */
	private String getRingtoneTypeName(int type)
	{
		String description;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			description = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			description = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			description = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types used by this screen have names; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return description;
	}

	/**
	 * Creates the appropriate share text and attaches it in an implicit intent.
	 * 
	 * @return Intent containing the shared text.
	 */
	private Intent createShareIntent()
	{
		String shareText = "";
		AudioItem item = null;

		// A bound service with a track takes priority over the playlist's current item, and the
		// app-name text is the last resort.
		if (audioService != null && audioService.hasTrack())
		{
			String text = audioService.getNowPlayingText();
			// Now-playing text equal to the no_track string is not shared. For example, "Song"
			// becomes listening_to with "Song", followed by a space and the URI when it is
			// shareable.
			if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to, text);
			}

			item = audioService.getCurrentItem();
			if (item != null && item.isUriShareable())
			{
				if (shareText.length() > 0)
				{
					shareText += " ";
				}
				shareText += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			// Without a service track, the playlist's current item is used, but only when an index
			// is set.
			shareText = buildShareText(playlist.getCurrentItem());
		}

		if (shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Builds sharing text from the listening_to string with
	 * "title (album, artist, year) URL" filled in, or the URL alone when the
	 * item has no title.
	 * 
	 * @param item
	 *            The item to share.
	 * @return Sharing text to use for the item.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareText = "";

		if (item != null)
		{
			String text = item.getTitle();
			if (text != null && text.length() > 0)
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				shareText = text;
				// The parenthesis lists whichever of album, artist and year are non-empty, in that
				// order, separated by commas. For example, title "Song" with album "A" and artist
				// "B" gives "Song (A, B)", and artist "B" alone gives "Song (B)".
				if (hasAlbum || hasArtist || hasYear)
				{
					shareText += " (";
					if (hasAlbum)
					{
						shareText += album;
						if (hasArtist)
						{
							shareText += ", " + artist;
						}
						if (hasYear)
						{
							shareText += ", " + year;
						}
					}
					else if (hasArtist)
					{
						shareText += artist;
						if (hasYear)
						{
							shareText += ", " + year;
						}
					}
					else if (hasYear)
					{
						shareText += year;
					}
					shareText += ")";
				}

				// Shareable URIs are appended after a space.
				if (item.isUriShareable())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += item.getUri();
				}
			}
			else
			{
				// Without a title, the non-empty URI alone is used.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					shareText = item.getUri();
				}
			}
		}

		// Whatever was built, even an empty string, is wrapped in the listening_to format.
		shareText = getString(R.string.listening_to, shareText);

		return shareText;
	}

	/**
	 * Handles button clicks.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Start playing the current track.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);

					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop are sent even when another playlist is active in the service.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While this playlist is active, the service rewinds. Otherwise only the local
				// current index moves back and the rows are redrawn to mark it.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					BaseAdapter baseAdapter;

					playlist.previous();

					baseAdapter = (BaseAdapter)getListAdapter();
					if (baseAdapter != null)
					{
						baseAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					// Same split as prev: the service skips, or the local index advances with a
					// MANUAL reason.
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					BaseAdapter baseAdapter;

					playlist.next(AdvanceReason.MANUAL);

					baseAdapter = (BaseAdapter)getListAdapter();
					if (baseAdapter != null)
					{
						baseAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlaylistMode mode = getShuffleMode();

				// The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
				// new state.
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode mode = getRepeatMode();

				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
				switch (mode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Shows the progress indicator in the action bar.
	 */
	private void showRefreshIndicator()
	{
		// Without the menu item yet, the request is only recorded; onCreateOptionsMenu shows the
		// spinner once the item exists.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides the progress indicator in the action bar.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// Any deferred request is dropped too, so a menu created later does not start a spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Shows the current progress position and updates the state of the controls
	 * surrounding the seek bar.
	 */
	private void updateSeekBar()
	{
		// The bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only when a service exists and is playing this playlist;
			// otherwise it is disabled and left as it is.
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int position;

					// The bar's range is the track duration, so progress values are positions in
					// the same units the service reports.
					seekBar.setMax(audioService.getDuration());

					// The title is fetched only when the cached view is null, which playTrack and
					// onStop arrange by clearing it.
					if (trackTitleView == null)
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					position = audioService.getPosition();
					// A position of -1 shows as 0:00 with an empty bar, and a duration of -1
					// likewise shows as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					if (position != -1)
					{
						setTotalTime(TimeFormatter.format(position));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Keep tracking the playback position while the player is
					// playing.
					if (audioService.isPlaying())
					{
						// While playing, polling starts one second from now; see progressRunnable.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// With no track loaded, the bar is enabled but empty.
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. User drags seek only while this playlist
				// is active, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							// User moved the seek bar's "thumb". Move the
							// playback position.
							if (audioService != null)
							{
								if (isPlaylistActive())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});

				// The buttons are refreshed only on the enabled path; a disabled bar leaves them
				// as they are.
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Used by a seek bar to show the current progress position.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Each run updates the bar and label once, then posts itself one second later while
			// the service reports playing. Polling therefore stops on pause or stop and is
			// restarted by updateSeekBar.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position;

					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Loads a playlist using the playlist manager service.
	 * 
	 * @param milliSecs
	 *            Maximum age of the cached playlist, in milliseconds.
	 */
	private void loadPlaylist(long milliSecs)
	{
		// The manager is told which JSON file to read and the oldest cached copy it may accept, in
		// milliseconds.
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.action.LOAD", null, this, Audio60047_PlaylistManager.class);

		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio60047_playlist.json");
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);

		startService(intent);
	}

	/**
	 * Saves the currently active playlist to cache.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.action.SAVE", null, this, Audio60047_PlaylistManager.class);

		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio60047_playlist.json");

		// Hand the current playlist to the playlist manager.
		Audio60047_PlaylistManager.setLoadedPlaylist(playlist);

		// The playlist is placed in the manager's static slot before the service starts, so the
		// SAVE action finds it there.
		startService(intent);
	}

	/**
	 * Gives the specified playlist to the audio service. If the service's
	 * playlist is the current one, the index of its playing track is carried
	 * over to the new playlist.
	 * 
	 * @param newPlaylist
	 *            The playlist to hand over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist corePlaylist;

			// When the service has no playlist, the new one is simply handed over below.
			corePlaylist = audioService.getPlaylist();
			if (corePlaylist != null)
			{
				Playlist.prepare();

				// When the service's playlist differs from the activity's, it must at least be the
				// same logical playlist; otherwise the method returns and the service keeps its
				// own.
				if (!corePlaylist.isEqualTo(playlist))
				{
					if (!corePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int trackIndex;

					// The service's current index is carried over only if the item at that index
					// is the item the service is actually playing.
					trackIndex = corePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(corePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem coreMatchItem = audioService.getCurrentItem();
						if (coreMatchItem != null)
						{
							// Otherwise the playing item is searched for in the new playlist,
							// first as an item, then by URI. For example, if its URI sits at index
							// 6 there, index 6 becomes current. No match, or no playing item,
							// leaves the index unchanged.
							trackIndex = newPlaylist.indexOf(coreMatchItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(coreMatchItem.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Whenever the service already had a playlist, the new one takes on the service's
				// playback state before the hand-over.
				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * @return True if the cache service has a local file for the specified
	 *         URI.
	 */
	private boolean isCachedFile(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Shows/hides the play and pause buttons, if they're available.
	 * 
	 * @param playing
	 *            true if audio is playing, false otherwise.
	 */
	private void updatePlayButtons(boolean playing)
	{
		// Pause shows, and play hides, only when audio is playing and this playlist is the one in
		// the service; in every other case play shows.
		boolean playPlaying = playing && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the mini shuffle icon in the bottom toolbar.
	 */
	private void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView indicator_shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				// Modes other than SHUFFLE show the "off" icon.
				indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Updates the mini repeat icon in the bottom toolbar.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null)
		{
			switch (mode)
			{
			case OFF:
				indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				// Unknown repeat modes show the "off" icon.
				indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Shows a toast message.
	 * 
	 * @param message
	 *            The message to display in a toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick taps replace its text instead of queueing separate
			// toasts.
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
	 * Sets the text to use as the "total time".
	 * 
	 * @param time
	 *            Time to set.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			// The view is looked up lazily and cached; a null view makes this call do nothing.
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the text to use as the "current time".
	 * 
	 * @param time
	 *            Time to set.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the text to use as the "now playing" text.
	 * 
	 * @param title
	 *            The track title.
	 */
	private void setTrackTitle(String title)
	{
		// The text is recorded before the view lookup, so it is saved even while the view is
		// missing.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Connection to AudioService used by onStart and playTrack. Once connected it brings the seek
	 * bar, blinker, shared playlist and mode indicators in line with the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		/**
		 * Called when the service is bound to the activity.
		 * 
		 * @param className
		 *            ComponentName of the bound service.
		 * @param binder
		 *            Binder of the bound service.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose service is an AudioService.
			audioService = (AudioService)((ServiceBinder)binder).getService();
			serviceBound = true;

			updateSeekBar();

			// A paused service starts the time blink.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// The blinker starts only if the service is paused at the moment of connecting.
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Share the activity playlist with the service if it doesn't have
			// one.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist receives this activity's playlist with
				// auto-play off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// When both describe the same list, the activity adopts the service's
					// instance, so index and state changes made by the service show directly in
					// the rows.
					playlist = servicePlaylist;
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);

					PlaylistAdapter playlistAdapter = ((PlaylistAdapter)getListAdapter());
					if (playlistAdapter != null)
					{
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				// This is the service-side twin of the auto-play decision in setupList, with the
				// same stopped or paused-elsewhere rule.
				if (initialLaunch)
				{
					boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());

					// Start playing the first track in the list automatically, if the service
					// is stopped or paused on a different playlist.
					if (audioService.isStopped() || (audioService.isPaused() && !currentList))
					{
						playTrack(0);
					}
					initialLaunch = false;
				}
			}

			// The indicators are drawn from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when the service is unbound from the activity.
		 * 
		 * @param className
		 *            ComponentName of the bound service.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * Called when the service is bound to the activity.
		 * 
		 * @param className
		 *            ComponentName of the bound service.
		 * @param binder
		 *            Binder of the bound service.
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			cacheBound = true;

			audioCacheService.selectFile(CACHE_FILENAME);
		}

		/**
		 * Called when the service is unbound from the activity.
		 * 
		 * @param className
		 *            ComponentName of the bound service.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Receives the audio service's broadcasts and mirrors them in the controls, but only while
	 * this playlist is the one the service is playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely.
			if (!isPlaylistActive())
				return;

			if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action))
			{
				AudioService.PlaybackState state;
				String newStateName;

				// Check playback state.
				newStateName = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
				intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
				// The state arrives as a PlaybackState name; valueOf throws for a null or unknown
				// name.
				state = AudioService.PlaybackState.valueOf(newStateName);

				if (state == AudioService.PlaybackState.Preparing)
				{
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// While preparing, the pause button already shows, the time stops blinking and
					// the bar resets to 0:00.
					updatePlayButtons(true);

					// Blinking stops while preparing, stopped or playing; only a pause starts it.
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					if (seekBar == null)
					{
						// Find the seek bar if it wasn't found before.
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);

					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// A stop clears the title, unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
				}
				else if (state == AudioService.PlaybackState.Playing)
				{
					// The player is now playing.
					updateSeekBar();

					// The Playing state runs updateSeekBar, which also restarts the one-second
					// polling.
					updatePlayButtons(true);

					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					// The player is now paused.
					updatePlayButtons(false);

					// Only a pause starts the blink; every other state stops it and leaves the
					// label visible.
					if (blinker != null)
					{
						blinker.start();
					}
				}

				// Every state change redraws the rows so they show the new playback state.
				BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
				if (baseAdapter != null)
				{
					baseAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action))
			{
				SeekBar seekBar = Audio60047.this.seekBar;
				if (seekBar != null)
				{
					int position;

					// The broadcast position moves the bar and label without waiting for the next
					// poll; a missing extra reads as 0.
					position = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText;

				nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null)
					{
						// A stopped service does not bring back a title that a stop cleared; empty
						// or missing text becomes the no_track string.
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				Audio60047.this.setTrackTitle(nowPlayingText);
			}
			else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action))
			{
				// Retrieve the error message.
				String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
				// A service error message replaces the title.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Listens for the ringtone service's success and error broadcasts; neither action changes
	 * anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;

			action = intent.getAction();

			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs loaded or expanded playlists in the
	 * activity, the list and, when appropriate, the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			Audio60047 activity;

			activity = Audio60047.this;
			action = intent.getAction();

			if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean currentPlaylist;
				RepeatMode repeatMode;
				PlaylistMode shuffleMode;
				Playlist newPlaylist;

				// Check whether this activity's playlist is the one used by
				// the audio service.
				if (audioService == null)
				{
					currentPlaylist = false;
				}
				else if (audioService.getPlaylist() == null)
				{
					currentPlaylist = true;
				}
				else if (audioService.getPlaylist().isSamePlaylist(activity.playlist))
				{
					currentPlaylist = true;
				}
				else
				{
					currentPlaylist = false;
				}

				// The stored modes are read first and then applied to the incoming playlist, which
				// does not carry them.
				repeatMode = activity.getRepeatMode();
				shuffleMode = activity.getShuffleMode();

				// The playlist is taken from the manager's static slot; a null slot leaves
				// everything as it was.
				newPlaylist = Audio60047_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);

					// The new playlist is synced with the service before the list is rebuilt, so
					// it already carries the playing index and state.
					activity.syncServicePlaylist(activity.playlist);

					activity.setupList(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					// A freshly loaded playlist is handed back to the manager to be saved.
					activity.savePlaylist();

					// Update the service to use the new playlist if this UI
					// owns the service.
					if (currentPlaylist)
					{
						// Only the service that was playing this playlist, or had none, is
						// switched over.
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}

					activity.updateSeekBar();
					if (activity.audioService != null)
					{
						if (activity.isPlaylistActive())
						{
							// After the reload, a paused active playlist gets its blink back.
							if (activity.audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (activity.blinker != null)
								{
									activity.blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, without the save, since expandPlaylist asked the
				// manager to save after expanding. The spinner is also hidden, even when the slot
				// was empty.
				boolean currentPlaylist;
				RepeatMode repeatMode;
				PlaylistMode shuffleMode;
				Playlist newPlaylist;

				// Check whether this activity's playlist is the one used by
				// the audio service.
				if (audioService == null)
				{
					currentPlaylist = false;
				}
				else if (audioService.getPlaylist() == null)
				{
					currentPlaylist = true;
				}
				else if (audioService.getPlaylist().isSamePlaylist(activity.playlist))
				{
					currentPlaylist = true;
				}
				else
				{
					currentPlaylist = false;
				}

				repeatMode = activity.getRepeatMode();
				shuffleMode = activity.getShuffleMode();

				newPlaylist = Audio60047_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);

					activity.syncServicePlaylist(activity.playlist);

					activity.setupList(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					// Update the service to use the new playlist if this UI
					// owns the service.
					if (currentPlaylist)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}

				}

				activity.hideRefreshIndicator();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Priroro.NabilAlAwadi.Audio60047.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the status of the service and update the UI.
				String statusName = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");

				// Only an ERROR_EXPANDING status hides the spinner; other error statuses leave the
				// UI unchanged.
				if (statusName != null)
				{
					PlaylistStatus status;

					status = PlaylistStatus.valueOf(statusName);

					if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						activity.hideRefreshIndicator();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Audio60047 activity;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	final class CacheSyncTask extends AsyncTask
	{
		Audio60047 activity;

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean changed = false;

			Audio60047 activity;
			boolean deleteEnabled;
			boolean prefetchEnabled;

			activity = this.activity;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				deleteEnabled = CachePreferences.isCachingEnabled();
				prefetchEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlaylistActive;
					AudioItem currentItem;
					int count;
					AudioCacheService cacheService;

					isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the playlist is inactive, items are compared against AudioItem.empty()
					// instead of the service's current item.
					currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Loop through the playlist items and make sure the cache
					// service has the correct state for each one.
					count = activity.playlist.size();
					cacheService = activity.audioCacheService;
					for (int i = 0, j = count; i < j; i++)
					{
						AudioItem item;
						String uri;
						boolean isCurrentItem;

						// Cancel the task if required.
						if (isCancelled())
							break;

						item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						uri = item.getUri();
						isCurrentItem = item.isSameAs(currentItem);

						if (cacheService.contains(uri))
						{
							CacheItem cacheItem;
							CacheState playbackState;

							cacheItem = cacheService.getItem(uri);
							if (cacheItem.isCached())
							{
								boolean fileFound;

								// Clear the local flag unless the local file
								// is checked and found.
								fileFound = deleteEnabled && activity.isCachedFile(uri);
								if (!fileFound)
								{
									cacheService.setLocal(uri, false);
									changed = true;
								}
							}
							playbackState = cacheItem.getState();

							// Check whether to prefetch files in queue.
							if (prefetchEnabled && playbackState == CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.getSource().isLiveStream())
								{
									cacheService.download(item.getUri(), false, false);
								}
							}
							else if (playbackState == CacheState.PLAYING || playbackState == CacheState.STREAMING)
							{
								// Mark the item as stopped if it is not the
								// current item of the active playlist.
								if (!isPlaylistActive || !isCurrentItem)
								{
									cacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Make sure the cache status of the current track
						// reflects the playback state.
						if (isPlaylistActive && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								boolean isStreaming;

								isStreaming = activity.audioService.isStreaming();
								if (isStreaming)
								{
									cacheService.setStatus(uri, CacheState.STREAMING);
									changed = true;
								}
								else
								{
									cacheService.setStatus(uri, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								cacheService.setStatus(uri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count;
					AudioCacheService cacheService;

					// Loop through the playlist items and clear the local flag
					// of cached items whose file is missing.
					count = activity.playlist.size();
					cacheService = activity.audioCacheService;
					for (int i = 0, j = count; i < j; i++)
					{
						AudioItem item;

						// Cancel the task if required.
						if (isCancelled())
							break;

						// Check whether the item is cached.
						item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						else
						{
							String uri;

							uri = item.getUri();
							if (cacheService.contains(uri))
							{
								CacheItem cacheItem;

								cacheItem = cacheService.getItem(uri);
								if (cacheItem.isCached())
								{
									boolean fileFound;

									// Clear the local flag unless the local
									// file is checked and found.
									fileFound = deleteEnabled && activity.isCachedFile(uri);
									if (!fileFound)
									{
										cacheService.setLocal(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed;

			changed = (Boolean)result;

			// Cancel the task if required.
			if (isCancelled())
				return;

			// Check for results.
			if (changed)
			{
				BaseAdapter baseAdapter;

				baseAdapter = (BaseAdapter)activity.getListAdapter();
				if (baseAdapter != null)
				{
					baseAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	};
}
