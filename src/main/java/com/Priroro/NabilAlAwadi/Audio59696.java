/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with play,
 * pause, previous, next, seek, shuffle and repeat controls. The playlist is either built at once
 * from resource arrays or, when those arrays need expanding, loaded, expanded and saved through
 * the Audio59696_PlaylistManager service, whose results come back as broadcasts and are handed
 * across in a static slot. The order of lifecycle steps matters: onCreate starts the playlist
 * work, onStart binds the player service and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters, so service broadcasts are only handled while the screen is
 * started. The list, seek bar and buttons are kept in step with the service through its
 * broadcasts, a one-second progress poll and a blink timer for the paused state. Long-pressing a
 * row offers ringtone, notification, alarm, share and track-info actions; track info runs through
 * a progress dialog and then a detail dialog.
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

public class Audio59696 extends SherlockListActivity implements View.OnClickListener {
    private static boolean debugEnabled = true;
    /**
     * One helper shared by every instance; onCreate asks it for the "list" setting that
     * ThemeHelper.setupActionBar receives.
     */
    private static ThemeHelper.ActionBarHelper actionBarHelper = new ThemeHelper.ActionBarHelper();

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string when the service stops or sends new
     * now-playing text.
     */
    private String statusText;

    /**
     * These views are looked up lazily by the set* helpers. trackTitleView and seekBar are set to
     * null in onStop. A null trackTitleView also makes refreshPlayerUi fetch the title from the
     * service again, which is why playTrack clears it.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The action bar refresh item, or null when the menu has not been built or the item was
     * removed. startProgressWhenReady remembers a showProgress call made before the item existed
     * so that onCreateOptionsMenu can replay it. needRefreshAction decides whether the item is
     * kept at all.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    private ImageView backgroundImage;

    /**
     * Flipped on each blinker tick so that the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    private boolean retainingConfig;
    /**
     * Scroll state of the list, taken from the saved bundle or from onSaveInstanceState; onResume
     * applies it once and then clears it.
     */
    private Parcelable listState;

    /**
     * True when the track resource arrays must be expanded by the playlist manager. It decides
     * whether refresh, load, save and expand run, and it survives recreation in the bundle.
     */
    private boolean playlistExpandable;

    /**
     * A value of -1 means the theme has not been resolved yet; onCreate fills it once per
     * instance.
     */
    int themeId = -1;

    /**
     * Set only when onCreate received no saved state. Whichever of setupList or onServiceConnected
     * first has both a playlist and a service consumes the flag and clears it.
     */
    private boolean needsInitialSync;
    private Playlist playlist;
    /**
     * Added to each list position before that position is used as a playlist index, both for row
     * clicks and in the context menu.
     */
    private int listOffset;
    /**
     * Replaced in every onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding marks a bind that has
     * been requested. onStart binds only when both are false, and onStop resets both only after a
     * completed bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, so the null checks keep either step from running twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private CacheTask loader;
    private boolean cacheBound;
    private CacheRefreshTask cacheTask;

    /**
     * Switches for the long-press entries. Each one is checked when the context menu is built and
     * again when an entry is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * State of the track-info feature. trackInfoView is the content of dialog 2, and
     * pendingTrackItem is the item whose details dialog 3 is fetching. The strings and the scroll
     * offset are shown by onPrepareDialog and saved in the bundle so that the dialog can be
     * rebuilt after recreation.
     */
    View trackInfoView;
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Hands the playlist to the service, carrying over the service's current track and state.
    private void attachPlaylist(Playlist newPlaylist) {
        // Nothing is handed over until the service is bound and a playlist exists.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list differs from the field playlist, the new list must be the
            // same playlist as the service's. Otherwise it is not given to the service at all, and
            // the service stays on its own list. The callers in this class pass the field itself
            // right after assigning it.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is trusted only if the item at that index is the item the
                // service is playing. Otherwise the playing item is searched for in the new list,
                // first by item and then by URI. For example, if the service index is 3 but its
                // current item sits at 5 in the new list, 5 is used.
                int servicePosition = servicePlaylist.getCurrentIndex();
                if (servicePosition == -1
                        || !AudioItem.isSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        servicePosition = newPlaylist.indexOf(trackItem);
                        if (servicePosition == -1) {
                            servicePosition = newPlaylist.indexOfUri(trackItem.getUri());
                        }
                    }
                    else {
                        // With no current item the position stays -1, which the validity check
                        // below rejects.
                        servicePosition = -1;
                    }
                }
                // An invalid or -1 position leaves the new list's own current index unchanged.
                if (newPlaylist.isValidIndex(servicePosition)) {
                    newPlaylist.setCurrentIndex(servicePosition);
                }
            }
            // The playback state is carried across even when the two lists compare equal, so the
            // rows show the service's state.
            AudioService.PlaybackState state = audioService.getState();
            newPlaylist.setPlaybackState(state);
        }
        // Every hand-over in this class sets the playlist first and then calls updatePlaylist, in
        // that order.
        audioService.setPlaylist(newPlaylist);
        audioService.updatePlaylist();
    }

    /**
     * Builds the layout and controls, restores saved dialog and title state, and then either
     * builds the playlist straight away or sends it through the playlist manager. Playback is not
     * touched here; that waits for the service bind started in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // An inflated id of View.NO_ID keeps the id from the inflated layout itself. If inflation yields
        // no view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // If parsing fails, the exception is swallowed and the title keeps the
                        // color from the layout.
                        int titleColor = ColorParser.parse("#bebebe");
                        titleView.setTextColor(titleColor);
                    }
                    catch (IllegalArgumentException ex) {
                    }
                }
            }
        }

        // The same lazy lookup is repeated in updatePlayButtons, so whichever runs first fills the
        // fields.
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

        // The previous and next buttons are not kept in fields; onClick tells them apart by view
        // id.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The shuffle and repeat boxes are clickable. onClick toggles shuffle and cycles repeat
        // through off, one track and all tracks.
        View indicatorButton = findViewById(R.id.indicator_shuffle_box);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = findViewById(R.id.indicator_repeat_box);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar activityActionBar = getSupportActionBar();
        if (activityActionBar != null) {
            ThemeHelper.setupActionBar(activityActionBar, false, actionBarHelper.getSetting(this, "list"));
            ThemeHelper.applyTheme(this, activityActionBar, themeId);
        }

        ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59696_background_image);
        }

        // Restores the track-info fields so that a dialog that was showing before recreation can
        // be filled again by onPrepareDialog. Keys missing from the bundle give null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and supplies its own
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialSync = (savedInstanceState == null);

        // While the manager is loading or expanding, no new request is sent; its broadcast will
        // deliver the playlist to PlaylistManagerReceiver.
        boolean managerInUse = Audio59696_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerInUse) {
            String filename = "Audio59696/playlist_455231_378700_59696";

            int typesResId = R.array.Audio59696_track_types;
            int filesResId = R.array.Audio59696_track_files;

            playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
                long maxAgeMs = 1000L * 60L * 60L * 24L;
                // When the track-info dialog was showing, or a lookup was pending, before
                // recreation, the load asks for a maximum age of 0 instead of a day.
                if (showingTrackInfo || (pendingTrackItem != null)) {
                    maxAgeMs = 0L;
                }
                loadPlaylist(maxAgeMs);
            }
            else {
                // The resource-backed playlist is built synchronously, so the list can be filled
                // here without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio59696.this);
                playlist = expander.setFolder(filename)
                                   .setResources(Audio59696.this,
                                        R.array.Audio59696_track_files,
                                        R.array.Audio59696_track_titles,
                                        R.array.Audio59696_track_descriptions,
                                        R.array.Audio59696_track_types)
                                   .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                                   .setPlaylistMode(getPlaylistMode())
                                   .setRepeatMode(getRepeatMode())
                                   .setOwner(getClass().getName())
                                   .build();
                setupList(listView);
            }
        }
        else {
            // On recreation these flags already came from the bundle. On a fresh launch they are
            // recomputed the same way as in the branch above.
            if (savedInstanceState == null) {
                int typesResId = R.array.Audio59696_track_types;
                int filesResId = R.array.Audio59696_track_files;

                playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
                needRefreshAction = playlistExpandable;
            }
            // showProgress only records the request if the refresh item does not exist yet;
            // onCreateOptionsMenu then shows the spinner.
            if (Audio59696_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        WindowHelper.apply(this);

        // Records the display rotation at creation in the field declared below.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    private int rotation = -1;

    protected void onStart() {
        super.onStart();
        AnalyticsTracker.onStart(this);

        final ActionBar activityActionBar = getSupportActionBar();
        ThemeHelper.updateActionBar(activityActionBar, themeId);

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The connection callback
        // fills audioService later, so nothing after this line can rely on it yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and removed in onStop, so service and manager broadcasts
        // are only handled while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this call only disables the seek bar.
        // After a restart it uses the reference left from the earlier bind.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. An EXPANDED status expands again,
        // and a SAVED status reloads the saved file with a one-day maximum age. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AnalyticsTracker.onRestart();
            PlaylistStatus mgrStatus = Audio59696_PlaylistManager.getStatus(this);
            if (mgrStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (mgrStatus == PlaylistStatus.SAVED) {
                long maxAgeMs = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied only once, so later resumes do not jump the list back to an old scroll position.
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

        // Persists the list scroll and the current track each time the screen is paused, for
        // setupList to restore.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two requests do
        // not overlap.
        if (playlistExpandable && !Audio59696_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a completed bind is undone here. A service that was also started with startService
        // keeps running.
        if (serviceBound) {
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

        // These views are dropped so that the next refresh looks them up again and refreshPlayerUi
        // re-reads the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request does not outlive the stop.
        hideProgress();

        AnalyticsTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        AnalyticsTracker.onDestroy(this);
        super.onDestroy();
        // A blinker left running for a paused service would tick on after the screen is gone.
        blinker.stop();

        // A lookup still running would report into a destroyed activity; cancelling it and
        // clearing the pending item prevents that.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Releases the background drawables held by the image view.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in the field, so onResume in this same instance reapplies it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Written only when a lookup is pending; otherwise onCreate reads null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a full playlist. The
     * shell playlist built here carries only the folder, the modes and the owner, and it is passed
     * through the manager's static slot. The resource ids go in the intent. The result arrives
     * later as PLAYLIST_EXPANDED, and the manager then saves it because SAVE_AFTER_EXPANDING is
     * true.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59696_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio59696.this);
        // This local variable shadows the field, so the field playlist is not replaced until the
        // broadcast arrives.
        Playlist playlist = expander.setFolder("Audio59696/playlist_455231_378700_59696")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (playlist != null) {
            Audio59696_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59696_track_files);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59696_track_titles);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59696_track_descriptions);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59696_track_types);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59696_playlist.json");
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // Starts the refresh spinner, which is hidden again on PLAYLIST_EXPANDED or
            // ERROR_EXPANDING.
            showProgress();
        }
        else {
            // When no shell can be built, the user is told, and the list shows whatever playlist
            // the field already holds.
            String text = getString(R.string.unable_to_expand_playlist);
            Toast msg = Toast.makeText(this, text, Toast.LENGTH_LONG);
            msg.show();
            setupList(getListView());
        }
    }

    /**
     * Fills the list from the field playlist and restores the scroll saved by savePlaybackState.
     * On a fresh launch it may also start the first track.
     */
    private void setupList(ListView listView) {
        if (listView != null) {
            // The adapter is created once; later calls only give it the new playlist and keep the
            // same adapter on the list.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio59696);
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                // listIndex is the first visible row and listTop is its pixel offset. For example,
                // 12 and -30 put row 12 at the top with 30 pixels scrolled out of view.
                int listIndex = state.getInt("listIndex", 0);
                int listTop = state.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (needsInitialSync && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean differentPlaylist = !playlist.isSamePlaylist(servicePlaylist);
                // Track 0 starts when the service is stopped, or when it is paused on another
                // playlist. A service paused on this same playlist stays paused, and a playing
                // service is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
                needsInitialSync = false;
            }
        }
    }

    /**
     * Makes the index current in the local playlist and hands the playlist to the service with
     * autoplay off. It then asks the service to play that index through a play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The index also serves as the adapter position of the item.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so that refreshPlayerUi sets the title from the service's now-playing
                // text.
                trackTitleView = null;

                // If the service is not yet bound, the same intent is used to bind, and
                // onServiceConnected refreshes the UI. Otherwise the refresh happens now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Negative results are ignored.
        int realPosition = position + listOffset;
        if (realPosition >= 0) {
            playTrack(realPosition);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator. It then stores
     * the mode name in the shared "AudioActivity" preferences that getRepeatMode reads; commit
     * writes synchronously. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences state = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the playlist mode on the local list and on the service's list, shuffling as needed when
     * the mode is SHUFFLE. It then redraws the rows, updates the indicator and stores the mode
     * name for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service copy is shuffled separately only when there is no local list, or
                // when hasSameOrder reports that its order differs from the local one.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The rows show the playlist's new order
        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(playlistMode);

        SharedPreferences state = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. Enum.valueOf throws for an
     * unknown name rather than returning null, so the fallback chain below runs only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences state = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            String name = state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Follows the same pattern as getRepeatMode for the playlist mode, with SEQUENTIAL as the
     * default.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences state = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            String name = state.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the list scroll as the first visible position plus that row's top offset, using 0
     * when no rows are laid out. It also stores the player state and current index of the
     * playlist. getPreferences uses a file private to this activity, separate from the shared mode
     * preferences.
     */
    private void savePlaybackState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        int listTop = (firstView == null) ? 0 : firstView.getTop();

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Builds the options menu in two inflations: first the audio list menu with its share
     * provider, then the default menu that holds refresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The provider keeps its share history in the named file. It gets the share text as it
        // stands when the menu is built.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    String historyFile = "share_history.xml";
                    provider.setShareHistoryFileName(historyFile);
                    Intent intent = buildShareIntent();
                    provider.setShareIntent(intent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Re-checks the matching radio items each time the menu opens, so they follow changes made
     * through the indicator boxes. Any mode other than SEQUENTIAL checks the shuffle-on item.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getPlaylistMode();
                int resId = R.id.shuffle_mode_off;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                else {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    resId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options. Items not handled here go to ThemeHelper.handleMenuItem and then to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio59696.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // The scroll is saved first so that setupList can restore it once the expanded playlist
        // arrives.
        case R.id.refresh:
            savePlaybackState();

            expandPlaylist();

            handled = true;
            break;

        case R.id.share:
            Intent intent = buildShareIntent();
            startActivity(intent);
            handled = true;
            break;

        // handled stays false here, so after the mode change the item is still offered to
        // ThemeHelper and to the superclass.
        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off:
            Playlist.PlaylistMode newMode;
            if (item.getItemId() == R.id.shuffle_mode_off) {
                newMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
            else {
                newMode = Playlist.PlaylistMode.SHUFFLE;
            }
            setPlaylistMode(newMode, null);
            break;

        // The repeat items change the mode only while a playlist is loaded; otherwise they fall
        // through to the fallback handlers.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        if (!handled) {
            handled = ThemeHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True when the service is bound and its playlist is the same playlist as the local one. Most
     * UI updates and broadcasts are gated on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu. The item id is the list position without listOffset, and the
     * group id names the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
     * onContextItemSelected adds listOffset back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int realPosition = info.position + listOffset;
        if (playlist != null) {
            // A position outside the playlist returns with the menu left empty.
            if (!playlist.isValidIndex(realPosition)) {
                return;
            }

            AudioItem item = playlist.getItem(realPosition);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu) {
                // The ringtone entry is offered only on devices that hasPhoneService reports as
                // having a phone radio.
                if (hasPhoneService()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context entry by group id, taking the list position from the item id and
     * shifting it by listOffset. Each known group counts as handled even when it does nothing;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;

        int position = menuItem.getItemId();
        if (position != -1) {
            int realPosition = position + listOffset;

            switch (menuItem.getGroupId()) {
            case 1:
                if (showRingtoneMenu) {
                    setRingtone(realPosition, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;

            case 2:
                if (showNotificationMenu) {
                    setRingtone(realPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;

            case 3:
                if (showAlarmMenu) {
                    setRingtone(realPosition, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;

            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(realPosition);
                        if (item != null) {
                            String title = buildNowPlayingText(item);
                            // Falls back to the app name when the built text is empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            String text = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(realPosition);
                    if (item != null) {
                        item.getSource().isLiveStream();
                        // Dialog 3 reads pendingTrackItem in onPrepareDialog and starts the lookup
                        // from there.
                        pendingTrackItem = item;

                        showDialog(3);
                    }
                }
                handled = true;
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(realPosition);
                    if (item != null) {
                        // Downloads skip items that cannot be downloaded and live streams. With
                        // the cache service bound, the call is direct. Otherwise a DOWNLOAD intent
                        // starts AudioCacheService with the URI and the autoplay flag, which is
                        // true here and false in group 12.
                        if  (item.isDownloadable()) {
                            boolean isLiveStream = item.getSource().isLiveStream();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.download(item.getUri(), false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
                                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(realPosition);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            boolean isLiveStream = item.getSource().isLiveStream();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.download(item.getUri(), false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
                                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;

            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(realPosition);
                        if (item != null) {
                            cacheService.cancelDownload(item.getUri());
                        }
                    }
                }
                handled = true;
                break;

            // Groups 14 and 15 both call playTrack for the row, as a row click does.
            case 14:
                playTrack(realPosition);
                handled = true;
                break;

            case 15:
                playTrack(realPosition);
                handled = true;
                break;

            case 16:
                // Pause is sent only when the row is the service's current track in this same
                // playlist.
                if (audioService != null) {
                    boolean playing = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(realPosition)) {
                                playing = true;
                            }
                        }
                    }
                    if (playing) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 17:
                // Stop follows the same rule as pause and applies only to the row the service is
                // currently on.
                if (audioService != null) {
                    boolean playing = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(realPosition)) {
                                playing = true;
                            }
                        }
                    }

                    if (playing) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

            case 18:
                // Restarts a row. The current row seeks to 0 and has its stored progress reset.
                // Any other row only has its stored progress reset, which needs the bound cache
                // service. The rows are redrawn whenever something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean playing = false;
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(realPosition)) {
                            playing = true;
                        }
                    }

                    if (playing) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        refreshList = true;

                        if (cacheService != null) {
                            String itemUri = playlist.getUri(realPosition);
                            cacheService.setProgress(itemUri, 0);
                        }
                    }
                    else {
                        if (cacheService != null) {
                            String itemUri = playlist.getUri(realPosition);
                            cacheService.setProgress(itemUri, 0);

                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(realPosition);
                    if (item != null) {
                        // Deletion goes through the bound cache service when one is available, and
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.getUri());
                        }
                        else {
                            Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Dialog ids are: 0 from DialogFactory, 2 for track details, and 3 for the progress shown
     * during a lookup. The managed-dialog framework creates each dialog once and calls
     * onPrepareDialog every time it is shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 0:
            dialog = DialogFactory.create(Audio59696.this);
            break;

        case 2:
            LayoutInflater li = LayoutInflater.from(this);
            // Kept in the field so that onPrepareDialog can fill its text views.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag on OK or cancel keeps the dialog from being restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio59696.this);
                dialog = progressDialog;
                final String gettingTrackInfo = getString(R.string.getting_track_info);
                progressDialog.setMessage(gettingTrackInfo);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) creates it afresh and prepares it again. When no task is
                        // running, cancel leaves these fields untouched.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                 });
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Fills in the details from the trackInfo fields, which come from the lookup callbacks
            // or the bundle. Nothing is filled while showingTrackInfo is false.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View view;
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A null or empty title shows the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        }
                        else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, rule and text together when the value
                    // is non-empty, and hides all three otherwise. The same pattern repeats for
                    // album, year, shoutcast and description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout, when the text has
                            // a height to scroll through. It is only restored when a description
                            // is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // Preparing this dialog starts the lookup for pendingTrackItem. Each callback clears
            // the task, removes the dialog, and opens the info dialog (id 2), or shows a toast
            // when there is no item.
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;

                // Live streams get a LocalTrackInfoTask, executed with the item's URI and the
                // stream-stats listener. Everything else uses the track-info listener.
                if (trackItem.getSource().isLiveStream()) {
                    pendingTrackItem = trackItem;

                    trackInfoTask = new LocalTrackInfoTask(new Audio59696_StreamStatsLoadedListener(this, trackItem));
                    ((LocalTrackInfoTask)trackInfoTask).execute(trackItem.getUri());
                }
                else {
                    pendingTrackItem = trackItem;

                    TrackInfoCallback callback = new Audio59696_TrackInfoLoadedListener(this, trackItem);

                    // Assets are opened from the app's assets, prefixed with the playlist folder
                    // when that folder is non-empty. For example, folder "music" and URI "a.mp3"
                    // open "music/a.mp3".
                    boolean localTrack = trackItem.isAsset();
                    if (localTrack) {
                        trackInfoTask = new AssetTrackInfoTask(callback);
                        try {
                            String filename = trackItem.getUri();
                            String filesDir = playlist != null ? playlist.getFolder() : null;
                            if ((filesDir != null) && !"".equals(filesDir)) {
                                filename = filesDir + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            ((AssetTrackInfoTask)trackInfoTask).execute(afd);
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the info dialog is still shown with
                            // the item's title and description. The switch is posted to the handler
                            // so dialogs are not swapped while one is being prepared.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio59696_ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        // Other tracks are read by FileInfoTask from the item's URI.
                        trackInfoTask = new FileInfoTask(callback);
                        ((FileInfoTask)trackInfoTask).execute(trackItem.getUri());
                    }
                }
            }
            else {
                // With no pending item, a toast says that no track info could be had; posting
                // defers the dialog removal past this prepare call.
                if (handler != null) {
                    handler.post(new Audio59696_TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as having
     * one; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        int type = manager.getPhoneType();
        if (type != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Sets the track at the given position as the ringtone, notification sound or alarm sound by
     * starting SetRingtoneService with the item, the playlist folder and the type. Each failed
     * precondition shows a toast instead: external storage not mounted, no playlist, an invalid
     * index, a live stream, or a ringtone request on a device without a phone radio.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {

                    boolean loadedItem = item.getSource().isLiveStream();

                    if (loadedItem) {
                        String typeString = getRingtoneTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeString = getRingtoneTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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
     * Builds the plain-text share intent. With a track in the service, the text is the
     * listening_to string formatted with the now-playing text, unless that text is the no_track
     * string. A space and the URI follow when the URI may be shared. Without a track, the local
     * current item is described by buildNowPlayingText. An empty result becomes listening_to with
     * the app name.
     */
    private Intent buildShareIntent() {
        String title = "";
        if ((audioService != null) && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                if (!trackTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, trackTitle);
                }
            }

            AudioItem current = audioService.getCurrentItem();
            if ((current != null) && current.isUriShareable()) {
                String link = current.getUri();
                if (title.length() > 0) {
                    title += " ";
                }
                title += link;
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem item = playlist.getCurrentItem();
            title = buildNowPlayingText(item);
        }

        if (title.length() == 0) {
            title = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * Describes an item as listening_to formatted with its title, an optional parenthesised list
     * of the non-empty artist, album and year, and the shareable URI. For example, title "T" and
     * artist "A" with an empty album and year give "T (A)". An item without a title uses its URI
     * alone, or an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.getTitle();
            if ((title == null) || (title.length() == 0)) {
                title = item.getUri();
                if ((title != null) && (title.length() > 0)) {
                    title = item.getUri();
                }
                else {
                    title = "";
                }
            }
            else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                // The link is only appended in the titled branch, separated by a space.
                if (item.isUriShareable()) {
                    String link = item.getUri();
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += link;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Routes the player controls by view id. Each service command is sent as a startService intent
     * with the matching action and does nothing while the service is unbound.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // After handing the playlist to the service, starts the local current index,
                    // or 0 when there is no playlist, with player type 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio59696.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio59696.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local playlist is stepped and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Audio59696.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio59696.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                String toastText = null;
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    playlistMode = Playlist.PlaylistMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(playlistMode, toastText);
            }
            else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Replaces the refresh icon with an indeterminate spinner. If the item does not exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the icon and drops any remembered request.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only while
     * the service plays this playlist; otherwise it is disabled and nothing else changes.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    // A value of -1 means there is no position, so the bar and label fall back to
                    // 0 and "0:00". The duration uses the same rule.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String text = TimeFormatter.format(currentPosition);
                        setCurrentTime(text);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        String text = TimeFormatter.format(trackLength);
                        setTotalTime(text);
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // While playing, the progress poll is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        long delayMillis = 1000L;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags cause a seek, and only while the service still plays this list.
                // The label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.action.LOAD", null, this, Audio59696_PlaylistManager.class);
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59696_playlist.json");
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before SAVE starts, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.action.SAVE", null, this, Audio59696_PlaylistManager.class);
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59696_playlist.json");
        Audio59696_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the playlist manager's results and installs the delivered playlist in the activity,
     * the list and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service uses the playlist is decided before the field is replaced,
                // against the old playlist. A service without a playlist counts as using it.
                boolean serviceUsesPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                        serviceUsesPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio59696_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The stored modes override whatever modes the loaded file carried.
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);

                    attachPlaylist(playlist);

                    ListView listView = getListView();
                    setupList(listView);

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, with the stored modes applied, is saved back.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    refreshPlayerUi();

                    // A service paused on this list restarts the blinking time label.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file falls back to expanding the resources.
                expandPlaylist();
            }
            else if ("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist)) {
                        serviceUsesPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio59696_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(playlistMode);

                    attachPlaylist(playlist);
                    setupList(getListView());

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                hideProgress();
            }
            else if ("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.Priroro.NabilAlAwadi.Audio59696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus. Only
                    // ERROR_EXPANDING has an effect, which is to hide the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, ignoring all of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {

                    final String stateName = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
                    intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    // Playing and Preparing stop the blink and leave the time label visible when
                    // that label exists; Paused starts the blink.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // On stop, the bar and time reset and the title is cleared, unless it is null
                    // or already the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        String stopText = statusText;
                        if ((stopText != null) && !stopText.equals(getString(R.string.no_track))) {
                            stopText = "";
                            setTrackTitle(stopText);
                        }
                        break;
                    }

                    // Rows are redrawn after every state change so that they show the new state.
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTime(text);
                    }
                }
                else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
                    String displayText = nowPlayingText;
                    // Empty text shows the no_track string. While the service is stopped,
                    // non-empty text is blanked when the current title is set and is not no_track.
                    // For example, a stopped player showing "Track A" that receives "Track B"
                    // shows an empty title.
                    if ((displayText == null) || (displayText.length() == 0)) {
                        displayText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    displayText = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(displayText);
                }
                else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    final String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio59696 activity;

        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder and then reconciles playlists. An empty service gets
        // the local list. If the service holds the same playlist, the local field and the adapter
        // adopt the service's instance, so both share one object and one current index.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).getService();
            serviceBound = true;

            refreshPlayerUi();

            boolean isPaused = (audioService.getState() == AudioService.PlaybackState.Paused);
            if (isPaused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // needsInitialSync is true only for a fresh launch (no saved state). The first
                // bind then starts track 0 only when the service is stopped, or paused on a
                // different playlist, and the flag is cleared so a rebind or rotation does
                // not restart playback.
                if (needsInitialSync) {
                    boolean differentPlaylist = !playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                        playTrack(0);
                    }
                    needsInitialSync = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection, the cache service is pointed at this screen's cache file.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).getService();
            cacheBound = true;

            String cachePath = "Audio59696_cache.dat";
            cacheService.selectFile(cachePath);
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Each tick toggles the current-time label. The timer runs while paused and is stopped in the
     * Playing, Preparing and Stopped branches when the label exists, and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the bar and label, and reposts itself every second only
     * while playing, so the loop ends by itself after a pause or stop. A -1 position goes to
     * setProgress, which clamps it to 0, and "0:00" is shown.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long delayMillis = 1000L;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing this
     * playlist, and play otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying && isPlayingPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off image.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (playlistMode) {
            case SEQUENTIAL:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Any value outside the three modes shows the off image.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
            case OFF:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so repeated taps change its text instead of building a new toast each
     * time. Null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and comparisons
     * still see the latest title.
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
     * Background pass that reconciles cache entries with files on disk and with playback state. It
     * returns whether anything changed so that onPostExecute can redraw the rows. The activity
     * field must be set before execute, since doInBackground reads all of its state through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio59696 activity;

        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The file check below runs only when isCachingEnabled is true, and the
                // queued-download step runs only when isAutoDownloadEnabled is true.
                boolean enableStreaming = CachePreferences.isCachingEnabled();
                boolean enableCaching = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist;
                    AudioItem currentItem = null;

                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of the service's item.
                    playingPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int length = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it early.
                    for (int pos = 0; pos < length && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String trackKey = item.getUri();
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(trackKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackKey);
                                if (cacheItem.isCached()) {

                                    // A cached entry is marked not local when its file is absent,
                                    // or when the file was not checked because the flag is off.
                                    boolean fileExists = (enableStreaming &&
                                                          (activity.cacheService != null) && (trackKey != null) && (trackKey.length() > 0)) ?
                                                           (new File(activity.cacheService.getPath(trackKey))).exists() :
                                                            false;

                                    if (!fileExists) {
                                        activity.cacheService.setLocal(trackKey, false);

                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.getState();
                                // Queued items start downloading without autoplay, skipping live
                                // streams and items that cannot be downloaded.
                                if (enableCaching && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        boolean isLiveStream = item.getSource().isLiveStream();
                                        if (!isLiveStream) {
                                            boolean autoplay = false;
                                            activity.cacheService.download(item.getUri(), false, autoplay);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                         (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is reset to STOPPED.
                                    boolean playing = playingPlaylist && isCurrent;
                                    if (!playing) {
                                        activity.cacheService.setStatus(trackKey, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current track's entry becomes STREAMING or PLAYING while playing
                            // and PAUSED when paused. It is left alone when stopped.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackKey, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(trackKey, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(trackKey, CacheItem.CacheState.PAUSED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file check runs.
                    int length = activity.playlist.size();

                    for (int pos = 0; pos < length && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String trackKey = item.getUri();
                            if (activity.cacheService.contains(trackKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackKey);
                                if (cacheItem.isCached()) {
                                    boolean fileExists = (enableStreaming &&
                                                          (activity.cacheService != null) && (trackKey != null) && (trackKey.length() > 0)) ?
                                                          (new File(activity.cacheService.getPath(trackKey))).exists() :
                                                          false;

                                    if (!fileExists) {
                                        activity.cacheService.setLocal(trackKey, false);

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dataChanged);
        }

        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && dataChanged) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }
}
