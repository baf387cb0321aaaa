/*
 * Drives a list screen for one playlist and a play, pause and seek control bar backed by a bound
 * AudioService. onStart binds the service and registers three broadcast receivers, and onStop
 * undoes all of it, so those links exist only while the screen is started. The playlist is either
 * built directly from resource arrays or, when expandable, loaded and expanded by
 * Audio59695_PlaylistManager, which answers with PLAYLIST_* broadcasts and hands its result over
 * through its shared current playlist. Track info takes two managed dialogs: spinner 3 starts a
 * lookup whose listener fills this activity's fields and opens dialog 2.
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.Priroro.NabilAlAwadi.AudioService.PlaybackState;
import com.Priroro.NabilAlAwadi.Playlist.AdvanceReason;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistMode;
import com.Priroro.NabilAlAwadi.Playlist.RepeatMode;

import java.io.IOException;

/**
 * Playlist screen for Audio59695. It binds to AudioService while started, listens for player,
 * ringtone and playlist-manager broadcasts, and mirrors playback state in the list and the control
 * bar.
 */
public class Audio59695 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means not yet resolved. onCreate fills it once from ThemeHelper, and it is then passed to
	 * the theme, action bar and app-name calls.
	 */
	int themeIndex = -1;
	/**
	 * Static, so every instance shares it; onCreate reads its "list" setting to configure the
	 * action bar.
	 */
	private static ThemeHelper.ActionBarHelper actionBarHelper = new ThemeHelper.ActionBarHelper();
	/**
	 * Replaced by the stored default play mode on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The list this screen shows. It can be replaced wholesale by the playlist manager's result,
	 * or by the service's own instance when the service already holds the same playlist.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist that needs expanding. It decides whether
	 * the playlist goes through the manager for load, save and refresh, and it survives rotation
	 * in the saved state.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True only on a fresh start with no saved state. Whichever of refreshList or
	 * onServiceConnected first sees both a playlist and a service may start track 0, and then
	 * clears it so this happens at most once.
	 */
	private boolean initialLoad;
	/**
	 * Set while the activity is being handed over for a configuration change; onPause clears it
	 * again.
	 */
	private boolean retainingConfig;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Set by the first onServiceConnected and cleared only in onDestroy. Unbinding in onStop
	 * leaves it in place, so calls made after onStop still reach the last service object.
	 */
	private AudioService audioService;
	/**
	 * Follows the connection callbacks. bindRequested stops onStart from issuing a second
	 * bindService while one is still pending, and onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context-menu actions and the share action. All start true and nothing here
	 * changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Content view of info dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog,
	 * and read for its scroll offset when state is saved.
	 */
	View trackInfoView;
	/**
	 * True while dialog 2 should be up. Its OK and cancel handlers clear it. It is saved across
	 * rotation, where it makes onCreate pass a max age of 0 to the playlist load.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and saved as
	 * "GettingTrackInfo", so a rotation in the middle of a lookup can be detected and resumed.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup, kept so that cancelling the spinner and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Display values for dialog 2. The lookup listeners fill them, and they are saved in the
	 * instance state so the dialog can be rebuilt after rotation; a null or empty value hides its
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Feeds the description section of dialog 2 and is saved under the "TrackInfoDescription" key.
	 */
	String trackPath;
	/**
	 * The visibility the blinker applies on its next tick: true shows the current-time view and
	 * false hides it.
	 */
	private boolean blinkState = false;
	/**
	 * Created when the activity is constructed, on the UI thread, so the runnables posted to it
	 * run there. It defers dialog changes until onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation seen at creation, or -1 if no display was available.
	 */
	private int rotation = -1;
	/**
	 * Added to every list position to turn it into a playlist index, in clicks and in context
	 * menus.
	 */
	private int trackOffset;
	/**
	 * List scroll state captured on save or restore. onResume applies it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * The refresh action. It exists only when needRefresh was true at menu creation, and its
	 * action view is swapped for a spinner while the playlist expands.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
	 * the spinner later. It is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action is offered; true for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Last text written to the title. It is saved across rotation, and it is compared with the
	 * no-track string to decide whether Stopped and now-playing updates blank it.
	 */
	private String statusText;
	private ImageView backgroundImage;

	// Toggles the visibility of the current time view while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Flipping after each tick alternates visible and invisible, so a running blinker
				// flashes the frozen position. A missing view leaves the state unchanged.
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Builds the screen, restores rotation state and picks how the playlist is obtained. If the
	 * manager is already busy, it only restores flags and waits for the manager's broadcast. If
	 * the list is expandable, it asks the manager for the cached copy. Otherwise it builds the
	 * playlist from resources and fills the list at once. Binding the service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The control bar is inflated into a stub at runtime, so every control lookup below
		// depends on this step.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// With View.NO_ID the inflated controls keep the ids from their own layout. Later
			// findViewById calls for play, pause, seekbar and the title rely on that.
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();

			// If inflation yields no view the stub is hidden, and the null checks below then skip
			// wiring the missing controls.
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflatedView.findViewById(R.id.track_title);

				if (titleView != null) {
					try {
						// An unparseable color throws IllegalArgumentException, which leaves the
						// title with its default color.
						int color = ColorParser.parse("#bebebe");

						titleView.setTextColor(color);
					} catch (IllegalArgumentException ignored) {
						// this is thrown if the color is not correct
					}
				}
			}
		}

		// The buttons are cached in fields so that updatePlayPauseButtons can toggle their
		// visibility without another lookup.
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

		// The whole indicator boxes are clickable, not just the icons; onClick cycles shuffle and
		// repeat from them.
		View view = findViewById(R.id.indicator_shuffle_box);

		if (view != null) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_repeat_box);

		if (view != null) {
			view.setOnClickListener(this);
		}

		// -1 means unresolved, so the theme is looked up only once per instance.
		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = this.getSupportActionBar();

		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.getSetting(this, "list"));

			ThemeHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView lv = getListView();

		// A long press on a row opens the menu built in onCreateContextMenu.
		this.registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, this.getResources(), R.drawable.audio59695_background_image);
		}

		// Becomes true when a lookup was pending at rotation. Together with showingTrackInfo it
		// lowers the playlist max age to 0 below.
		boolean showTrackInfoOnLoad = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// A saved pending item means spinner dialog 3 was showing. The framework shows managed
			// dialogs again after rotation, and onPrepareDialog then restarts the lookup for this
			// item.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrack != null) {
				showTrackInfoOnLoad = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackPath = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring through setTrackTitle also writes the text back into the title view.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		initialLoad = savedInstanceState == null;

		// While the manager is loading or expanding, no new request is sent. The activity waits
		// for the manager's PLAYLIST_* broadcast instead.
		if (!Audio59695_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio59695_track_types, R.array.Audio59695_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// A cached playlist up to one day old (86,400,000 ms) is asked for by default.
				long maxAge = 86400000L;

				// While track info is open or pending, a max age of 0 is passed instead. The
				// manager's answer arrives through PlaylistManagerReceiver.
				if (showingTrackInfo || showTrackInfoOnLoad) {
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the stored shuffle and repeat modes, so the list can be filled right away.
				playlist = new Playlist.PlaylistExpander(this)
					.setFolder("Audio59695/playlist_455231_378700_59695")
					.setResources(this, R.array.Audio59695_track_files, R.array.Audio59695_track_titles, R.array.Audio59695_track_descriptions, R.array.Audio59695_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build()
				;

				refreshList(lv);
			}
		} else {
			// Only a fresh start recomputes expandability; after a rotation the saved flag is
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio59695_track_types, R.array.Audio59695_track_files);

				needRefresh = playlistExpandable;
			}

			// An expansion already in progress gets its spinner back. If the menu does not exist
			// yet, the request is deferred through startProgressWhenReady.
			if (Audio59695_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		AnalyticsTracker.onCreate(this, contentLayout);

		WindowHelper.apply(this);

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Binds the service and registers the three receivers. Each step is guarded, so an onStart
	 * without an onStop in between adds nothing twice. It ends by syncing the control bar, which
	 * stays disabled until onServiceConnected refreshes it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsTracker.onStart(this);

		ActionBar actionBar = this.getSupportActionBar();

		ThemeHelper.updateActionBar(actionBar, themeIndex);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// BIND_AUTO_CREATE creates the service if it is not running. The START action and
			// player type 0 travel with the bind intent.
			Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// AudioServiceReceiver drops these broadcasts unless the service is playing this
			// screen's playlist.
			IntentFilter intentFilter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Replies from the playlist manager for load, save and expand requests; the receiver's
			// handlers drive the list refresh and the spinner.
			IntentFilter intentFilter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlayerControls();
	}

	/**
	 * When the activity comes back from stopped, an expandable list re-syncs with the manager's
	 * stored status. EXPANDED triggers a new expansion, SAVED reloads a copy up to a day old, and
	 * any other status leaves the current list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AnalyticsTracker.onRestart();

			PlaylistStatus status = Audio59695_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAgeMillis = 24 * 60 * 60 * 1000;

				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Consumed once and then cleared, so a later resume without a new save keeps the user's
		// current scroll.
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

	@Override
	protected void onPause() {
		AnalyticsTracker.onPause(this);

		super.onPause();

		// Stores the list scroll, and the playlist's player state and current track, in this
		// activity's preferences; refreshList reads the scroll back.
		savePosition();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Undoes onStart. The playlist is saved only when no save or expansion is already running.
	 * Then the service is unbound and every receiver is removed.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio59695_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (serviceBound) {
			unbindService(serviceConnection);

			serviceBound = false;

			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		// Dropping the cached views makes the next refreshPlayerControls look them up again and
		// rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		AnalyticsTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
		AnalyticsTracker.onDestroy(this);

		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinker.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;

		// Clearing the image and background drawables lets the large background image be released
		// together with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause clears the flag.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Kept in the field as well as the bundle, so onResume can reapply it.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		// Saved only while a lookup is pending; its absence tells onCreate there is nothing to
		// resume.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Reads the live scroll offset from the dialog, so the description reopens at the same
		// spot. When dialog 2 is not showing, no offset is written.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackPath);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it as
	 * JSON afterwards. A playlist with folder, modes and owner but no resources is handed over
	 * first through setCurrentPlaylist. The result comes back as PLAYLIST_EXPANDED or ERROR, and
	 * both hide the spinner.
	 */
	private void expandPlaylist() {
		Intent loaderIntent = new Intent("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59695_PlaylistManager.class);

		Playlist playlist = new Playlist.PlaylistExpander(this)
			.setFolder("Audio59695/playlist_455231_378700_59695")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build()
		;

		if (playlist != null) {
			Audio59695_PlaylistManager.setCurrentPlaylist(playlist);

			loaderIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59695_track_files);
			loaderIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59695_track_titles);
			loaderIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59695_track_descriptions);
			loaderIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59695_track_types);
			loaderIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59695_playlist.json");
			loaderIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(loaderIntent);

			showRefreshProgress();
		} else {
			int toastDuration = Toast.LENGTH_LONG;
			int messageId = R.string.unable_to_expand_playlist;

			Toast.makeText(this, messageId, toastDuration).show();

			ListView lv = getListView();

			refreshList(lv);
		}
	}

	/**
	 * Binds the adapter to the current playlist, creating the adapter on first use, then restores
	 * the saved scroll from preferences. On a fresh start with a connected service it may start
	 * track 0. It does so when the service is stopped, or when the service is paused on a
	 * different list.
	 */
	private void refreshList(ListView lv) {
		if (lv != null) {
			boolean isPlaying = false;

			if (this.getListAdapter() == null) {
				int layoutId = R.layout.audio_list_row_audio59695;

				this.setListAdapter(new PlaylistAdapter(this, playlist, layoutId));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				// Defaults of 0 and 0 put the first row at the top when nothing was saved.
				int itemIndex = prefs.getInt("listIndex", 0);
				int itemTop = prefs.getInt("listTop", 0);

				this.getListView().setSelectionFromTop(itemIndex, itemTop);
			}

			// Requires a connected service; without one, onServiceConnected makes the same
			// decision later. Clearing initialLoad here ensures it happens at most once.
			if (initialLoad && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// isPlaying here means that playback should start. A service that is already
				// playing anything is left alone.
				if (audioService.isStopped()) {
					isPlaying = true;
				} else if (audioService.isPaused()) {
					// The player service is paused.  If its playlist is not the playlist
					// of this activity, then start playing the activity playlist.

					if (!sameList) {
						isPlaying = true;
					}
				}

				if (isPlaying) {
					playTrackAt(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Makes position current, hands the playlist to the service and sends the play action with
	 * that index. The item is fetched through the adapter, so position is a row position. Without
	 * a service nothing is sent. When not yet bound it binds with the play intent; otherwise the
	 * controls refresh at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem track = (AudioItem) this.getListAdapter().getItem(position);

		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", position);

				startService(playIntent);

				// Dropping the cached title view makes the next refreshPlayerControls reread the
				// now-playing text.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;

					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerControls();
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// For example, row 3 with an offset of 0 plays playlist index 3; a negative sum is
		// ignored.
		int index = trackOffset + position;

		if (index >= 0) {
			playTrackAt(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the icon, and stores it
	 * under REPEAT_MODE in the shared "AudioActivity" preferences that getRepeatMode reads. A null
	 * or empty message shows no toast; the menu items call it that way.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());

				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, redraws the rows, updates
	 * the icon and stores the mode under PLAYLIST_MODE. Choosing shuffle always reshuffles the
	 * local list. The service's list is reshuffled only when hasSameOrder reports that its order
	 * differs from the local list, or when there is no local list.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);

			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist pl = null;

		if (audioService != null) {
			pl = audioService.getPlaylist();
		}

		if (pl != null) {
			pl.setPlaylistMode(playlistMode);

			if (playlistMode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!pl.hasSameOrder(playlist)) {
						pl.shuffle();
					}
				} else {
					pl.shuffle();
				}
			}
		}

		// The rows show the playlist's new order
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(playlistMode);

		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());

				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Reads the stored mode and defaults to OFF when none is stored. The fallbacks below run only
	 * when the preferences object is missing. A stored name that matches no constant makes valueOf
	 * throw.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Records the first visible row and its pixel offset so refreshList can restore the exact
	 * scroll. For example, row 12 scrolled 40 px up stores listIndex 12 and listTop -40. These go
	 * into this activity's own preferences, separate from the shared file used for the modes.
	 */
	private void savePosition() {
		int position = getListView().getFirstVisiblePosition();

		View view = getListView().getChildAt(0);

		// An empty list has no child, so the offset falls back to 0.
		int top = (view == null ? 0 : view.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putInt("listIndex", position);
				edit.putInt("listTop", top);

				if (playlist != null) {
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * Inflates the list menu and then the default menu into the same Menu. The share provider gets
	 * an intent built from the track current at menu creation. The refresh item is kept only for
	 * expandable playlists, and a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater supportMenuInflater = this.getSupportMenuInflater();

		supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();

				if (provider != null) {
					// The provider keeps its own history file, which it uses to rank recently
					// chosen share targets.
					provider.setShareHistoryFileName("share_history.xml");

					// Set the share Intent.
					Intent shareIntent = buildShareIntent();

					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		supportMenuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes. Any mode
	 * other than SEQUENTIAL counts as shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				int itemId = R.id.shuffle_mode_off;

				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem checkedItem = submenu.findItem(itemId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;

				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;

						break;
					}

					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;

						break;
					}

					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;

						break;
					}

					default: {
						itemId = R.id.repeat_mode_off;

						break;
					}
				}

				MenuItem checkedItem = submenu.findItem(itemId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here fall through to ThemeHelper and then to the framework. The shuffle
	 * entries leave handled false, so after changing the mode they still pass through those
	 * fallbacks. The repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;

				break;
			}

			case R.id.refresh: {
				// Saving the scroll first lets refreshList restore it when the expanded list
				// arrives.
				savePosition();

				expandPlaylist();

				handled = true;

				break;
			}

			case R.id.share: {
				startActivity(buildShareIntent());

				handled = true;

				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(PlaylistMode.SHUFFLE, null);

				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);

				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);

					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					handled = true;
				}

				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;
			}
		}

		if (!handled) {
			handled = ThemeHelper.handleMenuItem(this, item);
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * False without a service or a playlist. This check gates every service broadcast and decides
	 * whether prev and next go to the service.
	 */
	private boolean isPlayingThisList() {
		boolean playingThisList = false;

		if (audioService != null && playlist != null) {
			playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playingThisList;
	}

	/**
	 * Builds a menu for the long-pressed row. The group id selects the action (6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share). The item id carries the row position, which
	 * onContextItemSelected turns back into a playlist index. An invalid index yields a menu with
	 * no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int index = info.position + trackOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem track = playlist.getItem(index);

				if (track != null) {
					menu.setHeaderTitle((CharSequence) track.getTitle());

					menu.add(6, /* item ID */ info.position, /* order */ 0, /* title */ R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone is offered only on devices that have a phone radio.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, /* item ID */ info.position, /* order */ 0, /* title */ R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, /* item ID */ info.position, /* order */ 0, /* title */ R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, /* item ID */ info.position, /* order */ 0, /* title */ R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, /* item ID */ info.position, /* order */ 0, /* title */ R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Reverses the encoding of onCreateContextMenu: the item id is the row and the group id is the
	 * action. Unknown groups and an item id of -1 go to the framework.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		int position = item.getItemId();

		if (position != -1) {
			int index = trackOffset + position;

			switch (item.getGroupId()) {
				case 6: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							track.getSource().isLiveStream();

							// Stored before showDialog(3) because onPrepareDialog reads it to
							// start the lookup.
							pendingTrack = track;

							showDialog(3);
						}
					}

					handled = true;

					break;
				}

				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(index);

							if (track != null) {
								String message = describeTrack(track);

								// If the description is empty, the generic listening-to text with
								// the app name is shared instead.
								if (message.length() == 0) {
									final int id = R.string.listening_to;
									String appName = ThemeHelper.getAppName(this, themeIndex);

									message = getString(id, appName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
				}

				case 1: {
					if (ringtoneEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}

					handled = true;

					break;
				}

				case 2: {
					if (notificationEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}

					handled = true;

					break;
				}

				case 3: {
					if (alarmEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}

					handled = true;

					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Creates the managed dialogs: 0 comes from DialogFactory, 3 is the spinner shown while a
	 * lookup runs, and 2 holds the info view. Their content is filled in onPrepareDialog, which
	 * runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 0: {
				dialog = DialogFactory.create(this);

				break;
			}

			case 3: {
				ProgressDialog pd = new ProgressDialog(this);

				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));

				pd.setIndeterminate(true);

				// Cancelling the spinner cancels the task and forgets the item, so no info dialog
				// follows. removeDialog discards the spinner, so a new instance is built the next
				// time.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface id) {
						if (Audio59695.this.trackInfoTask != null) {
							Audio59695.this.trackInfoTask.cancel(true);

							Audio59695.this.trackInfoTask = null;
							Audio59695.this.pendingTrack = null;

							Audio59695.this.removeDialog(3);
						}
					}
				});

				break;
			}

			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);

				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag keeps a later rotation from reopening the dialog.
							Audio59695.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Audio59695.this.showingTrackInfo = false;
						}
					});

				dialog = builder.create();

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * For dialog 2, each of artist, album, year, shoutcast and description is shown with its
	 * heading and divider only when its value is non-empty, and is hidden completely otherwise.
	 * The title falls back to a no-title string. For dialog 3 it starts the lookup that matches
	 * the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// When the flag is false the contents are not touched, so dialog 2 keeps whatever
				// it showed before.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);

					View line = trackInfoView.findViewById(R.id.artist_line);

					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoArtist);

							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);

					line = trackInfoView.findViewById(R.id.album_line);

					tv = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoAlbum);

							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);

					line = trackInfoView.findViewById(R.id.year_line);

					tv = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoYear);

							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);

					line = trackInfoView.findViewById(R.id.shoutcast_line);

					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);

					line = trackInfoView.findViewById(R.id.description_line);

					tv = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackPath != null && trackPath.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackPath);

							tv.setVisibility(View.VISIBLE);

							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (sv != null) {
								// Posted so it runs after the new text has been laid out. It
								// restores the saved offset, which is 0 after a fresh lookup.
								sv.post(new Runnable() {
									public void run() {
										sv.scrollTo(0, Audio59695.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case 3: {
				AudioItem item = pendingTrack;

				if (item != null) {
					// Streams, assets and plain files each use their own task type. Streams report
					// through the stats callback, assets and files through the tag callback.
					if (item.getSource().isLiveStream()) {
						// Keeping pendingTrack set during the lookup lets a rotation save and
						// resume it.
						pendingTrack = item;

						TrackInfoTask task = new LocalTrackInfoTask(new Audio59695_StreamStatsLoadedListener(this, item));

						trackInfoTask = task;

						String uri = item.getUri();

						task.execute(new String[] { uri });
					} else {
						pendingTrack = item;

						TrackInfoCallback listener = new Audio59695_TrackInfoLoadedListener(this, item);

						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

							trackInfoTask = task;

							try {
								String filePath = item.getUri();
								String filePrefix = playlist != null ? playlist.getFolder() : null;

								// Assets live under the playlist folder. For example, "a.mp3" in
								// folder "Audio59695/x" opens "Audio59695/x/a.mp3".
								if (filePrefix != null && !"".equals(filePrefix)) {
									filePath = filePrefix + "/" + filePath;
								}

								// openFd throws IOException for a missing path or a compressed
								// asset, which leads to the catch below.
								AssetFileDescriptor afd = getAssets().openFd(filePath);

								task.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();

								// Posted rather than run inline because this code runs inside
								// onPrepareDialog for dialog 3.
								trackInfoTask = null;
								pendingTrack = null;

								if (handler != null) {
									handler.post(new Audio59695_ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(listener);

							trackInfoTask = task;

							String uri = item.getUri();

							task.execute(new String[] { uri });
						}
					}
				} else {
					// With no pending item there is nothing to look up. Posting defers the error
					// handling until onPrepareDialog has returned.
					if (handler != null) {
						handler.post(new Audio59695_TrackInfoErrorRunnable(this));
					}
				}

				break;
			}

			default: {
				// Do nothing for now.
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks several conditions before starting SetRingtoneService: external storage must be
	 * mounted, the index must hold an item, live streams are refused, and the ringtone type needs
	 * telephony. Each refusal shows a long toast, most of them naming the sound type. The service
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.getSource().isLiveStream()) {
						int toastDuration = Toast.LENGTH_LONG;
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));

						Toast.makeText(this, message, toastDuration).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							int toastDuration = Toast.LENGTH_LONG;
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);

							Toast.makeText(this, message, toastDuration).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			int toastDuration = Toast.LENGTH_LONG;
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));

			Toast.makeText(this, message, toastDuration).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to display names. Any other value throws, so
	 * callers must pass one of them.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}

			default: {
				throw new java.lang.IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing for now.
			} else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing for now.
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts in the control bar, but only while the service is playing
	 * this screen's playlist; otherwise every broadcast is dropped. State changes also redraw the
	 * list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean playingThisList = Audio59695.this.isPlayingThisList();

			if (playingThisList) {
				if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
					intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);

					// A missing or unknown state name makes valueOf throw.
					PlaybackState playbackState = PlaybackState.valueOf(stateName);

					switch (playbackState) {
						// Preparing resets the position to 0:00 and shows the pause button before
						// any audio starts.
						case Preparing: {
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
						}

						case Playing: {
							Audio59695.this.refreshPlayerControls();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						}

						// Paused starts the blinker so the frozen time flashes. Preparing, Playing
						// and Stopped stop it and leave the time visible.
						case Paused: {
							updatePlayPauseButtons(false);

							if (blinker != null) {
								blinker.start();
							}

							break;
						}

						case Stopped: {
							// The seekbar may have been dropped in onStop, so it is looked up
							// again here.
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

							// Clears the title unless it already shows the no-track text. For
							// example, "Song A" becomes "", but the no-track text stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						}

						default: {
							break;
						}
					}

					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no-track string. While the service is stopped, real
					// text is blanked unless the title currently shows no track.
					if (text == null || text.length() == 0) {
						text = Audio59695.this.getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(Audio59695.this.getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}

					setTrackTitle(text);
				} else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply the stored modes, sync it into the service and redraw. LOADED also saves
	 * the list again and restarts the blinker for a paused service, while EXPANDED hides the
	 * spinner. NOT_LOADED falls back to an expansion, and an ERROR_EXPANDING status hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old local playlist before it is replaced. A service with no
				// playlist counts as playing this list, so it receives the new one.
				boolean playingThisList = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						playingThisList = true;
					} else {
						Playlist audioPlaylist = audioService.getPlaylist();

						if (audioPlaylist != null) {
							playingThisList = audioPlaylist.isSamePlaylist(playlist);
						}
					}
				}

				RepeatMode repeatMode = Audio59695.this.getRepeatMode();
				PlaylistMode playlistMode = Audio59695.this.getPlaylistMode();
				Playlist savedPlaylist = Audio59695_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(playlistMode);

					Audio59695.this.syncServicePlaylist(playlist);

					Audio59695.this.refreshList(Audio59695.this.getListView());
					Audio59695.this.updateShuffleIcon(Audio59695.this.getPlaylistMode());
					Audio59695.this.updateRepeatIcon(Audio59695.this.getRepeatMode());

					// Saving passes the adopted playlist back to the manager as its current one,
					// along with a SAVE request.
					Audio59695.this.savePlaylist();

					if (playingThisList) {
						// audioService is non-null here, because playingThisList can only be true
						// when a service exists.
						audioService.setPlaylist(playlist);

						audioService.updatePlaylist();
					}

					Audio59695.this.refreshPlayerControls();

					if (audioService != null && Audio59695.this.isPlayingThisList()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio59695.this.expandPlaylist();
			} else if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisList = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						playingThisList = true;
					} else {
						Playlist audioPlaylist = audioService.getPlaylist();

						if (audioPlaylist != null) {
							playingThisList = audioPlaylist.isSamePlaylist(playlist);
						}
					}
				}

				RepeatMode repeatMode = Audio59695.this.getRepeatMode();
				PlaylistMode playlistMode = Audio59695.this.getPlaylistMode();
				Playlist savedPlaylist = Audio59695_PlaylistManager.getCurrentPlaylist();

				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setPlaylistMode(playlistMode);

					Audio59695.this.syncServicePlaylist(playlist);

					Audio59695.this.refreshList(Audio59695.this.getListView());
					Audio59695.this.updateShuffleIcon(Audio59695.this.getPlaylistMode());
					Audio59695.this.updateRepeatIcon(Audio59695.this.getRepeatMode());

					if (playingThisList) {
						audioService.setPlaylist(playlist);

						audioService.updatePlaylist();
					}
				}

				Audio59695.this.hideRefreshProgress();
			} else if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");

				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();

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

	// Hands a freshly loaded playlist to the audio service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service holds something other than the local list, it is replaced only
				// if isSamePlaylist matches the new list; otherwise the method returns and leaves
				// the service untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keeps the service's current track. The service's index is used if it still
					// points at the service's current item; otherwise the item is searched in the
					// new list by value, then by URI. For example, an item at index 2 in the
					// service's list that sits at index 4 in the new list makes index 4 current.
					int indexToKeep = servicePlaylist.getCurrentIndex();

					if (indexToKeep == -1 || !AudioItem.isSame(servicePlaylist.getItem(indexToKeep), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							indexToKeep = newPlaylist.indexOf(item);

							if (indexToKeep == -1) {
								indexToKeep = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							indexToKeep = -1;
						}
					}

					if (newPlaylist.isValidIndex(indexToKeep)) {
						newPlaylist.setCurrentIndex(indexToKeep);
					}
				}

				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);

			audioService.updatePlaylist();
		}
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu shows
	 * the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		// Also cancels a deferred request, so a menu created after the expansion ends shows no
		// spinner.
		this.startProgressWhenReady = false;
	}

	/**
	 * Prefers the service's now-playing text plus a shareable URI. Without a service track it
	 * describes the playlist's current item. If both give nothing, it falls back to the
	 * listening-to text with the app name. For example, "Song" with a shareable URI gives the
	 * listening-to text for "Song", a space, and then the URI.
	 */
	private Intent buildShareIntent() {
		String name = "";

		if (audioService != null && audioService.hasTrack()) {
			String song = audioService.getNowPlayingText();

			if (song != null && song.length() > 0 && !song.equals(getString(R.string.no_track))) {
				final int id = R.string.listening_to;

				name = getString(id, song);
			}

			AudioItem item = audioService.getCurrentItem();

			if (item != null) {
				if (item.isUriShareable()) {
					if (name.length() > 0) {
						name += " ";
					}

					name += item.getUri();
				}
			}
		} else if (playlist != null) {
			int index = playlist.getCurrentIndex();

			if (index != -1) {
				AudioItem track = playlist.getCurrentItem();

				name = describeTrack(track);
			}
		}

		if (name.length() == 0) {
			final int id = R.string.listening_to;
			String appName = ThemeHelper.getAppName(this, themeIndex);

			name = getString(id, appName);
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, name);

		return shareIntent;
	}

	/**
	 * Formats a track as title, then artist, album and year in parentheses, then the URI, skipping
	 * empty parts and leaving out a URI that is not shareable. For example, title "Song", artist
	 * "X", album "A" and no year give "Song (X, A)". Without a title the URI alone is used. The
	 * result is always wrapped in the listening-to string.
	 */
	private String describeTrack(AudioItem track) {
		String name = "";

		if (track != null) {
			name = track.getTitle();

			if (name != null && name.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				String artist = track.getArtist();
				String album = track.getAlbum();

				String year = track.getYear();

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}

				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					name += " (";

					if (hasArtist) {
						name += artist;

						if (hasAlbum) {
							name += ", " + album;
						}

						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;

						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}

					name += ")";
				}

				if (track.isUriShareable()) {
					if (name.length() > 0) {
						name += " ";
					}

					name += track.getUri();
				}
			} else {
				String title = track.getUri();

				if (title != null && title.length() > 0) {
					name = track.getUri();
				} else {
					name = "";
				}
			}
		}

		final int id = R.string.listening_to;
		name = getString(id, name);

		return name;
	}

	/**
	 * On connect it stores the service, refreshes the controls and the blinker, then reconciles
	 * the playlists. If the service holds the same list, the activity adopts the service's
	 * instance. If the service has no list or an empty one, it receives the local list. A
	 * different non-empty list in the service is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).getService();

			serviceBound = true;

			Audio59695.this.refreshPlayerControls();

			// A paused service makes the time flash right away.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist apl = audioService.getPlaylist();

				if (apl != null && apl.size() != 0) {
					if (playlist.isSamePlaylist(apl)) {
						// Start with the playlist instance the service is already using.
						playlist = apl;
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Audio59695.this.getListAdapter();

						if (adapter != null) {
							adapter.setPlaylist(apl);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}

				// The first bind after a fresh start begins playback at track 0 when the service
				// is stopped, or paused on some other playlist.
				if (initialLoad) {
					// Same first-start rule as in refreshList: play from track 0 if the service is
					// stopped, or if it is paused on another list.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(apl))) {
						playTrackAt(0);
					}

					initialLoad = false;
				}
			}

			Audio59695.this.updateShuffleIcon(Audio59695.this.getPlaylistMode());
			Audio59695.this.updateRepeatIcon(Audio59695.this.getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// audioService is kept; only the bound flag is cleared, so onStop does not unbind
			// again.
			serviceBound = false;
		}
	};

	/**
	 * Play resends the current index, so playback starts where the list points. Prev and next go
	 * to the service only when it plays this list; otherwise they just move the local current
	 * index and redraw. The indicator boxes toggle shuffle and cycle repeat from OFF to ONE_TRACK
	 * to ALL_TRACKS and back to OFF, each with a short toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index defaults to 0.
					playIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);

					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingThisList()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter) Audio59695.this.getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisList()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);

						BaseAdapter adapter = (BaseAdapter) Audio59695.this.getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = this.getRepeatMode();

				switch (mode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

						break;
					}

					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Looks the seekbar up again and syncs it with the service; it stays disabled unless the
	 * service plays this list. With a track, the maximum is the duration, the position and times
	 * are set (-1 shows 0:00), and if the service is playing the once-a-second updater is posted.
	 * The touch listener seeks only for user drags while this list is playing.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisList()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int maxPosition = audioService.getDuration();

					seekBar.setMax(maxPosition);

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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

					if (audioService.isPlaying()) {
						// The updater reposts itself every 1000 ms while the service is playing
						// and stops once it is not.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (Audio59695.this.isPlayingThisList()) {
									audioService.seekTo(progress);
								}

								// The time label follows the drag even when the service is playing
								// another list, in which case no seek is sent.
								Audio59695.this.setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				this.updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to read the JSON cache, passing maxAgeMillis as the allowed age. The reply
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.action.LOAD", null, Audio59695.this, Audio59695_PlaylistManager.class);

		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59695_playlist.json");
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The manager takes the playlist from its static current slot, so that slot is set before the
	 * SAVE request is sent. The filename matches the one used by load and expand.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.Priroro.NabilAlAwadi.Audio59695.PlaylistManager.action.SAVE", null, this, Audio59695_PlaylistManager.class);

		saveIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59695_playlist.json");

		Audio59695_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Shows exactly one of the two buttons: pause only when playing and the service plays this
	 * list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingThisList = (isPlaying && isPlayingThisList());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Polls the service position once a second and shows 0:00 for a position of -1. The loop ends
	 * when playback stops, or when onStop has dropped the seekbar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageView iconView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (iconView != null) {
			switch (playlistMode) {
				case SEQUENTIAL: {
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));

					break;
				}

				case SHUFFLE: {
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));

					break;
				}

				default: {
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));

					break;
				}
			}
		}
	}

	/**
	 * Any mode the switch does not name shows the off icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);

		if (iconView != null) {
			switch (repeatMode) {
				case OFF: {
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));

					break;
				}

				case ONE_TRACK: {
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));

					break;
				}

				case ALL_TRACKS: {
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));

					break;
				}

				default: {
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));

					break;
				}
			}
		}
	}

	/**
	 * A single toast reused for mode changes, so rapid taps on shuffle or repeat replace its text
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					Context context = this;

					toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The view is looked up on first use and cached. A missing view turns the call into a no-op.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			int totalTextViewId = R.id.time_total;

			totalTimeView = (TextView) findViewById(totalTextViewId);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			int currentTextViewId = R.id.time_current;

			currentTimeView = (TextView) findViewById(currentTextViewId);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text still reaches the saved
		// state.
		this.statusText = text;

		if (trackTitleView == null) {
			int trackTitleTextViewId = R.id.track_title;

			trackTitleView = (TextView) findViewById(trackTitleTextViewId);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
}
