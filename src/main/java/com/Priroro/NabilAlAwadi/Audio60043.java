/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound AudioService,
 * mirroring its state in a controls bar of seek bar, elapsed and total time, track title,
 * play/pause buttons and shuffle/repeat indicators. The playlist is either built at once from
 * resource arrays or, when expandable, requested from the PlaylistManager service, whose LOADED,
 * NOT_LOADED, EXPANDED and ERROR broadcasts arrive in PlaylistManagerReceiver and swap the list
 * in. onStart binds the audio service and registers three receivers, and onStop saves the
 * playlist, unbinds the service and unregisters the receivers. Shuffle and repeat choices persist
 * in shared preferences and are read back by getPlaylistMode and getRepeatMode. A long press
 * offers ringtone, notification, alarm, share and a track info dialog whose data is fetched by
 * background tasks.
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

public class Audio60043 extends SherlockListActivity implements View.OnClickListener {

	private static boolean firstRun = true;

	/**
	 * Shared by every instance of the activity; onCreate passes its "list" setting to
	 * ThemeHelper.setupActionBar.
	 */
	private static ThemeHelper.ActionBarHelper actionBarHelper = new ThemeHelper.ActionBarHelper();

	// Set to a value other than -1 to override the default ActionBar theme
	int actionBarTheme = -1;

	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences, so this initial STREAM
	 * value holds only until the first onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The list the adapter shows and the service is told to play. It stays null until onCreate
	 * builds it from resources or a PlaylistManager broadcast supplies one. onServiceConnected may
	 * swap it for the service's own object when both describe the same playlist, so the activity
	 * and the service then share one instance.
	 */
	private Playlist playlist;

	/**
	 * Set in onServiceConnected and dropped only in onDestroy, so after the unbind in onStop the
	 * reference can outlive the binding; each use is guarded by a null check.
	 */
	private AudioService audioService;
	private ServiceConnection audioServiceConnection;
	/**
	 * audioBound is true from onServiceConnected until unbinding; audioBinding is raised before
	 * bindService so onStart does not issue a second bind while one is pending. onStop clears both
	 * flags together.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;

	/**
	 * Filled by cacheServiceConnection; while it is null, the download and delete actions fall
	 * back to starting AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection;
	private boolean cacheBound;

	/**
	 * Main-thread handler used by onPrepareDialog to post the track info runnables so they run
	 * after that callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * True only for a creation without saved state. The first place that sees both a playlist and
	 * a bound service, onServiceConnected or restoreListView, may start track 0 and then clears
	 * it, so later rebinds or reloads do not restart playback.
	 */
	private boolean initialLoad;

	/**
	 * Whether to allow a track to be set as the ringtone.
	 */
	private boolean allowRingtone = true;

	/**
	 * Whether to allow a track to be set as the notification sound.
	 */
	private boolean allowNotificationSound = true;

	/**
	 * Whether to allow a track to be set as the alarm sound.
	 */
	private boolean allowAlarmSound = true;

	/**
	 * Whether to allow a track to be shared.
	 */
	private boolean allowShare = true;

	/**
	 * Whether to show the Share menu item.
	 */
	private boolean showShareMenu = true;

	/**
	 * Read and then inverted on each blinker tick, so the elapsed time alternates between shown
	 * and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Added to adapter positions to turn them into playlist indexes in onListItemClick and the
	 * context menu; with its default of 0 the two are the same.
	 */
	private int positionOffset;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * One toast is reused so that quick taps on the shuffle or repeat boxes replace the message
	 * rather than queueing several toasts.
	 */
	private Toast statusToast = null;

	/**
	 * Records a request to show the refresh spinner made before the options menu exists;
	 * onCreateOptionsMenu applies it once refreshMenuItem is found. It is saved and restored with
	 * the instance state so a recreated activity keeps showing progress.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Raised in onRetainNonConfigurationInstance, which runs during a configuration change, and
	 * lowered again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the playlist comes through the PlaylistManager load, expand and save cycle instead
	 * of being built directly from resource arrays; onRestart and onStop act on the playlist only
	 * when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheTask cacheMonitor;

	// Saved scroll state of the list, restored in onResume()
	private Parcelable listState;

	/**
	 * Held only when the refresh item is kept in the menu; its action view is swapped for an
	 * indeterminate progress layout while the playlist expands.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	// The track whose info is being retrieved for the track info dialog
	AudioItem pendingTrackItem;

	// Asynchronous task to retrieve info for a track
	TrackInfoTask trackInfoTask;

	// Track info shown in the track info dialog
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * True while the track info dialog (id 2) is meant to be shown; its OK button and cancel clear
	 * it. The flag and the track fields are saved so a recreated activity can refill the dialog,
	 * and onCreate requests a load with a lifetime of 0 while this flag or pendingTrackItem is
	 * set.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the dialog's scroll view; it is restored by posting scrollTo after
	 * the description is set, because the content can be scrolled only after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Stays -1 unless onCreate obtains a Display to read its rotation from.
	 */
	private int displayRotation = -1;

	private ImageView backgroundImage;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;

	/**
	 * Runs while playback is paused to make the elapsed time blink. The Preparing, Stopped and
	 * Playing states and onStop each stop it and force the view visible, because stopping
	 * mid-blink could otherwise leave the time hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while it plays. A position of -1 means no position is
	 * known, so the label reads 0:00. It reposts itself only while isPlaying() is true, so the
	 * chain ends by itself once playback pauses or stops; refreshPlaybackUi starts a new chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Both connections are created once here so the same objects passed to bindService can later
	 * be passed to unbindService, which requires the identical connection instance.
	 */
	public Audio60043() {
		audioServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service's binder must be a ServiceBinder or this cast throws
				// ClassCastException.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.getService();
				audioBound = true;

				// Update display
				refreshPlaybackUi();

				// Reconnecting to a paused service resumes the blinking time that onStop had
				// stopped.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					// The service's playlist wins when it is non-empty and the same playlist, so reopening
					// the activity does not interrupt what the service is playing. An empty or
					// null service playlist is replaced by this activity's list.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Example: the activity built a fresh list while the service still holds
						// the same playlist from an earlier visit with track 3 current; adopting
						// the service's object keeps index 3 instead of the fresh list's own
						// index.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Use the playlist already held by the audio service
							playlist = servicePlaylist;

							audioService.updatePlaylist();
							audioService.setAutoPlay(false);

							// Update display
							PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// The service held no tracks, so it takes this activity's list.
						audioService.setPlaylist(playlist);

						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
					}

					if (initialLoad) {
						// Start playing the first track of the list if the service is stopped, or paused on another playlist
						boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(servicePlaylist);
						// Worked cases: service stopped gives true; paused on another playlist
						// gives true; paused on this playlist, or playing anything, gives false,
						// so ongoing playback is left alone.
						if (audioService.isStopped() ||
								(audioService.isPaused() && !currentPlaylistIsPlaying)) {
							playTrack(0);
						}
						initialLoad = false;
					}
				}

				// Indicators are refreshed after any playlist swap so they match the stored
				// preferences.
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; the audioService reference stays until onDestroy.
				audioBound = false;
			}
		};

		cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Once bound, the cache service is pointed at this activity's own cache data file.
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.getService();
				cacheBound = true;

				// Load cache file
				audioCacheService.selectFile("Audio60043_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheMonitor = null;
			}
		};
	}

	/**
	 * Builds the screen in a fixed order: layout and optional controls, click listeners, action
	 * bar theme, context menu registration, background, restored instance fields, then the
	 * playlist, volume stream, analytics and rotation. The playlist takes one of three paths: if
	 * the PlaylistManager is still busy from an earlier instance only the spinner may be shown; an
	 * expandable playlist is requested by loadPlaylist and arrives later by broadcast; otherwise
	 * it is built here and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflate the controls bar (R.id.music_controls) if this layout has one
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// The layout may lack the stub, in which case nothing is inflated and the null checks
		// below skip the missing controls.
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout instead
			// of taking the stub's id.
			controls.setInflatedId(View.NO_ID);
			View controlsPane = controls.inflate();
			if (controlsPane == null) {
				// Controls not available -- hide control bar
				controls.setVisibility(View.GONE);
			} else {
				// Controls are available -- initialize any views that need it
				TextView trackTitle = (TextView) controlsPane.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If parsing throws IllegalArgumentException the title keeps the color
						// from its layout.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// Keep the default text color
					}
				}
			}
		}

		// Initialize button listeners if controls present (play/pause/prev/next)
		if (playButton == null) {
			// Buttons are looked up once and cached in fields so updatePlayPauseButtons can toggle
			// them; every control is optional and gets a listener only if the layout has it.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		// A value other than -1 set before onCreate overrides the theme chosen by ThemeHelper.
		if (actionBarTheme == -1) {
			actionBarTheme = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, actionBarTheme);
		}

		ListView listView = getListView();
		// Long-pressing a row leads to onCreateContextMenu.
		registerForContextMenu(listView);

		// Load background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio60043_background_image);
		}

		// Restore state of this activity
		if (savedInstanceState != null) {
			// Keys read here must match those written in onSaveInstanceState; missing strings come
			// back null and the scroll offset defaults to 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A saved state means the activity is being recreated rather than opened, so no automatic
		// start of track 0 is attempted.
		initialLoad = (savedInstanceState == null);

		// Initialize playlist
		if (!Audio60043_PlaylistManager.isLoadingOrExpanding(this)) {

			// Skipped while an earlier instance's load or expansion is still running, so a second
			// request for the same playlist is not started.
			playlistExpandable = Playlist.isExpandable(this,
										R.array.Audio60043_track_types,
										R.array.Audio60043_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxLifetime = 86400000L;  // 24 hours in milliseconds
				if (showingTrackInfo || pendingTrackItem != null) {
					maxLifetime = 0;  // Never refresh while showing a Track Info dialog
				}
				// The reply is handled by PlaylistManagerReceiver: PLAYLIST_LOADED installs the
				// list, PLAYLIST_NOT_LOADED triggers expandPlaylist.
				loadPlaylist(maxLifetime);
			}
			else {
				// A fixed playlist is assembled synchronously from the file, title, description
				// and type arrays, with shuffle and repeat modes taken from the stored
				// preferences, and shown immediately.
				playlist = new Playlist.PlaylistExpander(this)
										.setFolder("Audio60043/playlist_455231_378700_60043")
										.setResources(this, R.array.Audio60043_track_files,
													R.array.Audio60043_track_titles,
													R.array.Audio60043_track_descriptions,
													R.array.Audio60043_track_types)
										.setLoadMode(Playlist.LoadMode.AUTOMATIC)
										.setPlaylistMode(getPlaylistMode())
										.setRepeatMode(getRepeatMode())
										.setOwner(this.getClass().getName())
										.build();
				restoreListView(listView);
			}
		}
		else {
			// The PlaylistManager is already loading or expanding the playlist

			if (savedInstanceState == null) {
				// Only a fresh creation recomputes these; after recreation the values restored
				// from the bundle are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio60043_track_types, R.array.Audio60043_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the spinner; a plain load shows nothing.
			if (Audio60043_PlaylistManager.isExpanding(this)) {
				// Show refresh progress while expanding
				showRefreshProgress();
			}
		}

		// Set device volume buttons to control streaming audio volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.apply(this);

		// Determine the Activity's initial rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Each call binds the audio service unless a bind is done or pending, and registers each
	 * receiver whose field is null; onStop unbinds and nulls them, so every start/stop pair
	 * registers and unregisters once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsTracker.onStart(this);

		ThemeHelper.updateActionBar(getSupportActionBar(), actionBarTheme);

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service unless already bound or binding
		if (!audioBound && !audioBinding) {
			// The flag goes up before bindService so a repeated onStart before the connection
			// arrives does not bind twice.
			audioBinding = true;
			Intent audioIntent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio service receiver
		if (audioServiceReceiver == null) {
			// Service broadcasts for state, now-playing text, position, track change and errors;
			// AudioServiceReceiver drops them unless the service plays this activity's playlist.
			IntentFilter broadcastFilter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		// Register receiver for results of setting a ringtone, notification sound or alarm sound
		if (setRingtoneReceiver == null) {
			// Results of the SetRingtoneService requests made by setRingtone.
			IntentFilter setRingtoneFilter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Replies to the load, expand and save requests sent by loadPlaylist, expandPlaylist
			// and savePlaylist.
			IntentFilter playlistManagerFilter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Update UI
		refreshPlaybackUi();
	}

	/**
	 * After the activity comes back from the stopped state, an expandable playlist is brought up
	 * to date: an EXPANDED status triggers a new expansion and a SAVED status a reload with the
	 * 24-hour limit; other statuses leave it alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AnalyticsTracker.onRestart();

			PlaylistStatus playlistStatus = Audio60043_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxLifetime = 86400000L;  // 24 hours in milliseconds
				loadPlaylist(maxLifetime);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// listState comes from onRestoreInstanceState or onSaveInstanceState; it is applied once
		// and cleared so a later resume does not jump back.
		if (listState != null) {
			// Restore our saved list scrolling position/state
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onBackPressed() {
		AnalyticsTracker.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Every time the activity leaves the foreground the scroll position and player state are
	 * written to preferences, where restoreListView later reads the position.
	 */
	@Override
	protected void onPause()
	{
		AnalyticsTracker.onPause(this);
		super.onPause();

		// Save playback/list state
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Undoes onStart. The playlist is saved unless the PlaylistManager is already saving or
	 * expanding it. Bindings and receivers are released, and the cached seek bar and title view
	 * are dropped so they are looked up afresh on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the PlaylistManager is already saving or expanding it
		if (playlistExpandable) {
			if (!Audio60043_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// The blinker restarts in onServiceConnected when the service is rebound in onStart.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Disconnect services and unregister receivers
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With trackTitleView null, the next refreshPlaybackUi call rewrites the title from the
		// service's now-playing text.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so no spinner request survives the stop.
		hideRefreshProgress();

		AnalyticsTracker.onStop(this);
	}

	/**
	 * Cancels a running track info retrieval and drops the references to the service and the
	 * background image; unbinding and receiver removal already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		AnalyticsTracker.onDestroy(this);

		super.onDestroy();

		AudioService audioService = this.audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Clear reference to audio service
		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored in the field as well as the bundle; onResume applies the field and clears it.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog shows; otherwise onCreate reads the
		// default 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Remember the scroll position of the track info dialog
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}
		// The track info strings are written even when null, and come back as null on restore.
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Runs after onStart and before onResume, so the list state taken here is applied in onResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Ask the PlaylistManager service to expand the playlist and save it afterwards.
	 * Falls back to the current list if the playlist can't be built.
	 */
	private void expandPlaylist() {
		// Builds a playlist without resources, carrying only folder, modes and owner, registers it
		// as the manager's current playlist, and passes the resource array ids and file name in
		// extras, asking for a save after expanding. The receiver hides the spinner on
		// PLAYLIST_EXPANDED or on an ERROR broadcast with status ERROR_EXPANDING.
		Intent audioService = new Intent("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio60043_PlaylistManager.class);
		Playlist expandedPlaylist = new Playlist.PlaylistExpander(this).setFolder("Audio60043/playlist_455231_378700_60043")
									.setLoadMode(Playlist.LoadMode.AUTOMATIC)
									.setPlaylistMode(getPlaylistMode())
									.setRepeatMode(getRepeatMode())
									.setOwner(this.getClass().getName())
									.build();

		if (expandedPlaylist != null) {
			// This static slot is shared with savePlaylist and read back by the receiver through
			// getCurrentPlaylist, so it is set before the service is started.
			Audio60043_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60043_track_files);
			audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60043_track_titles);
			audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60043_track_descriptions);
			audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60043_track_types);
			audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio60043_playlist.json");
			audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(audioService);

			// Show the refresh progress indicator
			showRefreshProgress();
		}
		else {
			// If build returns null the user is told, and the current playlist is shown as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreListView(getListView());
		}
	}

	/**
	 * Show the current playlist in the list view and restore its saved scroll position.
	 *
	 * @param listView The instance's playlist list view. If the view is missing, this method takes no action.
	 */
	private void restoreListView(ListView listView) {
		// The adapter is created once and afterwards just handed the new playlist. The scroll
		// position comes from the values savePlaybackState wrote; with none stored it is (0, 0),
		// the top of the list. Then the same automatic start of track 0 as in onServiceConnected
		// is tried, because either the playlist or the service can be ready first; initialLoad
		// lets only one of the two act.
		if (listView != null) {
			if (this.getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60043));
			}
			else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) this.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (initialLoad && playlist != null && audioService != null) {
				boolean currentPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				// Same rule as onServiceConnected: stopped, or paused on a different playlist,
				// starts track 0.
				final boolean playOnStart = audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylistIsPlaying);

				if (playOnStart) {
					playTrack(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Start playback of the audio item in the playlist at the specified position.
	 *
	 * @param position The position in the list of the track to play.
	 */
	private void playTrack(int position) {
		// Set pointer of current playlist index
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is fetched from the adapter, so the adapter must already exist; restoreListView
		// creates it. The service gets the playlist before the play intent carries the index. If
		// the activity is no longer bound, the same intent is reused to bind again; otherwise the
		// controls are refreshed directly.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", position);
			startService(audioIntent);

			// Clearing the cached title view makes refreshPlaybackUi write the new track's title.
			trackTitleView = null;

			if (audioBound == false) {
				audioBinding = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Example: with an offset of -1, row 0 yields index -1 and is ignored, while row 3 plays
		// playlist index 2.
		int index = position + positionOffset;
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, and stores the mode
	 * name under REPEAT_MODE, which getRepeatMode reads back. The toast appears only for a
	 * non-empty status; menu selections pass null and show none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		// Store user's selection in preferences
		SharedPreferences settings = this.getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showStatusToast(status);
		}
	}

	/**
	 * The activity's playlist, when present, is reshuffled on each switch to SHUFFLE. The
	 * service's playlist is reshuffled only when hasSameOrder reports that its order differs from
	 * the activity's, or when the activity has no playlist. The rows are redrawn and the mode name
	 * is stored under PLAYLIST_MODE for getPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String status) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(playlistMode);

			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				}
				else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		// The rows show the playlist's new order
		BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(playlistMode);

		// Store user's selection in preferences
		SharedPreferences settings = this.getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showStatusToast(status);
		}
	}

	/**
	 * The stored preference wins; with no key stored the default name OFF is used, so valueOf
	 * returns a constant, and it throws IllegalArgumentException for a stored name that is not
	 * one. The playlist and service fallbacks apply only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Use user's most recent selection, if available
		SharedPreferences settings = this.getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Next, try to determine repeat mode from playlist and audio service objects
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default
	 * name.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode playlistMode = null;

		// Use user's most recent selection, if available
		SharedPreferences settings = this.getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			playlistMode = Playlist.PlaylistMode.valueOf(
					settings.getString("PLAYLIST_MODE",
							Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		// Next, try to determine playlist mode from playlist and audio service objects
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Save the list scroll position and, if available, the playlist's player state and current
	 * track in the activity's preferences.
	 */
	private void savePlaybackState() {
		// listTop is the pixel offset of the first visible row. Example: row 5 scrolled 12 pixels
		// above the list's top gives listIndex 5 and listTop -12, and setSelectionFromTop(5, -12)
		// in restoreListView puts it back exactly. An empty list gives listTop 0.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstListChild = getListView().getChildAt(0);
		int listTop = (firstListChild == null) ? 0 : firstListChild.getTop();

		SharedPreferences prefsPrivate = getPreferences(MODE_PRIVATE);
		if (prefsPrivate != null) {
			SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
			if (prefsPrivateEditor != null) {
				prefsPrivateEditor.putInt("listIndex", listIndex);
				prefsPrivateEditor.putInt("listTop", listTop);
				// The playlist's player state and current index are written only when a playlist
				// exists.
				if (playlist != null) {
					prefsPrivateEditor.putString("playerState", playlist.getPlayerState().name());
					prefsPrivateEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsPrivateEditor.commit();
			}
		}
	}

	/**
	 * The share intent is built once here, so it describes whatever was playing when the menu was
	 * created. The refresh item stays only when needRefreshAction is set, and a spinner requested
	 * earlier through startProgressWhenReady is shown as soon as that item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					// Create share intent and assign to the ShareActionProvider
					Intent intent = createShareIntent();
					shareActionProvider.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		mi.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean retValue = super.onCreateOptionsMenu(menu);

		return retValue;
	}

	/**
	 * Runs each time the menu opens and checks the submenu items matching the stored shuffle and
	 * repeat modes; a repeat mode outside the three listed checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem offMenuItem = shuffleMenu.findItem(
						(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (offMenuItem != null) {
					offMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch (repeatMode) {
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeMenuItem = repeatMenu.findItem(menuId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle selections leave handled false, so the item is still offered to
	 * ThemeHelper.handleMenuItem and then the base class. Repeat selections act only when a
	 * playlist exists. Refresh saves the scroll state before starting an expansion so
	 * restoreListView can reposition the new list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					AudioService audioService = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				handled = true;
				break;
			}
		}

		// Test for own menu items
		if (!handled) {
			// Let the theme helper handle its menu items
			handled = ThemeHelper.handleMenuItem(this, item);

			// Have base class process
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * @return true if the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// False while either the service or the playlist is missing; otherwise the result of
		// isSamePlaylist against the service's list.
		return audioService != null &&
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Build the context menu for the list item at the selected position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and item ids carry the adapter position, which onContextItemSelected turns back into a
		// playlist index. An invalid index leaves the menu with only what the base class adds.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemPosition = info.position + positionOffset;

		if (playlist != null && playlist.isValidIndex(itemPosition)) {

			AudioItem audioItem = playlist.getItem(itemPosition);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, checked through hasPhoneCapability.
			if (allowRingtone && hasPhoneCapability()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled;

		// The item id is the adapter position stored by onCreateContextMenu; -1 goes straight to
		// the base class.
		int menuInfoPos = menuItem.getItemId();

		if (menuInfoPos != -1) {

			// Item index in the playlist
			int index = menuInfoPos + positionOffset;
			AudioItem audioItem;

			// Determine user's menu selection
			switch (menuItem.getGroupId()) {
				// Each of the first four groups checks its allow flag again before acting.
				case 1:
					if (allowRingtone) {
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (allowNotificationSound) {
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (allowAlarmSound) {
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (allowShare) {
						Intent intent;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String description = describeTrack(audioItem);
								// describeTrack's text is used when non-empty; otherwise the
								// message names the app instead.
								String shareText = description.length() == 0
										? getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme))
										: description;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Restart from the beginning: for the track the service is on, seek to 0 and reset
				// its cached progress; for any other track only the cached progress is reset,
				// which needs the cache service. The adapter refreshes only when something
				// changed.
				case 18: {
					if (audioService != null
						&& playlist != null) {

						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);
						boolean listOrMetadataModified = false;

						if (isCurrentTrack) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}

							listOrMetadataModified = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								listOrMetadataModified = true;
							}
						}

						if (listOrMetadataModified) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Stop here, and pause in group 16, act only when the index is the service's
				// current track in this playlist.
				case 17: {
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

							if (isCurrentTrack) {
								audioService.updatePlaylist();
								audioService.setAutoPlay(false);

								Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(audioIntent);
							}
						}
					}
					break;
				}
				case 16: {
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

							if (isCurrentTrack) {
								audioService.updatePlaylist();
								audioService.setAutoPlay(false);

								Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(audioIntent);
							}
						}
					}
					break;
				}
				case 15: {
					playTrack(index);
					break;
				}
				case 14: {
					playTrack(index);
					break;
				}
				// Download without autoplay here and with it in group 11, skipping items that are
				// not downloadable and live streams; the bound cache service is used when
				// available, otherwise AudioCacheService is started with a DOWNLOAD intent.
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null
							&& audioItem.isDownloadable()
						 ) {

							if (audioItem.getSource().isLiveStream() == false) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getUri(), false, false);
								}
								else {
									Intent audioIntent = new Intent(
											"com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									audioIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
									audioIntent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
									startService(audioIntent);
								}
							}
						}
					}
					break;
				// Same as group 12 with true instead of false, matching the AUTOPLAY extra of the
				// fallback intent.
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null
							&& audioItem.isDownloadable()
						 ) {

							if (audioItem.getSource().isLiveStream() == false) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getUri(), false, true);
								}
								else {
									Intent audioIntent = new Intent(
											"com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									audioIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
									audioIntent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
									startService(audioIntent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (playlist != null
						&& audioCacheService != null) {

						audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}
				// Deletes the cached copy through the bound service, or with a DELETE intent when
				// unbound.
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else {
								Intent audioIntent = new Intent(
										"com.Priroro.NabilAlAwadi.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								audioIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
								startService(audioIntent);
							}
						}
					}
					break;
				case 6:

					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {

							audioItem.getSource().isLiveStream();
							// The progress dialog appears first; onPrepareDialog(3) then starts
							// the retrieval for pendingTrackItem.
							pendingTrackItem = audioItem;

							// The track info is retrieved in onPrepareDialog()
							showDialog(3);
						}
					}
					break;
				// Any other group is left to the base class and its result returned directly.
				default:
					return super.onContextItemSelected(menuItem);
				}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Managed dialogs are created once per id and reused; id 3 is the progress shown while track
	 * info loads and id 2 the info itself. onPrepareDialog refreshes them before each display.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch(id) {
			case 0: {
				dialog = DialogFactory.create(this);
				break;
			}
			case 3: {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the retrieval, forgets the track and removes dialog 3 so the
				// next request creates a fresh one; with no task running the cancel changes
				// nothing else.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
				 .setTitle(R.string.track_info_dialog_title)
				 .setView(trackInfoView)
				 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int whichButton) {
							 showingTrackInfo = false;
						 }
					 }
				 )
				 .setOnCancelListener(new DialogInterface.OnCancelListener() {
						 @Override
						 public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						 }
					 }
				 )
				 .create();

				 break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Fill in the track info dialog, or start retrieving the track info for the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Id 2 copies the stored track fields into the info view; id 3 picks a background task for
		// pendingTrackItem according to the kind of source.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// The view is filled only while showingTrackInfo is set.
				if (showingTrackInfo && trackInfoView != null) {

					TextView tv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							tv.setText(trackTitle);
						}
						else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional field shows its heading, line and text only when non-empty;
					// otherwise all three are hidden so no blank rows remain. The same pattern
					// repeats for album, year, shoutcast and description.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeaderView != null) {artistHeaderView.setVisibility(View.VISIBLE);}
						if (artistLineView != null) {artistLineView.setVisibility(View.VISIBLE);}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeaderView != null) {artistHeaderView.setVisibility(View.GONE);}
						if (artistLineView != null) {artistLineView.setVisibility(View.GONE);}
						if (artistText != null) {artistText.setVisibility(View.GONE);}
					}

					View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeaderView != null) {albumHeaderView.setVisibility(View.VISIBLE);}
						if (albumLineView != null) {albumLineView.setVisibility(View.VISIBLE);}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeaderView != null) {albumHeaderView.setVisibility(View.GONE);}
						if (albumLineView != null) {albumLineView.setVisibility(View.GONE);}
						if (albumText != null) {albumText.setVisibility(View.GONE);}
					}

					View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeaderView != null) {yearHeaderView.setVisibility(View.VISIBLE);}
						if (yearLineView != null) {yearLineView.setVisibility(View.VISIBLE);}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeaderView != null) {yearHeaderView.setVisibility(View.GONE);}
						if (yearLineView != null) {yearLineView.setVisibility(View.GONE);}
						if (yearText != null) {yearText.setVisibility(View.GONE);}
					}

					View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeaderView != null) {shoutcastHeaderView.setVisibility(View.VISIBLE);}
						if (shoutcastLineView != null) {shoutcastLineView.setVisibility(View.VISIBLE);}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeaderView != null) {shoutcastHeaderView.setVisibility(View.GONE);}
						if (shoutcastLineView != null) {shoutcastLineView.setVisibility(View.GONE);}
						if (shoutcastText != null) {shoutcastText.setVisibility(View.GONE);}
					}

					View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeaderView != null) {descriptionHeaderView.setVisibility(View.VISIBLE);}
						if (descriptionLineView != null) {descriptionLineView.setVisibility(View.VISIBLE);}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied by posting to the view so it
								// runs after layout, and only when a description exists.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeaderView != null) {descriptionHeaderView.setVisibility(View.GONE);}
						if (descriptionLineView != null) {descriptionLineView.setVisibility(View.GONE);}
						if (descriptionText != null) {descriptionText.setVisibility(View.GONE);}
					}
				}
				break;
			}
			case 3: {
				AudioItem audioItem = pendingTrackItem;

				if (audioItem != null) {
					// Live streams use LocalTrackInfoTask with a stream-stats listener on the URI;
					// assets are opened by file descriptor; anything else goes to FileInfoTask
					// with the URI.
					if (audioItem.getSource().isLiveStream()) {

						final Audio60043_StreamStatsLoadedListener netTrackInfoListener = new Audio60043_StreamStatsLoadedListener(this, audioItem);

						// Retrieve the track info in the background
						pendingTrackItem = audioItem;

						LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(netTrackInfoListener);
						trackInfoTask = localTrackInfoTask;
						localTrackInfoTask.execute(audioItem.getUri());
					}
					else {
						pendingTrackItem = audioItem;

						final TrackInfoCallback trackInfoListener = new Audio60043_TrackInfoLoadedListener(this, audioItem);

						if (audioItem.isAsset() == true) {

							// Read the track from the app's assets
							AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
							trackInfoTask = assetTrackInfoTask;

							AssetFileDescriptor afd;
							try {
								String filename, path;
								filename = audioItem.getUri();

								// Assets sit under the playlist folder: folder "music" and URI
								// "a.mp3" give "music/a.mp3"; with no folder or an empty one the
								// URI is used alone.
								String basePath = playlist != null ? playlist.getFolder() : null;
								if (basePath != null && !"".equals(basePath)) {
									path = basePath + "/" + filename;
								}
								else {
									path = filename;
								}
								afd = getAssets().openFd(path);
								assetTrackInfoTask.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened, the task and pending item are
								// cleared and ShowTrackInfoRunnable is posted, so that step runs
								// after onPrepareDialog returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio60043_ShowTrackInfoRunnable(this, audioItem));
								}
							}
						}
						else {
							FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
							trackInfoTask = fileInfoTask;

							fileInfoTask.execute(audioItem.getUri());
						}
					}
				}
				else {
					// No pending track item to retrieve info for
					if (handler != null) {
							// With no pending item an error runnable is posted instead.
							handler.post(new Audio60043_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Tell caller whether the device has phone capability. Assumes it does if the
	 * TelephonyManager is unavailable.
	 *
	 * @return Whether the feature is available.
	 */
	private boolean hasPhoneCapability()
	{
		// A null TelephonyManager counts as capable, so the ringtone choice is still offered.
		boolean hasPhoneCapability = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasPhoneCapability = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			hasPhoneCapability = true;
		}

		return hasPhoneCapability;
	}

	/**
	 * Set the selected track as the device ringtone, notification sound or alarm sound,
	 * depending on an argument.
	 *
	 * @param position Item in list to get caller-selected track for.
	 * @param type <code>RingtoneManager.TYPE_RINGTONE</code> or
	 *             <code>RingtoneManager.TYPE_NOTIFICATION</code> or
	 *             <code>RingtoneManager.TYPE_ALARM</code>
	 */
	private void setRingtone(int position, int type) {

		// Only attempt to save ringtone if external storage is available
		String state = Environment.getExternalStorageState();
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and a phone radio when the target is the ringtone; each failure shows its own
		// toast. The work itself is left to SetRingtoneService, whose result broadcasts reach
		// SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {

				AudioItem audioItem = null;

				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						Toast.makeText(Audio60043.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneCapability() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio60043.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(Audio60043.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio60043.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio60043.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * setRingtone passes one of the three RingtoneManager types; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String ringtoneTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	/**
	 * Determine what the activity is playing, if anything, and generate a share Intent
	 * describing it with a message that starts "Listening to ".
	 *
	 * @return A share intent.
	 */
	private Intent createShareIntent() {
		// A service holding a track is preferred: its now-playing text, unless empty or the
		// no-track placeholder, plus the URI when shareable. Otherwise the playlist's current item
		// is described. If both yield nothing, the text names the app.
		String itemTitle = "";
		Intent intent = null;

		if (audioService != null
			&& audioService.hasTrack()) {

			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
				itemTitle = getString(R.string.listening_to, nowPlayingText);
			}

			AudioItem nowPlayingAudioItem = audioService.getCurrentItem();
			if (nowPlayingAudioItem != null) {

				// Append the track's address
				if (nowPlayingAudioItem.isUriShareable()) {
					if (itemTitle.length() > 0) {itemTitle = itemTitle + " ";}
					itemTitle = itemTitle + nowPlayingAudioItem.getUri();
				}

			}
		}
		else {
			if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					itemTitle = describeTrack(audioItem);
				}
			}
		}

		if (itemTitle.length() == 0) {
			itemTitle = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));
		}

		// Create the intent to launch the share action
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, itemTitle);

		return intent;
	}

	/**
	 * Describe the specified audio item in a String formatted as <title> (<artist>, <album>, <year>) <url>.
	 * The parenthesized parts are only included if populated for the track.
	 *
	 * @param audioItem The audio item to describe.
	 *
	 * @return The "Listening to" message for the audio item.
	 */
	private String describeTrack(AudioItem audioItem) {
		// With no title, the URI stands alone (or an empty name) and no parenthesized part or
		// second URI is added. The result is always passed through the listening_to string.
		String itemName = "";

		if (audioItem != null) {
			itemName = audioItem.getTitle();

			if (itemName != null && itemName.length() > 0) {

				String artistName = audioItem.getArtist();
				String albumName = audioItem.getAlbum();
				String genre = audioItem.getYear();

				boolean haveArtist = (artistName != null && artistName.length() > 0);
				boolean haveAlbum = (albumName != null && albumName.length() > 0);
				boolean haveGenre = (genre != null && genre.length() > 0);

				// Parts are joined only when present. For example, title "A" with artist "B" and
				// year "C" but no album gives "A (B, C)", and a public URL is appended after a
				// space.
				if (haveArtist || haveAlbum || haveGenre) {

					itemName = itemName + " (";

					if (haveArtist) {
						itemName = itemName + artistName;

						if (haveAlbum) {
							itemName = itemName + ", " + albumName;
						}
						if (haveGenre) {
							itemName = itemName + ", " + genre;
						}
					}
					else {
						if (haveAlbum) {
							itemName = itemName + albumName;
							if (haveGenre) {
								itemName = itemName + ", " + genre;
							}
						}
						else {
							if (haveGenre) {
								itemName = itemName + genre;
							}
						}
					}

					itemName = itemName + ")";
				}

				// Append the track's address
				if (audioItem.isUriShareable()) {
					if (itemName.length() > 0) {itemName = itemName + " ";}
					itemName = itemName + audioItem.getUri();
				}
			}
			else {

				String itemNameBackup = audioItem.getUri();

				if (itemNameBackup != null && itemNameBackup.length() > 0) {
					itemName = audioItem.getUri();
				}
				else {
					itemName = "";
				}
			}
		}

		return getString(R.string.listening_to, itemName);
	}

	/**
	 * Whether the cached copy of the given file exists on storage.
	 */
	private boolean cachedFileExists(String cacheFilename) {
		// False without a bound cache service or without a name; otherwise the service maps the
		// name to a path that is checked on storage.
		return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0
				&& new File(audioCacheService.getPath(cacheFilename)).exists();
	}

	/**
	 * Hand a newly loaded playlist to the audio service, carrying over the service's
	 * current track and playback state when the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns without touching the service when its list is neither equal to the activity's
		// previous list nor the same playlist as the new one. For the same playlist the current
		// track is carried over: the service's index is kept if its item matches the service's
		// current item, otherwise that item is searched in the new list by item and then by URI.
		// Example: index -1 with the current item's URI at position 2 of the new list gives
		// current index 2. The playback state is then copied and the new list handed to the
		// service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * Broadcast receiver for state, position, now playing text and error events
	 * from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is dropped unless the service plays this activity's playlist, so
		 * playback from elsewhere does not move these controls. A STATE_CHANGED broadcast must
		 * carry a STATE extra naming a PlaybackState constant, since valueOf throws otherwise.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only process broadcasts while the audio service plays this activity's playlist
			if (isPlayingCurrentPlaylist()) {

				if("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
					intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch(state) {
						// Preparing shows the new title with the pause button and resets the time
						// to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Stopped zeroes the progress, shows the play button, and blanks the title
						// unless it already reads the no-track text.
						case Stopped:
							// Zero seek bar
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								 blinker.stop();
								 currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing lets refreshPlaybackUi set the duration and restart the progress
						// chain.
						case Playing:
							refreshPlaybackUi();

							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								 blinker.stop();
								 currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused starts the blinking time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so they reflect the new state.
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track string; while stopped, a title other than
					// that string is blanked instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						if ((audioService != null)
								&& (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title.
					String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for audio cache service events.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio60043 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// No cache events are handled here
		}
	}

	/**
	 * Reacts to PlaylistManager replies. For LOADED and EXPANDED, currentPlaylistIsPlaying is
	 * computed before the list is replaced, against the old list: true when the service has no
	 * playlist or holds the same one. The new list then takes the stored modes, is synced to the
	 * service and shown, and is handed to the service again when the flag is set.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the audio service only if it isn't playing another playlist
				boolean currentPlaylistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();

				// This local shadows the field, which is why the field is written through
				// Audio60043.this.
				Playlist playlist = Audio60043_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio60043.this.playlist = playlist;
					Audio60043.this.playlist.setRepeatMode(repeatMode);
					Audio60043.this.playlist.setPlaylistMode(playlistMode);

					syncServicePlaylist(Audio60043.this.playlist);

					restoreListView(getListView());

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved back right away; an expanded one is not saved here,
					// because expandPlaylist already asked for SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(Audio60043.this.playlist);
						audioService.updatePlaylist();
					}

					refreshPlaybackUi();

					// Paused playback of this list resumes the blinking time after the swap.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist -- expand it instead
				expandPlaylist();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();

				Playlist expandedPlaylist = Audio60043_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					Audio60043.this.playlist.setRepeatMode(repeatMode);
					Audio60043.this.playlist.setPlaylistMode(playlistMode);

					syncServicePlaylist(playlist);

					restoreListView(getListView());

					// Update shuffle and repeat mode indicators
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}

				// The spinner is hidden even when the manager supplied no playlist.
				hideRefreshProgress();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// Only ERROR_EXPANDING acts, by hiding the spinner; valueOf throws for a
					// status that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Scans the playlist off the main thread to align cache entries with storage and playback,
	 * returning true when any entry changed so that onPostExecute redraws the rows. The activity
	 * field must be set before execute, since every step reads through it.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Audio60043 activity;

		@Override
		protected final Object doInBackground(Object[] args) {

			boolean anyItemsUpdated;

			if (activity.playlist != null &&
				activity.audioCacheService != null) {
				// With caching off, every cached entry loses its local flag; with caching on, only
				// those whose file no longer exists do. Example: caching on and a missing file
				// clears the flag, an existing file keeps it.
				boolean keepLocalFiles = CachePreferences.isCachingEnabled();
				boolean resumeQueuedDownloads = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem nowPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int levelSize = activity.playlist.size();
					anyItemsUpdated = false;

					// Stop scanning if the task is cancelled
					for (int i = 0; i < levelSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String cacheFilename = audioItem.getUri();
							boolean isCurrentTrack = audioItem.isSameAs(nowPlayingItem);

							if (activity.audioCacheService.contains(cacheFilename)) {
								CacheItem currentCacheItem =
										activity.audioCacheService.getItem(cacheFilename);

								// Clear the local flag unless the cached file is kept and still exists
								if (currentCacheItem.isCached()
										&& !(keepLocalFiles && activity.cachedFileExists(cacheFilename))) {
									activity.audioCacheService.setLocal(cacheFilename, false);
									anyItemsUpdated = true;
								}

								CacheItem.CacheState state = currentCacheItem.getState();
								// With auto-download on, queued downloadable items that are not
								// streams are restarted; otherwise entries left PLAYING or
								// STREAMING that are not the service's current track are reset to
								// STOPPED.
								if (resumeQueuedDownloads &&
										state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
										&& !audioItem.getSource().isLiveStream()) {
										activity.audioCacheService.download(audioItem.getUri(), false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.STOPPED);
									anyItemsUpdated = true;
								}
							}

							// Mirror the audio service's state for the current track
							if (isCurrentPlaylist && isCurrentTrack) {
								// The current track's entry mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED when paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.STREAMING);
										anyItemsUpdated = true;
									} else {
										activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.PLAYING);
										anyItemsUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(cacheFilename, CacheItem.CacheState.PAUSED);
									anyItemsUpdated = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the local flags are checked.
					final int levelSize = activity.playlist.size();
					anyItemsUpdated = false;

					for (int i = 0; i < levelSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String cacheFilename = audioItem.getUri();
							if (activity.audioCacheService.contains(cacheFilename)
									&& activity.audioCacheService.getItem(cacheFilename).isCached()
									&& !(keepLocalFiles && activity.cachedFileExists(cacheFilename))) {
								activity.audioCacheService.setLocal(cacheFilename, false);
								anyItemsUpdated = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
				anyItemsUpdated = false;
			}

			return new Boolean(anyItemsUpdated);
		}

		@Override
		protected final void onPostExecute(Object updated) {
			Boolean i = (Boolean) updated;
			// A cancelled task skips the redraw even if it changed entries.
			if (!this.isCancelled() && i) {
				// Refresh views in list to show the updated cache states
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Before the menu exists there is no item to change, so the request is remembered in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the action view brings back the item's normal icon; any pending request is dropped
	 * as well.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call and enables it only when the service plays this
	 * activity's playlist. With a track, the maximum and total time come from the duration, the
	 * progress and elapsed time from the position (-1 shows 0:00), and progressUpdater is
	 * scheduled one second ahead if playing. Otherwise the seek bar is disabled.
	 */
	private void refreshPlaybackUi() {
		// Update seek bar, times and track title
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					// Update progress bar only if it is playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only within this playlist; the elapsed label
				// follows the drag whenever a service is known.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the service this playlist and asks for its current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist it rewinds or skips; otherwise only the
				// playlist's current index moves and the rows redraw, so the next press of play
				// starts from there.
				if (isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.previous();

					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio60043.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio60043.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			}
			else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * Asks the PlaylistManager to load the saved playlist file with the given age limit; 86400000
	 * ms is 24 hours. The receiver handles the LOADED or NOT_LOADED reply.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent audioService = new Intent("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.action.LOAD", null,
				this, Audio60043_PlaylistManager.class);
		audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio60043_playlist.json");
		audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillis);

		startService(audioService);
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE request is started.
	 */
	private void savePlaylist() {
		Intent audioService = new Intent("com.Priroro.NabilAlAwadi.Audio60043.PlaylistManager.action.SAVE", null, this, Audio60043_PlaylistManager.class);
		audioService.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio60043_playlist.json");
		Audio60043_PlaylistManager.setCurrentPlaylist(playlist);
		startService(audioService);
	}

	/**
	 * Of the two buttons, pause shows only when playing is true and the service plays this
	 * playlist, and play shows in every other case. Example: playback of another activity's list
	 * leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentPlaylistIsPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylistIsPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * A mode outside the three listed falls back to the off icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * The toast is created once with empty text and then reused for each message.
	 */
	private void showStatusToast(String status) {
		if (status != null && status.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(Audio60043.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(status);
				statusToast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String totalTimeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeStr);
		}
	}

	private void setCurrentTime(String currentTimeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeStr);
		}
	}

	/**
	 * statusText is kept even when no title view exists, so it can be saved in the bundle and
	 * reapplied by onCreate.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
}
