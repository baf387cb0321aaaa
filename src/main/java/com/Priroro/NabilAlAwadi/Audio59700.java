/*
 * Shows a list of audio tracks and mirrors a bound playback service in a seek bar, play and pause
 * buttons, a title line and shuffle and repeat indicators. The playlist is either built at once
 * from resource arrays or, when expandable, requested from Audio59700_PlaylistManager, whose
 * broadcasts install the result through PlaylistManagerReceiver. The playlist field, audioService
 * and the flags freshStart, serviceBound and bindRequested are shared by the lifecycle methods,
 * the two ServiceConnections and the receivers. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so each visible period pairs
 * one of each. Context menu groups and the options menu turn list positions into calls on the
 * playback service, the cache service or the ringtone service.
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
 * Activity that also serves as the click listener for its transport and indicator buttons,
 * dispatching on view id in onClick.
 */
public class Audio59700 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so one helper is shared by every instance; onCreate asks it for the "list" setting
	 * when it sets up the action bar.
	 */
	private static ThemeHelper.ActionBarHelper		displayHelper		= new ThemeHelper.ActionBarHelper();
	private static boolean							defaultFlag			= true;
	/**
	 * -1 means the theme has not been looked up yet; onCreate resolves it once and onStart
	 * reapplies it to the action bar.
	 */
	int												themeId				= -1;
	/**
	 * Overwritten from PodcastPreferences in every onStart, so the initial STREAM value only lasts
	 * until the first start.
	 */
	private PlayerType								playerType			= PlayerType.STREAM;
	/**
	 * True only when onCreate ran without saved state; cleared by refreshList or the connection
	 * callback after the first chance to start track 0.
	 */
	private boolean									freshStart;
	private Playlist								playlist;
	/**
	 * Whether the playlist comes from the playlist manager rather than from resource arrays; saved
	 * across recreation and checked in onRestart and onStop.
	 */
	private boolean									playlistExpandable;
	/**
	 * These flags gate the ringtone, notification, alarm and share context items and the share
	 * action; onContextItemSelected checks them again before acting.
	 */
	private boolean									showRingtoneItem	= true;
	private boolean									showNotificationItem	= true;
	private boolean									showAlarmItem		= true;
	private boolean									showShareItem		= true;
	private boolean									showShareMenu		= true;
	private Toast									toast				= null;
	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice before the callback arrives; onStop
	 * resets both.
	 */
	private boolean									serviceBound		= false;
	private boolean									bindRequested		= false;
	private boolean									cacheBound;
	/**
	 * Flipped on every blinker tick, so the current time alternates between visible and invisible.
	 */
	private boolean									blinkVisible		= false;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists, and saved so the
	 * title survives recreation.
	 */
	private String									statusText;
	/**
	 * Added to list positions to get playlist indices; with its default of 0 a row position and
	 * its playlist index are equal.
	 */
	private int										listOffset;
	/**
	 * Holds the list's scroll state from onSaveInstanceState or onRestoreInstanceState until
	 * onResume applies it and clears it.
	 */
	private Parcelable								listState;
	/**
	 * Menu item whose action view becomes a spinner; stays null until onCreateOptionsMenu runs
	 * with needRefreshAction set.
	 */
	private MenuItem								refreshMenuItem;
	private boolean									needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean									startProgressWhenReady;
	private AudioService							audioService;
	private AudioCacheService						cacheService;
	private CacheTask								trackLoader;
	/**
	 * Track info dialog state; these fields are saved in onSaveInstanceState and read back in
	 * onCreate so dialog 2 can be rebuilt after recreation.
	 */
	boolean											showingTrackInfo;
	String											trackInfoTitle;
	String											trackInfoAlbum;
	String											trackInfoArtist;
	String											trackInfoYear;
	String											trackInfoShoutcast;
	String											trackInfoDescription;
	int												trackInfoScrollY;
	/**
	 * Item whose info is being loaded for dialog 3; non-null means a load is pending.
	 */
	AudioItem										pendingTrackInfoItem;
	TrackInfoTask									trackInfoTask;
	private View									trackInfoView;
	private TextView								currentTimeView;
	private TextView								totalTimeView;
	private TextView								titleView;
	private SeekBar									seekBar;
	private ImageButton								playButton;
	private ImageButton								pauseButton;
	/**
	 * Created with the activity, so posted runnables such as the track info runnables run on the
	 * main thread.
	 */
	private final Handler							handler				= new Handler();
	/**
	 * Each tick toggles the current time view, which makes the elapsed time flash while playback
	 * is paused.
	 */
	private BlinkTimer								blinker				= new BlinkTimer(new Runnable() {
																			@Override
																			public final void run() {
																				// Does nothing until setCurrentTimeText has looked
																				// up the time view.
																				if (currentTimeView != null) {
																					if (blinkVisible) {
																						currentTimeView
																								.setVisibility(View.VISIBLE);
																					} else {
																						currentTimeView
																								.setVisibility(View.INVISIBLE);
																					}
																					blinkVisible = !blinkVisible;
																				}
																			}
																		});
	private ImageView								backgroundImage;
	private int										displayRotation		= -1;
	private CacheSyncTask							cacheSyncTask;
	private AudioServiceReceiver					audioReceiver;
	private SetRingtoneReceiver						ringtoneReceiver;
	private PlaylistManagerReceiver					playlistReceiver;
	private boolean									retainingInstance;
	/**
	 * Caches the service, refreshes the seek bar, restarts the blinker for a paused service, then
	 * reconciles the local playlist with the service's.
	 */
	private ServiceConnection						playerConnection	= new ServiceConnection() {
																			@Override
																			public final void onServiceConnected(
																					final ComponentName className,
																					final IBinder service) {
																				// The cast assumes the service returns a
																				// ServiceBinder from onBind.
																				ServiceBinder binder = (ServiceBinder) service;

																				audioService = (AudioService) binder.getService();
																				serviceBound = true;
																				// Runs before playlists are reconciled, so the seek
																				// bar reflects whatever the service held at
																				// connection time.
																				updateSeekBar();
																				if (audioService
																						.getState() == AudioService.PlaybackState.Paused) {
																					if (blinker != null) {
																						blinker.start();
																					}
																				}
																				// Only a loaded playlist can be reconciled; for an
																				// expandable playlist that has not arrived yet, this
																				// block waits for PlaylistManagerReceiver.
																				if (playlist != null) {
																					if (audioService != null) {
																						Playlist servicePlaylist = audioService
																								.getPlaylist();

																						// A non-empty service playlist that matches ours
																						// wins, so the activity and service share one
																						// object; a non-empty unrelated one is left alone.
																						if (servicePlaylist != null
																								&& servicePlaylist
																										.size() != 0) {
																							if (playlist
																									.isSamePlaylist(servicePlaylist)) {
																								// Adopting the service's instance keeps the current
																								// index and order the service already has.
																								playlist = servicePlaylist;
																								audioService
																										.updatePlaylist();
																								audioService
																										.setAutoPlay(false);

																								// The adapter is pointed at the same object so rows
																								// reflect the service's state.
																								PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

																								if (adapter != null) {
																									adapter.setPlaylist(servicePlaylist);
																								}
																							}
																						} else {
																							// With no playlist or an empty one, the service is
																							// given the local playlist without starting
																							// playback.
																							audioService
																									.setPlaylist(playlist);
																							audioService
																									.updatePlaylist();
																							audioService
																									.setAutoPlay(false);
																						}
																					}
																					// Only the first bind after a cold start (no saved
																					// state) may start track 0, on the same terms as
																					// refreshList. Clearing the flag keeps a
																					// rebind in onStart from restarting playback.
																					if (freshStart) {
																						// && binds tighter than ||, so playback starts when
																						// the service is stopped, or when it is paused on a
																						// different playlist; paused on this playlist or
																						// playing anything leaves it alone.
																						boolean playlistsMatch = playlist
																								.isSamePlaylist(audioService.getPlaylist());

																						if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
																							playTrackAt(0);
																						}
																						freshStart = false;
																					}
																				}
																				// Indicators are drawn from the stored preferences,
																				// not from the service.
																				updateShuffleIndicator(getShuffleMode());
																				updateRepeatIndicator(getRepeatMode());
																			}

																			@Override
																			public final void onServiceDisconnected(
																					final ComponentName className) {
																				// Only the flag is cleared; audioService keeps its
																				// old reference.
																				serviceBound = false;
																			}
																		};
	/**
	 * Connection to the cache service, which selects its data file as soon as it connects.
	 */
	private ServiceConnection						cacheConnection		= new ServiceConnection() {
																			@Override
																			public final void onServiceConnected(
																					final ComponentName className,
																					final IBinder service) {
																				ServiceBinder binder = (ServiceBinder) service;

																				cacheService = (AudioCacheService) binder.getService();
																				cacheBound = true;
																				cacheService
																						.selectFile("Audio59700_cache.dat");
																			}

																			@Override
																			public final void onServiceDisconnected(
																					final ComponentName className) {
																				cacheBound = false;
																				// A disconnected cache service also drops the loader
																				// that depended on it.
																				trackLoader = null;
																			}
																		};
	/**
	 * Updates the seek bar and elapsed time once a second, reposting itself only while the service
	 * is playing.
	 */
	private Runnable								progressUpdater		= new Runnable() {
																			@Override
																			public final void run() {
																				// Stops the loop without reposting when the service
																				// reference or the seek bar is gone; onStop nulls
																				// seekBar, so the loop ends after onStop.
																				if (audioService != null) {
																					if (seekBar != null) {
																						int seekPosition = audioService
																								.getPosition();

																						// -1 marks an unknown position; the time text then
																						// falls back to 0:00.
																						if (seekPosition != -1) {
																							seekBar.setProgress(seekPosition);
																							setCurrentTimeText(TimeFormatter
																									.format(seekPosition));
																						} else {
																							seekBar.setProgress(seekPosition);
																							setCurrentTimeText("0:00");
																						}
																						if (audioService
																								.isPlaying()) {
																							// Posted through the seek bar view, so the next tick
																							// runs on the main thread one second later.
																							seekBar.postDelayed(
																									progressUpdater,
																									1000L);
																						}
																					}
																				}
																			}
																		};

	/**
	 * Inflates the layout and controls, wires listeners and theme, restores track info state, then
	 * decides where the playlist comes from.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The stub may be missing from a layout variant, so each step is null-checked.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from music_controls itself.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);

				if (trackTitleView != null) {
					// A parse failure is ignored and the title keeps its layout color.
					try {
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		// The null checks let the buttons cached by updatePlayPauseButtons be reused instead of
		// looked up again.
		if (playButton == null) {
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		View indicatorButton = findViewById(R.id.indicator_shuffle_box);

		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		indicatorButton = findViewById(R.id.indicator_repeat_box);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		// Resolved once per instance, so a later onCreate in the same instance keeps the earlier
		// theme.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();

		if (bar != null) {
			ThemeHelper.setupActionBar(bar, false, displayHelper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, bar, themeId);
		}

		ListView listView = getListView();

		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59700_background_image);
		}

		// True when the saved state had a track info dialog open or loading; it changes the max
		// age passed to loadPlaylist.
		boolean playerNeedsInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The pending item is parcelled in onSaveInstanceState only when set, so its absence
			// reads as null here.
			playerNeedsInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title before any service connects, so the last text stays visible.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set after the bundle is read, so recreation never autostarts track 0.
		freshStart = savedInstanceState == null;
		// While the manager is loading or expanding, a new request is not sent; the registered
		// receiver handles the running one.
		if (!Audio59700_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio59700_track_types, R.array.Audio59700_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; when a track info dialog was open or loading, 0 is
				// passed instead.
				loadPlaylist(!showingTrackInfo && !playerNeedsInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built directly from the resource arrays, carrying
				// the stored shuffle and repeat modes.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this).setFolder(
						"Audio59700/playlist_455231_378700_59700").setResources(this,
						R.array.Audio59700_track_files,
						R.array.Audio59700_track_titles, R.array.Audio59700_track_descriptions,
						R.array.Audio59700_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setPlaylistMode(
						getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName());

				playlist = pe.build();
				// The list and any fresh-start playback are handled at once for this playlist.
				refreshList(listView);
			}
		} else {
			// On recreation the saved flags are kept, so these values are only computed on a cold
			// start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio59700_track_types,
						R.array.Audio59700_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio59700_PlaylistManager.isExpanding(this)) {
				// The menu may not exist yet, in which case the spinner is deferred through
				// startProgressWhenReady.
				showRefreshSpinner();
			}
		}
		// Makes the hardware volume keys change the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		WindowHelper.apply(this);

		// The rotation is read once per creation and stored.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Binds the playback service once, registers the three receivers once each, and redraws the
	 * seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.onStart(this);
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// bindRequested stops a second bindService while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The null checks keep each receiver registered once; onStop nulls them so the next
		// onStart registers fresh ones.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");

			intentFilter
					.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((audioReceiver = new AudioServiceReceiver()) != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((ringtoneReceiver = new SetRingtoneReceiver()) != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((playlistReceiver = new PlaylistManagerReceiver()) != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the bind completes; the connection callback calls it again once audioService
		// is set.
		updateSeekBar();
	}

	/**
	 * Only expandable playlists react: an EXPANDED status triggers a new expansion, and a SAVED
	 * status reloads the saved file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AnalyticsTracker.onRestart();

			PlaylistStatus playlistStatus = Audio59700_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and cleared, so later resumes without a new saved state leave the list
		// where it is.
		if (listState != null) {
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
	 * Stores the list position and current track before the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		AnalyticsTracker.onPause(this);
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Tears down in order: save an expandable playlist unless the manager is already saving or
	 * expanding, cancel the cache sync, unbind, unregister receivers, then drop cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio59700_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling these makes the next updateSeekBar look them up again and set the title, and it
		// ends the progressUpdater loop.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
		AnalyticsTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
		AnalyticsTracker.onDestroy(this);
		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinker.stop();
		// A running info task is cancelled so it does not report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			// Releases the background drawables held by the image view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the mark again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves list scroll, track info dialog state, spinner flags and title so onCreate can rebuild
	 * the screen.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept in the field as well as the bundle, so onResume can apply it when the activity is
		// not recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's live scroll offset is read only while it is shown; otherwise the last
		// stored offset is saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View sv = trackInfoView.findViewById(R.id.scrollview);

				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart and before onResume, which applies the stored state.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Starts an asynchronous expansion in the playlist manager; the new playlist arrives later as
	 * a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio59700_PlaylistManager.class);
		// The playlist built here carries folder, modes and owner but no resource arrays; the
		// resource ids travel in the intent instead.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this)
				.setFolder("Audio59700/playlist_455231_378700_59700")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC).setPlaylistMode(
						getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName());
		Playlist pl = pe.build();

		if (pl != null) {
			// The shell is stored in the manager before the service starts, so the service can
			// pick it up.
			Audio59700_PlaylistManager.setCurrentPlaylist(pl);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio59700_track_files);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio59700_track_titles);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio59700_track_descriptions);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio59700_track_types);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
					"Audio59700_playlist.json");
			// Asks the manager to save after expanding, which is why the EXPANDED branch of the
			// receiver does not call savePlaylist.
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshSpinner();
		} else {
			Toast
					.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
					.show();
			refreshList(getListView());
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, restores the
	 * stored scroll position, and on a fresh start may start track 0.
	 */
	private void refreshList(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio59700);

				setListAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();

				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Activity-private preferences, written by saveListPosition.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int i = prefs.getInt("listIndex", 0);
				int j = prefs.getInt("listTop", 0);

				// Example: with listIndex 12 and listTop -30 stored, row 12 is placed 30 pixels
				// above the top edge, as it was when saved.
				getListView().setSelectionFromTop(i, j);
			}
			// If the service is not connected yet, freshStart stays true and the connection
			// callback makes the same decision.
			if (freshStart) {
				if (playlist != null && audioService != null) {
					boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

					// Stopped always starts track 0; paused only does so when the service holds a
					// different playlist.
					if (audioService.isStopped()) {
						playTrackAt(0);
					} else if (audioService.isPaused() && !playlistsMatch) {
						playTrackAt(0);
					}
					freshStart = false;
				}
			}
		}
	}

	/**
	 * Makes index the current track, gives the service the local playlist and starts it with a
	 * play action for that index.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is read through the adapter, so the index must be a row the adapter can supply.
		AudioItem currentTrackItem = (AudioItem) getListAdapter().getItem(index);

		if (currentTrackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			// Autoplay is turned off and the explicit TRACK_INDEX extra selects the track instead.
			audioService.setAutoPlay(false);

			final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());

			startIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Clearing the title view makes updateSeekBar fetch the new track's title.
			titleView = null;
			// If the service is not bound yet, the same intent is used to bind; otherwise the seek
			// bar is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position,
			final long id) {
		// Example: with listOffset 0, tapping row 3 plays playlist index 3; negative results are
		// ignored.
		int newIndex = listOffset + position;

		if (newIndex >= 0) {
			playTrackAt(newIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies a repeat mode to service and playlist, redraws the indicator, stores it and shows
	 * the message if one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		// Stored under REPEAT_MODE in a shared preferences file that getRepeatMode reads, so the
		// mode survives restarts.
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Menu paths pass null and the indicator button passes text, so only button taps show a
		// toast.
		if (messageText != null) {
			if (messageText.length() > 0) {
				showToast(messageText);
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's, redraws rows and the
	 * indicator, and stores the mode.
	 */
	private void setShuffleMode(final Playlist.PlaylistMode shuffleMode, final String messageText) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
			// Choosing SHUFFLE reshuffles each time, even when shuffle was already on.
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(shuffleMode);
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				// The service copy is shuffled only when hasSameOrder reports a different order;
				// after the connection callback adopts the service's object both fields hold one
				// playlist, already shuffled above.
				boolean iAmPlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);

				if (!iAmPlaylist) {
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

		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (messageText != null) {
			if (messageText.length() > 0) {
				showToast(messageText);
			}
		}
	}

	/**
	 * Reads the stored mode with OFF as the default; Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		// Only reached when preferences are unavailable, because a default name is always
		// supplied.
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
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());

			shuffleMode = Playlist.PlaylistMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first visible row and its pixel offset so refreshList can restore the exact
	 * scroll position.
	 */
	private void saveListPosition() {
		int savedListIndex = getListView().getFirstVisiblePosition();
		View firstListView = getListView().getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		int savedListTop = firstListView == null ? 0 : firstListView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", savedListIndex);
				editor.putInt("listTop", savedListTop);
				// The player state and current index are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Builds the list menu and the default menu, wiring the share provider and keeping the refresh
	 * item only when a refresh action is needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) menuItem.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built once here, so it describes the track that was
					// current when the menu was created.
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// A spinner requested before the menu existed is started now that refreshMenuItem is
		// known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null) {
				int idMatch;
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				// Every mode other than SEQUENTIAL checks the on item.
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					idMatch = R.id.shuffle_mode_off;
				} else {
					idMatch = R.id.shuffle_mode_on;
				}

				MenuItem shuffleItem2 = shuffleMenu.findItem(idMatch);

				if (shuffleItem2 != null) {
					shuffleItem2.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				int idMatch;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						idMatch = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						idMatch = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idMatch = R.id.repeat_mode_all;
						break;
					default:
						idMatch = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatItem2 = repeatMenu.findItem(idMatch);

				if (repeatItem2 != null) {
					repeatItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the menu commands; anything not handled here goes to ThemeHelper and then to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
			case R.id.goto_current_track: {
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());

					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first so refreshList can restore it once the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
				Intent intent = createShareIntent();

				startActivity(intent);
				handled = true;
				break;
			}
			// handled stays false for both shuffle items, so ThemeHelper.handleMenuItem and the
			// superclass still see them.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			// Repeat changes are applied only when a playlist is loaded.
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
		}
		if (!handled) {
			if (ThemeHelper.handleMenuItem(this, item)) {
				handled = true;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service holds this playlist; most controls and every
	 * service broadcast are gated on it.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Builds the per-track menu: group id names the action and item id carries the raw row
	 * position.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The playlist index is checked here, while the item id keeps the row position;
		// onContextItemSelected adds listOffset back.
		int position = info.position + listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					// Group 6 opens track info and is offered only for a non-null item.
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneItem) {
					// The ringtone entry is shown only on devices with telephony.
					if (hasTelephony()) {
						menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (showNotificationItem) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmItem) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareItem) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Maps the group id to an action on the track at listOffset plus the item id.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		int position = item.getItemId();
		boolean handled;

		// A -1 item id is not a track entry and goes to the superclass.
		if (position != -1) {
			position = listOffset + position;
			switch (item.getGroupId()) {
				case 1:
					if (showRingtoneItem) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (showNotificationItem) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (showAlarmItem) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (showShareItem) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								String trackDescription = describeTrack(audioItem);

								// When the description is empty, the share text names the app
								// instead.
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to,
											ThemeHelper.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioItem.getSource().isLiveStream();
							// The pending item is what onPrepareDialog reads when dialog 3 is
							// shown and starts the info task.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 download a non-stream, downloadable track with autoplay on and
				// off; without a bound cache service the request goes through an intent.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.getSource().isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.getUri(), false, true);
									} else {
										Intent intent = new Intent(
												"com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);

										intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI",
												audioItem.getUri());
										intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY",
												true);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.getSource().isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.getUri(), false, false);
									} else {
										Intent intent = new Intent(
												"com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);

										intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI",
												audioItem.getUri());
										intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY",
												false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.getUri());
							}
						}
					}
					break;
				// Groups 14 and 15 both play the track.
				case 14:
					playTrackAt(position);
					break;
				case 15:
					playTrackAt(position);
					break;
				// Groups 16 and 17 pause or stop the service only when the position is the current
				// track of the active playlist.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);

						if (isCurrentTrack) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService
									.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);

						if (isCurrentTrack) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService
									.getClass()));
						}
					}
					break;
				// Rewinds the current track to 0 and clears its stored cache progress; for other
				// tracks only the stored progress is cleared, and the rows are redrawn when
				// anything changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);

						if (isCurrentTrack) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// through a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.getUri());
							} else {
								Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI",
										audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				// Unknown groups return before handled is set, so the superclass decides.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it loads; dialog 0 comes from
	 * DialogFactory.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			case 0: {
				dialog = DialogFactory.create(this);
				break;
			}
			case 2: {
				final LayoutInflater factory = LayoutInflater.from(this);

				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
													  final int whichButton) {
								// Both OK and cancel clear the flag, so a closed dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = alertBuilder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling the progress dialog stops the task and removes the dialog, so
						// the next showDialog(3) builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the stored track info fields, and showing dialog 3 starts the task
	 * that loads them.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (tv != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, shoutcast and description share one rule: heading, divider
				// line and text are shown only when the value is non-empty and hidden with GONE
				// otherwise.
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);

				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (sv != null) {
							// Posted so the restored offset is applied after the dialog lays out
							// the new description.
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			if (pendingTrackInfoItem != null) {
				final AudioItem audioItem = pendingTrackInfoItem;

				// Streams, assets and plain paths each use their own info task. Streams report to
				// the statistics callback, the others to the tag callback.
				if (audioItem.getSource().isLiveStream()) {
					pendingTrackInfoItem = audioItem;

					LocalTrackInfoTask streamInfoTask = new LocalTrackInfoTask(new Audio59700_StreamStatsLoadedListener(this, audioItem));

					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] { audioItem.getUri() });
				} else {
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback listener = new Audio59700_TrackInfoLoadedListener(this, audioItem);
					// Asset tracks are opened through AssetManager.openFd, which also fails for
					// compressed assets.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask fileInfoTask = new AssetTrackInfoTask(listener);

						trackInfoTask = fileInfoTask;
						try {
							String assetName = audioItem.getUri();
							String assetFolder = playlist != null ? playlist.getFolder() : null;

							// Example: folder "music" and URI "track.mp3" give the asset name
							// "music/track.mp3"; an empty or missing folder leaves the URI as is.
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}
							fileInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the task and pending item are cleared and the show-info
							// runnable is posted with the item.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio59700_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						// Tracks that are neither streams nor assets are read by path through
						// FileInfoTask.
						FileInfoTask pathInfoTask = new FileInfoTask(listener);

						trackInfoTask = pathInfoTask;
						pathInfoTask.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				// There is no pending item after recreation, so the progress dialog is closed and
				// a toast says that no track info could be had.
				if (handler != null) {
					handler.post(new Audio59700_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * False only when the phone type is PHONE_TYPE_NONE; if no TelephonyManager is available,
	 * telephony is assumed.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (tm != null) {
			int type = tm.getPhoneType();

			return type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Checks mounted external storage, a loaded playlist, a valid index and a non-stream item,
	 * then hands the item to SetRingtoneService.
	 */
	private void setAsRingtone(final int listIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(listIndex)) {
					audioItem = playlist.getItem(listIndex);
				}
				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						Toast
								.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												ringtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						// Without telephony only the ringtone type is refused; notification and
						// alarm sounds still go through.
						boolean nowifi = !hasTelephony();

						if (nowifi && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);

							// The service gets the item, the playlist folder and the
							// RingtoneManager type constant.
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist
									.getFolder());
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws, and this class only
	 * passes those three.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		String ringtoneTypeName;

		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Builds a plain-text share intent, preferring the service's current track, then the local
	 * current item, then the app name.
	 */
	private Intent createShareIntent() {
		String trackDescription = "";

		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();

			if (trackTitle != null) {
				if (trackTitle.length() > 0) {
					// A title equal to the no_track text is treated as no title.
					if (!trackTitle.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, trackTitle);
					}
				}
			}

			AudioItem currentTrackItem = audioService.getCurrentItem();

			if (currentTrackItem != null) {
				// The URI is appended only when the item says it may be shared, separated by a
				// space.
				if (currentTrackItem.isUriShareable()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += currentTrackItem.getUri();
				}
			}
		} else if (playlist != null) {
			// An index of -1 means no current item, so the description stays empty.
			if (playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();

				trackDescription = describeTrack(audioItem);
			}
		}
		if (trackDescription.length() == 0) {
			trackDescription = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
		return intent;
	}

	/**
	 * Formats title, details and URI, then wraps everything in the listening_to string.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String trackDescription = "";

		if (audioItem != null) {
			trackDescription = audioItem.getTitle();
			if (trackDescription != null && trackDescription.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;

				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				// Example: title "Song", artist "A", album "B", no year gives "Song (A, B)"; with
				// only a year the parentheses hold just the year.
				if (haveArtist || haveAlbum || haveYear) {
					trackDescription = trackDescription + " (";
					if (haveArtist) {
						trackDescription += artist;
						if (haveAlbum) {
							trackDescription += ", " + album;
						}
						if (haveYear) {
							trackDescription += ", " + year;
						}
					} else if (haveAlbum) {
						trackDescription += album;
						if (haveYear) {
							trackDescription += ", " + year;
						}
					} else if (haveYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (audioItem.isUriShareable()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += audioItem.getUri();
				}
			} else {
				// Without a title the URI alone is used, or an empty string, still wrapped in
				// listening_to.
				String downloadPath = audioItem.getUri();

				if (downloadPath != null && downloadPath.length() > 0) {
					trackDescription = audioItem.getUri();
				} else {
					trackDescription = "";
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Dispatches taps on the transport and indicator buttons by view id.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the local playlist to the service and starts the current index,
					// or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
							.getClass());

					intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
							.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
							.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, rewind goes to the service; otherwise only
				// the local cursor moves and the rows redraw.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService
							.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Next mirrors prev: the service skips when active, otherwise the local playlist
				// advances with reason MANUAL.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService
							.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE, showing a toast for the
				// new state.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * With the menu item present the spinner starts now; otherwise the request is kept for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears both the spinner and any pending request.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again and enables it only while the service plays this playlist,
	 * setting range, position, times, title and buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when titleView was cleared by onStop or
					// playTrackAt, so a title set by a broadcast is not overwritten.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					// A position or duration of -1 is shown as 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags update the elapsed time, and seek only while this playlist is active.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; the receiver reacts to PLAYLIST_LOADED, or
	 * expands on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.action.LOAD", null, this,
				Audio59700_PlaylistManager.class);

		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59700_playlist.json");
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the filename, so the playlist to write is handed over through
	 * setCurrentPlaylist first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.action.SAVE", null, this,
				Audio59700_PlaylistManager.class);

		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59700_playlist.json");
		Audio59700_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Carries the service's current track and playback state over to a newly loaded playlist and hands
	 * it to the service. Returns early when the service plays an unrelated playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds exactly the current local playlist, index matching is
				// skipped and only the playback state is carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept unless it is -1 or points to an item other than
					// the one playing; then the playing item is looked up in the new playlist,
					// first as an item and then by URI.
					int newIndex = servicePlaylist.getCurrentIndex();

					if (newIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(newIndex), audioService
									.getCurrentItem())) {
						AudioItem servicePlaylistItem = audioService.getCurrentItem();

						if (servicePlaylistItem != null) {
							newIndex = newPlaylist.indexOf(servicePlaylistItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(servicePlaylistItem.getUri());
							}
						} else {
							newIndex = -1;
						}
					}
					// Example: if the playing item is at index 4 of the new playlist it becomes
					// current; a -1 result leaves the new playlist's own index untouched.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Reached even when the service had no playlist, which then receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty, and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isCachedFilePresent(final String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean show = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(final Playlist.PlaylistMode shuffleMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);

		if (image != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Modes without their own icon show the off icon.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all));
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * One Toast object is reused and only its text is replaced; empty or null messages show
	 * nothing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; a layout without it leaves the call silent.
	 */
	private void setTotalTimeText(final String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The text is stored in statusText even without a title view, so it can be saved and restored.
	 */
	private void setTrackTitle(final String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Background pass that brings each playlist entry's cache flags and status in line with the
	 * player, returning whether anything changed so onPostExecute can redraw the rows; it reads
	 * everything through its activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio59700 activity;

		@Override
		protected final Object doInBackground(final Object[] paramArrayOfObject) {
			boolean dirty;

			if (activity.playlist != null && activity.cacheService != null) {
				// Both preferences are read once per run and apply to every item.
				boolean clearCache = CachePreferences.isCachingEnabled();
				boolean downloadNext = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not active, a placeholder from AudioItem.empty()
					// stands in, and every test on the current item is also gated by
					// playlistActive, so no item is treated as current.
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					dirty = false;
					// The loop checks for cancellation on each item, so cancel stops it early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.getUri();
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// A cached entry is marked not local unless the preference is on
								// and its file still exists; with the preference off every cached
								// entry is flipped.
								if (cacheItem.isCached() && !(clearCache && activity.isCachedFilePresent(url))) {
									activity.cacheService.setLocal(url, false);
									dirty = true;
								}

								CacheItem.CacheState cacheState = cacheItem.getState();

								// Queued entries are downloaded when auto-download is on, but only
								// for downloadable non-streams; playing or streaming entries other
								// than the current track become STOPPED.
								if (downloadNext && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.getSource().isLiveStream()) {
										activity.cacheService.download(audioItem.getUri(), false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistActive || !isCurrentItem)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistActive && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// With no playback service only the local flags are reconciled.
					int itemCount = activity.playlist.size();

					dirty = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.getUri();

							if (activity.cacheService.contains(url)
									&& activity.cacheService.getItem(url).isCached()
									&& !(clearCache && activity.isCachedFilePresent(url))) {
								activity.cacheService.setLocal(url, false);
								dirty = true;
							}
						}
					}
				}
			} else {
				dirty = false;
			}
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(final Object object) {
			Boolean cacheChanged = (Boolean) object;

			// A cancelled run or one with no changes leaves the list alone.
			if (!isCancelled() && cacheChanged) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String intentAction = intent.getAction();

			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Installs playlists produced by the manager and reacts to its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean isServicePlaylist = false;
			String intentAction = intent.getAction();

			if ("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Decided before the playlist field is replaced: the service gets the new playlist
				// if it held none or held the one being replaced.
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(Audio59700.this.playlist))) {
					isServicePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// The manager's current playlist is adopted, then the stored modes are applied so
				// they override what the file held.
				Playlist pl = Audio59700_PlaylistManager.getCurrentPlaylist();

				if (pl != null) {
					Audio59700.this.playlist = pl;
					Audio59700.this.playlist.setRepeatMode(repeatMode);
					Audio59700.this.playlist.setPlaylistMode(shuffleMode);
					syncServicePlaylist(Audio59700.this.playlist);
					refreshList(getListView());
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again at once with the modes just applied.
					savePlaylist();
					if (isServicePlaylist) {
						audioService.setPlaylist(Audio59700.this.playlist);
						audioService.updatePlaylist();
					}
					updateSeekBar();
					// A paused service restarts the blinking time once this playlist is active.
					if (audioService != null && isPlaylistActive()) {
						AudioService.PlaybackState playbackState = audioService.getState();

						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Nothing could be loaded, so a full expansion is started instead.
				expandPlaylist();
			} else if ("com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(Audio59700.this.playlist))) {
					isServicePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist pl = Audio59700_PlaylistManager.getCurrentPlaylist();

				if (pl != null) {
					// Same steps as the loaded branch but without a save, since expansion was
					// started with SAVE_AFTER_EXPANDING.
					Audio59700.this.playlist = pl;
					Audio59700.this.playlist.setRepeatMode(repeatMode);
					Audio59700.this.playlist.setPlaylistMode(shuffleMode);
					syncServicePlaylist(Audio59700.this.playlist);
					refreshList(getListView());
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isServicePlaylist) {
						audioService.setPlaylist(Audio59700.this.playlist);
						audioService.updatePlaylist();
					}
				}
				// Ends the spinner even when the manager returned no playlist.
				hideRefreshSpinner();
			} else if (!"com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
					&& "com.Priroro.NabilAlAwadi.Audio59700.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusString = intent
						.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// Enum.valueOf throws if the status extra matches no PlaylistStatus; only
					// ERROR_EXPANDING hides the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback broadcasts on screen, ignoring all of them unless the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String intentAction = intent.getAction();

			if (isPlaylistActive()) {
				if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(intentAction)) {
					String stateString = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");

					intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws on a null or unknown state string.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
						case Stopped:
							// Stopped resets the seek bar, time and buttons, ends the blinking,
							// and blanks the title unless it already reads no_track.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						// Preparing shows the new title and the pause button before playback
						// begins.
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
							setCurrentTimeText("0:00");
							break;
						case Playing:
							// Playing does a full seek bar refresh, which also restarts the
							// progress loop.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// Paused shows the play button and starts the blinking time.
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so they reflect the new state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if (seekBar != null) {
						// A missing position extra is read as 0.
						int seekPosition = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					// This local shadows the statusText field; the field is reached through
					// Audio59700.this.
					String statusText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");

					// Empty text becomes no_track; while stopped, any other text is blanked unless
					// the title already reads no_track.
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Audio59700.this.statusText != null) {
								if (!Audio59700.this.statusText
										.equals(getString(R.string.no_track))) {
									statusText = "";
								}
							}
						}
					}
					setTrackTitle(statusText);
				} else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(intentAction)) {
				} else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(intentAction)) {
					// Errors are shown in the title line instead of a dialog.
					String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio59700 activity;

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
}
