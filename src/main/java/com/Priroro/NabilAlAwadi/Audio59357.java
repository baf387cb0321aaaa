/*
 * Runs a list screen for one audio playlist, where the user plays, pauses, seeks, shuffles,
 * repeats and shares tracks and can set them as ringtone, notification or alarm sounds. Playback
 * runs in a bound AudioService, reached through direct calls and through startService intents that
 * carry play, pause, stop, skip and rewind actions. The playlist comes either from resource arrays
 * or from Audio59357_PlaylistManager, which loads, expands and saves it and answers with
 * broadcasts that PlaylistManagerReceiver applies. AudioServiceReceiver updates the seek bar,
 * times, title and buttons from service broadcasts. Shuffle and repeat choices persist in shared
 * preferences, and screen state survives recreation through the instance-state bundle.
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

public class Audio59357 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean enabledFlag = true;

    /**
     * Shared by every instance of the activity; onCreate asks it for the "list" setting, which is
     * passed to ThemeHelper.setupActionBar when the action bar is configured.
     */
    private static ThemeHelper.ActionBarHelper actionBarHelper = new ThemeHelper.ActionBarHelper();

    /**
     * Registered in onStart and unregistered and set back to null in onStop, so null here means no
     * receiver is currently registered and onStart may register a fresh one.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it and
     * clears this field so a stopped screen does not keep it running.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Content view of the track info dialog (id 2), inflated when that dialog is created;
     * onPrepareDialog fills its fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved under "TrackInfoScrollY" and
     * reapplied by a posted scrollTo when the dialog shows a description.
     */
    int trackInfoScrollY;
    /**
     * Metadata that onPrepareDialog shows in the track info dialog; each one round-trips through
     * the instance-state bundle, so a recreated dialog shows the same text, and a null or empty
     * value hides its heading, line and text views.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3), saved under "GettingTrackInfo",
     * and cleared when the fetch is cancelled or the asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch started by onPrepareDialog for dialog 3; cancelling the progress
     * dialog or destroying the activity cancels it and sets this back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when Playlist.isExpandable says the resource arrays call for the playlist manager; it
     * selects between loading a saved or expanded playlist and building a static one, and gates
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch (no saved state); whichever of refreshList or onServiceConnected
     * first sees both a playlist and a bound service may start track 0, then clears it so that
     * happens at most once.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    /**
     * List scroll state taken from the bundle in onRestoreInstanceState and applied once in
     * onResume, after which it is cleared so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * The action bar refresh item, kept only when needRefreshAction is true; its action view is
     * swapped for a progress spinner while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu honours it once the refresh item is found, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved in the bundle so a recreated menu matches.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Added to a list position to get a playlist index, in list clicks and in both context-menu
     * callbacks.
     */
    private int trackOffset;

    /**
     * Playlist shown in the list; it may be replaced by the manager's loaded or expanded playlist
     * or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private CacheTask serviceTask;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton, pauseButton;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared against the
     * no_track string to decide whether to blank the title when playback stops.
     */
    private String statusText;

    /**
     * Set by playerConnection when the service connects and cleared in onDestroy; nearly every
     * playback action checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A value of -1 means the theme id has not been resolved yet; onCreate fills it from
     * ThemeHelper and it is then reused for the action bar and the app name in share text.
     */
    int themeColor = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * serviceBound turns true only in onServiceConnected, while bindPending marks a bindService
     * call that has not connected yet; together they stop onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility phase of the blinking current-time label while paused; the blinker flips it on
     * every tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as recorded at the end of onCreate; it stays -1 when no
     * display is returned.
     */
    private int displayRotation = -1;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView == null)
                return;

            // Starting from false, the first tick hides the label and sets the flag, the second
            // shows it again, and so on, giving a blink while playback is paused.
            if (blinkOn)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);

            blinkOn = (blinkOn) ? false : true;
        }
    });

    /**
     * Polls the service once a second for its position and moves the seek bar and current-time
     * label; it re-posts itself only while the service reports playing, so pausing or stopping
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has no position to report; the label then
                // reads "0:00" instead of a formatted time.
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

                // Re-posting through the seek bar ties the next tick to that view, and the
                // isPlaying check is the only thing that ends the loop.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Inflates the screen and its player controls, wires the buttons, applies the theme, restores
     * saved dialog and title state, and then either asks the playlist manager to load the playlist
     * or builds it from resource arrays. If the manager is already loading, no new request is
     * made, and progress is shown only when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls live in a ViewStub, so they exist only after inflate(); a stub that
        // inflates nothing is hidden so it takes no space.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID leaves the inflated controls with their own layout ids.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
            else
            {
                TextView textView = (TextView) view.findViewById(R.id.track_title);
                if (textView != null)
                {
                    // If the colour string cannot be parsed the exception is swallowed and the
                    // title keeps the colour from its layout.
                    try
                    {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }

        // Buttons are cached in fields; updatePlayPauseButtons looks them up the same way if they
        // are still null, so either path can run first.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        // The shuffle and repeat indicators are tappable boxes handled in onClick, where a tap
        // toggles shuffle or steps the repeat mode.
        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null)
        {
            indicatorBox.setOnClickListener(this);
        }
        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null)
        {
            indicatorBox.setOnClickListener(this);
        }

        // Resolving only while the sentinel -1 is present keeps a theme id that is already set
        // from being looked up again.
        if (this.themeColor == -1)
            this.themeColor = ThemeHelper.getThemeId(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ThemeHelper.setupActionBar(ab, false, Audio59357.actionBarHelper.getSetting(this, "list"));
            ThemeHelper.applyTheme(this, ab, this.themeColor);
        }

        ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu, with list positions
        // carried in the menu item ids.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59357_background_image);

        // True when the track info dialog was showing or being prepared
        boolean trackInfoPending;
        // The dialog flags are read first because they decide below how fresh a loaded playlist
        // must be; the remaining strings feed onPrepareDialog after recreation.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle both refills statusText and puts the text back in
            // the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Only a fresh launch may auto-start track 0; a recreation after rotation leaves playback
        // alone.
        initialLoad = savedInstanceState == null;

        // When the manager is already loading, asking again would start a second load, so this
        // branch only restores flags and the spinner and waits for the manager's broadcast.
        boolean preloading = Audio59357_PlaylistManager.isLoading(this);
        if (!preloading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio59357_track_types, R.array.Audio59357_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is passed as MAX_AGE_MILLISECS: 86,400,000 ms is 24 hours, so a
                // saved playlist up to a day old is acceptable; while the track info dialog is
                // showing or pending the age sent is 0 instead.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                // Use static playlist
                playlist = new Playlist.PlaylistExpander(this)
                        .setFolder("Audio59357/playlist_455231_378700_59357")
                        .setResources(this, R.array.Audio59357_track_files, R.array.Audio59357_track_titles,
                                R.array.Audio59357_track_descriptions, R.array.Audio59357_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                // With a static playlist there is nothing to wait for, so the adapter is set up at
                // once and may auto-start playback if the service is already bound.
                refreshList(listView);
            }
        }
        else
        {
            // A fresh launch during a load still needs these flags to decide whether the refresh
            // item is kept; a recreation already has them from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio59357_track_types, R.array.Audio59357_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is requested here and shown once the options menu creates the refresh
            // item.
            if (Audio59357_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Allow volume to be controlled with side buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hands the content layout to the analytics helper, which receives this layout view along
        // with the other lifecycle calls below.
        AnalyticsTracker.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));

        WindowHelper.apply(this);

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Binds to the audio service and registers the three broadcast receivers, each guarded so a
     * repeat onStart without an onStop does not bind or register twice, and then syncs the seek
     * bar with whatever the service is doing.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        AnalyticsTracker.onStart(this);

        ThemeHelper.updateActionBar(getSupportActionBar(), this.themeColor);

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindPending stays set until onStop, so a connection that has not arrived yet is not
        // requested a second time.
        if (!serviceBound && !bindPending)
        {
            this.bindPending = true;

            Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only while the field is null; onStop unregisters
        // them and nulls the fields, keeping registrations paired.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.registerReceiver(this.playlistReceiver, filter);
        }
        // Runs before the service is connected on a first start, in which case it only disables
        // the seek bar; onServiceConnected calls it again once the service is available.
        this.updateSeekBar();
    }

    /**
     * On return from the stopped state, an expandable playlist may have changed while away, so the
     * manager's status decides: an EXPANDED status triggers a fresh expansion and a SAVED one a
     * reload accepting a playlist up to 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AnalyticsTracker.onRestart();

            // Does playlist need to be expanded?
            PlaylistStatus status = Audio59357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applied once and cleared, so only the resume that follows a restore moves the list.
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
     * Stores the list scroll position and playlist state whenever the screen goes to the
     * background, so refreshList can restore them on the next build of the list.
     */
    @Override
    protected void onPause()
    {
        AnalyticsTracker.onPause(this);
        super.onPause();
        // Called after super.onPause, while the list still holds its children, since
        // savePlaybackPosition reads the first visible child's offset.
        this.savePlaybackPosition();

        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes everything onStart set up: it saves an expandable playlist, cancels the cache refresh
     * task, unbinds the service, unregisters every receiver and drops cached views, leaving
     * onStart free to redo each step.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file are not
        // queued.
        if (this.playlistExpandable && !Audio59357_PlaylistManager.isSaving(this))
            this.savePlaylist();

        if (this.cacheRefreshTask != null)
        {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Resetting both flags lets the next onStart bind again; the audioService field is kept
        // until onDestroy.
        if (this.serviceBound)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so the next updateSeekBar or setTrackTitle looks the views up again instead of
        // using stale references.
        this.trackTitleView = null;
        this.seekBar = null;

        // Removes the spinner from the refresh item and clears any pending progress request.
        hideRefreshProgress();

        AnalyticsTracker.onStop(this);
    }

    /**
     * Final teardown: stops the blinker, cancels any metadata fetch, forgets the pending item and
     * the service, and clears the background image's drawables.
     */
    @Override
    protected void onDestroy()
    {
        AnalyticsTracker.onDestroy(this);
        super.onDestroy();
        // A blinker left running for a paused service would tick on after the screen is gone.
        blinker.stop();

        // Cancelling stops the metadata task from calling back into an activity that no longer
        // exists.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;

        // Clearing both the image and background drawables before dropping the view lets the
        // loaded background be released with the activity.
        if (this.backgroundImage != null)
        {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate and onRestoreInstanceState read back, under the same keys, so a
     * recreated screen shows the same list position, dialog, title and refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The list state is also kept in the field, so a resume without recreation can apply it
        // too.
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Runs after onCreate; it stores the list state for onResume, where the list is restored once
     * its adapter exists.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The empty
     * playlist built here carries folder, modes and owner and is handed over through
     * setCurrentPlaylist before the service starts; the result arrives later as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59357_PlaylistManager.class);

        // Unlike the static build in onCreate, no resource arrays are set here: the arrays travel
        // as resource ids in the intent and the manager fills the tracks in.
        Playlist expandedPlaylist = new Playlist.PlaylistExpander(this)
                .setFolder("Audio59357/playlist_455231_378700_59357")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();

        if (expandedPlaylist != null)
        {
            // The manager reads this shared current playlist when it handles the EXPAND intent, so
            // it must be set before startService.
            Audio59357_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

            playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59357_track_files);
            playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59357_track_titles);
            playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59357_track_descriptions);
            playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59357_track_types);
            playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59357_playlist.json");
            // Asks the manager to save the expanded result to the same JSON file that loadPlaylist
            // and savePlaylist use.
            playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistIntent);

            showRefreshProgress();
        }
        else
        {
            // When no playlist could be built, the list is redrawn with the playlist already held,
            // so the screen stays usable.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Binds the list to the current playlist, reusing the adapter after the first call, restores
     * the scroll position saved by savePlaybackPosition and, on a fresh launch with a bound
     * service, may start track 0.
     */
    private void refreshList(ListView listView)
    {
        if (listView != null)
        {
            // The adapter is created once; later calls only swap its playlist, which keeps the
            // list's views in place.
            if (this.getListAdapter() == null)
            {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio59357));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }

            // These keys are written by savePlaybackPosition; for example a saved first row 5
            // whose top was 30 pixels above the list edge gives listIndex 5 and listTop -30,
            // restoring the same partial scroll.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }

            // The automatic start runs at most once per fresh launch. It restarts track 0 when the
            // service is stopped, or when it is paused on a different playlist.
            if (this.initialLoad && this.playlist != null && this.audioService != null)
            {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // A stopped service, or one paused on a different playlist, restarts track 0; a
                // service playing, or paused on this same playlist, keeps going.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
                    this.playTrack(0);
                this.initialLoad = false;
            }
        }
    }

    /**
     * Starts the given track: marks it current in the local playlist, hands that playlist to the
     * service and sends a play intent with TRACK_INDEX. The list adapter must already be set,
     * since its item is read to check the index.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        // A null item, or no connected service, means nothing is sent; the local current index has
        // still been moved.
        AudioItem item = (AudioItem) this.getListAdapter().getItem(trackIndex);
        if (item != null && this.audioService != null)
        {
            // The service gets this playlist before the play intent arrives, so the index in the
            // intent refers to this list's order.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.updatePlaylist();
            this.audioService.setAutoPlay(false);

            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text again, since it sets the title only when this field is null.
            this.trackTitleView = null;

            // If the service is not bound yet, binding with the same intent leads to
            // onServiceConnected, which refreshes the seek bar; otherwise the refresh happens now.
            if (!this.serviceBound)
            {
                this.bindPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateSeekBar();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The list position plus trackOffset gives the playlist index; a negative result is
        // ignored.
        int trackIndex = this.trackOffset + position;
        if (trackIndex >= 0)
            this.playTrack(trackIndex);
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies one repeat mode everywhere it lives: the service, the local playlist, the indicator
     * icon and the REPEAT_MODE preference that getRepeatMode reads, then shows the given text as a
     * toast if it is non-empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String displayText)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.setRepeatMode(mode);
        this.updateRepeatIndicator(mode);

        // This named preferences file, unlike getPreferences, is shared across activities, so the
        // choice carries to other screens using the same key.
        SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0)
            this.showToast(displayText);
    }

    /**
     * Applies a shuffle or sequential mode to the local playlist and the service's playlist,
     * refreshes the rows to show the new order, updates the indicator and persists the mode under
     * PLAYLIST_MODE.
     */
    private void applyPlaylistMode(Playlist.PlaylistMode mode, String displayText)
    {
        if (this.playlist != null)
        {
            playlist.setPlaylistMode(mode);
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist is shuffled only when hasSameOrder reports that its order differs
        // from the freshly shuffled local one; when the orders already match, it is left as it is.
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
                servicePlaylist.shuffle();
        }
        // The rows show the playlist's new order
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0)
            this.showToast(displayText);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored; valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The fallback chain
     * below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.getRepeatMode();
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode for the shuffle setting: a missing PLAYLIST_MODE preference
     * yields SEQUENTIAL, and an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.getPlaylistMode();
            else if (this.audioService != null)
                mode = this.audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Despite its name, it records the list's scroll position rather than the audio position, plus
     * the playlist's player state and current index, in this activity's own preferences.
     */
    private void savePlaybackPosition()
    {
        // The first visible row and its child's top offset together pin the exact scroll; an empty
        // list has no child 0 and the offset stays 0.
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;
        View itemView = getListView().getChildAt(0);
        if (itemView != null)
            listTop = itemView.getTop();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                // Player state is stored by enum name and the index as an int, and only when a
                // playlist exists.
                if (this.playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Builds the action bar: a share provider whose intent describes the current track, and the
     * default menu whose refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built once here, from whatever is playing at menu creation time.
        if (this.shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider sp = (ShareActionProvider) item.getActionProvider();
                if (sp != null)
                {
                    sp.setShareHistoryFileName("share_history.xml");
                    sp.setShareIntent(createShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        inflater.inflate(R.menu.default_options_menu, menu);

        // A spinner requested before the menu existed is applied now that the refresh item can be
        // found.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                this.showRefreshProgress();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistMode mode = this.getPlaylistMode();

                int menuId = (mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // Check the current repeat mode
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuId = 0;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode)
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
                MenuItem item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu selections; anything left unhandled goes to ThemeHelper and then the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                handled = true;
                break;
            // Saving the scroll position first lets refreshList restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                this.startActivity(createShareIntent());
                handled = true;
                break;
            // The shuffle entries leave handled false, so after applying the mode the item still
            // goes on to ThemeHelper.handleMenuItem and the superclass.
            case R.id.shuffle_mode_on:
                this.applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist is loaded; otherwise they fall through
            // to ThemeHelper and the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }
        if (!handled)
        {
            handled = ThemeHelper.handleMenuItem(this, item);
            if (!handled)
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service is connected and its playlist is the same playlist as the one
     * shown here; the receivers, seek bar and play/pause buttons all use this to ignore playback
     * of other playlists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a row. The menu group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the list position,
     * which onContextItemSelected turns back into a playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because the menu was registered on the list view; position plus
        // trackOffset gives the playlist index, checked with isValidIndex before use.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int trackIndex = info.position + this.trackOffset;

        if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
        {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setAsRingtone.
            if (this.ringtoneEnabled && this.isPhoneDevice())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id into an action and the item id into a track index (item id plus
     * trackOffset). Each known group reports handled even when its preconditions fail, so the
     * superclass sees only unknown groups and an item id of -1.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int trackIndex = this.trackOffset + itemId;
            switch (item.getGroupId())
            {
            // Each flag is checked again here, so an item shown under one setting does nothing if
            // that setting is off by now.
            case 1: // Set as ringtone
                if (this.ringtoneEnabled)
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                handled = true;
                break;
            case 2: // Set as notification sound
                if (this.notificationEnabled)
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                handled = true;
                break;
            case 3: // Set as alarm sound
                if (this.alarmEnabled)
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                handled = true;
                break;
            // Builds a plain-text ACTION_SEND from the track's description; if the description is
            // empty it falls back to the listening_to text with the app name.
            case 4: // Share
                if (this.shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String shareText = this.describeItem(audioItem);
                            if (shareText.length() == 0)
                                shareText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor));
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
                    if (intent != null)
                        startActivity(intent);
                }
                handled = true;
                break;
            // Stores the item and shows the progress dialog (id 3); onPrepareDialog then starts
            // the fetch that fills the track info fields.
            case 6: // Track info
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.getSource().isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                handled = true;
                break;
            // Download then play: uses the bound cache service when connected, otherwise sends a
            // DOWNLOAD intent with AUTOPLAY true; live streams and non-downloadable items are
            // skipped.
            case 11: // Download and play
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.download(audioItem.getUri(), false, true);
                        }
                        else
                        {
                            Intent dlIntent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
                            dlIntent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
                            this.startService(dlIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Same as the previous case but without autoplay, both in the direct call and in the
            // AUTOPLAY extra.
            case 12: // Download
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.download(audioItem.getUri(), false, false);
                        }
                        else
                        {
                            Intent dlIntent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
                            dlIntent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
                            this.startService(dlIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: // Cancel download
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        this.cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                handled = true;
                break;
            // Groups 14 and 15 both start the chosen track.
            case 14:
                this.playTrack(trackIndex);
                handled = true;
                break;
            case 15:
                this.playTrack(trackIndex);
                handled = true;
                break;
            // Pausing applies only when the chosen row is the current track of the playlist the
            // service is playing; otherwise the pause would hit some other track.
            case 16: // Pause the current track
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                {
                    this.audioService.updatePlaylist();
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case 17: // Stop the current track
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                {
                    this.audioService.updatePlaylist();
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // For the service's current track the player also rewinds to 0; for any other track
            // only its cached progress is reset, which needs the cache service. The rows are
            // redrawn only when something changed.
            case 18: // Reset progress
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                    {
                        // If track is current, rewind it
                        this.audioService.updatePlaylist();
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null)
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);

                        changed = true;
                    }
                    else
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                handled = true;
                break;
            // Deletes the cached file through the bound cache service, or by a DELETE intent when
            // it is not connected.
            case 19: // Delete file
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(audioItem.getUri());
                        }
                        else
                        {
                            Intent dlIntent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
                            this.startService(dlIntent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the managed dialogs: 0 comes from DialogFactory, 2 shows track info and 3 is a
     * cancelable spinner shown while the info is fetched. Content is filled in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case 0:
            dialog = DialogFactory.create(this);
            break;
        case 2: // Track info
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // views.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3: // Getting track info
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(this.getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the spinner cancels the fetch and clears the pending item so its result
            // is not shown; removeDialog discards the dialog, so the next showDialog(3) creates it
            // again.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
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

    /**
     * For dialog 2, copies the stored metadata into the view, hiding each heading, rule and text
     * whose value is empty. For dialog 3, starts the right metadata task for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing or empty title still shows a line, using the track_has_no_title
                    // string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        titleText.setText(this.trackInfoTitle);
                    else
                        titleText.setText(this.getString(R.string.track_has_no_title));
                }

                View artistHeadingText = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow the same rule: a non-empty
                // value shows its heading, separator and text, while null or empty hides all three
                // with GONE so no gap is left.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeadingText != null)
                        artistHeadingText.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingText != null)
                        artistHeadingText.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeadingText = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingText != null)
                        albumHeadingText.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingText != null)
                        albumHeadingText.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeadingText = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeadingText != null)
                        yearHeadingText.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingText != null)
                        yearHeadingText.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeadingText = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingText != null)
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingText != null)
                        shoutcastHeadingText.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeadingText = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingText != null)
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until the text has been laid out; scrolling
                        // now would be clamped to the old content height. The saved offset is
                        // reapplied only when a description is shown.
                        if (sv != null)
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeadingText != null)
                        descriptionHeadingText.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Three sources need three tasks: live streams use LocalTrackInfoTask with a
            // TrackMetadataListener, assets use AssetTrackInfoTask on an opened file descriptor,
            // and other items use FileInfoTask on the URI.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null)
            {
                if (audioItem.getSource().isLiveStream())
                {
                    this.pendingTrackItem = audioItem;
                    TrackMetadataListener callback = new TrackMetadataListener(this, audioItem);
                    LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[] { audioItem.getUri() });
                }
                else
                {
                    this.pendingTrackItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoLoadedListener(this, audioItem);
                    // Assets are opened relative to the playlist folder: folder
                    // "Audio59357/playlist_455231_378700_59357" and URI "track.mp3" give
                    // "Audio59357/playlist_455231_378700_59357/track.mp3"; a null or empty folder
                    // uses the URI as is.
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        try
                        {
                            String resourcePath = audioItem.getUri();
                            String audioFolder = this.playlist != null ? this.playlist.getFolder() : null;
                            if (audioFolder != null && !("").equals(audioFolder))
                                resourcePath = (audioFolder + "/" + resourcePath);
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(resourcePath) });
                        }
                        catch (IOException ioe)
                        {
                            // On a missing asset no task runs, so the task and pending item are
                            // cleared; the follow-up runnable is posted rather than run inside the
                            // dialog preparation.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (this.handler != null)
                                this.handler.post(new ClearAndShowRunnable(this, audioItem));
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch; a ToastRunnable is posted to the
                // handler instead.
                if (this.handler != null)
                    this.handler.post(new ToastRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Audio59357 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies Audio59357_PlaylistManager results. A loaded or expanded playlist becomes the shown
     * playlist with the saved shuffle and repeat modes, is synced with the service and redrawn; a
     * not-loaded result starts an expansion; an expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service unless it is playing another playlist
                boolean lastItemDeleted = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio59357_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen unchanged.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    applyPlaylist(playlist);
                    refreshList(Audio59357.this.getListView());
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back at once; the expanded branch below
                    // skips this because the expand request already asked the manager to save.
                    savePlaylist();

                    // The flag is true only with a connected service, so the direct calls are made
                    // only then.
                    if (lastItemDeleted)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    updateSeekBar();
                    // A paused service on this playlist restarts the blinking time so the paused
                    // state is visible again after a reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean lastItemDeleted = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio59357_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);
                    applyPlaylist(playlist);
                    refreshList(Audio59357.this.getListView());
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (lastItemDeleted)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                // The spinner goes away once the expansion has been handled, whether or not the
                // manager returned a playlist.
                hideRefreshProgress();
            }
            else if ("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; only ERROR_EXPANDING changes the screen, by
                // stopping the spinner.
                String statusStr = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, which
     * setAsRingtone's request leads to; both branches take no action.
     */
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
     * Mirrors the audio service's broadcasts into the player controls, but only while the service
     * is playing this activity's playlist, so another playlist's playback does not move this
     * screen's controls.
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
                    String stateStr = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
                    intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                    // The state arrives as a PlaybackState name; valueOf maps it back to the
                    // constant.
                    switch (AudioService.PlaybackState.valueOf(stateStr))
                    {
                    // While a track prepares, the controls show the pause button, a steady time
                    // label at "0:00" and an empty seek bar.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing reloads the duration and position through updateSeekBar, which also
                    // restarts the once-a-second progress updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // Stopping the blinker alone could leave the label in its hidden phase, so
                        // it is made visible explicitly.
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // The seek bar is looked up again if onStop cleared it, so a stop broadcast
                    // still resets it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, except when it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                    }
                    // Rows may show per-track playback state, so each state change redraws them.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track; while the service is stopped any
                    // other text is blanked instead, unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * When the player service connects, it stores the service, updates the seek bar and blinker,
     * and reconciles playlists: the service's non-empty copy of the same playlist replaces the
     * local one, an empty service gets the local one, and a different non-empty one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose getService returns the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A null or zero-size service playlist counts as empty and goes to the else
                // branch, which gives the service the local playlist.
                if (existingPlaylist != null && existingPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(existingPlaylist))
                    {
                        // Synchronize local playlist with audio service
                        playlist = existingPlaylist;
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(existingPlaylist);
                    }
                }
                else
                {
                    // The service takes this playlist but is not told to play; auto-play is
                    // switched off.
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }

                // Mirrors the auto-start in refreshList, for when the service connects after the
                // playlist is built; clearing initialLoad keeps the two paths from both starting
                // track 0.
                if (initialLoad)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(0);
                    initialLoad = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy, so
        // later calls may still reach it.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects it is stored and pointed at this screen's cache file; a
     * disconnect clears the bound flag and serviceTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;

            cacheService.selectFile("Audio59357_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Sends the chosen track to SetRingtoneService, after checks in this order: external storage
     * is mounted, a playlist exists, the index is valid, the item is not a live stream, and a
     * ringtone is asked for only on a phone. Each failed check shows its own toast instead.
     */
    private void setAsRingtone(int trackNum, int ringtoneType)
    {
        Intent intent;

        // Check status of external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Check to make sure we have a valid audio item and that it is not a live stream
            if (this.playlist != null)
            {
                // isValidIndex guards getItem, so an out-of-range track number reports "could not
                // get selected item" rather than failing.
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackNum))
                    item = this.playlist.getItem(trackNum);
                if (item != null)
                {
                    if (!item.getSource().isLiveStream())
                    {
                        // A ringtone can be set only on a phone
                        if (this.isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; it answers with the broadcasts
                            // SetRingtoneReceiver listens for.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                            intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
            String message = getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when no
     * telephony service is returned it is treated as a phone too.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String name = null;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds the plain-text share intent: it prefers the service's now-playing text plus the
     * item's URI when shareable, falls back to describing the playlist's current item, and finally
     * to the listening_to text with the app name.
     */
    private Intent createShareIntent()
    {
        Intent intent;
        String shareText = "";
        // The service branch is taken whenever the service has a track, even if it belongs to
        // another playlist.
        if (this.audioService != null && this.audioService.hasTrack())
        {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as if it were a title.
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                shareText = getString(R.string.listening_to, title);
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
                if (audioItem.isUriShareable())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.getUri();
                }
            }
        }
        else if (this.playlist != null)
        {
            // An index of -1 means the playlist has no current item, leaving the text empty for
            // the fallback below.
            int trackIndex = this.playlist.getCurrentIndex();
            if (trackIndex != -1)
            {
                shareText = describeItem(this.playlist.getCurrentItem());
            }
        }
        if (shareText.length() == 0)
            shareText = this.getString(R.string.listening_to, ThemeHelper.getAppName(this, this.themeColor));
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Formats an item as title, then a bracketed list of whichever of artist, album and year are
     * set, then its URI if shareable, all wrapped in the listening_to string. For example title
     * "Song", artist "Band" and year "1999", no album, give "Song (Band, 1999)" before wrapping.
     */
    private String describeItem(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null)
        {
            shareText = audioItem.getTitle();
            if (shareText != null && shareText.length() > 0)
            {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;
                // The brackets appear only when at least one detail is set, and commas go only
                // between the details present.
                if (artistSet || albumSet || yearSet)
                {
                    shareText += " (";
                    if (artistSet)
                    {
                        shareText += artist;
                        if (albumSet)
                            shareText += ", " + album;
                        if (yearSet)
                            shareText += ", " + year;
                    }
                    else if (albumSet)
                    {
                        shareText += album;
                        if (yearSet)
                            shareText += ", " + year;
                    }
                    else if (yearSet)
                        shareText += year;
                    shareText += ")";
                }
                // The URI is added after a space, so a shareable item reads "Song (Band) uri"
                // before wrapping.
                if (audioItem.isUriShareable())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.getUri();
                }
            }
            else
            {
                // Without a title the URI stands in for it; with neither, the wrapped text gets an
                // empty value.
                String location = audioItem.getUri();
                if (location != null && location.length() > 0)
                    shareText = audioItem.getUri();
                else
                    shareText = "";
            }
        }
        // Every path, including a null item, goes through listening_to, so the returned text is
        // built from that string resource.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Handles the player controls. Play and pause send service intents; previous and next go to
     * the service when it is playing this playlist and otherwise only move the local cursor; the
     * indicator boxes toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            // Play resumes at the playlist's current index, or 0 without a playlist, after handing
            // the playlist to the service.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.updatePlaylist();
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service is playing something else, only the local current index moves
                // and the rows are redrawn; nothing starts playing.
                if (this.isPlayingCurrentPlaylist())
                {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingCurrentPlaylist())
                {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.PlaylistMode mode = this.getPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the
                // new mode in a toast.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the spinner on the refresh item if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }

    /**
     * Also clears any pending request, so a menu created after an expansion ends does not show a
     * spinner.
     */
    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
            this.refreshMenuItem.setActionView(null);
        this.startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and, when the service is playing this playlist, sets its range to the
     * track duration, shows position, total time and title, starts the progress updates and
     * installs the user-seek listener; otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;

        if (this.audioService != null && this.isPlayingCurrentPlaylist())
        {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack())
            {
                // The bar's maximum is the duration as the service reports it, so progress values
                // and seekTo positions share that unit.
                int seekMax = this.audioService.getDuration();
                this.seekBar.setMax(seekMax);
                if (this.trackTitleView == null)
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1)
                {
                    this.seekBar.setProgress(seekPosition);
                    this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                    this.setTotalTime(TimeFormatter.format(duration));
                else
                    this.setTotalTime("0:00");

                // Each call while playing posts another tick of progressUpdater, which then keeps
                // re-posting itself once a second.
                if (this.audioService.isPlaying())
                    this.seekBar.postDelayed(Audio59357.this.progressUpdater, 1000);
            }
            else
            {
                this.seekBar.setProgress(0);
            }

            // Only user drags act; programmatic progress updates arrive with fromUser false and do
            // not make the service seek.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStopTrackingTouch(SeekBar seekbar)
                {
                }

                public void onStartTrackingTouch(SeekBar seekbar)
                {
                }

                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    // The time label follows the drag even when the seek itself is skipped because
                    // the service is playing another playlist.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else
        {
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Asks the playlist manager to load the playlist from the shared JSON file, accepting it only
     * if it is younger than the given age in milliseconds; the result arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent playlistIntent = new Intent("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.LOAD", null, this,
                Audio59357_PlaylistManager.class);
        playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59357_playlist.json");
        playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(playlistIntent);
    }

    /**
     * Saves the current playlist through the manager; the playlist travels through the manager's
     * static current-playlist slot rather than the intent.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.Priroro.NabilAlAwadi.Audio59357.PlaylistManager.action.SAVE", null, this,
                Audio59357_PlaylistManager.class);
        playlistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59357_playlist.json");
        // Must be set before startService, since the manager's save reads this slot when it
        // handles the intent.
        Audio59357_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistIntent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service is on
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playingState)
    {
        boolean enabled = playingState && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (enabled)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (enabled)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the shuffle icon for the given mode; any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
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

    /**
     * Shows the repeat icon for the given mode; an unexpected mode shows the off icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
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

    /**
     * Reuses one Toast and only changes its text, so quick repeated taps on the indicators update
     * the message shown instead of creating a new toast each time.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(Audio59357.this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looks up the total-time label lazily and caches it; missing views are ignored.
     */
    private void setTotalTime(String text)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Looks up the current-time label lazily; the blinker and the receivers read the same cached
     * field.
     */
    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when no title view is found, so the text can still be saved and
     * restored later.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    /**
     * Background pass over the playlist that brings cache entries in line with reality. It clears
     * the local flag of cached entries whose files are gone or when caching is off, starts queued
     * downloads when auto-download is on, resets stale PLAYING or STREAMING entries to STOPPED,
     * and marks the service's current track. onPostExecute redraws the rows if anything changed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio59357 activity;

        /**
         * Returns Boolean.TRUE when any cache entry changed; each loop checks isCancelled so a
         * cancel from onStop ends the pass early.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // Both preferences are read once before the loop, so a change during the pass
                // applies only to the next run.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.audioService != null)
                {
                    boolean availableAudioTrack = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item.
                    AudioItem currentAudioItem = availableAudioTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;

                        String audioItemPath = audioItem.getUri();
                        boolean audioItemIsCurrent = audioItem.isSameAs(currentAudioItem);
                        if (this.activity.cacheService.contains(audioItemPath))
                        {
                            CacheItem cacheItem = this.activity.cacheService.getItem(audioItemPath);
                            // A cached entry stays local only when caching is on and its file
                            // still exists in the cache path; otherwise it is flagged not local.
                            if (cacheItem.isCached() && !(cachingEnabled && this.activity.fileExists(audioItemPath)))
                            {
                                this.activity.cacheService.setLocal(audioItemPath, false);
                                changed = true;
                            }

                            // Get current status
                            CacheItem.CacheState status = cacheItem.getState();

                            // Allow auto-download if enabled
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                // Queued items download only if downloadable and not a live
                                // stream, and without autoplay.
                                if (audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
                                {
                                    this.activity.cacheService.download(audioItem.getUri(), false, false);
                                }
                            }

                            // Reset status
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // An entry marked playing or streaming that is no longer the
                                // service's current track is reset to STOPPED.
                                if (!availableAudioTrack || !audioItemIsCurrent)
                                {
                                    this.activity.cacheService.setStatus(audioItemPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Set the status based on info from audio service
                        if (availableAudioTrack && audioItemIsCurrent)
                        {
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.cacheService.setStatus(audioItemPath, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus(audioItemPath, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.cacheService.setStatus(audioItemPath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the local flags are checked; no statuses or downloads
                    // change.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); trackIndex++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;

                        String audioItemPath = audioItem.getUri();
                        if (this.activity.cacheService.contains(audioItemPath)
                                && this.activity.cacheService.getItem(audioItemPath).isCached()
                                && !(cachingEnabled && this.activity.fileExists(audioItemPath)))
                        {
                            this.activity.cacheService.setLocal(audioItemPath, false);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Rows are redrawn only for an uncancelled pass that reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue())
            {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Resolves the URI to its cache file path through the cache service and checks that the file
     * exists; an empty URI or no connected cache service gives false.
     */
    private boolean fileExists(String mediaUri)
    {
        boolean fileExists = false;
        if (mediaUri != null && mediaUri.length() > 0 &&
            this.cacheService != null)
            fileExists = (new File(this.cacheService.getPath(mediaUri)).exists());

        return fileExists;
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service already holds a
     * playlist that differs from the shown one and is not the same playlist as the new one,
     * nothing is handed over. Otherwise the new playlist gets the service's current item and
     * playback state before the service receives it.
     */
    private void applyPlaylist(Playlist playlist)
    {
        if (this.audioService != null && playlist != null)
        {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds a playlist equal to the shown one, no index
                // search is needed; only the playback state is copied.
                if (!existingPlaylist.isEqualTo(this.playlist))
                {
                    if (!existingPlaylist.isSamePlaylist(playlist))
                        return;

                    // Find the service's current item in the new playlist
                    int trackIndex = existingPlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the item is searched for in the new playlist, first as an
                    // item and then by URI, with -1 when nothing matches.
                    if (trackIndex == -1 || !AudioItem.isSame(existingPlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            // For example, if the current item sat at index 4 and two tracks were
                            // added before it, indexOf finds it at 6 and that becomes the current
                            // index.
                            trackIndex = playlist.indexOf(audioItem);
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOfUri(audioItem.getUri());
                        }
                        else
                            trackIndex = -1;
                    }
                    if (playlist.isValidIndex(trackIndex))
                        playlist.setCurrentIndex(trackIndex);
                }
                // Copying the service state lets the new playlist report the same playing, paused
                // or stopped state in its rows.
                playlist.setPlaybackState(this.audioService.getState());
            }

            // A service without a playlist also reaches this point and receives the new one as is.
            this.audioService.setPlaylist(playlist);
            this.audioService.updatePlaylist();
        }
    }
}
