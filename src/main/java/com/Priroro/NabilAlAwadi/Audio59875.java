/*
 * An activity that lists one playlist of audio tracks, with play controls, a seek bar, shuffle and
 * repeat settings, per-track context actions and a track info dialog. Playback runs in
 * AudioService, which is bound in onStart and unbound in onStop; play, pause, stop and list clicks
 * need onServiceConnected to have set audioService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio59875_PlaylistManager,
 * whose broadcasts hand it back through PlaylistManagerReceiver. Service broadcasts reach
 * AudioServiceReceiver and drive the seek bar, buttons, title and a blinking time display while
 * paused. Track info is fetched by a lookup task started from onPrepareDialog(3), whose callback
 * fills the track fields and opens dialog 2.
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

public class Audio59875 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Shared by all instances; its getSetting(this, "list") result configures the action bar in
	 * onCreate.
	 */
	private static ThemeHelper.ActionBarHelper themeHelper = new ThemeHelper.ActionBarHelper();
	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeHelper, and onStart and the
	 * share text reuse it.
	 */
	int themeId = -1;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. It is read when preparing the dialog
	 * and when saving its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is saved across recreation and applied by a posted
	 * scrollTo once the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * trackTitle through trackSound hold the texts of the info dialog. They are saved in
	 * onSaveInstanceState under the TrackInfo* keys; trackSound goes under TrackInfoDescription.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackSound;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so each status message replaces the text of the same toast rather than
	 * creating another.
	 */
	private Toast statusToast = null;
	/**
	 * serviceBinding is set when bindService is called and keeps onStart from binding twice before
	 * the connection arrives. Both flags are cleared on unbind in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries and the share action. Each is checked both when the
	 * menu is built and when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareProviderEnabled = true;
	/**
	 * True when the track resource arrays are expanded through the playlist manager. It is
	 * restored from saved state so onRestart and onStop know which path applies.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Flipped on each blinker tick. The time view follows it, so it shows on one tick and hides on
	 * the next.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; posts the runnables used when a track info
	 * lookup cannot run.
	 */
	private final Handler handler = new Handler();
	/**
	 * True only when created without saved state. The first place that sees both playlist and
	 * service starts track 0 if needed and clears it.
	 */
	private boolean firstLaunch;
	private boolean configChanging;
	private int rotation = -1;
	/**
	 * Null until the options menu is built with the refresh item; while it is null,
	 * showRefreshProgress records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh progress request made before the menu existed. onCreateOptionsMenu shows
	 * the progress when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be open. It is cleared by the dialog's OK and cancel
	 * handlers and saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. onPrepareDialog(3) reads it, and it is saved under
	 * GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; it is cancelled by the progress dialog's cancel handler and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Added to list positions to turn them into playlist indexes.
	 */
	private int listOffset;
	/**
	 * List scroll state from onSaveInstanceState or onRestoreInstanceState. onResume applies it
	 * once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * Playlist shown by the list. It is replaced when the manager broadcasts a loaded or expanded
	 * playlist.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	/**
	 * Null until the service connects and again after onDestroy. Uses are guarded by null checks
	 * or by isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is cast to ServiceBinder to reach the service object directly, which
			// works only for a service in this process.
			audioService = (AudioService)((ServiceBinder)service).getService();
			serviceBound = true;
			updateSeekBar();
			// A service found paused on connect starts the blinking time display at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			// Reconciles the two playlists. A service with no tracks gets ours. A matching one
			// replaces ours, so both share one object and the adapter shows it. A different
			// non-empty one is left in place.
			if (playlist != null && audioService != null)
			{
				Playlist localPlaylist = audioService.getPlaylist();
				if (localPlaylist == null || localPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(localPlaylist))
				{
					playlist = localPlaylist;
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(localPlaylist);
					}
				}
				// Runs once per fresh launch. The condition reads as stopped, or paused on a
				// different playlist. setupPlaylistList holds the same check for when the playlist
				// arrives after the service.
				if (firstLaunch)
				{
					boolean samePlaylist = playlist.isSamePlaylist(localPlaylist);
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					{
						playTrack(0);
					}
					firstLaunch = false;
				}
			}
			// The indicators are refreshed from the stored preferences on every connect.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			// The view is null until setCurrentTime first looks it up; until then a tick does
			// nothing.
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
	 * Reads the position from the service and reposts itself every 1000 ms while the service is
	 * playing. It stops rescheduling once playback stops or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 is treated as no position, and the label reads 0:00.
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The controls come from a stub, so every control lookup below must come after
		// stub.inflate().
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID keeps the ids inside music_controls, so the play, pause and
			// seekbar lookups below still find them.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			// With no controls, the stub is hidden and the null checks on the play, pause and
			// other lookups below skip them.
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView view = (TextView)controls.findViewById(R.id.track_title);
				if (view != null)
				{
					try
					{
						// ColorParser may reject the text with IllegalArgumentException; the title
						// then keeps its layout color.
						int color = ColorParser.parse("#bebebe");
						view.setTextColor(color);
					}
					catch (IllegalArgumentException e) { }
				}
			}
		}
		// updatePlayPauseButtons may already have filled these fields, hence the null checks
		// before each lookup.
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		// The shuffle and repeat boxes are tapped as a whole and handled in onClick.
		View indicatorView = findViewById(R.id.indicator_shuffle_box);
		if (indicatorView != null)
		{
			indicatorView.setOnClickListener(this);
		}
		indicatorView = findViewById(R.id.indicator_repeat_box);
		if (indicatorView != null)
		{
			indicatorView.setOnClickListener(this);
		}

		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId((Context)this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		// needsLoad is true when saved state shows a lookup in progress or the info dialog open.
		// The playlist load below then gets 0 as its maximum age.
		boolean needsLoad = false;
		ListView list = getListView();
		registerForContextMenu(list);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59875_background_image);
		}
		if (savedInstanceState != null)
		{
			// Restores what onSaveInstanceState wrote, so the keys here must match the ones used
			// there.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				needsLoad = true;
			}
			else
			{
				needsLoad = showingTrackInfo;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackSound = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text goes straight back into the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Set after the restore so only a fresh start counts as a first launch.
		firstLaunch = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is requested from it and any other is
		// built from resources at once. When it is busy, no new request is made and the activity
		// waits for PlaylistManagerReceiver.
		if (!Audio59875_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio59875_track_types, R.array.Audio59875_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh start with no dialog state passes 86400000 ms (24 hours); a
				// restore with a lookup in progress passes 0.
				loadPlaylist(!showingTrackInfo && !needsLoad ? 86400000L : 0L);
			}
			else
			{
				Context context = (Context)this;
				// Built with the stored shuffle and repeat modes so the list matches the
				// preferences from the start.
				playlist = new Playlist.PlaylistExpander(context)
					.setFolder("Audio59875/playlist_455231_378700_59875")
					.setResources(context, R.array.Audio59875_track_files, R.array.Audio59875_track_titles, R.array.Audio59875_track_descriptions, R.array.Audio59875_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				setupPlaylistList(list);
			}
		}
		else
		{
			// After a restore, these flags came from saved state; only a fresh start recomputes
			// them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio59875_track_types, R.array.Audio59875_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running shows the refresh spinner, or queues it until the menu
			// exists.
			if (Audio59875_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AnalyticsTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.apply(this);
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsTracker.onStart(this);
		Context context = (Context)this;
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.updateActionBar(actionBar, themeId);
		playerType = PodcastPreferences.getDefaultPlayMode(context);
		// Binding starts at most once per start; onServiceConnected later sets serviceBound.
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, context, AudioService.class);
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so registrations stay paired with onStart.
		if (audioServiceReceiver == null)
		{
			// State, now-playing text, position, track change and error broadcasts from the
			// service all go to AudioServiceReceiver.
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
		if (playlistManagerReceiver == null)
		{
			// Loaded, not loaded, saved, expanded and error broadcasts from the playlist manager
			// all go to PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// With no service yet, this only disables the bar; onServiceConnected calls it again once
		// the service arrives.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only the expandable path reacts. An EXPANDED status starts a new expansion, and SAVED
		// reloads the file with the 86400000 ms maximum age. Any other status changes nothing.
		if (playlistExpandable)
		{
			AnalyticsTracker.onRestart();
			PlaylistStatus status = Audio59875_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list state is applied here, after the adapter may have been set, and then cleared so
		// it is used once.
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
		// Saves the list position and playback index to this activity's preferences;
		// setupPlaylistList reads listIndex and listTop back.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null)
		{
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio59875_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// Unbinding drops the connection, but audioService itself is kept until onDestroy.
		if (serviceBound)
		{
			unbindService(audioConnection);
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
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With titleView cleared, the next updateSeekBar sets the title from the service again.
		titleView = null;
		seekBar = null;
		// Hides the refresh spinner and clears any pending request for it.
		hideRefreshProgress();
		AnalyticsTracker.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		AnalyticsTracker.onDestroy(this);
		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinker.stop();
		// The running lookup is cancelled and its field cleared.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Detaches the background image loaded in onCreate from the view.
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
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// listState is also kept in the field, so onResume can apply it if the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// A non-null item means a lookup was under way, which onCreate uses to set needsLoad.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackSound);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	private void expandPlaylist()
	{
		Context context = (Context)this;
		// Asks the playlist manager to expand the resource arrays and save the result to
		// Audio59875_playlist.json. PlaylistManagerReceiver takes the playlist from
		// getCurrentPlaylist on PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59875_PlaylistManager.class);
		// Unlike the playlist built in onCreate, this one gets no resource arrays; they go into
		// the intent as resource ids instead.
		Playlist playlist = new Playlist.PlaylistExpander(context)
			.setFolder("Audio59875/playlist_455231_378700_59875")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		// The playlist is handed to the manager through setCurrentPlaylist before the service is
		// started.
		if (playlist != null)
		{
			Audio59875_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59875_track_files);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59875_track_titles);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59875_track_descriptions);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59875_track_types);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59875_playlist.json");
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			// If no playlist could be built, the list is set up from the current field, which may
			// still be null.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupPlaylistList(getListView());
		}
	}

	private void setupPlaylistList(ListView list)
	{
		if (list != null)
		{
			// The first call creates the adapter; later calls swap its playlist and keep the same
			// adapter object.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio59875));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the list position saved by savePlaylistState; both values default to 0 when
			// nothing was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int firstVisibleItem = prefs.getInt("listIndex", 0);
				int topItemOffset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(firstVisibleItem, topItemOffset);
			}
			// firstLaunch is cleared only once both playlist and service exist, so later calls
			// repeat the check until then.
			if (firstLaunch)
			{
				if (playlist != null && audioService != null)
				{
					Playlist localPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(localPlaylist);
					// On a first launch, track 0 is started only when the service is stopped,
					// or when it is paused on a different playlist.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					{
						playTrack(0);
					}
					firstLaunch = false;
				}
			}
		}
	}

	private void playTrack(int trackIndex)
	{
		// The index is set even when no service is connected, so the play button later starts from
		// it.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is read from the adapter at the same index, so list rows and playlist items are
		// expected to line up.
		AudioItem trackItem = (AudioItem)getListAdapter().getItem(trackIndex);
		if (trackItem != null)
		{
			// The service gets the playlist before the play intent, so TRACK_INDEX refers to this
			// playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setAutoPlay(false);
				Context context = (Context)this;
				Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
				intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing titleView lets the next updateSeekBar reset the title from the service.
				titleView = null;
				// If the binding was lost, it binds again with the play intent; otherwise the seek
				// bar is refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// With listOffset 0, a tap on row 3 plays track 3; negative results are skipped.
		int pos = position + listOffset;
		if (pos >= 0)
		{
			playTrack(pos);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, stores it under
	 * REPEAT_MODE, and shows the message if one is given. getRepeatMode reads the same key back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showStatusToast(message);
		}
	}

	/**
	 * Shuffling reorders the activity's playlist first, then the service's playlist when it needs
	 * it.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message)
	{
		Playlist localPlaylist = null;
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			localPlaylist = audioService.getPlaylist();
		}
		if (localPlaylist != null)
		{
			localPlaylist.setPlaylistMode(mode);
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				// hasSameOrder decides whether the service's playlist still needs its own shuffle;
				// with no local playlist it is shuffled.
				boolean needsShuffle = playlist != null ? !localPlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle)
				{
					localPlaylist.shuffle();
				}
			}
		}
		// The rows show the playlist's new order
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(mode);
		// Stored under PLAYLIST_MODE in the shared AudioActivity preferences, where getShuffleMode
		// reads it back.
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showStatusToast(message);
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when the key is missing. A
	 * stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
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
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL when the key is missing.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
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
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible row and its top offset in pixels. Row 12 scrolled 30 pixels up
	 * stores listIndex 12 and listTop -30, which setSelectionFromTop puts back.
	 */
	private void savePlaylistState()
	{
		int firstVisibleItem = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int topItemOffset = itemView == null ? 0 : itemView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", firstVisibleItem);
				prefsEditor.putInt("listTop", topItemOffset);
				// Player state and current index are stored only when a playlist exists.
				if (playlist != null)
				{
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built once here, so its text is the now-playing text from when the
		// menu was created.
		if (shareProviderEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider sap = (ShareActionProvider)item.getActionProvider();
				if (sap != null)
				{
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needed, and a progress request made before the menu
		// existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry for the stored shuffle mode: SEQUENTIAL checks the off entry,
		// and any other mode checks the on entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Each repeat mode maps to one submenu entry; OFF is also the starting value.
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, (Context)this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Refresh saves the list position first, then starts a new expansion.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		// Shuffle entries pass no message, so no toast shows. They leave handled false, so
		// ThemeHelper and the superclass still see the item.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat entries act only when a playlist exists; otherwise they fall through to
			// ThemeHelper.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// Unhandled items go to ThemeHelper first, then to the superclass.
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
	 * True when the service is connected and isSamePlaylist matches its playlist to ours. Prev,
	 * next, the seek bar and AudioServiceReceiver use it to choose between driving the service and
	 * touching only the local playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The item id carries the list position and the group id the action: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. onContextItemSelected decodes both.
		int position = info.position;
		int trackIndex = position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled)
			{
				// The ringtone entry is offered only where hasPhoneService is true.
				if (hasPhoneService())
				{
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		if (item.getItemId() != -1)
		{
			// Example: share tapped on row 5 has id 5 and group 4, giving track 5 with listOffset
			// 0.
			int trackIndex = item.getItemId() + listOffset;
			switch (item.getGroupId())
			{
			case 1:
				if (ringtoneMenuEnabled)
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							// An empty text falls back to the listening-to line with the app name.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			// Info stores the item and opens dialog 3, whose preparation starts the lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.getSource().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		// Dialog 0 comes from DialogFactory.
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// OK and cancel both clear showingTrackInfo, so the dialog is not refilled
					// after recreation.
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			// Dialog 3 is an indeterminate progress dialog. Cancelling it while a task runs stops
			// the lookup, forgets the item and removes the dialog so it is rebuilt next time.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			String message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// The dialog is filled only while showingTrackInfo is set, from the trackTitle to
			// trackSound fields.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty or null title shows the no-title string instead.
						if (trackTitle != null && trackTitle.length() > 0)
						{
							textView.setText(trackTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each optional section is a heading, a line and a text. All three show when
					// the value is non-empty and are GONE otherwise, so empty fields take no
					// space.
					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (trackInfoArtistHeading != null)
						{
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistLine != null)
						{
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistText != null)
						{
							trackInfoArtistText.setText(trackArtist);
							trackInfoArtistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoArtistHeading != null)
						{
							trackInfoArtistHeading.setVisibility(View.GONE);
						}
						if (trackInfoArtistLine != null)
						{
							trackInfoArtistLine.setVisibility(View.GONE);
						}
						if (trackInfoArtistText != null)
						{
							trackInfoArtistText.setVisibility(View.GONE);
						}
					}
					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (trackInfoAlbumHeading != null)
						{
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumLine != null)
						{
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumText != null)
						{
							trackInfoAlbumText.setText(trackAlbum);
							trackInfoAlbumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoAlbumHeading != null)
						{
							trackInfoAlbumHeading.setVisibility(View.GONE);
						}
						if (trackInfoAlbumLine != null)
						{
							trackInfoAlbumLine.setVisibility(View.GONE);
						}
						if (trackInfoAlbumText != null)
						{
							trackInfoAlbumText.setVisibility(View.GONE);
						}
					}
					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (trackInfoYearHeading != null)
						{
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearLine != null)
						{
							trackInfoYearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearText != null)
						{
							trackInfoYearText.setText(trackYear);
							trackInfoYearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoYearHeading != null)
						{
							trackInfoYearHeading.setVisibility(View.GONE);
						}
						if (trackInfoYearLine != null)
						{
							trackInfoYearLine.setVisibility(View.GONE);
						}
						if (trackInfoYearText != null)
						{
							trackInfoYearText.setVisibility(View.GONE);
						}
					}
					View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (trackInfoShoutcastHeading != null)
						{
							trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastLine != null)
						{
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastText != null)
						{
							trackInfoShoutcastText.setText(trackShoutcast);
							trackInfoShoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoShoutcastHeading != null)
						{
							trackInfoShoutcastHeading.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastLine != null)
						{
							trackInfoShoutcastLine.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastText != null)
						{
							trackInfoShoutcastText.setVisibility(View.GONE);
						}
					}
					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackSound != null && trackSound.length() > 0)
					{
						if (trackInfoDescriptionHeading != null)
						{
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionLine != null)
						{
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionText != null)
						{
							trackInfoDescriptionText.setText(trackSound);
							trackInfoDescriptionText.setVisibility(View.VISIBLE);
							// The scroll is restored in a posted runnable, so it runs after the
							// dialog has laid out its new text.
							final ScrollView trackInfoScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (trackInfoScrollView != null)
							{
								trackInfoScrollView.post(new Runnable()
								{
									public final void run()
									{
										trackInfoScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (trackInfoDescriptionHeading != null)
						{
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionLine != null)
						{
							trackInfoDescriptionLine.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionText != null)
						{
							trackInfoDescriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			// A live stream is read through LocalTrackInfoTask. An asset goes through an
			// AssetFileDescriptor, and anything else through FileInfoTask. Each callback
			// removes dialog 3 and opens dialog 2.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				boolean urlIsStream = audioItem.getSource().isLiveStream();
				if (urlIsStream)
				{
					// trackInfoItem is set again so it is saved with the activity while the task
					// runs.
					trackInfoItem = audioItem;
					LocalTrackInfoTask audioInfoLoader = new LocalTrackInfoTask(new Audio59875_StreamStatsLoadedListener(this, audioItem));
					trackInfoTask = audioInfoLoader;
					audioInfoLoader.execute(new String[]{ audioItem.getUri() });
				}
				else
				{
					trackInfoItem = audioItem;
					TrackInfoCallback listener = new Audio59875_TrackInfoLoadedListener(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetTrackInfoTask assetInfoLoader = new AssetTrackInfoTask(listener);
						trackInfoTask = assetInfoLoader;
						try
						{
							String fileUri = audioItem.getUri();
							// Asset paths are relative to the playlist folder: folder "music" with
							// uri "a.mp3" opens "music/a.mp3". A null or empty folder leaves the
							// uri as it is.
							String listFolder = playlist != null ? playlist.getFolder() : null;
							if (listFolder != null && !"".equals(listFolder))
							{
								fileUri = listFolder + "/" + fileUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileUri);
							assetInfoLoader.execute(new AssetFileDescriptor[]{ afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio59875_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						FileInfoTask localTrackInfoTask = new FileInfoTask(listener);
						trackInfoTask = localTrackInfoTask;
						localTrackInfoTask.execute(new String[]{ audioItem.getUri() });
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Audio59875_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; otherwise any phone type other
	 * than NONE does.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid item that is not a live stream, and a
	 * ringtone also needs phone service. Each failure shows its own toast, and the work itself
	 * goes to SetRingtoneService with the item, folder and type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					boolean urlIsStream = audioItem.getSource().isLiveStream();
					if (urlIsStream)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Context context = (Context)this;
							Intent intent = new Intent(context, SetRingtoneService.class);
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * With a service track, the text is the listening-to line around its now-playing text, plus
	 * the uri when it is shareable; "Song" with uri "u" gives the listening-to text for "Song", a
	 * space, then "u". Without one, the playlist's current item is used, and an empty result falls
	 * back to the app name.
	 */
	private Intent createShareIntent()
	{
		String nowPlaying = "";
		if (audioService != null && audioService.hasTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			// The no-track placeholder is skipped so it is never shared as a title.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null)
			{
				if (audioItem.isUriShareable())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += audioItem.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0)
		{
			nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	/**
	 * Builds "Title (album, artist, year)" from only the non-empty parts, adds the uri when
	 * shareable, and wraps the result in listening_to. Title "A", artist "B", year "C" and no
	 * album give "A (B, C)". A missing title falls back to the uri whether or not it is shareable,
	 * and a null item wraps "".
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null)
		{
			nowPlaying = audioItem.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (audioItem.isUriShareable())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += audioItem.getUri();
				}
			}
			else
			{
				String url = audioItem.getUri();
				if (url != null && url.length() > 0)
				{
					nowPlaying = audioItem.getUri();
				}
				else
				{
					nowPlaying = "";
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands the service our playlist and starts it at the playlist's current
				// index, or at 0 with no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Context context = (Context)this;
					Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, (Context)this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, (Context)this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays our playlist, prev and next go to it as rewind and skip.
				// Otherwise they only move the local playlist's index and redraw the rows.
				if (isPlayingCurrentPlaylist())
				{
					Context context = (Context)this;
					Intent intent = new Intent(audioService.getRewindAction(), null, context, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Context context = (Context)this;
					Intent intent = new Intent(audioService.getSkipAction(), null, context, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE; any mode other than
				// SEQUENTIAL counts as on.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// toast at each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Puts a progress view into the refresh item, or stores the request in startProgressWhenReady
	 * until onCreateOptionsMenu runs.
	 */
	private void showRefreshProgress()
	{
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

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the bar up again on each call, since onStop nulls it. It is enabled only when the
	 * service plays our playlist. Max, position, times and title then come from the service, the
	 * updater is posted while playing, and the play and pause buttons are set.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// getDuration is read twice: once for the bar's max and once for the total
					// label, where -1 shows 0:00.
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set by code has fromUser false and is
						// ignored here. The label follows the drag even when the service plays
						// another playlist.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar)
					{ }

					public final void onStopTrackingTouch(SeekBar seekBar)
					{ }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to load Audio59875_playlist.json with maxAgeMs. PlaylistManagerReceiver
	 * handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED there starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Context context = (Context)this;
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.action.LOAD", null, context, Audio59875_PlaylistManager.class);
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59875_playlist.json");
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Context context = (Context)this;
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.action.SAVE", null, context, Audio59875_PlaylistManager.class);
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59875_playlist.json");
		// The playlist is handed over through setCurrentPlaylist before the service starts
		// handling SAVE.
		Audio59875_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's current track and state over to the new playlist before handing it to the service.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Runs before the equality check below, and the early return further down skips
				// the setPlaylist and updatePlaylist calls at the end of this method.
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playlist that differs from ours and is not the same list as the
					// new one is left alone, and the new one is not handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept when the item there is the one playing.
					// Otherwise the playing item is looked up in the new list with indexOf, then
					// indexOfUri, where -1 means not found.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index the new list cannot hold leaves its current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state whenever the service had a
				// playlist.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service plays our playlist;
	 * otherwise play shows and pause hides. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playButtonVisible = false;
		if (isPlaying && isPlayingCurrentPlaylist())
		{
			playButtonVisible = true;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playButtonVisible)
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
			if (playButtonVisible)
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
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Modes outside the three cases fall back to the off icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showStatusToast(String message)
	{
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
	 * The view is looked up once and cached; a layout without it makes this a no-op.
	 */
	private void setTotalTime(String value)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(String value)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(value);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the text is still saved and restored
	 * with the activity.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays our playlist, so playback of another
	 * list does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
					intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the state extra is missing.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState)
					{
					// Stopped resets the bar and time and shows play. It stops blinking with the
					// time left visible, and blanks the title unless it already reads no-track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Playing refreshes the whole seek bar, which also posts the updater again.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					// Preparing shows the new title and the pause button and resets the position
					// to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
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
						break;
					}
					// The rows are redrawn after any state change.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position broadcasts move the bar only while it is attached; 0 is used when
					// the extra is missing.
					if (seekBar != null)
					{
						int value = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(value);
						setCurrentTime(TimeFormatter.format(value));
					}
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track string. A non-empty text becomes "" when
					// the service is stopped and the current title is something other than the
					// no-track string.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						AudioService.PlaybackState playbackState = audioService.getState();
						switch (playbackState)
						{
						case Playing:
							break;
						case Stopped:
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
							break;
						default:
							break;
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action))
				{
					// An error replaces the title with its message.
					String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Takes the playlist from Audio59875_PlaylistManager.getCurrentPlaylist whenever the manager
	 * reports one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Measured before playlist is replaced. It is true when the service has no
				// playlist or holds the one we showed, and then the service is given the new
				// playlist below.
				boolean playlistInService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist localPlaylist = Audio59875_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null)
				{
					playlist = localPlaylist;
					// The stored repeat and shuffle modes override whatever the loaded playlist
					// carried.
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(shuffleMode);
					updateServicePlaylist(playlist);
					setupPlaylistList(getListView());
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back at once.
					savePlaylist();
					if (playlistInService)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to a full expansion.
				Audio59875.this.expandPlaylist();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistInService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist localPlaylist = Audio59875_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null)
				{
					playlist = localPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(shuffleMode);
					updateServicePlaylist(playlist);
					setupPlaylistList(getListView());
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistInService)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}
				// The spinner is hidden whether or not a playlist was delivered.
				hideRefreshProgress();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59875.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only ERROR_EXPANDING changes the screen, by hiding the spinner. valueOf
					// throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}
}
