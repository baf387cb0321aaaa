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

import com.Priroro.NabilAlAwadi.AudioService.PlaybackState;
import com.Priroro.NabilAlAwadi.Playlist.AdvanceReason;
import com.Priroro.NabilAlAwadi.Playlist.LoadMode;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistExpander;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistMode;
import com.Priroro.NabilAlAwadi.Playlist.RepeatMode;

import java.io.IOException;

/**
 * List activity for one fixed playlist; it binds the playback service, keeps the list, seek bar
 * and play controls in step with service broadcasts, and hands loading, expanding and saving of
 * the playlist to a background playlist manager.
 */
public class Audio59697 extends SherlockListActivity implements View.OnClickListener
{
	//
	// Private Fields

	/**
	 * File name the playlist manager loads from and saves to; load, save and expand must all pass
	 * the same name or the saved playlist is never found.
	 */
	private static final String PLAYLIST_DATA_FILENAME = "Audio59697_playlist.json";

	private static final String ACTIONBAR_STYLE = "list";

	private static ThemeHelper.ActionBarHelper sHelper = new ThemeHelper.ActionBarHelper();

	//
	// Dialog IDs
	//
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown first while track metadata is read in the background; when the task completes it is
	 * replaced by DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
  
	//
	// Playlist and Track Info State
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, kept across recreation so the description reopens
	 * where it was left.
	 */
	int trackInfoScrollY;
	private ImageView backgroundImage;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackGenre;
	String streamInfo;
	String trackDescription;
	/**
	 * Track whose metadata is being fetched; non-null means a fetch is in progress, so it is saved
	 * with the instance state to resume the fetch after rotation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	private boolean playlistExpandable;
	/**
	 * True only when created without saved state; it makes the first service connection or list
	 * population start track 0, then it is cleared so playback starts once.
	 */
	private boolean freshStart;
	private boolean retainingConfig;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * shows it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists have it.
	 */
	private boolean needRefreshAction;

	boolean trackInfoReady;

	/**
	 * Added to every list row position to get the playlist index; it is 0 unless changed
	 * elsewhere.
	 */
	private int listOffset;

	//
	// Current Playlist
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;

	//
	// Audio Service
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	//
	// Set Ringtone Service
	private SetRingtoneReceiver setRingtoneReceiver;

	//
	// Current Theme Resource Id
	int themeResId = -1;

	//
	// Playback Configuration
	private PlayerType playbackMode = PlayerType.STREAM;

	//
	// Status Toast
	private Toast statusToast = null;

	//
	// Media Playback Service
	private boolean serviceBound = false;
	/**
	 * Set between bindService and the connection callback so onStart does not bind a second time
	 * while a bind is pending.
	 */
	private boolean serviceBinding = false;

	//
	// Flags for Menu Items
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	//
	// Blinker
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	//
	// Display Rotation
	private int displayRotation = -1;



	//
	// Audio Service Connection
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs on the main thread after the bind; the service playlist is reconciled here because
		// the activity playlist may be built before the service is available.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to Audio Service, Set Reference
			audioService = (AudioService)((ServiceBinder)service).getService();
		  
			serviceBound = true;
			// The seek bar can only show position and duration once the service reference is set
			// above.
			setupSeekBar();

			// Start Blinker Animation
			if (audioService.getState() == PlaybackState.Paused)
				if (blinker != null)
					blinker.start();

			//
			// Setup Playlist (If First Time)
			//
			if ((playlist != null) && (audioService != null))
			{
				// Get Current Playlist from Audio Service
				Playlist serviceList = audioService.getPlaylist();

				// If Playlist is Null or Empty
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					// Set Audio Service Playlist
					audioService.setPlaylist(playlist);
          
					// Prepare Audio Service
					audioService.updatePlaylist();
					// The service is prepared without autoplay so that binding alone never starts
					// audio; playback starts only through a play intent.
					audioService.setAutoPlay(false);
				}
				else
				{
					// If the service already holds an equivalent playlist, its instance is adopted
					// so list highlighting and playback state follow the service; a different,
					// non-empty service playlist is left alone.
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;

						// Prepare Audio Service
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
            
						// Populate List with Playlist
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// Only the first launch starts playback automatically; a recreated activity leaves
				// the service as it is.
				if (freshStart == true)
				{
					// Play First Song (If Stopped, or Paused on Another Playlist)
					if (audioService.isStopped() ||
						(audioService.isPaused() && (playlist.isSamePlaylist(audioService.getPlaylist()) == false)))
						playTrack(0);
					freshStart = false;
				}
			}

			// Update Shuffle Mode Indicator
			updateShuffleIndicator(getShuffleMode());
      
			// Update Repeat Mode Indicator
			updateRepeatIndicator(getRepeatMode());
		}

		// Called only when the service process dies unexpectedly, not on unbindService, so onStop
		// clears the flags itself.
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};


	//
	// Current Time Blinker While Paused
	private BlinkTimer blinker = new BlinkTimer (

		new Runnable()
		{
			// Each run flips the current-time label between visible and hidden, making it blink
			// while paused.
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					if (blinkVisible == true)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					// Toggled after the visibility is applied, so the first tick shows the label
					// as hidden, since blinkVisible starts false.
					blinkVisible = (blinkVisible == true ? false : true);
				}
			}
		}
	);

	//
	// Seek Bar Update Control
	private Runnable progressUpdater = new Runnable()
	{
		// Posted on the seek bar once a second while playing; it stops rescheduling itself as soon
		// as the service no longer reports playing.
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int seekPosition = audioService.getPosition();
				// A position of -1 means the service has no valid position yet; the label is reset
				// to 0:00 in that case.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				// Only rescheduled while playing, so the updater stops when paused; setupSeekBar
				// restarts it on the next Playing state.
				if (audioService.isPlaying() == true)
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	//
	// Activity Launched or Relaunched
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//
		// Pass Up The Chain
		//
		super.onCreate(savedInstanceState);

		//
		// Set Layout
		//
		setContentView(R.layout.audio_list);

		//
		// Find Music Controls View Stub
		//
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls come from a stub so the same layout can be used without them; a failed
		// inflate hides the stub.
		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated view's own ids so findViewById for the play, seek bar and time
      // views still works.
      musicStub.setInflatedId(View.NO_ID);
      View view = musicStub.inflate();
      if (view == null)
      	musicStub.setVisibility(View.GONE);
      else
      {
      	TextView titleText = (TextView)view.findViewById(R.id.track_title);
      	if (titleText != null)
      	{
      		// A color string the parser rejects leaves the title in the layout's default color
      		// instead of failing creation.
      		try {
      			titleText.setTextColor(ColorParser.parse("#bebebe"));
      		} catch (IllegalArgumentException e) {
      			;
      		}
      	}
      }
		}

		//
		// Get Play Button
		//
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		//
		// Get Pause Button
		//
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		//
		// Get Previous Button
		//
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		//
		// Get Next Button
		//
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		//
		// Shuffle Indicator Box
		//
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this) ;

		//
		// Repeat Indicator Box
		//
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this) ;

		//
		// Set Theme (If First Creation of Activity)
		//
		if (themeResId == -1)
			this.themeResId = ThemeHelper.getThemeId(this);

		//
		// Setup ActionBar
		//
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, sHelper.getSetting(this, ACTIONBAR_STYLE));
			ThemeHelper.applyTheme(this, actionBar, themeResId);
		}

		//
		// Get List View
		//
		ListView listView = getListView();
		registerForContextMenu(listView);

		//
		// Get Background Image Reference
		//
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59697_background_image);

		//
		// Check for Instance State (Restore Orientation Configuration)
		//
		boolean restoringTrackInfo;
		// Present only on recreation; the track info fields are restored so an open or pending
		// info dialog can be rebuilt with the same content.
		if (savedInstanceState != null)
		{
			//
			// Restore Track Info
			//
			trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// Info is being restored if a fetch was pending or the dialog was visible; this
			// decides the cache age used below.
			restoringTrackInfo = (pendingTrackItem != null ? true : trackInfoReady);
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackGenre = savedInstanceState.getString("TrackInfoYear");
			streamInfo = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			//
			// Restore Progress Spinner
			//
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			//
			// Restore Playlist Info
			//
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Set after the restore block so recreation never triggers the automatic first play.
		freshStart = (savedInstanceState == null);

		//
		// Check if Playlist is Loading or Expanding
		//
		if (Audio59697_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			//
			// Load Raw Resources for the Playlist
			//
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio59697_track_types, R.array.Audio59697_track_files);
      
			//
			// Check if Playlist is Expandable
			//
			if (playlistExpandable == true)
			{
				// Show Progress Icon
				needRefreshAction = true;
        
				// Try to Load Playlist (Accept Any Age While Track Info Is Restored)
				long expiration = ((trackInfoReady == false) && (restoringTrackInfo == false) ?
					86400000L : 0L);
				// The maximum age is 86400000 ms (24 hours) normally, but 0 while track info is
				// restored; with 0 the manager's own age check decides.
				loadPlaylist(expiration);
			}
			else
			{
				//
				// Load Playlist From Resources
				//
				playlist = new PlaylistExpander(this)
					.setFolder("Audio59697/playlist_455231_378700_59697")
					.setResources(
						this,
						R.array.Audio59697_track_files,
						R.array.Audio59697_track_titles,
						R.array.Audio59697_track_descriptions,
						R.array.Audio59697_track_types)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();

				//
				// Populate List with Loaded Playlist
				//
				populateList(listView);
			}
		}
		else
		{
			// Playlist Manager is Loading or Expanding
			if (savedInstanceState == null)
			{
				// Determine If Playlist is Expandable
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio59697_track_types, R.array.Audio59697_track_files);
			}
      
			// If Expanding, Show Spinner
			if (Audio59697_PlaylistManager.isExpanding(this) == true)
				showProgress();
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//
		// Attach Activity Tracker
		//
		AnalyticsTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

		//
		// Apply Theme Styles
		//
		WindowHelper.apply(this);

		//
		// Get Display Rotation
		//
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The rotation is stored once at creation; it is not updated on its own.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

	} // onCreate



	//
	// Activity Being Started
	//
	@Override
	protected void onStart()
	{
		//
		// Pass Up the Chain
		//
		super.onStart();
		
		//
		// Notify Activity Tracker
		//
		AnalyticsTracker.onStart(this);

		//
		// Apply Action Bar Theme
		//
		ThemeHelper.updateActionBar(getSupportActionBar(), themeResId);

		//
		// Get Default Play Mode
		//
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start Media Player
		if (!serviceBound && !serviceBinding)
		{
			// Marked before bindService so a second onStart cannot start another bind before the
			// callback clears it.
			serviceBinding = true;

			Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the same value the play button sends.
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		//
		// Register Audio Service Receiver
		//
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
			filter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
			filter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
			filter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The receivers are registered in onStart and unregistered in onStop, so broadcasts
			// are handled only while visible; the null fields guard against double registration.
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		//
		// Register Set Ringtone Service Receiver
		//
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		//
		// Register Playlist Loader Receiver
		//
		if (playlistManagerReceiver == null)
		{
			IntentFilter plmf = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plmf.addAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plmf.addAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plmf.addAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plmf.addAction("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.ERROR");
			plmf.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, plmf);
		}

		//
		// Make Sure Seek Bar In Sync
		//
		setupSeekBar();
  
	} // onStart



	/**
	 * A restart comes back from the stopped state, during which manager broadcasts were missed, so
	 * the manager status is polled here instead.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		//
		// Playlist is Expandable, Check for Download Progress
		//
		if (playlistExpandable == true)
		{
			//
			// Notify Tracker
			//
			AnalyticsTracker.onRestart();

			//
			// Get Playlist Manager Playlist Status
			//
			PlaylistStatus status = Audio59697_PlaylistManager.getStatus(this);
      
			// An EXPANDED status means a new playlist is ready; expandPlaylist asks the manager to
			// build it again and broadcast it to the now-registered receiver.
			if (status == PlaylistStatus.EXPANDED)
			{
				//
				// Playlist is Expanded, Load the New Playlist
				//
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				//
				// Load Saved Playlist
				//
				loadPlaylist(86400000L);
			}
		}
	}



	//
	// Activity Resumed
	//
	@Override
	protected void onResume()
	{
		//
		// Pass Up the Chain
		//
		super.onResume();

		//
		// Restore List
		//
		if (listState != null)
		{
			// The saved list position is applied once and cleared so later resumes keep the user's
			// scroll.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		//
		// Notify Activity Tracker
		//
		AnalyticsTracker.onResume(this);

	} // onResume



	//
	// Activity Back Is Pressed
	//
	@Override
	public void onBackPressed()
	{
		//
		// Notify Activity Tracker
		//
		AnalyticsTracker.onBackPressed(this);

		//
		// Pass Up the Chain
		//
		super.onBackPressed();

	} // onBackPressed



	//
	// Activity Paused
	//
	@Override
	protected void onPause()
	{
		//
		// Notify Activity Tracker
		//
		AnalyticsTracker.onPause(this);

		//
		// Pass Up the Chain
		//
		super.onPause();

		//
		// Save Playback State
		//
		savePlaybackState();
		// Cleared on every pause; onRetainNonConfigurationInstance sets it again when the pause is
		// part of a configuration change.
		retainingConfig = false;

	} // onPause



	@Override
	protected void onUserLeaveHint()
	{
		AudioService tempService = audioService;
	}



	//
	// Activity Stopped
	//
	@Override
	protected void onStop()
	{
		//
		// Pass Up the Chain
		//
		super.onStop();

		//
		// Save Playlist
		//
		if ((playlistExpandable == true) && (Audio59697_PlaylistManager.isSavingOrExpanding(this) == false))
			savePlaylist();

		//
		// Unbind Audio Service
		//
		if (serviceBound)
		{
			// Unbinding does not stop the service if it was also started, so playback goes on
			// while the activity is stopped.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		//
		// Unregister Audio Service Receiver
		//
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}


		//
		// Unregister Set Ringtone Service Receiver
		//
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		//
		// Unregister Playlist Loader Receiver
		//
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		//
		// Release UI Elements
		//
		trackTitleView = null;
		// The views are dropped so they are looked up again from the current layout after a
		// restart.
		seekBar = null;

		//
		// Hide Download Progress Bar
		//
		hideProgress();

		//
		// Notify Tracker of Stop
		//
		AnalyticsTracker.onStop(this);

	} // onStop



	//
	// Activity Destroyed
	//
	@Override
	protected void onDestroy()
	{
		//
		// Notify Tracker
		//
		AnalyticsTracker.onDestroy(this);

		//
		// Pass Up The Chain
		//
		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinker.stop();

		AudioService tempService = audioService;

		//
		// Cancel Track Info Task
		//
		if (trackInfoTask != null)
		{
			// Queue Task for Cancellation
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		//
		// Release Pending Trackinfo
		//
		pendingTrackItem = null;

		// Release References
		audioService = null;

		//
		// Release Background Image
		//
		if (backgroundImage != null)
		{
			// Both drawables are cleared so the large background image is not held by a destroyed
			// activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
		
	} // onDestroy



	/**
	 * Called only for configuration changes, between onStop and onDestroy, so the flag tells a
	 * rotation apart from leaving.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		//
		// Set Retaining Config Flag
		//
		retainingConfig = true;
   
		//
		// Pass Up the Chain
		//
		return super.onRetainNonConfigurationInstance();
	}



	//
	// Save Instance State for Activity Recreate
	//
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the List Scroll Position
		listState = getListView().onSaveInstanceState();
		// Also kept in the field so onResume restores the list even when the activity instance
		// survives.
		outState.putParcelable("listState", listState);


		//
		// Save Pending Track Info Request and Visibility
		//
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putBoolean("ShowingTrackInfo", trackInfoReady);

		//
		// Save Track Info View Scroll Position
		//
		if ((trackInfoReady == true) && (trackInfoView != null))
		{
			// The scroll position is taken from the live dialog view, since the dialog is created
			// again on recreation.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		//
		// Save Track Info for Restore After Orientation Change
		//
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackGenre);
		outState.putString("TrackInfoShoutcast", streamInfo);
		outState.putString("TrackInfoDescription", trackDescription);

		//
		// Save Whether Progress Spinner Should be Started or Not
		//
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		//
		// Save Playlist Expandable Status
		//
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save Status Text
		outState.putString("StatusText", statusText);
	}



	//
	// Restore Instance State After Activity Recreated
	//
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		//
		// Pass Up the Chain
		//
		super.onRestoreInstanceState(state);

		//
		// Restore State
		//
		listState = state.getParcelable("listState");
	}



	//
	// Expand the Playlist in a Background Service
	//
	private void expandPlaylist()
	{
		//
		// Launch Playlist Manager to Expand the Playlist
		//
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio59697_PlaylistManager.class);

		//
		// Create New Playlist for Playlist Manager
		//
		Playlist tempPlaylist = new PlaylistExpander(this)
			.setFolder("Audio59697/playlist_455231_378700_59697")
			.setLoadMode(LoadMode.AUTOMATIC)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		// A null playlist from the builder means expansion cannot start; the current list is shown
		// and a toast appears instead.
		if (tempPlaylist != null)
		{
			//
			// Set Playlist in Playlist Manager
			//
			Audio59697_PlaylistManager.setCurrentPlaylist(tempPlaylist);

			//
			// Extra Parameters
			//
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59697_track_files);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59697_track_titles);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59697_track_descriptions);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59697_track_types);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
			// The expanded playlist is saved to PLAYLIST_DATA_FILENAME, so the next launch can
			// load it within the maximum age.
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			//
			// Start Expanding
			//
			startService(intent);

			//
			// Show Progress Spinner
			//
			showProgress();
		}
		else
		{
			//
			// Unable to Create Playlist
			//
			Toast toast = Toast.makeText(this,
				R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
			toast.show();

			//
			// Display the Current Playlist
			//
			populateList(getListView());
		}
	}


	//
	// Populate ListView with Audio Items
	//
	private void populateList(ListView listView)
	{
		if (listView != null)
		{
			// Populate Playlist if Adapter Not Set
			if (getListAdapter() == null)
			{
				// The adapter is created once; later playlists are swapped in so the list view
				// keeps its adapter and scroll state.
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio59697);
				setListAdapter(adapter);
			}
    	  else
			{
				// Update the Playlist in the Adapter
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Scroll To Previous Position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// The scroll position comes from preferences written by savePlaybackState, so it
			// survives process restarts and not only recreation.
			if (prefs != null)
			{
				// Get List Offsets
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				// Set the List Position
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			//
			// Start Playing First Track (If Current Playlist Not Playing)
			//
			if ((freshStart == true) && (playlist != null) && (audioService != null))
			{
				// Check If Current Playlist is Playing
				boolean playlistIsPlaying =
					playlist.isSamePlaylist(audioService.getPlaylist());

				// Check If Stopped, or Paused on Another Playlist
				if (audioService.isStopped() ||
					(audioService.isPaused() && (playlistIsPlaying == false)))
				{
					// Play First Song On Playlist
					playTrack(0);
				}
				// The flag is cleared even when nothing was played, so a later populate never
				// auto-plays.
				freshStart = false;
			}
		}
  	}

	//
	// Start Playing an Audio Track
	//
	private void playTrack(int position)
	{
		//
		// Make Current Playlist Before Passing To Player
		//
		if (playlist != null)
			playlist.setCurrentIndex(position);

		//
		// Get Audio Item From ListAdapter
		//
		AudioItem playItem = (AudioItem)getListAdapter().getItem(position);
		// Needs both the adapter item and the bound service; before the bind, playTrack does
		// nothing and freshStart plays track 0 in onServiceConnected.
		if ((playItem != null) && (audioService != null))
		{
			// Copy Current Playlist To the Audio Service
			audioService.setPlaylist(playlist);
      
			// Prepare Audio Service for New Playlist
			audioService.updatePlaylist();

			// Disable Play On Prepare
			audioService.setAutoPlay(false);

			//
			// Start Audio Service to Play Track
			//
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The index is sent with the start intent because the service plays from the intent;
			// the playlist's current index alone is not enough.
			startIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", position);
			startService(startIntent);

			//
			// Release Track Title View
			//
			trackTitleView = null;

			//
			// Bind To Audio Service
			//
			if (serviceBound == false)
			{
				//
				// Start Audio Service (and Bind to It)
				//
				serviceBinding = true;
				// Binding with the same start intent reaches the service that was just started
				// instead of starting another instance.
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				//
				// Setup the Seek Bar
				//
				setupSeekBar();
			}
		}
	}



	//
	// Respond to Click on ListView Row
	//
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		//
		// Adjust Position for Offset
		//
		int index = position + listOffset;

		//
		// Check If Index Within Playlist
		//
		if ((index >= 0))
		{
			// Only the lower bound is checked here; the upper bound is not checked in this class.
			playTrack(index);
		}

		//
		// Pass Up the Chain
		//
		super.onListItemClick(listView, view, position, id);

	} // onListItemClick



	//
	// Set Current Repeat Mode
	//
	private void setRepeatMode(RepeatMode playMode, String message)
	{
		// Update Audio Service
		if (audioService != null)
			audioService.setRepeatMode(playMode);

		// Update Current Playlist
		if (playlist != null)
			playlist.setRepeatMode(playMode);

		// Update Repeat Mode Indicator
		updateRepeatIndicator(playMode);

		//
		// Save Repeat Mode In Preferences
		//
		SharedPreferences preferences =
			getSharedPreferences ("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name; getRepeatMode reads it back with valueOf, so renaming an
				// enum constant breaks stored values.
				editor.putString("REPEAT_MODE", playMode.name());
				// commit writes synchronously, so the mode is stored before the message or any
				// later read.
				editor.commit();
			}
		}

		// Show Repeat Mode Message
		if ((message != null) && (message.length() > 0))
			showStatus(message);
	}


	//
	// Set Shuffle Mode
	//
	private void setShuffleMode(PlaylistMode playMode, String message)
	{
		Playlist tempPlaylist = null;

		// Update Current Playlist
		if (playlist != null)
		{
			playlist.setPlaylistMode(playMode);

			// Shuffle Playlist
			if ((playMode == PlaylistMode.SHUFFLE))
				playlist.shuffle();
		}

		// Update Audio Service
		if (audioService != null)
			tempPlaylist = audioService.getPlaylist();
		// The service playlist may be a different object; it is shuffled on its own only when its
		// tracks differ, so the same tracks are not shuffled twice.
		if (tempPlaylist != null)
		{
			// Set Playlist Mode
			tempPlaylist.setPlaylistMode(playMode);

			// Shuffle Playlist If New Playlist Object
			if ((playMode == PlaylistMode.SHUFFLE) && ((playlist == null) || (!tempPlaylist.hasSameOrder(playlist))))
				tempPlaylist.shuffle();
		}

		// Update Shuffle Mode Indicator
		// The rows show the playlist's new order
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		updateShuffleIndicator(playMode);


		//
		// Save Play Mode In Preferences
		//
		SharedPreferences preferences =
			getSharedPreferences ("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}

		// Show Shuffle Mode Message
		if ((message != null) && (message.length() > 0))
			showStatus(message);
	}


	//
	// Get Current Repeat Mode
	//
	private RepeatMode getRepeatMode()
	{
		// valueOf throws on an unknown name, so a stored value that is no longer a RepeatMode
		// constant makes this method throw.
		RepeatMode playMode = null;

		//
		// Get Repeat Mode from Preferences
		//
		SharedPreferences preferences =
			getSharedPreferences ("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			// Get Play Mode As String
			String playModeString = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());

			// Convert String To Enum
			playMode = RepeatMode.valueOf(playModeString);
		}

		//
		// Check If Value Retrieved from Preferences
		//
		if (playMode == null)
		{
			if (playlist != null)
			{
				// Get Repeat Mode From Current Playlist
				playMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				// Get Repeat Mode From Audio Service
				playMode = audioService.getRepeatMode();
			}
			else
			{
				// Use Default Repeat Mode
				playMode = RepeatMode.OFF;
			}
		}

		// The prefs default is always OFF, so the fallbacks above apply only if no preferences
		// object is returned.
		return(playMode);
	}


	//
	// Get Current Playlist Mode
	//
	private PlaylistMode getShuffleMode()
	{
		// As with repeat mode, an unknown stored name makes valueOf throw; the default is
		// SEQUENTIAL.
		PlaylistMode playMode = null;

		//
		// Get Playlist Mode from Preferences
		//
		SharedPreferences preferences =
			getSharedPreferences ("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			// Get Play Mode As String
			String playModeString =
				preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());

			// Convert String To Enum
			playMode = PlaylistMode.valueOf(playModeString);
		}

		//
		// Check If Value Retrieved from Preferences
		//
		if (playMode == null)
		{
			if (playlist != null)
			{
				// Get Playlist Mode From Current Playlist
				playMode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				// Get Playlist Mode From Audio Service
				playMode = audioService.getPlaylistMode();
			}
			else
			{
				// Use Default Playlist Mode
				playMode = PlaylistMode.SEQUENTIAL;
			}
		}

		// Read again on every call; nothing is cached in a field.
		return(playMode);
	}


	//
	// Save Playback State For Next Orientation Change or Restart
	//
	private void savePlaybackState()
	{
		// Get List Offset to Restore List Position
		int index = getListView().getFirstVisiblePosition();
		// The top of the first visible child gives the pixel offset, so the list returns to the
		// exact scroll spot, not just the row.
		View view = getListView().getChildAt(0);
		// An empty list has no child; 0 is stored as the offset.
		int top = ((view == null) ? 0 : view.getTop());

		// Save List Offset In Preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Read back by populateList as listIndex and listTop; the key names must match
				// there.
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				//
				// Get Player State
				//
				if (playlist != null)
				{
					// Save Playlist Player State
					editor.putString("playerState", playlist.getPlayerState().name());

					// Save Current Track
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// Commit Changes
				editor.commit();
			}
		}

	} // savePlaybackState



	//
	// Create Options Menu
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//
		// Get Inflater
		//
		MenuInflater inflater = getSupportMenuInflater();

		//
		// Inflate the Options Menu
		//
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		//
		// Create Share Options Menu Item
		//
		if (shareActionEnabled == true)
		{
			// The share item is in the first inflated menu and must be found before the default
			// menu is added.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)
					shareItem.getActionProvider();
				if (shareProvider != null)
				{
					// Set the Name of the Share History File
					shareProvider.setShareHistoryFileName("share_history.xml");

					// Set Share Intent for ActionProvider
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			// Remove Share Menu Item From Options Menu
			menu.removeItem(R.id.share);
		}

		//
		// Inflate Default Options Menu
		//
		inflater.inflate( R.menu.default_options_menu, menu );

		//
		// Enable/Disable Refresh Menu Item
		//
		if (needRefreshAction == true)
		{
			// The item is kept so showProgress and hideProgress can swap its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Check If Action View Should Be Enabled
			if (startProgressWhenReady == true)
				showProgress();
		}
		else
		{
			// Cleared so showProgress falls back to setting startProgressWhenReady instead of
			// touching a removed item.
			refreshMenuItem = null;

			// Remove Refresh Menu Option
			menu.removeItem(R.id.refresh);
		}

		//
		// Pass Up The Chain
		//
		return super.onCreateOptionsMenu(menu);
	}



	//
	// Prepare the Playlist Options Menu
	//
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//
		// Setup the Shuffle Mode Sub Menu
		//
		MenuItem sortModeMenu = menu.findItem(R.id.shuffle_mode);
		// The check marks are set again every time the menu opens, since the modes can change from
		// the indicator boxes.
		if (sortModeMenu != null)
		{
			SubMenu playModeSubMenu = sortModeMenu.getSubMenu();
			if (playModeSubMenu != null)
			{
				// Get Shuffle Mode Sub Menu Item
				int subItemRes = (getShuffleMode() == PlaylistMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				MenuItem playItem = playModeSubMenu.findItem(subItemRes);
				if (playItem != null)
					playItem.setChecked(true);
			}
		}

		//
		// Setup the Repeat Mode Sub Menu
		//
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				// Get Repeat Mode Sub Menu Item
				RepeatMode playMode = getRepeatMode();
				// Defaults to off in case the switch meets a value without a case.
				int subItemRes = R.id.repeat_mode_off;
				switch (playMode)
				{
					case OFF:
						subItemRes = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemRes = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemRes = R.id.repeat_mode_all;
						break;
				}
				MenuItem playItem = repeatModeSubMenu.findItem(subItemRes);
				if (playItem != null)
					playItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}



	//
	// Respond to Options Menu Item Selection
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle cases leave the result false, so the selection also passes to the helper and the
		// superclass.
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				//
				// Stop Audio Service
				//
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				result = true;
				break;
			}

			case R.id.refresh:
			{
				//
				// Save Current Playback State
				//
				savePlaybackState();

				//
				// Expand the Playlist
				//
				expandPlaylist();

				result = true;
				break;
			}

			case R.id.share:
			{
				// Share Intent
				startActivity(createShareIntent());

				result = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				// Set the Shuffle Play Mode
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Set the Sequential Play Mode
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat items apply only with a playlist; without one they fall through to
				// the helper.
				if (playlist != null)
				{
					// Set the Repeat Mode
					setRepeatMode(RepeatMode.OFF, null);

					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					// Set the Repeat Mode
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					// Set the Repeat Mode
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					result = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					AudioService tempService = audioService;
				}

				// The toast is shown in every case, with or without a playlist.
				Toast toast = Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();

				result = true;
				break;
			}
  		}


		//
		// Pass Up the Chain
		//
		return (result || 
			ThemeHelper.handleMenuItem(this, item) ||
			super.onOptionsItemSelected(item));

	} // onOptionsItemSelected



	//
	// Check If the Current Playlist Is Playing
	//
	private boolean isCurrentPlaylistPlaying()
	{
		// Audio Service Available and Current Playlist Exists
		return ((audioService != null) && (playlist != null) &&
			// Check If Current Playlist is Playing
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}



	//
	// Respond To Context Menu Creation
	//
	@Override
	public void onCreateContextMenu(
		ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		//
		// Pass Up the Chain
		//
		super.onCreateContextMenu(menu, v, menuInfo);

		//
		// Get the Selected ListView Item
		//
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The context menu item id is the list row position; the offset is added again in
		// onContextItemSelected.
		int index = info.position + listOffset;

		//
		// Check Playlist For Selected Item
		//
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			// Get Selected AudioItem
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// Set Menu Title To Item Title
				menu.setHeaderTitle(item.getTitle());

				// Add Track Info Menu Item
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// Set the Menu Title (Item is Empty)
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//
			// Add Set As Ringtone Menu Item
			//
			if ((ringtoneMenuEnabled == true) && (hasTelephony() == true))
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

			//
			// Add Set As Notification Sound Menu Item
			//
			if (notificationMenuEnabled == true)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

			//
			// Add Set As Alarm Sound Menu Item
			//
			if (alarmMenuEnabled == true)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

			//
			// Add the Share Menu Item
			//
			if (shareMenuEnabled == true)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	} // onCreateContextMenu



	//
	// Process Context Menu Selection
	//
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		//
		// Don't Process Invalid ItemIDs
		//
		if (item.getItemId() == -1)
			return super.onContextItemSelected(item);

		// Adjust Position for ListView Offset
		int position = item.getItemId() + listOffset;

		//
		// Handle Context Menu Group
		//
		switch (item.getGroupId())
		{
			//
			// Set Playlist Track As Ringtone
			//
			case 1:
			{
				if (ringtoneMenuEnabled == true)
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);

				break;
			}

			//
			// Set Playlist Track As Notification
			//
			case 2:
			{
				// Set the Notification Sound
				if (notificationMenuEnabled == true)
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}

			//
			// Set Playlist Track As Alarm Sound
			//
			case 3:
			{
				// Set the Alarm Sound
				if (alarmMenuEnabled == true)
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);

				break;
			}

			//
			// Share Selected Track
			//
			case 4:
			{
				// Track Share Intent
				Intent shareIntent = null;
         
				// Create Share Dialog
				if (shareMenuEnabled == true)
				{
					if (playlist != null)
					{
						// Get Selected Audio Item
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// describeTrack always wraps the text in the listening_to string, so
							// this is non-empty as long as that string resource is.
							String messageText = describeTrack(audioItem);
							if (messageText.length() == 0)
								messageText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));

							// Create Share Intent
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
							shareIntent.setType("text/plain");  
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);  
						}
						else
						{
							//
							// Error Getting Selected Track From Playlist
							//
							Toast toast = Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						//
						// No Current Playlist
						//
						Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (shareIntent != null)
					{
						// Start Share Intent
						startActivity(shareIntent);
					}
				}
				break;
			}

			//
			// Display Track Info Dialog
			//
			case 6:
			{
				// Get Current Playlist
				if (playlist != null)
				{
					//
					// Get Audio Item
					//
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Its result is thrown away; onPrepareDialog calls it again to choose the
						// fetch path.
						audioItem.getSource().isLiveStream();

						// Start Track Info Task Via Progress Dialog
						pendingTrackItem = audioItem;
						// The fetch starts in onPrepareDialog for this dialog, so pendingTrackItem
						// must be set before showDialog.
						showDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}

		} // switch item.getGroupId

		// Every handled group ends here and reports the selection as consumed.
		return true;

	} // onContextItemSelected



	//
	// Create a Dialog
	//
	@Override
	protected Dialog onCreateDialog(int id)
	{
		//
		// Build Dialog
		//
		Dialog dialog = null;
		// Dialogs made here are cached by the activity; onPrepareDialog fills them in on each
		// show.
		switch (id)
		{
			case 0:
			{
				// Create Dialog From Factory
				dialog = DialogFactory.create(this);

				break;
			}

			case DIALOG_TRACK_INFO:
			{
				//
				// Create View
				//
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        
				//
				// Create AlertDialog.Builder
				//
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag, so the dialog is not shown again
							// after recreation.
							trackInfoReady = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoReady = false;
						}
					});

				//
				// Create Dialog
				//
				dialog = builder.create();

				break;
			}

			case DIALOG_PROGRESS_TRACK_INFO:
			{
				//
				// Create Progress Dialog
				//
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				// Set Dialog Message
				progressDialog.setMessage(getString(R.string.getting_track_info));
          
				// Set Indeterminate Dialog Progress
				progressDialog.setIndeterminate(true);

				// Cancelling stops the fetch and removes the dialog so the next request builds it
				// again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							// Abort the Track Info Task
							trackInfoTask.cancel(true);
							trackInfoTask = null;
      
							// Clear Track Info Request
							pendingTrackItem = null;
      
							// Remove The Dialog
							removeDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return(dialog);
	}


	//
	// Prepare the Selected Dialog
	//
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)     
	{
		//
		// Pass Up the Chain
		//
		super.onPrepareDialog(id, dialog);

		// Both dialogs are refreshed here because showDialog reuses the cached dialog but always
		// calls onPrepareDialog.
		if (id == DIALOG_TRACK_INFO)
		{
			//
			// Verify Track Info Should Be Shown / Information Exist
			//
			if ((trackInfoReady == true) && (trackInfoView != null))
			{
				// Get Dialog Title View
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// Check If Title Is Set
					if ((trackTitle != null) && (trackTitle.length() > 0))
						textView.setText(trackTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				//
				// Set Artist (If Available)
				//
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional field hides its heading, divider and text together when empty, so
				// no blank headings remain.
				if ((trackArtist != null) && (trackArtist.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null) infoText.setVisibility(View.GONE);
				}

				//
				// Set Album (If Available)
				//
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null) infoText.setVisibility(View.GONE);
				}

				//
				// Set Genre In the Year Row (If Available)
				//
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackGenre != null) && (trackGenre.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackGenre);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null) infoText.setVisibility(View.GONE);
				}

				//
				// Set Shoutcast (If Available)
				//
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((streamInfo != null) && (streamInfo.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(streamInfo);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null) infoText.setVisibility(View.GONE);
				}

				//
				// Set Description (If Available)
				//
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackDescription);
						infoText.setVisibility(View.VISIBLE);

						// Scroll To Position
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted because the scroll view has no size yet during
						// prepare; scrollTo before layout would be lost.
						if (scrollview != null)
							scrollview.post(new Runnable() { @Override public void run() {scrollview.scrollTo(0, trackInfoScrollY);}});
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null) infoText.setVisibility(View.GONE);
				}

			}
		}
		else if (id == DIALOG_PROGRESS_TRACK_INFO)
		{
			// The fetch starts here and not in onCreateDialog, so every show of the progress
			// dialog, including after recreation, runs the fetch again.
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				//
				// Setup Track Info Task Option
				//
				if (trackItem.getSource().isLiveStream() == true)
				{
					//
					// Live Stream
					//
					pendingTrackItem = trackItem;
          
					//
					// Create Stream Info Task
					//
					LocalTrackInfoTask audioInfoTask = new LocalTrackInfoTask(new Audio59697_StreamStatsLoadedListener(this, trackItem));
					trackInfoTask = audioInfoTask;
        
					//
					// Start Track Info Task
					//
					audioInfoTask.execute(new String[] { trackItem.getUri() });
				}
				else
				{
					//
					// Local Track
					//
					pendingTrackItem = trackItem;
					TrackInfoCallback localTaskComplete = new Audio59697_TrackInfoLoadedListener(this, trackItem);

					if (trackItem.isAsset() == true)
					{
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(localTaskComplete);
						trackInfoTask = assetTrackInfoTask;
						try
						{
							//
							// Get Asset File Descriptor
							//
							String asset = trackItem.getUri();
							// Asset URLs are relative to the playlist folder; an empty or null
							// folder means the asset root.
							String folder = playlist != null ? playlist.getFolder() : null;
							if ((folder != null) && (!"".equals(folder)))
								asset = folder + "/" + asset;
							// openFd throws IOException for a missing asset or one stored
							// compressed in the package.
							AssetFileDescriptor afd = this.getAssets().openFd(asset);
							
							//
							// Start Track Info Task
							//
							assetTrackInfoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							// Post Back to UI Thread
							if (handler != null)
							{
								// The removal is posted because this runs inside onPrepareDialog,
								// while the dialog is being shown.
								handler.post(new Audio59697_ShowTrackInfoRunnable(this, trackItem));
							}
						}
					}
					else
					{
						FileInfoTask localTrackInfoTask = new FileInfoTask(localTaskComplete);
						trackInfoTask = localTrackInfoTask;

						//
						// Start Track Info Task
						//
						localTrackInfoTask.execute(new String[] { trackItem.getUri() });
					}
				}
			}
			else
			{
				// Post Back to UI Thread
				if (handler != null)
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed after the current show ends.
					handler.post(new Audio59697_TrackInfoErrorRunnable(this));
				}
			}
		}
	}


	//
	// Handle Activity Result
	//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//
		// Pass Up the Chain
		//
		super.onActivityResult(requestCode, resultCode, data);
	}



	//
	// Check Whether a Telephony Service Exists
	//
	private boolean hasTelephony()
	{
		boolean hasCell = false;
		//
		// Setup Telephony Manager for Ringtone Selection
		//
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having a phone, so the ringtone option stays
		// available.
		if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
			hasCell = true;
		return(hasCell);
	}



	//
	// Set Playlist Entry As Ringtone
	//
	private void setAsRingtone(int index, int ringtoneType)
	{
		//
		// Check for External Storage Available
		//
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			//
			// Get Current Playlist
			//
			if (playlist != null)
			{
				// Get Selected AudioItem
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null)
				{
					// Live streams are turned down since there is no file to copy into the
					// ringtone store.
					if (item.getSource().isLiveStream() == false)
					{
						//
						// Verify For Telephony For Ringtone
						//
						if ((hasTelephony() == true) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							//
							// Start Set Ringtone Service
							//
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
						else
						{
							//
							// No Phone Radio Available
							//
							Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						//
						// Cannot Set Live Streams As Ringtone
						//
						Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					//
					// Error Getting Selected Track From Playlist
					//
					Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				//
				// No Current Playlist
				//
				Toast toast = Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			//
			// External Storage Not Available
			//
			Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG);
			toast.show();
		}
	}



	//
	// Get Name For Ringtone Type
	//
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE :
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION :
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM :
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default :
			{
				// Only the three RingtoneManager types have names; any other value is a
				// programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return(typeName);
	}



	//
	// Create Share Intent
	//
	private Intent createShareIntent()
	{
		String messageText = "";

		// Check If Audio Service Has a Track, Use Currently Playing Track
		if ((audioService != null) && (audioService.hasTrack()))
		{
			// Get Current Track Title
			String trackTitle = audioService.getNowPlayingText();
			// The service's "no track" placeholder text is not shared as a title.
			if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
				messageText = getString(R.string.listening_to, trackTitle);

			// Create Message Text
			AudioItem audioItem = audioService.getCurrentItem();
			if ((audioItem != null) && (audioItem.isUriShareable() == true))
			{
				// Add Space Between Title and URL (If Previous Title Exists)
				if (messageText.length() > 0)
					messageText = messageText + " ";

				messageText = messageText + audioItem.getUri();
			}
		}
		else
		{
			// Use Current Playlist Item (Not Playing But Selected)
			if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				AudioItem audioItem = playlist.getCurrentItem();
				messageText = describeTrack(audioItem);
			}
		}

		// For example, with no title or URL, the text becomes listening_to filled with the theme
		// name.
		if (messageText.length() == 0)
			messageText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
		return(shareIntent);
	}


	//
	// Create Track Description Including Title, Album, Artist, Year and URL
	//
	private String describeTrack(AudioItem item)
	{
		// Title first, then album, artist and year in brackets, then the URL if the item shows it;
		// for example "Title (Album, Artist, 2010) url".
		String messageText;

		if (item != null)
		{
			// Get Track Title
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0))
			{
				messageText = title;

				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				if (hasAlbum || hasArtist || hasYear)
				{
					messageText = messageText + " (";
					if (hasAlbum == true)
					{
						messageText = messageText + album;
						if (hasArtist == true)
							messageText = messageText + ", " + artist;
						if (hasYear == true)
							messageText = messageText + ", " + year;
					}
					else if (hasArtist == true)
					{
						messageText = messageText + artist;
						if (hasYear == true)
							messageText = messageText + ", " + year;
					}
					else if (hasYear == true)
					{
						messageText = messageText + year;
					}
					messageText = messageText + ")";
				}
      
				if (item.isUriShareable() == true)
				{
					// Add Space Between Title and URL (If Previous Title Exists)
					if (messageText.length() > 0)
						messageText = messageText + " ";
					messageText = messageText + item.getUri();
				}
			}
			else
			{
				// Use URL If Available
				String url = item.getUri();
				// Without a title only the URL is used; with neither, the text is empty.
				if ((url != null) && (url.length() > 0))
					messageText = item.getUri();
				else
					messageText = "";
			}
		}
		else
		{
			messageText = "";
		}

		// The result is always wrapped in listening_to, even when empty, so callers checking for
		// empty text only see empty if that string formats to empty.
		return(getString(R.string.listening_to, messageText));
	}



	//
	// Respond to View Click Event
	//
	@Override
	public void onClick(View view)
	{
		//
		// Validate View
		//
		if (view != null)
		{
			//
			// Check View Id
			//
			int id = view.getId();
			if (id == R.id.play)
			{
				//
				// Start Player Service
				//
				if (audioService != null)
				{
					// Copy Current Playlist To the Audio Service
					audioService.setPlaylist(playlist);
      
					// Prepare Audio Service for New Playlist
					audioService.updatePlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the playlist's current index, moved by prev and next while not
					// playing; 0 when there is no playlist.
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				//
				// Tell Audio Service to Go To Previous Track
				//
				if (isCurrentPlaylistPlaying())
				{
					// The service moves tracks only when it is playing this playlist; otherwise
					// only the local selection moves, so another playlist's playback is not
					// disturbed.
					startService(new Intent(audioService.getRewindAction(), null, 
						this, audioService.getClass()));
				}
				else
				{
					//
					// Check for Playlist
					//
					if (playlist != null)
					{
						// Current Playlist is Not Service Playlist
						playlist.previous();

						// Update Audio View
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						//
						// No Current Playlist
						//
						Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				//
				// Tell Audio Service to Go To Next Track
				//
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getSkipAction(), null, 
						this, audioService.getClass()));
				}
				else
				{
					//
					// Check for Playlist
					//
					if (playlist != null)
					{
						// Current Playlist is Not Service Playlist
						playlist.next(AdvanceReason.MANUAL);

						// Update Audio View
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						//
						// No Current Playlist
						//
						Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL counts as on, so the box always toggles between
				// the two.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
				{
					// Turn Shuffle On
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					// Turn Shuffle Off
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				// The box cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode)
				{
					case OFF:
					{
						// Turn Repeat Single Track On
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						// Turn Repeat All Tracks On
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						// Repeat Mode Off
						setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	} // onClick



	//
	// Show Progress Spinner In Refresh Action (Or When Action Is Ready)
	//
	private void showProgress()
	{
		// The spinner can be asked for before the menu exists; the request is remembered and
		// onCreateOptionsMenu applies it.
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



	//
	// Hide Progress Spinner
	//
	private void hideProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}



	//
	// Setup Seek Bar for Current Track
	//
	private void setupSeekBar()
	{
		// The seek bar is looked up again each time because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar controls only this playlist's playback; while the service plays another
			// playlist it stays disabled.
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is set only when no title view is held yet, so a newer status text
					// is not replaced.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					// The updater is started only while playing; it stops on its own when playback
					// stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each setup, so seeks always use the current service
				// reference.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set by the updater must not seek back
						// into the service.
						if (fromUser && (audioService != null))
						{
							// Seek Only When This Playlist Is Playing
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}



	//
	// Ask Playlist Manager to Load the Saved Playlist
	//
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.action.LOAD", null, this,
			Audio59697_PlaylistManager.class);
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
		// A maximum age of 0 is sent while track info is restored; what the manager does with it
		// is decided there.
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}



	//
	// Ask Playlist Manager to Save the Current Playlist
	//
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.action.SAVE", null, this,
			Audio59697_PlaylistManager.class);
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
		// The playlist goes through a static field, since the manager reads its playlist from
		// there, not from the intent.
		Audio59697_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}



	//
	// Pass a Newly Loaded Playlist to the Audio Service, Keeping the Playing Track
	//
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Moves the service's current track into a new playlist object so a reload does not jump
		// playback to another track.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Reset The Playlist History
				Playlist.prepare();

				// When the service already holds the activity playlist, the index needs no
				// mapping; only the state is synced.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// If the service is playing a different playlist, the new one is not put on
					// the service at all.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Find the Service's Current Track In the New Playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own current item wins when the playlist index is -1 or points
					// to a different item.
					if ((currentIndex == -1) ||
						(!AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							// Matches by item first, then by URL, since a rebuilt playlist may
							// hold new objects for the same tracks.
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(audioItem.getUri());
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index not found stays -1 and is not set, so the new playlist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Match New Playlist State To Audio Service
				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}



	//
	// Show Pause Button While Playing, Otherwise Play Button
	//
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while this playlist is playing; another playlist's playback shows
		// play.
		boolean showPause = (playing && isCurrentPlaylistPlaying());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}



	//
	// Update Shuffle Mode Indicator
	//
	private void updateShuffleIndicator(PlaylistMode playMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (playMode)
			{
				case SEQUENTIAL:
					// Unknown modes show shuffle off, the same as SEQUENTIAL.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}



	//
	// Update Repeat Mode Indicator
	//
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}



	//
	// Show Status Message In a Reused Toast
	//
	private void showStatus(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One toast is reused so quick taps replace the message instead of queueing a toast
			// each.
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}



	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}



	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}



	private void setTrackTitle(String title)
	{
		// The text is kept even when no view exists, so it is saved and shown again after
		// recreation.
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}




	//
	// Playlist Manager Broadcast Receiver
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//
			// Get Broadcast Action
			//
			String action = intent.getAction();

			// The mode settings are read before the swap because getRepeatMode and getShuffleMode
			// can fall back to the current playlist.
			if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				//
				// Save Previous Playlist State
				//
				boolean autotart = ((audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist))));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();

				//
				// Copy The Playlist
				//
				Playlist tempPlaylist = Audio59697_PlaylistManager.getCurrentPlaylist();
				// A null manager playlist leaves the current list and the service untouched.
				if (tempPlaylist != null)
				{
					// Use Current Playlist Manager Playlist
					playlist = tempPlaylist;

					// Update Playlist Modes To Previous Settings
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(shuffleMode);

					// Connect Playlist To Audio Service
					syncServicePlaylist(playlist);

					// Populate List With Loaded Playlist
					populateList(getListView());
          
					// Update Shuffle Mode Indicator
					updateShuffleIndicator(getShuffleMode());
      
					// Update Repeat Mode Indicator
					updateRepeatIndicator(getRepeatMode());
        
					// Save Playlist
					savePlaylist();
        
					// If Audio Service Was Playing This Playlist, Keep It On Audio Service
					if (autotart == true)
					{
						// The service takes the new object when it was idle or playing the old
						// playlist, so list highlighting follows playback.
						audioService.setPlaylist(playlist);

						// Prepare Audio Service for New Playlist
						audioService.updatePlaylist();
					}

					// Setup the Seek Bar
					setupSeekBar();

					// Check If Current Playlist Playing
					if ((audioService != null) && (isCurrentPlaylistPlaying()))
					{
						// Start Blinker Animation
						if (audioService.getState() == PlaybackState.Paused)
							if (blinker != null)
								blinker.start();
					}
				}
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//
				// Expand the Playlist
				//
				expandPlaylist();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				//
				// Save Previous Playlist State
				//
				boolean autotart = ((audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist))));
				// Same steps as the loaded case, but the expanded playlist is not saved again
				// here; the manager saves after expanding when asked.
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();

				//
				// Copy The Playlist
				//
				Playlist tempPlaylist = Audio59697_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					// Use Current Playlist Manager Playlist
					playlist = tempPlaylist;

					// Update Playlist Modes To Previous Settings
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(shuffleMode);

					// Connect Playlist To Audio Service
					syncServicePlaylist(playlist);

					// Populate List With Loaded Playlist
					populateList(getListView());
          
					// Update Shuffle Mode Indicator
					updateShuffleIndicator(getShuffleMode());
      
					// Update Repeat Mode Indicator
					updateRepeatIndicator(getRepeatMode());
        
					// If Audio Service Was Playing This Playlist, Keep It On Audio Service
					if (autotart == true)
					{
						audioService.setPlaylist(playlist);

						// Prepare Audio Service for New Playlist
						audioService.updatePlaylist();
					}
				}
	      
				// Remove Progress Indicator
				hideProgress();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing To Do When Saved
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59697.PlaylistManager.broadcast.ERROR".equals(action))
			{
				//
				// Get Error Status
				//
				String statusString = intent.getStringExtra(
					"com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Get Playlist Status Enum
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						//
						// Error Expanding Playlist
						//
						case ERROR_EXPANDING:
						{
							// Remove Progress Indicator
							hideProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}




	//
	// Audio Service Update Broadcast Receiver
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//
			// Get Broadcast Action
			//
			String action = intent.getAction();  

			//
			// Check If Current Playlist Playing
			//
			if (isCurrentPlaylistPlaying() == true)
			{
				//
				// Check Broadcast State Changed
				//
				if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action))
				{
					//
					// Get Extras
					//
					String playerState = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
					int type = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);

					// A missing state extra makes valueOf throw; the service is expected to always
					// send one.
					PlaybackState state = PlaybackState.valueOf(playerState);
					switch (state)
					{
						//
						// Update Player Controls As Necessary
						//
						case Preparing:
						{
							//
							// Get Audio Service Track Title
							//
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
              
							// Update Play & Pause Button Visibility
							updatePlayPauseButtons(true);

							// Stop Blinker
							if (blinker != null)
              {
								if (currentTimeView != null)
								{
									// The blinker stops and the label is forced visible, since a
									// blink could have left it hidden.
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
              }
              
							// Reset Seek Bar To Start
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						}

						//
						// Activate Blinker When Paused
						//
						case Paused:
						{
							// Update Play & Pause Button Visibility
							updatePlayPauseButtons(false);

							// Start Blinker Animation
							if (blinker != null)
								blinker.start();
							break;
						}

						//
						// Setup Seek Bar When Media Playing
						//
						case Playing:
						{
							setupSeekBar();
							
							// Update Play & Pause Button Visibility
							updatePlayPauseButtons(true);

							// Stop Blinker
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}

						//
						// Reset Controls When Stopped
						//
						case Stopped:
						{
							// Reset Seek Bar
							if (seekBar == null)
								seekBar = (SeekBar)Audio59697.this.findViewById(R.id.seekbar);

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");

							// Update Play & Pause Button Visibility
							updatePlayPauseButtons(false);

							// Stop Blinker
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							//
							// Reset The Status Text
							//
							if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
								setTrackTitle("");
							break;
						}

						default:
							break;
					}

					//
					// Update Playlist
					//
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} // ACTION_STATE_CHANGED



				//
				// Check Broadcast Position Changed
				//
				else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action))
				{
					// Reset Timer Position
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}



				//
				// Check Broadcast Now Playing Text Changed
				//
				else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					//
					// Get Status Text
					//
					String statusText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the "no track" string so the title is never blank while
					// playing.
					if ((statusText == null) || (statusText.length() == 0))
					{
						// Status Text Set To Blank
						statusText = getString(R.string.no_track);
					}
					else
					{
						// Check If Audio Service Stopped
						if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped))
						{
							// Clear the Track Title Unless Set to "No Track"
							if ((Audio59697.this.statusText != null) && (Audio59697.this.statusText.equals(getString(R.string.no_track)) == false))
								statusText = "";
						}
					}

					// Update The Status Text
					setTrackTitle(statusText);

				}



				//
				// Check Broadcast Track Changed
				//
				else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing To Do
				}



				//
				// Check Broadcast Error
				//
				else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action))
				{
					//
					// Get Error Text
					//
					String statusText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
					if (statusText != null)
					{
						// Update The Status Text
						setTrackTitle(statusText);
					}
				}
			}

		} // onReceive
		
	} // AudioServiceReceiver




	//
	// Set Ringtone Service Broadcast Receiver
	//
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//
			// Get Broadcast Action
			//
			String action = intent.getAction();  

			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}

}
