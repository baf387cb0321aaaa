/*
 * Shows a playlist of audio tracks as a list with transport controls, and drives playback through
 * a bound AudioService. It loads, expands and saves the playlist through
 * Audio76520_PlaylistManager. onStart binds the player service and registers three broadcast
 * receivers, and onStop unbinds and unregisters them, so service events reach the screen only
 * between those two calls. The playlist field is shared state: onCreate may build it from resource
 * arrays, PlaylistManagerReceiver may replace it with a loaded or expanded one, or it may be
 * swapped for the service's own instance when the two match. Shuffle and repeat choices are stored
 * in shared preferences and pushed into both the activity's playlist and the service's. Service
 * broadcasts update the seekbar, time labels, title and play/pause buttons, but only while the
 * service holds this same playlist.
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

import com.Priroro.NabilAlAwadi.CacheItem.CacheState;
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
 * Implements View.OnClickListener so that one onClick method handles the play, pause, previous and
 * next buttons and the shuffle and repeat indicator boxes, which onCreate registers with this
 * activity as their listener.
 */
public class Audio76520 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Overwritten in every onStart with the default play mode from PodcastPreferences, so STREAM
     * only holds before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one styler; onCreate asks it for the
     * "list" setting when it configures the action bar.
     */
    private static ThemeHelper.ActionBarHelper themeStyler = new ThemeHelper.ActionBarHelper();
    /**
     * Set when playerConnection connects and cleared only in onDestroy; nearly every method
     * null-checks it, because the bind is asynchronous and the service can be absent while the UI
     * is already live.
     */
    private AudioService audioService;
    /**
     * True only when onCreate got no saved state. It is cleared after the first auto-play
     * decision, made either in onServiceConnected or in restoreListView, whichever first runs with
     * both a playlist and a service in hand.
     */
    private boolean firstLaunch;
    /**
     * The activity's playlist, also given to the list adapter; it may be the same object the
     * service holds after onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;

    /**
     * Held only while the refresh action is in the menu; showProgressIndicator and
     * hideProgressIndicator swap a progress view into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the progress indicator made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is found, and it is saved across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text on
     * screen instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * True between a successful connection and onStop; playTrack and onStart read it to decide
     * whether another bindService call is needed.
     */
    private boolean serviceBound = false;
    // Set while a bind to the player service is pending so that it is not
    // requested twice.
    private boolean serviceBinding = false;

    /**
     * Runs when the asynchronous bind from onStart or playTrack completes. It refreshes the
     * seekbar, restarts blinking for a paused player, reconciles the activity and service
     * playlists, makes the first-launch auto-play decision and finally redraws the shuffle and
     * repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is cast to ServiceBinder, so the service must return that type from its
            // bind; anything else throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            // Ensure the seekbar reflects the current player state.
            Audio76520.this.updateSeekBar();

            // A player that is already paused when the screen binds gets its time label blinking
            // at once, matching what a Paused broadcast would trigger later.
            if (audioService
                    .getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Hand the activity's playlist to the service, or adopt the
            // service's playlist if it matches.
            if (playlist != null) {
                if (audioService != null) {
                    // Three cases: the service has no playlist or an empty one, so ours is handed
                    // over with auto-play off; the service holds the same playlist, so its
                    // instance is adopted; or it holds a different non-empty playlist, which is
                    // left playing untouched.
                    Playlist svcPlaylist = audioService
                            .getPlaylist();
                    if (svcPlaylist == null
                            || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                        audioService
                                .setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(svcPlaylist)) {
                        // Adopting the service's instance means the list rows and the player read
                        // one shared object, so the current index and playback state shown in the
                        // list are the service's own.
                        playlist = svcPlaylist;
                        audioService.updatePlaylist();
                        audioService
                                .setAutoPlay(false);

                        // The adapter still refers to the instance it was built with, so it is
                        // pointed at the service's copy to keep the rows in step with the
                        // reassigned field.
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // On a fresh launch, track 0 starts when the service is stopped, or when it is
                // paused on some other playlist; a service already playing anything is left alone.
                // The flag is cleared in every case so this runs once.
                if (firstLaunch) {
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                                    && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    firstLaunch = false;
                }
            }

            // Ensure the shuffle/repeat toggle buttons reflect the current
            // settings.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True while cacheConnection is connected; cleared by its onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * Set through cacheConnection. Context-menu actions call it directly when present and
     * otherwise send intents to AudioCacheService; CacheSyncTask does nothing without it.
     */
    private AudioCacheService cacheService;
    @SuppressWarnings("unused")
    private CacheTask serviceTask;
    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Receives the AudioCacheService binder and points it at this activity's own cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;

            // Selects the per-activity data file that holds this list's cache records, before any
            // download or status call is made on the service.
            cacheService.selectFile("Audio76520_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the task reference along with the bound flag.
            serviceTask = null;
        }
    };

    /**
     * Views looked up lazily by the setter helpers below; trackTitleView and seekBar are set to
     * null in onStop and looked up again when next needed.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Exactly one of these is shown at a time; updatePlayPauseButtons hides play and shows pause
     * only while this playlist is actually playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current blinkVisible value and then flips it, so the label
            // alternates between shown and hidden. Callers that stop the timer set the label
            // VISIBLE themselves because the last tick may have left it hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick after start hides the time label and the second shows it
     * again.
     */
    private boolean blinkVisible = false;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", restored in onCreate, and compared with the no_track string before the
     * title is cleared.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so runnables posted through it run on the UI
     * thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position and reschedules itself on the seekbar every 1000 ms while the
     * service is playing; the chain ends on the first run that finds playback stopped, or when the
     * service or seekbar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // -1 is the service's value for no known position; the label then shows "0:00"
                    // instead of a formatted time.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // Update the progress once a second while the player is
                    // playing.
                    if (audioService.isPlaying()) {
                        // Posting through the seekbar's own queue ties the next run to the view
                        // that is being updated.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart creates
     * and registers it, onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Display rotation captured at the end of onCreate; stays -1 when no default display is
     * available.
     */
    private int displayRotation = -1;

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls layout is inflated into the stub. setInflatedId(NO_ID) leaves the inflated
        // root without an id, and if inflation returns nothing the stub is hidden so no empty
        // space remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflatedView = stub.inflate();
            if (stubInflatedView != null) {
                TextView trackTitleView = (TextView) stubInflatedView
                        .findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    // The colour string is parsed at runtime; if ColorParser rejects it with
                    // IllegalArgumentException the title keeps its layout colour.
                    try {
                        trackTitleView.setTextColor(ColorParser
                                .parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // Keep the default color.
                    }
                }
            } else {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the UI elements for the music controls
        if (playButton == null) {
            // Buttons are only looked up when not already set, and each control that exists gets
            // this activity as its click listener so onClick can dispatch on the view id.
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

        View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleBox != null) {
            indicatorShuffleBox.setOnClickListener(this);
        }

        View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatBox != null) {
            indicatorRepeatBox.setOnClickListener(this);
        }

        // The theme resource id is resolved once per instance, because the field starts at -1, and
        // it is reused by onStart and by the share text.
        if (currentThemeResId == -1) {
            currentThemeResId = ThemeHelper.getThemeId(this);
        }

        // The action bar is styled first and then themed; both steps are skipped when the activity
        // has no support action bar.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ThemeHelper.setupActionBar(ab, false,
                    themeStyler.getSetting(this, "list"));
            ThemeHelper.applyTheme(this, ab,
                    currentThemeResId);
        }

        ListView listView = getListView();
        // Long-pressing a row opens onCreateContextMenu, where the row position becomes the item
        // id of every entry added.
        registerForContextMenu(listView);

        // The background image view is kept so onDestroy can release its drawables.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio76520_background_image);
        }

        // Restores the state written by onSaveInstanceState; every key here matches one written
        // there.
        boolean returningFromSuspend = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info lookup was in flight or its dialog was showing, which forces
            // the playlist load below to use a maximum age of 0.
            returningFromSuspend = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a progress request made before the menu existed, plus whether the refresh
            // action and the expandable flag apply.
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Only start playback automatically when the activity is launched
        // from scratch.
        firstLaunch = (savedInstanceState == null);

        // When the manager is idle, the playlist's shape decides the path: an expandable playlist
        // is loaded from its saved JSON through the manager, while any other playlist is built
        // directly from the resource arrays here. When the manager is busy, the flags are kept and
        // a spinner shows if it is expanding.
        if (!Audio76520_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio76520_track_types,
                    R.array.Audio76520_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // A normal start accepts a saved playlist up to one day old (24 × 60 × 60 × 1000 =
                // 86,400,000 ms); returning with track info passes 0 instead.
                if (showingTrackInfo || returningFromSuspend) {
                    maxAgeMillis = 0;
                } else {
                    // One day.
                    maxAgeMillis = 86400000L;
                }

                // The reply arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver, which installs the list adapter.
                loadPlaylist(maxAgeMillis);
            } else {
                // Builds a complete playlist from the four parallel resource arrays in one step,
                // tagged with this class name as owner and with the stored shuffle and repeat
                // modes.
                playlist = new Playlist.PlaylistExpander(this)
                        .setFolder("Audio76520/playlist_455231_378700_76520")
                        .setResources(this,
                                R.array.Audio76520_track_files,
                                R.array.Audio76520_track_titles,
                                R.array.Audio76520_track_descriptions,
                                R.array.Audio76520_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();

                restoreListView(listView);
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: on a fresh launch while the manager is busy, both the
                // refresh action and the expandable flag take the value Playlist.isExpandable
                // returns.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio76520_track_types,
                        R.array.Audio76520_track_files);
            }

            // Only an expansion shows the spinner; a load or save in progress shows nothing here.
            if (Audio76520_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Let the volume keys control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsTracker.onCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.apply(this);

        // The rotation is read from the window manager's default display, which may be absent.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called just before the activity becomes visible to the user. Followed by
     * onResume() if the activity invoked to the foreground, or onStop() if the
     * activity is being hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsTracker.onStart(this);

        // The action bar is refreshed with the theme on every start, and the player type is
        // re-read from preferences so changes made elsewhere apply.
        ThemeHelper.updateActionBar(getSupportActionBar(),
                currentThemeResId);
        playerType = PodcastPreferences
                .getDefaultPlayMode(this);

        // The two flags together stop a second bind being requested while one is pending or
        // already live.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action with player type extra 0 is sent as the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running, and playerConnection
            // receives it.
            Intent startIntent = new Intent(
                    "com.Priroro.NabilAlAwadi.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(
                    "com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver handles all five player broadcasts; CATEGORY_DEFAULT is added to the
            // filter alongside the actions.
            IntentFilter playerFilter = new IntentFilter(
                    "com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
            playerFilter
                    .addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter
                    .addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
            playerFilter
                    .addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter
                    .addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Called before the bind may have completed; with no service yet it just disables the
        // seekbar, and onServiceConnected calls it again once the service arrives.
        updateSeekBar();
    }

    private boolean playlistExpandable;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check if the playlist's status changed while the activity was
        // stopped.
        if (playlistExpandable) {
            AnalyticsTracker.onRestart();
            // Re-checks the manager's status after the activity was stopped: EXPANDED triggers a
            // fresh expansion, SAVED reloads the saved file if it is at most a day old (86,400,000
            // ms), and any other status does nothing.
            PlaylistStatus playlistStatus = Audio76520_PlaylistManager
                    .getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than a day old.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Package-private, defaulting to -1 until onCreate resolves the theme.
     */
    int currentThemeResId = -1;

    @Override
    protected void onResume() {
        super.onResume();

        // List scroll state from a recreation is applied once and then cleared, so later resumes
        // keep whatever position the user has scrolled to since.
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
     * Called when the system is about to start resuming another activity. This
     * method should be used to store data, stop animations, and do other things
     * that might be CPU intensive to ensure a smooth transition to the next
     * activity. It generally shouldn't be used to store permanent data. Always
     * followed by onStop() if the activity becomes invisible to the user, or
     * onResume() if the activity is invoked back to the foreground.
     */
    @Override
    protected void onPause() {
        AnalyticsTracker.onPause(this);

        super.onPause();

        // Save the current scroll state so it can be restored later.
        savePlaylistPosition();

        // Reset on every pause; onRetainNonConfigurationInstance sets it to true during a
        // configuration change.
        retainedForConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity is no longer visible to the user, because
     * another activity has been resumed and is covering this one. This may
     * happen because a new activity is being started, an existing one is being
     * brought in front of this one, or this one is being destroyed. Followed by
     * either onRestart() if the activity is coming back to interact with the
     * user, or by onDestroy() if this activity is going away.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and when the manager is neither saving nor
        // expanding, so two manager jobs never write the file at once.
        if (playlistExpandable && !Audio76520_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true allows an interrupt if a cache pass is running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The bind is dropped only if it completed; both flags are cleared so the next onStart
        // binds again.
        if (serviceBound) {
            // Detach our existing connection to the audio player service.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Drop references to views that are looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any pending request to show it while the screen is hidden.
        hideProgressIndicator();

        AnalyticsTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        AnalyticsTracker.onDestroy(this);

        super.onDestroy();
        // A blinker left running for a paused service would tick on after the screen is gone.
        blinkTimer.stop();

        // A pending track-info lookup is cancelled and its item cleared so no result arrives for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // Removing the image and background drawables lets the background bitmap be released along
        // with the activity.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the upcoming destruction as a configuration change, then returns whatever the
        // superclass retains.
        retainedForConfigChange = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list scroll state is also kept in the field, so onResume can apply it if this
        // instance itself resumes.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the info dialog is up, so onPrepareDialog
        // can scroll back to the same place after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView
                    .findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private Parcelable listState;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Picked up by onResume and applied to the list once.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Starts a fresh expansion: builds an empty playlist carrying the folder and the current
     * modes, hands it to the manager, and sends an EXPAND intent naming the four resource arrays
     * and the JSON file, asking for a save afterwards. The result returns as PLAYLIST_EXPANDED or
     * ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio76520_PlaylistManager.class);

        // Create an empty playlist with the current modes.
        Playlist newPlaylist = new Playlist.PlaylistExpander(this)
                .setFolder("Audio76520/playlist_455231_378700_76520")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();

        // Expand the newly created playlist.
        if (newPlaylist != null) {
            // The manager receives the playlist through this static setter rather than through the
            // intent, so it must be set before startService.
            Audio76520_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // Only resource ids travel in the intent; the manager reads the arrays itself.
            expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio76520_track_files);
            expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio76520_track_titles);
            expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio76520_track_descriptions);
            expandIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio76520_track_types);

            expandIntent
                    .putExtra(
                            "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
                            "Audio76520_playlist.json");
            expandIntent
                    .putExtra(
                            "com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);

            // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            startService(expandIntent);
            showProgressIndicator();
        } else {
            // If the builder returns null, the user is told and the list is rebuilt from whatever
            // playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            restoreListView(getListView());
        }
    }

    /**
     * Attaches the adapter on first use or re-targets it at the current playlist, restores the
     * scroll position saved by savePlaylistPosition, and on a first launch with a service bound
     * makes the auto-play decision that onServiceConnected makes in the other order.
     */
    private void restoreListView(ListView audioListView) {
        if (audioListView != null) {
            // The first call creates the adapter with the row layout; later calls only swap the
            // playlist, which keeps the adapter instance that playTrack reads from.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                        this,
                        playlist,
                        R.layout.audio_list_row_audio76520));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Restore the list position that was saved earlier.
            SharedPreferences svcState = getPreferences(MODE_PRIVATE);
            if (svcState != null) {
                // Defaults of index 0 and offset 0 put the list at its very top when nothing was
                // saved.
                int listIndex = svcState.getInt("listIndex", 0);
                int listTop = svcState.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Track 0 starts when the service is stopped, or when it is paused on a different
            // playlist; a service playing something else is not interrupted.
            if (firstLaunch && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused()
                            && !playingPlaylist) {
                        // The service is paused on a different playlist, so
                        // start the loaded one from the first track.
                        playTrack(0);
                    }
                }

                firstLaunch = false;
            }
        }
    }

    /**
     * Plays the playlist entry at a list position: moves the playlist's index, hands the playlist
     * to the service and sends a play intent with TRACK_INDEX. If the service is not bound yet,
     * the same intent is used to bind; otherwise the seekbar is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The track comes from the adapter at the same position given to the playlist, so adapter
        // and playlist positions must agree; the adapter must already be set.
        AudioItem track = (AudioItem) getListAdapter()
                .getItem(position);
        if (track != null) {
            if (audioService != null) {
                // The service is given this playlist before the play intent is sent, so the index
                // in the intent refers to these entries.
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService
                        .setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(
                        "com.Priroro.NabilAlAwadi.extra.TRACK_INDEX",
                        position);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar look it up again and
                // write the now-playing text.
                trackTitleView = null;

                // Bind now if the service isn't bound yet.
                if (!serviceBound) {
                    // The flag is set before bindService so onStart does not issue a second bind
                    // while this one is pending.
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            BIND_AUTO_CREATE);
                } else {
                    Audio76520.this.updateSeekBar();
                }
            }
        }
    }

    /**
     * Added to row positions to get playlist indexes; it holds its default 0 here, so row 3 maps
     * to playlist index 3.
     */
    private int playlistOffset;

    @Override
    protected void onListItemClick(ListView listView, View v, int position,
            long id) {
        // A negative result is ignored and nothing plays.
        int listPosition = position + playlistOffset;
        if (listPosition >= 0) {
            playTrack(listPosition);
        }

        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Applies a repeat mode everywhere it lives, in this order: the service, the activity's
     * playlist, the indicator icon, and the shared "REPEAT_MODE" preference, then shows the
     * optional toast. The enum name is stored, and getRepeatMode turns it back with valueOf.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // Set the service to these repeat settings.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the repeat mode on the activity's playlist too.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        // Both modes live in the same preferences file, which getRepeatMode and getPlaylistMode
        // read back.
        SharedPreferences svcState = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
        if (svcState != null) {
            SharedPreferences.Editor svcEditor = svcState.edit();
            if (svcEditor != null) {
                svcEditor.putString("REPEAT_MODE", repeatMode.name());
                svcEditor.commit();
            }
        }

        // Menu paths pass null and so stay silent; only the indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, reshuffling
     * each when the mode is SHUFFLE. It then redraws the rows, updates the icon and stores
     * "PLAYLIST_MODE". The service's list is only reshuffled when hasSameOrder reports that its
     * order differs from the activity's.
     */
    private void applyPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
        // Set the activity's playlist to these shuffle settings.
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist may be the very object held by the activity once
        // onServiceConnected has adopted it.
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // With no activity playlist the condition is false, so the service's playlist is
                // always shuffled.
                if (!(playlist != null ? pl.hasSameOrder(playlist) : false)) {
                    pl.shuffle();
                }
            }
        }

        // The rows show the playlist's new order
        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        if (listAdapter != null) {
            // Redraws the rows so they show the playlist's new order.
            listAdapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences svcState = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
        if (svcState != null) {
            SharedPreferences.Editor svcEditor = svcState.edit();
            if (svcEditor != null) {
                svcEditor.putString("PLAYLIST_MODE", playlistMode.name());
                svcEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum valueOf throws
     * IllegalArgumentException for an unknown name rather than returning null, so the fallbacks to
     * the playlist, then the service, then OFF only run when getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences svcState = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
        if (svcState != null) {
            // The stored value must be the name of a RepeatMode constant; renaming a constant
            // would make an old stored value throw here.
            repeatMode = RepeatMode.valueOf(svcState.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle setting, defaulting to SEQUENTIAL; the fallback
     * chain only runs when getSharedPreferences returns null.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;

        SharedPreferences svcState = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
        if (svcState != null) {
            playlistMode = PlaylistMode.valueOf(svcState.getString(
                    "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return playlistMode;
    }

    /**
     * Saves the list's scroll position in the activity's own preferences as the first visible row
     * and that row's top offset in pixels. For example, row 12 scrolled 40 px off the top gives
     * listIndex 12 and listTop -40, and restoreListView passes both to setSelectionFromTop. It
     * also records the playlist's player state name and current index.
     */
    private void savePlaylistPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences svcState = getPreferences(MODE_PRIVATE);
        if (svcState != null) {
            SharedPreferences.Editor svcEditor = svcState.edit();
            if (svcEditor != null) {
                svcEditor.putInt("listIndex", listIndex);
                svcEditor.putInt("listTop", listTop);

                // Player details are only written when a playlist exists; listIndex and listTop
                // are written in every case.
                if (playlist != null) {
                    svcEditor
                            .putString("playerState", playlist.getPlayerState().name());
                    svcEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                svcEditor.commit();
            }
        }
    }

    /**
     * True when the playlist is expandable; decides whether the refresh action stays in the
     * options menu. It is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Inflates the list menu followed by the default menu. It wires or removes the share provider,
     * and keeps or removes the refresh item; refreshMenuItem is set only when the refresh action
     * applies.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider sp = (ShareActionProvider) share
                        .getActionProvider();
                if (sp != null) {
                    sp.setShareHistoryFileName("share_history.xml");
                    // The provider's share text is built from what is playing at the moment the
                    // menu is created.
                    sp.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the share item has been handled, so the refresh item
        // it contains is looked up afterwards.
        inflater.inflate(R.menu.default_options_menu, menu);

        // A progress request made before the menu existed is applied now that the refresh item can
        // be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the radio entry matching the stored modes each time the menu is shown. SEQUENTIAL
        // checks the off item and any other mode checks the on item; any repeat value outside the
        // three cases checks the off item.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                PlaylistMode playlistMode = getPlaylistMode();
                MenuItem selectedMode = shuffleModeSubmenu
                        .findItem(playlistMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedMode = repeatModeSubmenu
                        .findItem(repeatModeId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Item ids select the action. The shuffle cases leave handled false, so after applying the
        // mode the item still goes to ThemeHelper.handleMenuItem and then the superclass. The
        // repeat cases count as handled only when a playlist exists; otherwise nothing is applied.
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop the player service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // The scroll position is saved first so the rebuilt list can return to it, then the
            // playlist is expanded again from its resources.
            case R.id.refresh:
                // Save the current playlist position.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                applyPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This action only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }
        // The item is offered to ThemeHelper only if not handled above, and to the superclass only
        // if neither took it.
        boolean consumed = handled
                || ThemeHelper.handleMenuItem(this, item);
        handled = consumed || super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * True whenever the service's playlist is the same playlist as the activity's, in any playback
     * state, stopped included. Most controls and every service broadcast are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as its item id and
     * an action constant as its group id, so onContextItemSelected can recover both. Invalid
     * positions get no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu info is cast to AdapterContextMenuInfo, which holds because registration was
        // done on the list view.
        int listPosition = itemInfo.position + playlistOffset;
        // Entries are added only for a position the playlist accepts; an invalid one leaves the
        // menu empty.
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem playlistItem = playlist.getItem(listPosition);

            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.getTitle());

                // The row position, not the playlist index, goes in as the item id; playlistOffset
                // is added back when the item is picked.
                menu.add(
                        MENU_GROUP_TRACK_INFO,
                        itemInfo.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Menu item to set the current playlist item as a ringtone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                // Shown only when the menu flag is on and hasPhoneService allows a ringtone.
                menu.add(
                        MENU_GROUP_RINGTONE, itemInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            // Menu item to set the current playlist item as a notification
            // sound.
            if (notificationMenuEnabled) {
                menu.add(
                        MENU_GROUP_NOTIFICATION, itemInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            // Menu item to set the current playlist item as an alarm sound.
            if (alarmMenuEnabled) {
                menu.add(
                        MENU_GROUP_ALARM,
                        itemInfo.position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            // Sharing describes the chosen row's track instead of whatever is playing.
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE,
                        itemInfo.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        // The item id carries the row position; -1 is not treated as a position and goes straight
        // to the superclass.
        int menuPositionId = item.getItemId();
        if (menuPositionId != -1) {
            // Converts the row position back into a playlist index the same way onListItemClick
            // does.
            int position = menuPositionId + playlistOffset;

            switch (item.getGroupId()) {
                case MENU_GROUP_PLAY_ITEM:
                    playTrack(position);
                    break;

                case MENU_GROUP_RESUME:
                    playTrack(position);
                    break;

                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; other rows do nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        if (isPlaylistPlaying()
                                  && playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null) {
                        if (isPlaylistPlaying()
                                  && playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Rewinds a track's progress to zero: the current playing track is also seeked to
                // 0, while any other track only has its cache progress reset. The rows are redrawn
                // only if something was changed.
                case MENU_GROUP_SKIP_TO:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (isPlaylistPlaying()
                                  && playlist.isCurrentIndex(position)) {
                            audioService.updatePlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService
                                        .setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // With no cache service and a track that is not current, nothing
                            // changes and the rows are not redrawn.
                            cacheService
                                    .setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // The chosen item is stored before showDialog, because onPrepareDialog reads
                // trackInfoItem to pick and start the lookup task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist
                                .getItem(position);
                        if (playlistItem != null) {
                            playlistItem.getSource()
                                    .isLiveStream();
                            trackInfoItem = playlistItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Each sound type is guarded by its own flag and passes the matching
                // RingtoneManager type to setRingtone.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Builds a plain-text ACTION_SEND intent from describeTrack, falling back to the
                // app name; a missing item or playlist shows an error toast and starts nothing.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist
                                    .getItem(position);
                            if (playlistItem != null) {
                                String s = describeTrack(playlistItem);
                                if (s.length() == 0) {
                                    s = getString(
                                            R.string.listening_to,
                                            ThemeHelper
                                                    .getAppName(this,
                                                            currentThemeResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Cancels the item's download through the cache service; nothing happens without a
                // bound cache service.
                case MENU_GROUP_RESET_CACHE_STATUS:
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist
                                .getItem(position);
                        if (playlistItem != null) {
                            cacheService
                                    .cancelDownload(playlistItem
                                            .getUri());
                        }
                    }
                    break;

                // Downloads one non-live, downloadable item with autoplay on, through the bound
                // cache service or, when none is bound, through a DOWNLOAD intent to
                // AudioCacheService. Live streams are skipped.
                case MENU_GROUP_STREAM_ITEM:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist
                                .getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable()) {
                            if (!playlistItem.getSource().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService
                                            .download(
                                                    playlistItem
                                                            .getUri(),
                                                    false,
                                                    true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent
                                            .putExtra(
                                                    "com.Priroro.NabilAlAwadi.extra.FROM_URI",
                                                    playlistItem.getUri());
                                    downloadIntent
                                            .putExtra(
                                                    "com.Priroro.NabilAlAwadi.extra.AUTOPLAY",
                                                    true);

                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Same as the stream case with autoplay off, so the file is only fetched.
                case MENU_GROUP_DOWNLOAD_ITEM:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist
                                .getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable()) {
                            if (!playlistItem.getSource().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService
                                            .download(
                                                    playlistItem
                                                            .getUri(),
                                                    false,
                                                    false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent
                                            .putExtra(
                                                    "com.Priroro.NabilAlAwadi.extra.FROM_URI",
                                                    playlistItem.getUri());
                                    downloadIntent
                                            .putExtra(
                                                    "com.Priroro.NabilAlAwadi.extra.AUTOPLAY",
                                                    false);

                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Deletes the item's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case MENU_GROUP_UNCACHE_ITEM:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist
                                .getItem(position);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.getUri());
                            } else {
                                Intent uncacheIntent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                uncacheIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", playlistItem.getUri());
                                startService(uncacheIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result at once, skipping the handled flag
                // set below.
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
     * Managed dialog ids: welcome 0, track info 2, getting track info 3.
     */
    private static final int DIALOG_WELCOME = 0;
    private View trackInfoView;
    /**
     * Track-info state. It is saved in onSaveInstanceState and restored in onCreate, and
     * onPrepareDialog fills the info dialog from these strings, hiding any row whose value is null
     * or empty.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set by the context menu and cleared when the lookup
     * is cancelled, fails to open, or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, cancelled from the spinner's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Creates each managed dialog once per id; onPrepareDialog runs before every show to start
     * work or fill in fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_WELCOME: {
                dialog = DialogFactory.create(this);
                break;
            }

            // An indeterminate spinner shown while track info is fetched.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog spinner = new ProgressDialog(this);
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                // Cancelling the spinner cancels the task, forgets the item and removes the
                // dialog, so the next showDialog builds a fresh one; nothing happens if no task is
                // running.
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = spinner;
                break;
            }

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing the dialog either way clears the flag, so a
                                        // recreated activity does not show it again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Prepares the two track-info dialogs. The spinner starts a lookup task for trackInfoItem, and
     * the info dialog copies the stored strings into its rows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                // The lookup has three paths: live streams use LocalTrackInfoTask on the URI,
                // packaged assets use AssetTrackInfoTask on an opened asset descriptor, and
                // anything else uses FileInfoTask on the URI. Each path gets a callback built with
                // this activity and the track.
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    if (track.getSource().isLiveStream()) {
                        trackInfoItem = track;
                        LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio76520_StreamStatsLoadedListener(this, track));
                        trackInfoTask = task;
                        task.execute(track.getUri());
                    } else {
                        trackInfoItem = track;
                        TrackInfoCallback callback = new Audio76520_TrackInfoLoadedListener(this, track);

                        if (track.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder: for example,
                                // folder "music" and URI "track1.mp3" open "music/track1.mp3",
                                // while a null or empty folder opens the URI as given.
                                String fileUri = track.getUri();
                                String path = (playlist != null) ? playlist.getFolder() : null;
                                if (path != null && !"".equals(path)) {
                                    fileUri = path + "/" + fileUri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio76520_ShowTrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(track.getUri());
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted to run after the dialog
                    // has been prepared.
                    if (handler != null) {
                        handler.post(new Audio76520_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while the info should be showing and the view has been
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView
                                    .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field has a heading, a line and a text view: all three are
                    // shown with the text when the value is non-empty, and all three are GONE
                    // otherwise. The album, year, shoutcast and description blocks below follow
                    // the same pattern.
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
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

                    // Album block, same show or hide rule as the artist block.
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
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

                    // Year block, same show or hide rule.
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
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

                    // Shoutcast block, same show or hide rule.
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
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

                    // Description block; when shown it also restores the saved scroll offset.
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out,
                            // returning to trackInfoScrollY as saved before recreation.
                            final ScrollView sv = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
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

                break;
        }
    }

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Called when an activity you launched exits, giving you the
     * requestCode you started it with, the resultCode it returned, and any
     * additional data from it. The resultCode will be RESULT_CANCELED if
     * the activity explicitly returned that, didn't return any result, or
     * crashed during its operation. You will receive this call immediately
     * before onResume() when your activity is re-starting.
     * 
     * @param requestCode The integer request code originally supplied to
     *            startActivityForResult(), allowing you to identify who
     *            this result came from.
     * @param resultCode The integer result code returned by the child
     *            activity through its setResult().
     * @param data An Intent, which can return result data to the caller
     *            (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Context menu group ids name the action, while item ids carry the row position; the four
     * flags below gate the matching entries.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_STREAM_ITEM = 11;
    private static final int MENU_GROUP_DOWNLOAD_ITEM = 12;
    private static final int MENU_GROUP_RESET_CACHE_STATUS = 13;
    private static final int MENU_GROUP_PLAY_ITEM = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SKIP_TO = 18;
    private static final int MENU_GROUP_UNCACHE_ITEM = 19;
    /**
     * All four context entries and the share action are enabled; the ringtone entry additionally
     * needs hasPhoneService.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * Determine if the device has telephony capabilities.
     * 
     * @return true if there is no telephony manager or the phone type is
     *         not PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        // A device with no telephony manager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
     * neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * This method is called by the system when a broadcast Intent is matched by
         * this class's IntentFilter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Sends one playlist entry to SetRingtoneService as a ringtone, notification or alarm sound.
     * The checks run in this order: mounted external storage, a playlist, a valid index, not a
     * live stream, and phone service when the type is a ringtone. Each failed check shows its own
     * toast.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage, nothing is sent and the toast names the sound type via
        // getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedTrack;
                if (playlist.isValidIndex(position)) {
                    selectedTrack = playlist
                            .getItem(position);
                } else {
                    selectedTrack = null;
                }

                // An invalid index leaves selectedTrack null and shows the could-not-get-item
                // toast.
                if (selectedTrack != null) {
                    if (selectedTrack.getSource().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() == false
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        // On a device without phone service only the ringtone type is refused;
                        // notification and alarm sounds still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the sound type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);

                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException. onContextItemSelected only passes these three.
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
     * Hands a newly loaded playlist to the service, carrying over the
     * current track position and player state from the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service while keeping the service's place.
        // Callers pass the activity's own playlist field, so isEqualTo compares the service copy
        // with the new list. If the two differ and are not the same playlist, it returns without
        // handing anything over. Otherwise the current index is carried across and the playback
        // state copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Static preparation step run before the playlists are compared.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist stays with the service untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URI. For example, index 4 whose entry
                    // is no longer current, with the current item found at 7 in the new list,
                    // makes 7 the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any index the new playlist rejects leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state even when the two were
                // already equal.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Also reached when the service has no playlist at all, which hands over the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * Reacts to Audio76520_PlaylistManager results: LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion, and ERROR hides the spinner when the
     * status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This method is called by the system when a broadcast Intent is
         * matched by this class's IntentFilter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the field is replaced, against the old playlist: true when the
                // service has no playlist, or when it holds the same playlist the activity was
                // showing.
                boolean playerStarted = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle settings.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio76520_PlaylistManager
                        .getCurrentPlaylist();
                // The manager's playlist becomes the activity's, keeping the repeat and shuffle
                // modes read just before.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);

                    // The service is synced before the list is rebuilt, because restoreListView
                    // may start playback on a first launch.
                    syncServicePlaylist(playlist);

                    restoreListView(getListView());

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    // A service that had no playlist, or held the previous one, now plays from the
                    // new instance.
                    if (playerStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    updateSeekBar();

                    // Resumes blinking if the service is paused on the list just installed.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService
                                .getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as the loaded case, without saving; the spinner started by
                // expandPlaylist is hidden afterwards.
                boolean playerStarted = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle settings.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio76520_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);

                    syncServicePlaylist(playlist);

                    restoreListView(getListView());

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }

                hideProgressIndicator();
            } else if ("com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING changes the screen, by hiding the spinner.
                String statusString = intent
                        .getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideProgressIndicator();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates, ignoring all of them unless the service
     * holds this activity's playlist, so events from another list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called by the system when a broadcast Intent is
         * matched by this class's IntentFilter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
                    intent.getIntExtra(
                            "com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE",
                            0);
                    // The STATE extra must be a PlaybackState constant name; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);
                    switch (state) {
                        // Stopped resets the seekbar and time, shows the play button, stops
                        // blinking with the label left visible, and blanks the title unless it
                        // already reads no_track. The seekbar is looked up again because onStop
                        // drops it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            // After the blinker stops, the label is forced visible because the
                            // last tick may have hidden it.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null
                                    && statusText
                                            .equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }

                            break;
                        // Paused shows play and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        // Preparing shows the service's now-playing text, shows pause, and resets
                        // the position to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        // Playing re-runs updateSeekBar, which sets the max and position and
                        // restarts the once-a-second progressUpdater.
                        case Playing:
                            Audio76520.this.updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the row state matches the service.
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts update the bar and label only while the seekbar is held;
                    // onStop drops the reference.
                    if (seekBar != null) {
                        int audioPosition = intent
                                .getIntExtra(
                                        "com.Priroro.NabilAlAwadi.extra.SEEK_POSITION",
                                        0);

                        seekBar.setProgress(audioPosition);

                        setCurrentTime(TimeFormatter.format(audioPosition));
                    }
                } else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A real text is blanked when the service is
                    // stopped and the title does not already read no_track, so a stopped player
                    // shows no stale title.
                    String nowPlayingText = intent
                            .getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService
                                    .getState();
                            if (state == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title with the message; a null message changes
                    // nothing.
                    String message = intent
                            .getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner in the refresh item when the menu exists; otherwise records the request in
     * progressPending, so onCreateOptionsMenu can show it later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner if the item exists and always drops any pending request.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Refreshes the seekbar from the service. It looks the bar up again each call, because onStop
     * nulls it, and disables it unless the service holds this playlist. With a track it sets max
     * and progress, both time labels and the title, starts the progress chain when playing, and
     * installs a drag listener that seeks.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service that plays another playlist, or no service, leaves the bar disabled.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only written when the cached view is null, which playTrack and
                    // onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from getPosition means no known position and shows "0:00".
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the 1000 ms polling chain; without it the bar would only move on
                    // POSITION_CHANGED broadcasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                    int progress, boolean fromUser) {
                                // Apply the new seek position only when the
                                // user dragged the bar.
                                if (fromUser) {
                                    // The drag only seeks when the service holds this playlist,
                                    // but the time label follows the thumb whenever a service
                                    // exists.
                                    if (audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });
                // Play or pause is shown according to whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Dispatches the control taps by view id. Play, pause and stop send intents to the service;
     * previous and next go through the service when it holds this playlist and otherwise only move
     * the playlist cursor. The two indicator boxes cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and plays its current index, or index 0
            // without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent intent = new Intent(
                            audioService
                                    .getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.Priroro.NabilAlAwadi.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause needs only a service; it is sent whatever playlist the service holds.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, or none, only the local cursor moves back and
                // the rows redraw; nothing starts playing.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(
                            audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Update the playlist to the previous item.
                        playlist.previous();

                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same as previous, moving the cursor forward with a MANUAL advance reason.
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                            audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // Update the playlist to the next item.
                        playlist
                                .next(Playlist.AdvanceReason.MANUAL);

                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between the two modes and announces the result in a toast.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    applyPlaylistMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap moves repeat one step around OFF, then ONE_TRACK, then ALL_TRACKS, then
                // back to OFF, with a toast for the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.action.LOAD", null,
                this, Audio76520_PlaylistManager.class);

        loadIntent
                .putExtra(
                        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
                        "Audio76520_playlist.json");
        loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    /**
     * Asks the manager to write the current playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent exportIntent = new Intent(
                "com.Priroro.NabilAlAwadi.Audio76520.PlaylistManager.action.SAVE", null,
                this, Audio76520_PlaylistManager.class);

        exportIntent
                .putExtra(
                        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
                        "Audio76520_playlist.json");

        // The manager takes the playlist from this static field, so it is set before the intent is
        // sent.
        Audio76520_PlaylistManager.setCurrentPlaylist(playlist);

        startService(exportIntent);
    }

    /**
     * Shows pause only when the caller says playback is running and the service holds this
     * playlist; any other combination shows play. For example, true while another playlist plays
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the shuffle icon; any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Picks one of three repeat icons; an unknown mode shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatView
                            .setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then has
     * its text replaced for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks up the total-time label on first use and keeps it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same lazy lookup for the current-time label, which the blinker also toggles.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The text is stored in statusText before the view is touched, so it is saved and restored
     * even if the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds share text for a track: the title, then any of artist, album and year in parentheses
     * joined by commas, then the URI if shareable. The result is wrapped in the listening_to
     * string. For example, title "Song", artist "Artist", album "Album" and no year gives "Song
     * (Artist, Album)". A track without a title uses only its URI.
     */
    private String describeTrack(AudioItem track) {
        StringBuilder sb = new StringBuilder();

        if (track != null) {
            String title = track.getTitle();
            if (title != null && title.length() > 0) {
                sb.append(title);

                // Append the artist/album/year if any track details
                // are available.
                String art = track.getArtist();
                String alb = track.getAlbum();
                String yr = track.getYear();

                boolean hasAlbum = alb != null && alb.length() > 0;
                boolean hasArtist = art != null && art.length() > 0;
                boolean hasYear = yr != null && yr.length() > 0;

                // The parentheses appear only when at least one detail is present; a title alone
                // gets none.
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(art);
                        if (hasAlbum) {
                            sb.append(", " + alb);
                        }

                        if (hasYear) {
                            sb.append(", " + yr);

                        }
                    } else if (hasAlbum) {
                        sb.append(alb);

                        if (hasYear) {
                            sb.append(", " + yr);

                        }
                    } else if (hasYear) {
                        sb.append(yr);
                    }

                    sb.append(")");
                }

                // Append the track's URI for web links.
                if (track.isUriShareable()) {
                    // A space separates the URI from the text before it.
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(track.getUri());
                }
            } else {
                // Fall back to the URI when there is no title.
                String uri = track.getUri();
                // Without a title, a non-empty URI is the whole description.
                if (uri != null && uri.length() > 0) {
                    sb.append(track.getUri());
                }
            }
        }

        // Even a null track or empty builder still goes through the listening_to format.
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Builds the share intent. With a service track it uses the now-playing text, skipping empty
     * or no_track text, plus the shareable URI. Otherwise it describes the playlist's current
     * item, and it falls back to the app name when the text is still empty.
     */
    private Intent createShareIntent() {
        String tweetText = "";

        if (audioService != null && audioService.hasTrack()) {
            String s = audioService.getNowPlayingText();
            if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                tweetText = getString(R.string.listening_to, s);
            }

            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
                if (currentTrack.isUriShareable()) {
                    if (tweetText.length() > 0) {
                        tweetText += " ";
                    }

                    tweetText += currentTrack.getUri();
                }
            }
        } else {
            // Without a service track, the playlist's current entry is used when its index is not
            // -1.
            if (playlist != null) {
                int currentPosition = playlist.getCurrentIndex();
                if (currentPosition != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    tweetText = describeTrack(playlistItem);
                }
            }
        }

        // Guarantees some text, so an intent is always returned.
        if (tweetText.length() == 0) {
            tweetText = getString(R.string.listening_to,
                    ThemeHelper.getAppName(this, currentThemeResId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, tweetText);

        return sendIntent;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio76520 owner;

        /**
         * This method is called by the system when a broadcast Intent is
         * matched by this class's IntentFilter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache records of every playlist entry with the player and files. Cached
     * entries whose file is missing, or when caching is disabled, are marked not local. With
     * auto-download, queued items start downloading. PLAYING or STREAMING marks move to the
     * current item or become STOPPED. It returns whether any record changed, and onPostExecute
     * then redraws the rows. owner must be set before execute, since it is dereferenced here.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Boolean> {
        Audio76520 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean statusChanged = false;

            // Nothing is checked without both a playlist and a cache service, and the result is
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cachingEnabled = CachePreferences
                        .isCachingEnabled();
                boolean autoDownload = CachePreferences
                        .isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service holds another playlist, an AudioItem.empty() placeholder
                    // takes the place of the current item in the comparisons below.
                    boolean service_owns_playlist = owner.playlist
                            .isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current_item = service_owns_playlist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = owner.playlist.size();
                    // Cancellation is checked before each item, so a cancel from onStop stops the
                    // pass between items.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isCurrentItem = item
                                    .isSameAs(current_item);
                            if (owner.cacheService
                                    .contains(uri)) {
                                CacheItem cacheItem = owner.cacheService
                                        .getItem(uri);
                                // With caching disabled, fileExists stays false, so every cached
                                // entry is reset to not local.
                                if (cacheItem.isCached()) {
                                    // Cached entries are dropped when caching
                                    // is off or their file is gone.
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        fileExists =
                                                owner.cacheService != null
                                                        && uri != null
                                                        && uri.length() > 0
                                                        && (new File(owner.cacheService
                                                                .getPath(uri))).exists();
                                    }

                                    if (!fileExists) {
                                        owner.cacheService
                                                .setLocal(uri, false);
                                        statusChanged = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.getState();
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.getSource().isLiveStream()) {
                                        owner.cacheService
                                                .download(
                                                        item.getUri(),
                                                        false,
                                                        false);
                                    }
                                } else if (cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) {
                                    // A playing or streaming mark on anything but the service's
                                    // current item becomes STOPPED.
                                    if (!service_owns_playlist || !isCurrentItem) {
                                        // The item isn't playing any more.
                                        owner.cacheService
                                                .setStatus(uri,
                                                        CacheState.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when stopped.
                            if (service_owns_playlist && isCurrentItem) {
                                if (owner.audioService
                                        .isPlaying()) {
                                    if (owner.audioService
                                            .isStreaming()) {
                                        owner.cacheService
                                                .setStatus(uri,
                                                        CacheState.STREAMING);
                                        statusChanged = true;
                                    } else {
                                        owner.cacheService
                                                .setStatus(uri,
                                                        CacheState.PLAYING);
                                        statusChanged = true;
                                    }
                                } else if (owner.audioService
                                        .isPaused()) {
                                    owner.cacheService
                                            .setStatus(uri,
                                                    CacheState.PAUSED);

                                    statusChanged = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a player service only the cached-file check runs.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (owner.cacheService
                                    .contains(uri)
                                    && owner.cacheService.getItem(uri).isCached()) {
                                boolean fileExists = false;
                                if (cachingEnabled) {
                                    fileExists =
                                            owner.cacheService != null
                                                    && uri != null
                                                    && uri.length() > 0
                                                    && (new File(owner.cacheService
                                                            .getPath(uri))).exists();
                                }

                                if (!fileExists) {
                                    owner.cacheService
                                            .setLocal(uri, false);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return statusChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass changes nothing; the rows are redrawn only when some record
            // changed.
            if (isCancelled() == false) {
                if (result) {
                    BaseAdapter listAdapter = (BaseAdapter) owner.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Set in onCreate and released in onDestroy, where its drawables are cleared.
     */
    private ImageView backgroundImage;
}
