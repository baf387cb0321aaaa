/*
 * The playlist is built at once from bundled resource arrays, or, when Playlist.isExpandable says
 * so, asynchronously through Audio60045_PlaylistManager. In that case its LOADED and EXPANDED
 * broadcasts swap the new Playlist in, reconcile it with AudioService and refill the list. Taps on
 * rows, transport buttons and indicators become service intents or direct changes to the
 * activity's Playlist. Shuffle and repeat choices are written to a named SharedPreferences file
 * and read back from there first. Seek bar, time labels, title and play/pause buttons follow the
 * service only while isPlayingPlaylist holds. A row's context menu starts a track-info lookup,
 * which runs while the progress dialog is prepared, and also offers ringtone, notification, alarm
 * and share actions.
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

import java.io.IOException;

/**
 * List screen for one fixed playlist. It keeps its own Playlist in step with the one held by
 * AudioService, binds to that service, and receives state broadcasts from
 * the service, the ringtone service and the playlist manager while it is started (from onStart to
 * onStop).
 */
public class Audio60045 extends SherlockListActivity implements View.OnClickListener {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String               LIST_INDEX_KEY                        = "listIndex";
	private static final String               LIST_TOP_KEY                          = "listTop";
	/**
	 * Bundle keys for the track-info dialog state; onSaveInstanceState writes each one and
	 * onCreate reads it back under the same constant.
	 */
	private static final String               SHOWING_TRACK_INFO_KEY                = "ShowingTrackInfo";
	private static final String               GETTING_TRACK_INFO_KEY                = "GettingTrackInfo";
	private static final String               TRACK_INFO_TITLE_KEY                  = "TrackInfoTitle";
	private static final String               TRACK_INFO_ALBUM_KEY                  = "TrackInfoAlbum";
	private static final String               TRACK_INFO_ARTIST_KEY                 = "TrackInfoArtist";
	private static final String               TRACK_INFO_YEAR_KEY                   = "TrackInfoYear";
	private static final String               TRACK_INFO_SHOUTCAST_KEY              = "TrackInfoShoutcast";
	private static final String               TRACK_INFO_DESCRIPTION_KEY            = "TrackInfoDescription";
	private static final String               TRACK_INFO_SCROLL_Y_KEY               = "TrackInfoScrollY";
	/**
	 * Bundle keys for the title line and the action-bar refresh flags, restored in onCreate so
	 * that a spinner requested before recreation is shown again once the menu exists.
	 */
	private static final String               STATUS_TEXT_KEY                       = "StatusText";
	private static final String               START_PROGRESS_WHEN_ACTION_READY_KEY  = "StartProgressWhenActionReady";
	private static final String               NEED_REFRESH_ACTION_KEY               = "NeedRefreshAction";
	private static final String               PLAYLIST_IS_EXPANDABLE_KEY            = "PlaylistIsExpandable";

	/**
	 * Written by savePosition next to the list position, in the same activity-private preferences.
	 */
	private static final String               PLAYER_STATE_KEY                      = "playerState";
	private static final String               CURRENT_TRACK_KEY                     = "currentTrack";

	/**
	 * Aliases for the RingtoneManager types; getRingtoneTypeName accepts only these three and
	 * throws for any other value.
	 */
	private static final int                  RINGTONE_TYPE_RINGTONE                = RingtoneManager.TYPE_RINGTONE;
	private static final int                  RINGTONE_TYPE_NOTIFICATION            = RingtoneManager.TYPE_NOTIFICATION;
	private static final int                  RINGTONE_TYPE_ALARM                   = RingtoneManager.TYPE_ALARM;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
	 * the getting-track-info dialog is what starts a lookup task.
	 */
	private final static int                  DIALOG_DIALOG_ID                      = 0;
	private final static int                  DIALOG_TRACK_INFO_ID                  = 2;
	private final static int                  DIALOG_GETTING_TRACK_INFO_ID          = 3;

	// context menu groups
	private static final int                  CONTEXT_MENU_ITEM_SET_RINGTONE        = 1;
	/**
	 * Group ids select the context menu action, while each entry's item id carries the row
	 * position, which onContextItemSelected turns back into a playlist index.
	 */
	private static final int                  CONTEXT_MENU_ITEM_SET_NOTIFICATION    = 2;
	private static final int                  CONTEXT_MENU_ITEM_SET_ALARM           = 3;
	private static final int                  CONTEXT_MENU_ITEM_SHARE               = 4;
	private static final int                  CONTEXT_MENU_ITEM_TRACK_INFO          = 6;

	/**
	 * Named preferences file shared by setRepeatMode, setShuffleMode and their getters; it is
	 * separate from the activity-private preferences that hold the list position.
	 */
	private static final String               SETTINGS_NAME                         = "com.Priroro.NabilAlAwadi.AudioActivity";
	private static final String               REPEAT_MODE_KEY                       = "REPEAT_MODE";
	private static final String               PLAYLIST_MODE_KEY                     = "PLAYLIST_MODE";

	/**
	 * Passed as the FILENAME extra on every load, save and expand request sent to the playlist
	 * manager.
	 */
	private static final String               PLAYLIST_FILENAME_KEY                 = "Audio60045_playlist.json";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int, so it does not
	 * overflow before widening to long. It is the maxAge given to loadPlaylist unless track info
	 * is being shown or fetched.
	 */
	private static final long                 DEFAULT_MAX_AGE_MILLIS                = 24 * 60 * 60 * 1000;

	/**
	 * Joined with PLAYLIST_FOLDER as "Audio60045/playlist_455231_378700_60045" to form the
	 * playlist path in onCreate and expandPlaylist. Both places must build the same path.
	 */
	private static final String               PLAYLIST_ID                           = "playlist_455231_378700_60045";

	private static final String               PLAYLIST_FOLDER                       = "Audio60045";

	// ===========================================================
	// Fields
	// ===========================================================

	// static fields
	private static ThemeHelper.ActionBarHelper themeHelper                          = new ThemeHelper.ActionBarHelper();

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * it from being registered twice.
	 */
	private PlaylistManagerReceiver           playlistReceiver;

	// non-static fields
	int                                       listTheme                             = -1;

	/**
	 * Visibility that the next blink tick applies; every tick flips it.
	 */
	private boolean                           blinkVisible                          = false;

	/**
	 * Track-info state is kept on the activity so that it survives recreation through the saved
	 * Bundle; the fields are package-private, and the activity is handed to the listener and
	 * runnable objects created in onPrepareDialog.
	 */
	int                                       trackInfoScrollY;
	String                                    trackInfoTitle;
	String                                    trackInfoAlbum;
	String                                    trackInfoArtist;
	String                                    trackInfoYear;
	String                                    trackInfoShoutcast;
	/**
	 * Saved and restored under the description key and shown in the dialog's description section.
	 */
	String                                    trackInfoUrl;
	/**
	 * Item whose info is being fetched; if it is non-null after recreation, onCreate knows a
	 * lookup was interrupted and forces an immediate playlist load.
	 */
	AudioItem                                 pendingTrackInfo;
	/**
	 * Running lookup task, cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask                             trackInfoTask;
	/**
	 * True while the track-info dialog should be visible; the dialog's OK and cancel listeners
	 * reset it, and onPrepareDialog fills the fields only while it is set.
	 */
	boolean                                   showingTrackInfo;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and searched in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View                              trackInfoView;

	/**
	 * Whether the playlist goes through the playlist manager rather than being built in place; it
	 * governs reloading in onRestart and saving in onStop.
	 */
	private boolean                           playlistExpandable;

	/**
	 * List scroll state captured on save or restore, applied once in onResume and then cleared.
	 */
	private Parcelable                        listState;
	private ImageView                         backgroundImage;

	/**
	 * Added to adapter positions to turn them into playlist indexes for row clicks and context
	 * menus.
	 */
	private int                               listOffset;
	private Playlist                          playlist;
	/**
	 * True only on a fresh launch; cleared by whichever of onServiceConnected or refreshListView
	 * first has both a playlist and a bound service.
	 */
	private boolean                           needsInitialSync;
	/**
	 * Set when the activity is asked to retain a non-configuration instance, and reset on every
	 * onPause.
	 */
	private boolean                           retainingConfig;

	// Context Menu
	private boolean                           shareEnabled                          = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the options menu.
	 */
	private boolean                           shareMenuEnabled                      = true;

	// advanced features
	private SetRingtoneReceiver               ringtoneReceiver;
	/**
	 * These flags gate the matching context menu entries and their handlers; the ringtone entry
	 * also requires a phone radio.
	 */
	private boolean                           ringtoneEnabled                       = true;
	private boolean                           notificationEnabled                   = true;
	private boolean                           alarmEnabled                          = true;

	// options menu
	private MenuItem                          refreshMenuItem;
	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * shows it then, and it is saved across recreation.
	 */
	private boolean                           progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean                           needRefreshAction;

	/**
	 * Bound service instance, set in onServiceConnected and cleared in onDestroy; it is null until
	 * the connection arrives.
	 */
	private AudioService                      audioService;

	private PlayerType                        playerType                            = PlayerType.STREAM;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or onStop.
	 * serviceBindRequested covers the gap after bindService is called, so onStart does not bind a
	 * second time while a connection is pending.
	 */
	private boolean                           serviceBound                          = false;
	private boolean                           serviceBindRequested                  = false;

	/**
	 * Views are looked up lazily. onStop nulls seekBar and trackTitleView, and playTrack nulls
	 * trackTitleView, so the next bind looks them up again and refreshes the title.
	 */
	private SeekBar                           seekBar;
	private TextView                          totalTimeView;
	private TextView                          currentTimeView;
	private TextView                          trackTitleView;
	private String                            statusText;
	private ImageButton                       playButton;
	private ImageButton                       pauseButton;
	private AudioServiceReceiver              audioServiceReceiver;
	/**
	 * A single toast is reused, so quick indicator taps replace its text instead of queuing
	 * several toasts.
	 */
	private Toast                             toast                                 = null;


	/**
	 * Created during construction on the UI thread, so runnables posted from onPrepareDialog run
	 * on that thread after the current call returns.
	 */
	private final Handler                     handler                               = new Handler();

	/**
	 * Display rotation captured at the end of onCreate; it stays -1 if no display is returned.
	 */
	private int                               displayRotation                       = -1;

	/**
	 * Runs once bindService connects: it stores the service, refreshes the controls, reconciles
	 * the two playlists and, on a fresh launch, may start track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be this app's ServiceBinder; any other binder makes the cast throw
			// ClassCastException.
			Audio60045.this.audioService = (AudioService) ((ServiceBinder) binder).getService();
			Audio60045.this.serviceBound = true;

			// Must come after audioService is set, because bindSeekBar enables the bar only when
			// isPlayingPlaylist finds a service.
			bindSeekBar();

			// A service that is already paused when the activity connects gets the same blinking
			// time display that a Paused broadcast would give.
			if (Audio60045.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio60045.this.blinkTimer != null) {
					Audio60045.this.blinkTimer.start();
				}
			}

			if (Audio60045.this.playlist != null && Audio60045.this.audioService != null) {
				Playlist audioServicePlaylist = Audio60045.this.audioService.getPlaylist();

				// There are three outcomes. An empty service adopts the activity's list. If both
				// hold the same list, the activity takes the service's object so that both share
				// one instance. If the service holds another list, it keeps that list.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// the service has no playlist, set the activity's
					// playlist and reset the audio service
					// do NOT auto-play
					Audio60045.this.audioService.setPlaylist(Audio60045.this.playlist);
					// As elsewhere in this class, updatePlaylist follows setPlaylist; autoplay is
					// switched off so that adopting a list does not start playback.
					Audio60045.this.audioService.updatePlaylist();
					Audio60045.this.audioService.setAutoPlay(false);
				}
				// The activity and the service both have playlists:
				else if (Audio60045.this.playlist.isSamePlaylist(audioServicePlaylist)) {
					// The activity and service playlists are identical.
					Audio60045.this.playlist = audioServicePlaylist;

					Audio60045.this.audioService.updatePlaylist();
					Audio60045.this.audioService.setAutoPlay(false);

					// The adapter may not exist yet while an expandable playlist is still loading;
					// refreshListView gives it the playlist later.
					PlaylistAdapter adapter = (PlaylistAdapter) Audio60045.this.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}

				}

				// Ensure consistency between UI and audio service on start
				if (Audio60045.this.needsInitialSync) {
					// Only on a fresh launch: this selects track 0 and starts it through the
					// service if it is stopped, or paused on a different playlist.
					if (Audio60045.this.audioService.isStopped() || (Audio60045.this.audioService.isPaused()
							&& !Audio60045.this.playlist.isSamePlaylist(audioServicePlaylist))) {
						Audio60045.this.playTrack(0);
					}
					// Cleared even when nothing was played, so a later refreshListView does not
					// repeat the check.
					Audio60045.this.needsInitialSync = false;
				}

			}

			// Indicators are drawn from the saved preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}


		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			Audio60045.this.serviceBound = false;
		}

	};

	/**
	 * Toggles the visibility of the current time text on each callback.
	 */
	private BlinkTimer                   blinkTimer                            = new BlinkTimer(
	new Runnable() {

		// Each tick applies blinkVisible and then flips it, so successive ticks alternate between
		// visible and invisible; nothing happens until the current-time view has been looked up.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (Audio60045.this.blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio60045.this.blinkVisible = !Audio60045.this.blinkVisible;
			}
		}
	}
			);

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Posted on the seek bar, this pushes the service position into the bar and the label,
			// then reposts itself one second later only while the service is playing, so the loop
			// ends by itself on pause or stop.
			if (Audio60045.this.audioService != null) {
				if (seekBar != null) {
					int curPos = Audio60045.this.audioService.getPosition();
					// A position of -1 means the service has none, and the label shows 0:00
					// instead of a formatted -1.
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(curPos);
						setCurrentTimeText("0:00");
					}


					if (Audio60045.this.audioService.isPlaying()) {
						/* Schedule an updater to be run in 1 second. */
						seekBar.postDelayed(Audio60045.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the views and click handlers, restores saved state, then chooses how the playlist
		// is obtained; service binding and receiver registration wait for onStart.
		super.onCreate(savedInstanceState);

		// inflate view
		setContentView(R.layout.audio_list);

		// The music controls are inflated from a stub; NO_ID leaves the inflated root with the id
		// from its own layout.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlStub.inflate();

			if (musicControls == null) {
				musicControlStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) musicControls
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						trackTitleView.setTextColor(ColorParser
								.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// if the color is invalid, continue with the theme
						// default
					}
				}
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other controls only get this as click listener, and onClick dispatches
		// on the view id.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleBox != null) {
			indicatorShuffleBox.setOnClickListener(this);
		}

		View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatBox != null) {
			indicatorRepeatBox.setOnClickListener(this);
		}

		// get default list theme
		if (this.listTheme == -1) {
			// -1 marks that no theme has been chosen yet, so the default theme id is read only
			// once.
			this.listTheme = ThemeHelper.getThemeId(this);
		}

		// set up the action bar and apply the list theme
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false,
					themeHelper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, this.listTheme);
		}

		// Add context menu to the ListView widget
		ListView lv = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lv);

		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.load(this.backgroundImage, getResources(),
					R.drawable.audio60045_background_image);
		}

		// restore saved state
		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote; on a fresh launch every field here keeps its
		// default.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

			// check to see if the activity had been in the process of getting
			// track info
			this.pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A saved pending item means a lookup was interrupted by recreation; the flag makes
			// the playlist load below use a max age of 0.
			if (this.pendingTrackInfo != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			// The description text comes back into trackInfoUrl, which onPrepareDialog shows in
			// the description section.
			this.trackInfoUrl = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (this.statusText != null) {
				// Shows the saved title or status line again; setTrackTitle also writes it back to
				// statusText.
				setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		// A recreated activity skips the initial sync, so recreation does not trigger the track-0
		// start in onServiceConnected or refreshListView.
		this.needsInitialSync = (savedInstanceState == null);


		// When the manager is idle, this activity decides how to get the playlist. When the
		// manager is already loading or expanding, its result arrives through
		// PlaylistManagerReceiver, so nothing is requested here.
		if (!Audio60045_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio60045_track_types, R.array.Audio60045_track_files);
			if (this.playlistExpandable) {
				// The refresh action appears only for a playlist that the manager can expand
				// again.
				this.needRefreshAction = true;

				// track info needs the full playlist, so load it now if track
				// info is being shown or fetched
				long maxAge = DEFAULT_MAX_AGE_MILLIS;
				// Example: an activity recreated while the track-info dialog was up sends maxAge 0
				// instead of 86,400,000 with its load request.
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			}
			else {
				// not expandable
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Built synchronously from the four resource arrays with the saved shuffle and
				// repeat modes, so the list can be filled at once.
				this.playlist = playlistExpander.setFolder(PLAYLIST_FOLDER + "/" + PLAYLIST_ID)
						.setResources(this, R.array.Audio60045_track_files, R.array.Audio60045_track_titles,
								R.array.Audio60045_track_descriptions,
								R.array.Audio60045_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setPlaylistMode(getShuffleMode())
								.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				// Before a service is bound, refreshListView only fills and scrolls the list; the
				// initial sync then happens in onServiceConnected.
				refreshListView(lv);
			}

		} else {
			// On a fresh launch the expandable flag is recomputed; after recreation the value
			// restored from the Bundle is kept.
			if (savedInstanceState == null) {
				// use the playlist manager's version of the logic to make sure
				// the save file is expandable
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio60045_track_types, R.array.Audio60045_track_files);
			}

			if (Audio60045_PlaylistManager.isExpanding(this)) {
				// Only an expansion in progress shows the spinner; a plain load does not.
				showRefreshing();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.apply(this);

		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			this.displayRotation = disp.getRotation();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.onStart(this);

		ThemeHelper.updateActionBar(getSupportActionBar(), this.listTheme);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// connect to the audio service and service receiver
		if (!this.serviceBound && !this.serviceBindRequested) {
			// Set before bindService, so a second onStart before onServiceConnected does not bind
			// again.
			this.serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the intent carries the START action
			// and player type 0.
			Intent playIntent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			// Service broadcasts go to AudioServiceReceiver, which acts on them only while the
			// service is on this playlist.
			IntentFilter audioServiceFilter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			// Result broadcasts from SetRingtoneService, which setAsRingtone starts.
			IntentFilter ringtoneFilter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null) {
			// Results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
			// and savePlaylist.
			IntentFilter playlistFilter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		// Refreshes the controls on every start, but enables them only if the service is already
		// bound, since the bind requested above completes later.
		bindSeekBar();
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are tied to the manager's saved state; a playlist built from
		// resources needs nothing here.
		if (this.playlistExpandable) {
			AnalyticsTracker.onRestart();

			PlaylistStatus playlistStatus = Audio60045_PlaylistManager.getStatus(this);
			// EXPANDED starts a fresh expansion, and SAVED reloads the saved file with the one-day
			// max age; any other status does nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_AGE_MILLIS);
			}

		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The scroll state from onRestoreInstanceState or the last save is applied once, then
		// cleared.
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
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
		// The list position is written on every pause, so refreshListView can restore it in a
		// later instance.
		this.savePosition();
		this.retainingConfig = false;

	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			// Avoid saving while the playlist manager is already saving or
			// expanding
			if (!Audio60045_PlaylistManager.isSavingOrExpanding(this)) {
				// savePlaylist places this.playlist in the manager before starting the SAVE
				// request.
				savePlaylist();
			}
		}

		// Pairs with the bind in onStart; a service that was also started through startService
		// keeps running after the unbind.
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		// Each receiver is unregistered and nulled, so onStart registers a fresh one next time.
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cleared so the next bindSeekBar looks the views up again and refreshes the title from
		// the service.
		this.trackTitleView = null;
		this.seekBar = null;

		// Drops the spinner and also clears progressPending, so the next menu creation does not
		// show it again.
		hideRefreshing();

		AnalyticsTracker.onStop(this);
	}


	@Override
	protected void onDestroy() {
		AnalyticsTracker.onDestroy(this);
		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinkTimer.stop();

		// Cancels any unfinished lookup and drops the pending item together with the service
		// reference.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfo = null;
		this.audioService = null;

		// Detaches both the image and the background drawable from the view before dropping the
		// reference.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}


	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being recreated for a configuration change; onPause resets
		// the flag.
		this.retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also kept in the field, so onResume can restore it if this instance resumes without
		// being recreated.
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		// Only a pending lookup is saved; its presence is what onCreate checks.
		if (this.pendingTrackInfo != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, this.pendingTrackInfo);
		}

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);

		// The scroll offset is saved only while the dialog is showing; otherwise onCreate reads
		// the default 0.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
				}
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoUrl);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, this.progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, this.statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The restored list state waits in the field for onResume, which runs after this.
		this.listState = savedInstanceState.getParcelable("listState");
	}


	// ===========================================================
	// Methods
	// ===========================================================
	private void expandPlaylist() {
		// Asks the playlist manager to rebuild the playlist from the resource arrays. First a
		// Playlist configured only with folder, load mode and the saved modes becomes the
		// manager's current playlist. The result arrives as a PLAYLIST_EXPANDED broadcast.
		Intent downloadIntent = new Intent("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio60045_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander2 = new Playlist.PlaylistExpander(this);
		Playlist tempPlaylist = playlistExpander2.setFolder(PLAYLIST_FOLDER + "/" + PLAYLIST_ID).setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

		if (tempPlaylist != null) {
			Audio60045_PlaylistManager.setCurrentPlaylist(tempPlaylist);

			// The manager receives the resource ids of the four arrays, not their contents.
			downloadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60045_track_files);
			downloadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60045_track_titles);
			downloadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60045_track_descriptions);
			downloadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60045_track_types);

			downloadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_KEY);
			// Asks the manager to save the expanded result under PLAYLIST_FILENAME_KEY.
			downloadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(downloadIntent);
			// The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides
			// it.
			showRefreshing();
		} else {
			// With nothing to expand into, the list is refilled from the current this.playlist,
			// which may still be null.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView lv = getListView();
			refreshListView(lv);
		}
	}

	// fill the list and preserve saved state, if any
	private void refreshListView(ListView lv) {
		// Does nothing without a list view. The adapter is created once and afterwards only given
		// the new playlist, so the list keeps one adapter.
		if (lv != null) {
			boolean isCurrentPlaylist = false;

			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio60045));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the row and pixel offset saved by savePosition. Example: saved index 12
			// with top -30 puts row 12 thirty pixels above the list top. With nothing saved, both
			// default to 0.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(LIST_INDEX_KEY, 0);
				int top = preferences.getInt(LIST_TOP_KEY, 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Runs only on a fresh launch, and only once both a playlist and a bound service
			// exist.
			if (this.needsInitialSync && this.playlist != null && this.audioService != null) {
				Playlist audioServicePlaylist = this.audioService.getPlaylist();
				isCurrentPlaylist = this.playlist.isSamePlaylist(audioServicePlaylist);
				// Starts track 0 if the service is stopped, or if it is paused on a different
				// playlist. A service paused on this playlist is left alone.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}

				this.needsInitialSync = false;
			}
		}
	}

	/**
	 * Reconciles the service's playlist with the given playlist and hands it
	 * to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();

			// With no service playlist, the new one is handed over directly without
			// reconciliation.
			if (servicePlaylist != null) {
				Playlist.prepare();

				//reconcile the playlists
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					// If the service holds a different playlist altogether, this returns without
					// handing over the new one, so the service keeps its own list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Reconcile the service's current track and the new
					// playlist's current track
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while the item at that index matches the
					// service's current item. Otherwise the current item is searched for in the
					// new playlist, first as a whole item and then by URI.
					if (newIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								// try by URI rather than whole item
								newIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							newIndex = -1;
						}
					}
					// Example: with service index -1 and the current item found at 3 in the new
					// playlist, the new playlist's current index becomes 3; an index that
					// isValidIndex rejects leaves it unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, even when the
				// two lists were already equal.
				newPlaylist.setPlaybackState(this.audioService.getState());
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.updatePlaylist();
		}
	}

	/**
	 * Handles the manager's answers to LOAD and EXPAND requests; on success each replaces
	 * this.playlist with the manager's current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts true, so a service with no playlist counts as being on this one. It becomes
			// false only when there is no service or the service's playlist is a different list.
			boolean audioServiceIsOnThisPlaylist = true;

			String action = intent.getAction();
			if ("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// update the service with the loaded playlist only if it is
				// playing this activity's playlist
				if (Audio60045.this.audioService == null
						|| (Audio60045.this.audioService.getPlaylist() != null
								&& !Audio60045.this.audioService.getPlaylist().isSamePlaylist(Audio60045.this.playlist))) {
					// Decided before this.playlist is replaced, so the comparison uses the list
					// the activity held until now.
					audioServiceIsOnThisPlaylist = false;
				}


				// save the current shuffle and repeat modes so they can be
				// reapplied
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes come from the saved preferences rather than from the loaded playlist, so
				// the user's last choice overrides the loaded values.
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				// apply the new playlist
				Playlist tempPlaylist = Audio60045_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					Audio60045.this.playlist = tempPlaylist;

					// reapply the modes to the new playlist
					Audio60045.this.playlist.setRepeatMode(repeatMode);
					Audio60045.this.playlist.setPlaylistMode(playlistMode);

					//reconcile app and service playlists and sync them
					syncServicePlaylist(Audio60045.this.playlist);

					// fill the list and preserve saved state, if any
					ListView lv = getListView();
					// With the adapter in place, refreshListView also restores the scroll position
					// and may run the initial sync.
					refreshListView(lv);

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist, now carrying the current modes and index, is saved back
					// through the manager.
					savePlaylist();

					// audioService cannot be null here, because the flag is false when there is no
					// service.
					if (audioServiceIsOnThisPlaylist) {
						Audio60045.this.audioService.setPlaylist(Audio60045.this.playlist);
						Audio60045.this.audioService.updatePlaylist();
					}

					bindSeekBar();

					// A service paused on this list brings back the blinking time display after
					// the reload.
					if (Audio60045.this.audioService != null && isPlayingPlaylist()) {
						if (Audio60045.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (Audio60045.this.blinkTimer != null) {
								Audio60045.this.blinkTimer.start();
							}
						}
					}
				}


			}

			else if ("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading failed, a full expansion request is sent instead.
				expandPlaylist();
			}

			else if ("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// update the service with the expanded playlist only if it is
				// playing this activity's playlist
				if (Audio60045.this.audioService == null
						|| (Audio60045.this.audioService.getPlaylist() != null
								&& !Audio60045.this.audioService.getPlaylist().isSamePlaylist(Audio60045.this.playlist))) {
					audioServiceIsOnThisPlaylist = false;
				}


				// save the current shuffle and repeat modes so they can be
				// reapplied
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				// apply the new playlist
				Playlist tempPlaylist = Audio60045_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					Audio60045.this.playlist = tempPlaylist;

					// reapply the modes to the new playlist
					Audio60045.this.playlist.setRepeatMode(repeatMode);
					Audio60045.this.playlist.setPlaylistMode(playlistMode);

					// reconcile app and service playlists and sync them
					syncServicePlaylist(Audio60045.this.playlist);

					// fill the list and preserve saved state, if any
					ListView lv = getListView();
					refreshListView(lv);

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioServiceIsOnThisPlaylist) {
						Audio60045.this.audioService.setPlaylist(Audio60045.this.playlist);
						Audio60045.this.audioService.updatePlaylist();
					}
				}

				// Hidden even when the manager returned no playlist.
				hideRefreshing();
			}

			else if ("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException for any other string; only ERROR_EXPANDING changes the
				// UI, by hiding the spinner.
				String status = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {

					case ERROR_EXPANDING: {
						hideRefreshing();
						break;
					}

					default: {

						break;
					}
					}
				}
			}
		}

	}

	private boolean isPlayingPlaylist() {
		// True only when the service's playlist is the same list as the activity's according to
		// isSamePlaylist; the prev and next buttons, the seek bar and the service broadcasts all
		// depend on this test.
		boolean playing = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		return playing;
	}


	private void playTrack(int trackPos) {

		// Selects trackPos in the activity's playlist, hands that playlist to the service with
		// autoplay off, then starts the service's play action with the index. The item is taken
		// from the list adapter, so the adapter must already be set. If the item is null or there
		// is no service, nothing further happens.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackPos);
		}

		AudioItem trackItem = (AudioItem) getListAdapter().getItem(trackPos);

		if (trackItem != null && this.audioService != null) {

			this.audioService.setPlaylist(this.playlist);
			this.audioService.updatePlaylist();
			this.audioService.setAutoPlay(false);

			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", trackPos);

			startService(playIntent);
			// Nulled so the next bindSeekBar reloads the title from the service.
			this.trackTitleView = null;
			// Binds with the play intent when not yet bound; otherwise it refreshes the controls
			// right away.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Example: with listOffset 0, a tap on row 4 plays index 4; a negative sum is ignored.
		int p = position + this.listOffset;
		if (p >= 0) {
			playTrack(p);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator and stores the mode
	 * name in SETTINGS_NAME, where getRepeatMode looks first; a null or empty toast text shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
				settingsEditor.commit();
			}
		}

		// show the toast
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}

	}

	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastString) {
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(shuffleMode);
			// Choosing SHUFFLE shuffles again even if it was already on, so selecting it twice
			// reorders the list twice.
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(shuffleMode);
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				// shuffle the service playlist too unless it has the same
				// tracks as the activity's playlist
				if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// The rows show the playlist's new order
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				settingsEditor.commit();
			}
		}

		// show the toast
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored name and defaults to OFF when none is stored; valueOf throws if a
		// stored string is not a RepeatMode name. The playlist, service and OFF fallbacks apply
		// only when the preferences object is null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// returns the default value if no value has been stored
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				//use the playlist's value
				repeatMode = this.playlist.getRepeatMode();
			}
			else if (this.audioService != null) {
				//use the service's value
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.PlaylistMode getShuffleMode() {
		// Same scheme as getRepeatMode with SEQUENTIAL as the default, and it throws on a stored
		// string that is not a PlaylistMode name.
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences settings = this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// returns the default value if no value has been stored
			shuffleMode = Playlist.PlaylistMode.valueOf(settings.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				//use the playlist's value
				shuffleMode = this.playlist.getPlaylistMode();
			}
			else if (this.audioService != null) {
				//use the service's value
				shuffleMode = this.audioService.getPlaylistMode();
			}
			else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Records the first visible row and its top pixel offset, which is negative when that row is
	 * partly scrolled off; with no child rows the offset is 0.
	 */
	private void savePosition() {
		ListView listView = getListView();
		int index = listView.getFirstVisiblePosition();
		View y = listView.getChildAt(0);
		int top = (y == null) ? 0 : y.getTop();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putInt(LIST_INDEX_KEY, index);
				preferencesEditor.putInt(LIST_TOP_KEY, top);
				// The player state and current index are written only when a playlist exists;
				// otherwise the earlier values stay.
				if (this.playlist != null) {
					preferencesEditor.putString(PLAYER_STATE_KEY, this.playlist.getPlayerState().name());
					preferencesEditor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
				}
				preferencesEditor.commit();

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the audio menu and then the default one; the share and refresh items are
		// removed when disabled, so they do not appear.
		MenuInflater audioInflater = getSupportMenuInflater();
		audioInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {

				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {

					// The ranking of share targets is kept in this history file.
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					// The share intent is built once, when the menu is created, so it describes
					// whatever was playing at that moment.
					Intent shareIntent = buildShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		audioInflater.inflate(R.menu.default_options_menu, menu);

		if (this.needRefreshAction) {
			// Keeping the item lets showRefreshing attach the spinner; a request made before this
			// point is shown here.
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.progressPending) {
				showRefreshing();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int shuffleItemId = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatItemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items left unhandled here are offered to ThemeHelper and then to the superclass.
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.stop: {
			if (this.audioService != null) {
				// The stop intent targets the service's own class with the action the service
				// reports.
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		case R.id.refresh: {
			// The position is saved first, so the refilled list returns to the same rows after
			// expansion.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		}

		case R.id.share: {
			Intent shareIntent = buildShareIntent();

			startActivity(shareIntent);
			handled = true;
			break;
		}

		// The shuffle cases leave handled false, so the item is still offered to ThemeHelper
		// and then to super after the mode changes.
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		}

		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		}

		case R.id.repeat_mode_off: {
			// Without a playlist, the repeat items fall through to ThemeHelper and then to super.
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.goto_current_track: {
			// This item always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		default:
			break;
		}

		// Unhandled items go to ThemeHelper first, and to the superclass only if the helper
		// declines.
		if (!handled) {
			if (!ThemeHelper.handleMenuItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
		}

		return handled;
	}




	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Uses the same offset rule as row clicks; rows outside the playlist get no menu items.
		int position = info.position + this.listOffset;

		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			// Add the appropriate context menu items based on the current track
			AudioItem item = this.playlist.getItem(position);

			if (item != null) {
				String title = item.getTitle();
				menu.setHeaderTitle(title);
				// Each entry's item id is the raw row position and its group is the action; the
				// track-info entry appears only for a non-null item.
				menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio as well as the flag.
			if (this.ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_ITEM_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(CONTEXT_MENU_ITEM_SET_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(CONTEXT_MENU_ITEM_SET_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(CONTEXT_MENU_ITEM_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		// The item id is the row position stored by onCreateContextMenu, and the offset is added
		// again here. Entries from this menu count as handled even when their feature flag is off.
		int position = item.getItemId();
		boolean handled = false;
		int p;

		// The item id holds the list position, the group id the action
		if (position != -1) {
			p = position + this.listOffset;
			switch (item.getGroupId()) {
			case CONTEXT_MENU_ITEM_SET_RINGTONE:
				if (this.ringtoneEnabled) {
					this.setAsRingtone(p, RINGTONE_TYPE_RINGTONE);
				}
				handled = true;
				break;
			case CONTEXT_MENU_ITEM_SET_NOTIFICATION:
				if (this.notificationEnabled) {
					this.setAsRingtone(p, RINGTONE_TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case CONTEXT_MENU_ITEM_SET_ALARM:
				if (this.alarmEnabled) {
					this.setAsRingtone(p, RINGTONE_TYPE_ALARM);
				}
				handled = true;
				break;
			case CONTEXT_MENU_ITEM_SHARE:
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(p);
						if (shareItem != null) {
							String sharePlug = describeItem(shareItem);
							if (sharePlug.length() == 0) {
								sharePlug = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.listTheme));
							}

							// A plain-text ACTION_SEND intent; startActivity launches it directly,
							// without a chooser.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sharePlug);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_ITEM_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem infoItem = this.playlist.getItem(p);
					if (infoItem != null) {
						infoItem.getSource().isLiveStream();
						// Storing the item is what lets onPrepareDialog start the lookup when
						// showDialog prepares the progress dialog.
						this.pendingTrackInfo = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				handled = true;
				break;
			default:
				break;
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_DIALOG_ID: {
			dialog = DialogFactory.create(this);
			break;
		}

		case DIALOG_TRACK_INFO_ID: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
			// scroll position.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			Dialog trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {

							// Clearing the flag stops onPrepareDialog from refilling the content,
							// and the flag is saved as false.
							Audio60045.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {

							Audio60045.this.showingTrackInfo = false;

						}
					}).create();
			dialog = trackInfoDialog;
			break;
		}

		case DIALOG_GETTING_TRACK_INFO_ID: {
			ProgressDialog prog = new ProgressDialog(this);
			dialog = prog;
			prog.setMessage(getString(R.string.getting_track_info));
			prog.setIndeterminate(true);
			prog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					// With no task running, cancelling only closes the dialog. With a task, the
					// task is stopped and the dialog removed, so the next showDialog creates it
					// anew.
					if (Audio60045.this.trackInfoTask != null) {
						Audio60045.this.trackInfoTask.cancel(true);
						Audio60045.this.trackInfoTask = null;
						Audio60045.this.pendingTrackInfo = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}

			});
			break;
		}

		default: {
			// Unknown ids go to the superclass.
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each time the track-info dialog is shown, this fills it from the trackInfo fields; for
		// the progress dialog it starts the lookup.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO_ID: {

			// Each section below is shown only when its value is non-empty; otherwise its heading,
			// line and text views are all hidden. Example: an empty album and a four-character
			// year hide the album views and show the year views.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						view.setText(this.trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoUrl != null && this.trackInfoUrl.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoUrl);
						view.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, so it runs
						// after this preparation returns, when the description text is in place.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio60045.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		case DIALOG_GETTING_TRACK_INFO_ID: {
			// Runs on every preparation of the progress dialog; each run starts a new task and
			// stores it in trackInfoTask.
			final AudioItem audioItem = this.pendingTrackInfo;
			if (audioItem != null) {
				// Live streams are fetched by URI with LocalTrackInfoTask. Other items use
				// AssetTrackInfoTask for assets and FileInfoTask otherwise.
				if (audioItem.getSource().isLiveStream()) {
					// this is a live stream
					this.pendingTrackInfo = audioItem;

					// Live streams get the stream-stats listener and a task that receives the
					// item's URI.
					Audio60045_StreamStatsLoadedListener onTrackInfoListener = new Audio60045_StreamStatsLoadedListener(this, audioItem);

					LocalTrackInfoTask task = new LocalTrackInfoTask(onTrackInfoListener);
					this.trackInfoTask = task;
					task.execute(new String[] { audioItem.getUri() });
				} else {

					this.pendingTrackInfo = audioItem;
					TrackInfoCallback onTrackInfoListener = new Audio60045_TrackInfoLoadedListener(this, audioItem);

					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(onTrackInfoListener);
						this.trackInfoTask = task;
						try {
							String filePath = audioItem.getUri();
							// The asset path is relative to the playlist folder. Example: URI
							// "track.mp3" with the fixed folder gives
							// "Audio60045/playlist_455231_378700_60045/track.mp3". A null or empty
							// folder leaves the URI unchanged.
							String folder = (this.playlist != null) ? this.playlist.getFolder() : PLAYLIST_FOLDER + "/" + PLAYLIST_ID;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							// openFd throws IOException for an asset it cannot open as a file
							// descriptor.
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							// On failure both fields are cleared and the show runnable is posted,
							// so that work runs after this preparation finishes.
							this.trackInfoTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio60045_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						FileInfoTask trackInfoTask2 = new FileInfoTask(onTrackInfoListener);
						trackInfoTask = trackInfoTask2;
						trackInfoTask2.execute(new String[] { audioItem.getUri() });
					}
				}

			} else {
				if (handler != null) {
					// With no pending item, the error runnable is posted for a later turn of the
					// message loop instead of running inside onPrepareDialog.
					handler.post(new Audio60045_TrackInfoErrorRunnable(this));
				}
			}
			break;
		}

		default: {
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		// A missing telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE
		// returns false.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}


	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid index, an item that is
		// not a live stream, and a phone radio for the ringtone type. The first failed check shows
		// a toast. On success SetRingtoneService receives the item, the folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (trackItem != null) {
					if (trackItem.getSource().isLiveStream()) {
						// getRingtoneTypeName throws for unknown types, so only the three
						// constants are valid arguments here.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", trackItem);
						setIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
						setIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
			.show();
		}
	}


	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE: {
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		}

		case RINGTONE_TYPE_NOTIFICATION: {
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		}

		case RINGTONE_TYPE_ALARM: {
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		}

		default: {
			// Any value other than the three ringtone constants is a caller error.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		}

		return ringtoneTypeName;
	}


	/**
	 * The text comes from the service when it has a track, otherwise from the playlist's current
	 * item, otherwise from the app-name fallback. Example: now-playing text "Song" with a
	 * shareable URI gives listening_to filled with "Song", then a space and the URI.
	 */
	private Intent buildShareIntent() {
		String description = "";
		Intent shareIntent = null;

		if (this.audioService != null && this.audioService.hasTrack()) {

			String audioServiceTitle = this.audioService.getNowPlayingText();
			// The service's own no_track text is not treated as a title.
			if (audioServiceTitle != null && audioServiceTitle.length() > 0 && !audioServiceTitle.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, audioServiceTitle);
			}

			AudioItem currentItem = this.audioService.getCurrentItem();

			// if the URI should be shown, add it to the string
			if (currentItem != null && currentItem.isUriShareable()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += currentItem.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			// describeItem already wraps its text in listening_to.
			description = describeItem(this.playlist.getCurrentItem());
		}

		// Covers any path that produced no text, such as a service track with neither a usable
		// title nor a shareable URI.
		if (description.length() == 0) {
			description = getString(R.string.listening_to, ThemeHelper.getAppName(this, this.listTheme));
		}

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, description);

		return shareIntent;
	}


	/**
	 * Example: title "T", artist "A", no album and year "Y" give "T (A, Y)", and a shareable URI
	 * is then appended after a space. With no title the URI alone is used, without metadata; with
	 * neither, the text is empty. The result always goes through listening_to, so even a null item
	 * yields a formatted string.
	 */
	private String describeItem(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			result = audioItem.getTitle();
			if (result == null || result.length() <= 0) {
				result = audioItem.getUri();
				if (result == null || result.length() <= 0) {
					result = "";
				} else {
					result = audioItem.getUri();
				}
			} else {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}

				if (audioItem.isUriShareable()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += audioItem.getUri();
				}
			}
		}

		result = getString(R.string.listening_to, result);

		return result;
	}

	@Override
	public void onClick(View v) {

		// Dispatches on the clicked view's id; a null view is ignored.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play first hands the activity's playlist to the service, then plays its
					// current index, or 0 when there is no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.updatePlaylist();

					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					playIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			}

			else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(pauseIntent);
				}
			}

			else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
			}

			else if (id == R.id.prev) {
				// Prev and next drive the service only when it is on this list. Otherwise they
				// move the activity's own current index and redraw the rows without starting
				// playback.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
					startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
					startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle_box) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					// currently in sequential mode; switch to shuffle mode
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// currently in shuffle mode; switch to sequential mode
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat_box) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch (repeatMode) {

				case OFF: {
					// currently off: switch to repeat one
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					// currently repeating one: switch to repeat all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					// currently repeating all: switch to off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default: {

					break;
				}
				}

			}
		}
	}

	// UI support methods

	private void showRefreshing() {
		// Without a menu item yet, the request is remembered in progressPending, which
		// onCreateOptionsMenu acts on and onSaveInstanceState preserves.
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	private void hideRefreshing() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.progressPending = false;
	}

	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service. It
	 * is called on connection, on start, after a playlist load, after play and on each Playing
	 * broadcast. When there is no service or it is on another list, the bar is only disabled.
	 */
	private void bindSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {

			if (this.audioService != null && (isPlayingPlaylist())) {

				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The bar's range is the service's duration, so progress values are service
					// positions.
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is refreshed only after the cached view was dropped by onStop or
					// playTrack.
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					int curPos = this.audioService.getPosition();
					if (curPos != -1) {
						this.seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					// A duration of -1 shows 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						/* Schedule an updater to be run in 1 second. */
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only user drags seek, and only while the
				// service is still on this list, though the time label follows the drag whenever a
				// service exists.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio60045.this.audioService != null) {
								if (isPlayingPlaylist()) {
									Audio60045.this.audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {

				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param maxAgeMillis If the saved file is older than this age in millis, the file should be updated.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		// The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR at
		// PlaylistManagerReceiver, which is registered only between onStart and onStop.
		Intent downloadIntent = new Intent("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.action.LOAD", null, this,
				Audio60045_PlaylistManager.class);
		downloadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_KEY);
		downloadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(downloadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.Priroro.NabilAlAwadi.Audio60045.PlaylistManager.action.SAVE", null, this,
				Audio60045_PlaylistManager.class);
		saveIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_KEY);
		// this.playlist becomes the manager's current playlist before the SAVE request is started.
		Audio60045_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * <p>
	 * Sets the title of a track. The String parameter can identify the current
	 * track or player status.
	 * </p>
	 *
	 * @param trackTitle A String containing the current track title or player status
	 */
	private void setTrackTitle(String trackTitle) {
		// statusText is what onSaveInstanceState saves, so the line survives recreation even while
		// the view is not yet available.
		this.statusText = trackTitle;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}


	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while the service plays this playlist; in every other case play is
		// shown and pause hidden.
		boolean reversed = playing && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (reversed) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (reversed) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			// Any mode without its own case gets the off icon.
			switch (playlistMode) {

			case SEQUENTIAL: {
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}

			case SHUFFLE: {
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			}

			default: {
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			// Any mode without its own case gets the off icon.
			switch (repeatMode) {
			case OFF: {
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
			case ONE_TRACK: {
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			}
			case ALL_TRACKS: {
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			}

			default: {
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {

			// Created once with empty text and then given new text, so repeated calls update the
			// same toast.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();

			}
		}
	}

	private void setTotalTimeText(String text) {
		// The views are looked up on first use and then cached in fields.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Every broadcast is ignored unless isPlayingPlaylist holds, so playback of another list does
	 * not change these controls through this receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio60045.this.isPlayingPlaylist()) {
				if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
					intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					// STATE must be a PlaybackState name; valueOf throws IllegalArgumentException
					// for any other string and NullPointerException when the extra is missing.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

					switch (playerState) {
					case Preparing: {
						if (Audio60045.this.audioService != null) {
							setTrackTitle(Audio60045.this.audioService.getNowPlayingText());
						}

						// The buttons switch to pause as soon as preparation starts, before audio
						// plays.
						updatePlayPauseButtons(true);

						// stop blinking and show the current time
						if (Audio60045.this.blinkTimer != null) {
							if (Audio60045.this.currentTimeView != null) {
								blinkTimer.stop();
								Audio60045.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							// Reset the seek bar for the new track.
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");


						break;
					}
					case Playing: {
						// bindSeekBar sets the new track's duration and restarts the one-second
						// progress loop.
						bindSeekBar();

						updatePlayPauseButtons(true);

						// stop blinking and show the current time
						if (Audio60045.this.blinkTimer != null) {
							if (Audio60045.this.currentTimeView != null) {
								blinkTimer.stop();
								Audio60045.this.currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					}
					case Paused: {

						updatePlayPauseButtons(false);

						// blink the current time while paused
						if (Audio60045.this.blinkTimer != null) {
							// The time display blinks at the paused position.
							Audio60045.this.blinkTimer.start();
						}

						break;
					}
					case Stopped: {

						// seekBar may have been nulled by onStop, so it is looked up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							// Reset the seek bar's value
							seekBar.setProgress(0);
						}


						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						// stop blinking and show the current time
						if (Audio60045.this.blinkTimer != null && Audio60045.this.currentTimeView != null) {
							blinkTimer.stop();
							Audio60045.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					default: {

						break;
					}
					}

					// The rows are redrawn after each state change so that they reflect the new
					// playback state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra moves the bar to 0.
						int position = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}

				else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, any other
					// incoming text is blanked unless the current line is no_track. Example:
					// stopped with status "Song A" and incoming "Song B" sets the title to "".
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio60045.this.getString(R.string.no_track);
					} else if (Audio60045.this.audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}

					setTrackTitle(nowPlayingText);
				}

				else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action)) {
				}

				else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
					// Only a message that is present replaces the title line.
					String error_message = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
					if (error_message != null) {
						setTrackTitle(error_message);
					}
				}
			}
		}

	}




	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}
}
