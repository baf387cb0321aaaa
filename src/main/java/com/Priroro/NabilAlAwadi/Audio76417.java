/*
 * Shows one fixed playlist of audio tracks as a list and drives a bound AudioService for playback,
 * with play, pause, seek, shuffle, repeat, share and per-track context actions. The playlist is
 * either built straight from resource arrays or, when it is expandable, loaded or expanded by
 * Audio76417_PlaylistManager, whose broadcasts arrive at PlaylistManagerReceiver. onStart binds
 * the service and registers three receivers, and onStop undoes both. After binding,
 * onServiceConnected and the receivers keep the activity's playlist, the service's playlist and
 * the on-screen controls in step. Track info is shown through dialog 3, a progress dialog, while a
 * task looks it up, and then dialog 2 shows the result.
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

import com.Priroro.NabilAlAwadi.AudioService.PlaybackState;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistMode;
import com.Priroro.NabilAlAwadi.Playlist.RepeatMode;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;

public class Audio76417 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static, so every instance of this activity shares it; onCreate reads its "list" setting to
     * set up the action bar.
     */
    private static ThemeHelper.ActionBarHelper actionBarHelper = new ThemeHelper.ActionBarHelper();
    private boolean needRefreshAction; // true if a refresh button is needed
    private MenuItem refreshMenuItem; // used to show and hide the progress indicator
    private boolean startProgressWhenReady; // set to true if we want to start the progress indicator before it's created
    /**
     * Flips the current-time label between visible and invisible on each BlinkTimer tick, with
     * blinkVisible holding the state to apply next. The service-connected handler and the Paused
     * broadcast start it; showCurrentTimeView stops it and leaves the label visible, and onStop
     * stops it without touching visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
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
     * Reads the service position once and reposts itself 1000 ms later only while the service is
     * playing, so the chain ends by itself on pause or stop. Because onStop nulls seekBar, a stop
     * also ends the chain. A position of -1 shows 0:00 as the time.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio76417.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * onPrepareDialog uses it to post the track info fallback runnables.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * The three receiver fields are non-null only while registered: onStart creates and registers
     * each one when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Fields for getting track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
     * view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Cached values for dialog 2. onPrepareDialog hides the heading, divider and text of any
     * optional value that is null or empty, and shows a no-title string for an empty title. All of
     * them are written to and read back from the saved instance state.
     */
    String titleText;
    String albumText;
    String artistText;
    String yearText;
    String streamText;
    String trackPath;

    /**
     * Item whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog
     * to start the lookup, and saved with the instance state so that a lookup in progress counts
     * as active after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume, after which it is cleared.
     */
    private Parcelable listState;

    private boolean playlistExpandable = false; // true if the playlist needs to be expanded before use
    private boolean pendingSync = false; // true if the first track should be started once the playlist and service are ready
    private boolean configChanging = false; // is the configuration changing?
    boolean showingTrackInfo = false; // true if we are showing the Track Info dialog

    /**
     * The activity's playlist. It can be null until it is built or loaded, and it can be replaced
     * by the service's own instance when both describe the same playlist, or by the one the
     * playlist manager delivers.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioReceiver;

    private int indexOffset; // added to a list position to get the playlist index

    private SetRingtoneReceiver ringtoneReceiver;

    // Visual elements
    int themeId = -1;
    /**
     * Looked up again on every refreshSeekBar call and set to null in onStop, so each user checks
     * it for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private String statusText; // either "No track" or the current track

    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private AudioService audioService;
    /**
     * serviceBindPending stops onStart from calling bindService a second time before the
     * connection arrives. onStop clears both flags, but only when serviceBound was set by
     * onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * The first four flags gate the context menu entries, both when the menu is built and when an
     * entry is chosen. shareOptionEnabled decides whether the share action stays in the options
     * menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareOptionEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Stops blinking and forces the time label visible; used for the preparing, stopped and
     * playing states. Does nothing until setCurrentTime has found the label.
     */
    private void showCurrentTimeView() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the Playlist on the AudioService.<br />
     * If the service is playing an equivalent playlist, the currently-playing item
     * is looked up on the new Playlist (using <code>indexOf</code>) and made current.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // With no service playlist, the method goes straight to handing the new playlist to
            // the service.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist is equal to the field playlist, index matching is
                // skipped and only the playback state is copied. Both callers pass the field, so
                // newPlaylist is that same object.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service holds a different playlist, so it is left untouched and the
                        // new one is not installed.
                        return;
                    }

                    // Find out which item on the current playlist is playing
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's current index is kept only if its item is the one the
                    // service reports as current. Otherwise the service's item is searched for on
                    // the new playlist, first as the same instance and then by URI, which finds an
                    // item reloaded from a file as a new object with the same URI.
                    if ((currentIndex == -1) || !AudioItem.isSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look for the service's item on the new playlist, first by instance, then by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Sync the playlist state with the service
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Reached when the service had no playlist or after syncing with it; in both cases the
            // service gets the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's ServiceBinder, so the service object is returned and called
            // directly in this process.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            // Runs after audioService is assigned, because refreshSeekBar keeps the bar disabled
            // while there is no service.
            refreshSeekBar();

            // Binding to a paused service resumes the blinking time that onStop stopped.
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the activity playlist with the service playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist wins: the activity and
                // its adapter adopt the service's instance, so both share one object with the
                // service's current index and order. A missing or empty service playlist is
                // replaced by the activity's. A different non-empty one is left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);

                        // Update the list adapter
                        PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Copy the activity playlist to the service
                    audioService.setPlaylist(playlist);

                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }

                // pendingSync is set only on a fresh launch (no saved state). Once the playlist and
                // the service are both available, the first track starts if the service is stopped
                // or paused on another playlist. If the playlist is
                // still null, the flag stays set and updateList() handles it later.
                if (pendingSync) {
                    // Start playing the first track
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Starts track 0 only when the service is stopped, or paused on a different
                    // playlist, so an existing session on this playlist is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingSync = false;
                }
            }
            // The indicators reflect the stored modes whether or not a playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still refers to the old service object.
            serviceBound = false;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so another playlist's progress never moves these controls.
            String action = intent.getAction();

            // Ignore notifications if playlist has changed
            if (isPlaylistPlaying()) {
                if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
                    int playerId = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state) {
                        // A track is loading: show its title and the pause button, and reset the
                        // bar and the time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showCurrentTimeView();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // seekBar may have been set to null by onStop, so it is looked up again
                        // before being reset. The title is cleared unless it already shows the
                        // no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            showCurrentTimeView();
                            if ((statusText != null)
                                    && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // refreshSeekBar also restarts the once-per-second position updater.
                        case Playing:
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            showCurrentTimeView();
                            break;
                        // The seekUpdater chain ends by itself once the service is no longer
                        // playing, so only the blinking needs starting.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws every row after any state change so the rows reflect the new state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
                    // Received from audio service while playing
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Received from audio service
                    String text = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
                    // Null or empty text becomes the no-track string. Non-empty text that arrives
                    // while the service is stopped and the title isn't already the no-track string
                    // is replaced by "", so the title stays blank after a stop.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        // Ignore Now Playing text while stopping
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
                    // A broadcast without a message leaves the title as it was.
                    String message = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Monitor playlist manager events (loaded, not loaded, expanded, error).
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Computed before the playlist field is replaced. It is true when the service has no
            // playlist or holds the same playlist as the current field, meaning the new one should
            // be pushed to it. A true value also means audioService was non-null here, which the
            // later calls on it rely on.
            boolean notify = false;
            if (audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.isSamePlaylist(playlist))) {
                    notify = true;
                }
            }

            String action = intent.getAction();
            if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The modes are read from preferences before the field is replaced and are written
                // onto the loaded playlist, so the stored shuffle and repeat choices override
                // whatever the file held.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio76417_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(shuffleMode);

                    // Set the service playlist
                    applyPlaylistToService(playlist);
                    updateList(getListView());

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the file back out so that we can compare the two later
                    savePlaylist();

                    // applyPlaylistToService leaves a different service playlist alone; this push
                    // only happens when the service had none or held this same playlist.
                    if (notify) {
                        // Tell service that the playlist has changed.
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    // Brings the seek bar up to date with the new playlist and resumes blinking if
                    // the service is paused on it.
                    refreshSeekBar();
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist couldn't be loaded, so expand a new one now.
                expandPlaylist();
            } else if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like the loaded case except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio76417_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(shuffleMode);

                    // Set the service playlist
                    applyPlaylistToService(playlist);
                    updateList(getListView());

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (notify) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                // Runs even when no playlist came back, so the spinner that expandPlaylist started
                // always stops.
                hideProgressIndicator();
            } else if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We can ignore this action
            } else if ("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action, to stop the spinner; valueOf throws for a
                // status name it doesn't know.
                String statusString = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the "now playing" view stub
        ViewStub nowPlayingViewStub = (ViewStub) this.findViewById(R.id.music_controls);
        // Replaces the stub with the music controls layout; if nothing is inflated the stub is
        // hidden.
        if (nowPlayingViewStub != null) {
            nowPlayingViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            nowPlayingViewStub.setInflatedId(View.NO_ID);
            View nowPlayingView = nowPlayingViewStub.inflate();
            if (nowPlayingView == null) {
                nowPlayingViewStub.setVisibility(View.GONE);
            } else {
                // Style the "now playing" text view
                TextView titleView = (TextView) nowPlayingView.findViewById(R.id.track_title);
                if (titleView != null) {
                    // If the color can't be parsed, the title keeps the layout's own color.
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }

            }
        }

        //Add listener to playButton
        if (playButton == null) {
            // The play and pause buttons are cached for updatePlayPauseButtons. These buttons,
            // prev, next and both indicator boxes all send their clicks to onClick.
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        //Add listener to pauseButton
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }
        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        // Resolved once per instance, since the field starts at -1; it also supplies the app name
        // used in share text.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        // Style the action bar
        ActionBar sherlockActionBar = getSupportActionBar();
        if (sherlockActionBar != null) {
            ThemeHelper.setupActionBar(sherlockActionBar, false, actionBarHelper.getSetting(this, "list"));
            ThemeHelper.applyTheme(this, sherlockActionBar, themeId);
        }

        ListView listView = getListView();
        // A long press on a row then opens onCreateContextMenu.
        this.registerForContextMenu(listView);

        // Set the background
        backgroundView = (ImageView) this.findViewById(R.id.background_image);
        if (backgroundView != null) {
            ImageLoader.load(backgroundView, getResources(), R.drawable.audio76417_background_image);
        }

        // True when a lookup or the info dialog was active before recreation; it changes the
        // maxAge passed to loadPlaylist below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {

            // Restore a Get Track Info dialog (if one was active)
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved strings are restored whether or not a dialog was open, because
            // onSaveInstanceState always writes them.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            titleText = savedInstanceState.getString("TrackInfoTitle");
            albumText = savedInstanceState.getString("TrackInfoAlbum");
            artistText = savedInstanceState.getString("TrackInfoArtist");
            yearText = savedInstanceState.getString("TrackInfoYear");
            streamText = savedInstanceState.getString("TrackInfoShoutcast");
            trackPath = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title shown is restored at once, before the service is bound again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner and refresh flags for onCreateOptionsMenu, which runs later.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Only a fresh launch may start the first track automatically, so recreating the activity
        // after a rotation never restarts playback.
        pendingSync = (savedInstanceState == null);

        // Load the playlist
        if (!Audio76417_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already loading or expanding, its broadcast will deliver the
            // playlist, so this branch is skipped.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76417_track_types, R.array.Audio76417_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // only need to show refresh if we have a playlist we can refresh
                // Normally 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead when
                // a track info lookup or dialog is being restored.
                long maxAge = (gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000); // one day
                loadPlaylist(maxAge);
            } else {
                // A playlist that isn't expandable is built straight from the resource arrays and
                // shown at once, without the manager.
                playlist = new Playlist.PlaylistExpander(this)
                        .setFolder("Audio76417/playlist_455231_378700_76417")
                        .setResources(this, R.array.Audio76417_track_files, R.array.Audio76417_track_titles, R.array.Audio76417_track_descriptions, R.array.Audio76417_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateList(listView);
            }
        } else {
            // The playlist manager is already busy with the playlist
            if (savedInstanceState == null) {
                // After recreation these flags were already restored from the bundle, so they are
                // recomputed only on a fresh launch.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio76417_track_types, R.array.Audio76417_track_files);
            }
            // showProgressIndicator only sets a flag if the refresh item doesn't exist yet, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio76417_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsTracker.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
        WindowHelper.apply(this);

        // getRotation gives the display's rotation constant, kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsTracker.onStart(this);

        ActionBar sherlockActionBar = getSupportActionBar();
        ThemeHelper.updateActionBar(sherlockActionBar, themeId);

        // Read on every start, so a changed preference takes effect when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to services
        if (!serviceBound && !serviceBindPending) {
            // Set before bindService so a second onStart before the connection arrives doesn't
            // bind again; PLAYER_TYPE is 0, as in the play button's intent.
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to notifications from the services
        if (audioReceiver == null) {
            // Registered only while this field is null and removed in onStop, so registration and
            // unregistration stay paired across start and stop cycles.
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
            filter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter2);
            }
        }

        // onStop set seekBar to null, so it is looked up again here; with no service yet the bar
        // is only disabled.
        refreshSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded here. The manager's stored status picks the
        // step: EXPANDED runs the expansion again, SAVED reloads the file with a one-day limit
        // (86,400,000 ms), and any other status does nothing.
        if (playlistExpandable) {
            AnalyticsTracker.onRestart();
            PlaylistStatus status = Audio76417_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // one day
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list position
        if (listState != null) {
            // Applied once and then cleared, so later resumes don't jump back to an old scroll
            // position.
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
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

        // Saves the list position, player state and current index to preferences each time the
        // activity leaves the foreground.
        savePlaybackState();
        configChanging = false;

    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is saving or expanding, since an expansion
            // already asks the manager to save its result.
            if (!Audio76417_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Unbinding happens only if the connection arrived; clearing serviceBindPending lets the
        // next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // Unsubscribe the receivers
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

        // Dropping these views makes refreshSeekBar and setTrackTitle look them up again. A null
        // trackTitleView also makes refreshSeekBar re-apply the now-playing text, and a null
        // seekBar ends the seekUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // If there's a progress indicator, hide it now
        hideProgressIndicator();

        // The blinker is started again by onServiceConnected when the service rebinds while paused.
        if (blinker != null) {
            // Stopping here leaves the time label in whatever visibility the last tick set.
            blinker.stop();
        }

        AnalyticsTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        AnalyticsTracker.onDestroy(this);

        super.onDestroy();

        AudioService serviceToRelease = audioService;

        // Cancels any lookup still running and drops the pending item, so neither outlives the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        // Release the background image, if one was loaded.
        if (backgroundView != null) {
            // Clears both the image and the background so the loaded picture is no longer held by
            // the view.
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list position
        listState = this.getListView().onSaveInstanceState();
        // The list state is kept in the field as well, so onResume can still restore it when the
        // activity isn't recreated.
        outState.putParcelable("listState", listState);

        // The framework saves dialog state, but not the pending track info item or the scroll position.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The cached strings are always written, so onCreate restores them even when no dialog was
        // open.
        outState.putString("TrackInfoTitle", titleText);
        outState.putString("TrackInfoAlbum", albumText);
        outState.putString("TrackInfoArtist", artistText);
        outState.putString("TrackInfoYear", yearText);
        outState.putString("TrackInfoShoutcast", streamText);
        outState.putString("TrackInfoDescription", trackPath);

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

    private void expandPlaylist() {

        // Asks the manager service to EXPAND, passing resource ids and a filename in the intent;
        // its PLAYLIST_EXPANDED and ERROR broadcasts are handled by PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio76417_PlaylistManager.class);

        // Expand the playlist and remember it so we can see if it's different after it's loaded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this)
                .setFolder("Audio76417/playlist_455231_378700_76417")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName());
        Playlist playlistToLoad = expander.build();

        if (playlistToLoad != null) {
            // The playlist itself can't go in the intent, so it is handed over through the
            // manager's static setter before the service starts.
            Audio76417_PlaylistManager.setPlaylist(playlistToLoad);

            loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76417_track_files);
            loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76417_track_titles);
            loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76417_track_descriptions);
            loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76417_track_types);
            loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio76417_playlist.json");
            loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // SAVE_AFTER_EXPANDING makes the manager write the result to Audio76417_playlist.json,
            // which the receiver's PLAYLIST_EXPANDED branch does not do itself.
            startService(loadIntent);

            showProgressIndicator();
        } else {
            // If the playlist can't be built, the list still shows the current playlist, which may
            // be null.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(this.getListView());
        }
    }

    private void updateList(ListView listView) {

        if (listView != null) {
            // The adapter is created once; later calls only hand it the current playlist.
            if (getListAdapter() == null) {
                // Create the new adapter
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio76417);
                setListAdapter(adapter);
            } else {
                // Update the adapter
                PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the last list position, if there was one
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            // Restores the first visible row and its pixel offset saved by savePlaybackState; with
            // nothing stored, 0 and 0 scroll to the top.
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(pos, top);
            }

            // On a fresh launch this starts the first track only when the service is stopped
            // or is paused on another playlist. pendingSync is cleared once the check has run with
            // both present.
            if (pendingSync) {
                // Start the first track if the service is stopped, or paused on another playlist
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingSync = false;
                }
            }
        }
    }

    private void playTrack(int position) {

        //Set the currentIndex in the playlist
        if (playlist != null) {
            // Sets the index before the playlist is copied to the service, so the service receives
            // it with this track current.
            playlist.setCurrentIndex(position);
        }

        // getListAdapter() must not be null here, because getItem is called on it directly; the
        // item itself is only used to skip playback when it is null.
        AudioItem item = ((AudioItem) getListAdapter().getItem(position));
        if (item != null) {

            if (audioService != null) {
                // Copy the activity playlist to the service
                audioService.setPlaylist(playlist);

                audioService.updatePlaylist();
                audioService.setAutoPlay(false);

                // The service's own play action, with TRACK_INDEX naming the track to play; it
                // needs a bound service, so nothing happens without one.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing the cached title view makes the next refreshSeekBar show the new
                // now-playing text.
                trackTitleView = null;
                // If the service was released meanwhile, the same intent is used to bind again;
                // otherwise the seek bar is refreshed now.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }

        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Adds indexOffset to turn a list position into a playlist index; negative results are
        // ignored.
        int actualPosition = position + indexOffset;
        if (actualPosition >= 0) {
            playTrack(actualPosition);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores it as
     * REPEAT_MODE in the shared preferences that getRepeatMode reads first. commit writes the
     * value before the method returns. Null or empty toast text shows nothing.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newRepeatMode);
        }
        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newRepeatMode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reshuffles the activity's playlist at once; turning it off only changes
     * the mode. The new mode is stored as PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(PlaylistMode newShuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.setPlaylistMode(newShuffleMode);
            if (newShuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // With a bound service, its playlist gets the same mode.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(newShuffleMode);
            if (newShuffleMode == PlaylistMode.SHUFFLE) {
                // Shuffle the service playlist unless it matches ours
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    // The service playlist is reshuffled only when it doesn't already have the
                    // same order as the activity's, so two playlists that match in order aren't
                    // shuffled a second time.
                    servicePlaylist.shuffle();
                }
            }
        }
        // The rows show the playlist's new order
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        // Redraws the rows in the playlist's new order.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newShuffleMode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Stored preferences win: when nothing is stored, the default "OFF" makes valueOf return OFF.
     * The playlist and service fallbacks run only if getSharedPreferences returned null. valueOf
     * throws if the stored text is not a RepeatMode name.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        // Look for the mode in the preferences
        SharedPreferences prefs = this.getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // If that didn't pan out, return the playlist's repeat mode...
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default and as the last fallback.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;

        // Look for the mode in the preferences
        SharedPreferences prefs = this.getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        // If that didn't pan out, return the playlist's playlist mode...
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its top offset. For example, row 12 scrolled up by 30 px
     * stores listIndex 12 and listTop -30, which updateList passes to setSelectionFromTop. With a
     * playlist, it also stores the player state name and current index.
     */
    private void savePlaybackState() {
        // Save the list position
        int listIndex = getListView().getFirstVisiblePosition();

        // Find the offset of the 0th item in the list
        View v = getListView().getChildAt(0);
        int listTop = (v == null ? 0 : v.getTop());

        // Save the preferences
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate main menu
        MenuInflater menuInflater = getSupportMenuInflater();
        // The list menu is inflated first, then the default menu is appended below it.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set share options
        if (shareOptionEnabled) {
            // Locate MenuItem with ShareActionProvider
            MenuItem item = menu.findItem(R.id.share);
            // The share intent is built once here; selecting the share item builds a fresh one in
            // onOptionsItemSelected.
            if (item != null) {
                // Fetch and store ShareActionProvider
                ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            // Remove the sharing icon
            menu.removeItem(R.id.share);
        }

        // Now add the default items (including Refresh)
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept so the spinner can be attached to it, and a start requested
        // earlier through startProgressWhenReady happens now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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
        // Each time the menu opens, the submenu entry that matches the stored mode is checked; a
        // shuffle mode not listed falls to "on" and a repeat mode not listed to "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                PlaylistMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        subItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                    case SHUFFLE:
                        subItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                    case OFF:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The shuffle cases leave handled false, so ThemeHelper and the superclass also see those
        // items.
        switch (item.getItemId()) {
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop the audio service
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the theme
                // and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                // This toast is shown whether or not a playlist exists.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Now let the theme have a go
        return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying() {
        // True only with a bound service whose playlist isSamePlaylist as the activity's; this
        // gates the broadcast handling, seeking, play/pause display and the prev/next routing.
        return (audioService != null ? (playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false) : false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the list position, which onContextItemSelected turns back
        // into a playlist index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + indexOffset;
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only for an item that exists; the sound and share entries
                // are added for any valid index.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasPhone(), since a device with no phone can't use a
            // ringtone.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        // The item id is the list position set in onCreateContextMenu; -1 goes straight to the
        // superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            int playlistIndex = position + indexOffset;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Group ids this menu didn't add are passed to the superclass.
                default:
                    return super.onContextItemSelected(menuItem);
                case 1: // set ringtone
                    if (ringtoneMenuEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2: // set notification sound
                    if (notificationMenuEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3: // set alarm sound
                    if (alarmMenuEnabled) {
                        setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4: // share track
                    if (shareTrackEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(playlistIndex);
                            if (item != null) {
                                String description = describeTrack(item);
                                // An empty description falls back to "listening to" with the app
                                // name.
                                if (description.length() == 0) {
                                    String appName = ThemeHelper.getAppName(this, themeId);
                                    description = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6: // get track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            boolean showing = item.getSource().isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to start the lookup.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog, 3 the progress dialog shown during a lookup, and 0 comes
        // from DialogFactory.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog by the button or by cancelling clears the flag, so it
                        // isn't restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task is running. removeDialog(3) discards the dialog
                        // so the next lookup creates a new one and runs onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            case 0:
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time dialog 2 is shown, but fills it only while showingTrackInfo is set. Each
        // optional field hides its heading, divider and text when the cached value is null or
        // empty.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Update the track info from cached data
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((titleText == null) || (titleText.length() == 0)) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(titleText);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((artistText != null) && (artistText.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(artistText);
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
                if ((albumText != null) && (albumText.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(albumText);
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
                if ((yearText != null) && (yearText.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(yearText);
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
                if ((streamText != null) && (streamText.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(streamText);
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
                if ((trackPath != null) && (trackPath.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackPath);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so it runs after the dialog's layout pass, when the scroll
                            // view knows its content height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            // Showing dialog 3 starts the lookup. The item's kind picks the task: a live stream,
            // an asset packaged with the app, or a file.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    // Look up the metadata of a live stream
                    pendingTrackInfoItem = item;
                    // Live streams get their own listener and are looked up by URI.
                    LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio76417_StreamStatsLoadedListener(this, item));
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    // Look up the metadata of an asset or a file
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio76417_TrackInfoLoadedListener(this, item);
                    // Assets go to the task as an open AssetFileDescriptor, opened from a path
                    // inside the playlist folder.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Uri is relative to the playlist folder
                            String itemFilename = item.getUri();
                            // Asset URIs are relative to the playlist folder. For example, folder
                            // "Audio76417/playlist_455231_378700_76417" and URI "a.mp3" give
                            // "Audio76417/playlist_455231_378700_76417/a.mp3". An empty or null
                            // folder uses the URI alone.
                            String folder = (playlist != null ? playlist.getFolder() : "Audio76417/playlist_455231_378700_76417");
                            if ((folder != null) && !"".equals(folder)) {
                                itemFilename = folder + "/" + itemFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemFilename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // If the asset can't be opened, the lookup is abandoned and the
                            // runnable is posted to the handler, so it runs after onPrepareDialog
                            // returns.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio76417_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Anything else is treated as a file and looked up by URI.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else if (handler != null) {
                // No pending item, for example after recreation lost it, posts the error runnable
                // instead of starting a task.
                handler.post(new Audio76417_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means there is
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true : false);
    }

    private void setAsSound(int index, int ringtoneType) {
        // Requires mounted external storage, a playlist and a valid index. Live streams, and
        // ringtones on a device with no phone, are refused with a toast; otherwise
        // SetRingtoneService receives the item, its folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Look up the track
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        // Toast message saying that we can't set a live stream
                        String type = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Toast message saying that we have no phone
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Call the SetRingtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Toast message saying that we can't write to external storage
            String type = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String typeName;
        // Maps the three RingtoneManager types to display names; callers here only pass those
        // three, and any other value throws.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    private Intent createShareIntent() {
        String shareText = "";
        // Prefers the service's track: the now-playing text (unless it is empty or the no-track
        // string) wrapped in listening_to, plus the URI when it is shareable. With no service
        // track, the playlist's current item is described instead.
        if ((audioService != null) ? audioService.hasTrack() : false) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.isUriShareable()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                // There is a current item on the playlist
                AudioItem item = playlist.getCurrentItem();
                shareText = describeTrack(item);
            }
        }

        // With nothing to describe, the text is "listening to" the app's name.
        if (shareText.length() == 0) {
            // Nothing to describe, so just say we're listening to the app.
            String appName = ThemeHelper.getAppName(this, themeId);
            shareText = getString(R.string.listening_to, appName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    private String describeTrack(AudioItem item) {
        // Build a string that describes the track
        String name = "";
        String shareText = "";
        // For example, title "T", artist "A", no album and year "2000" give "T (A, 2000)", and a
        // shareable URI "u" makes it "T (A, 2000) u". With no title the URI alone is used. The
        // result is always wrapped in listening_to, even when it is empty.
        if (item != null) {
            name = item.getTitle();
            if ((name != null) && (name.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    shareText = name + " (";
                    if (haveArtist) {
                        shareText += artist;
                        if (haveAlbum) {
                            shareText += ", " + album;
                        }
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        shareText += album;
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else if (haveYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    // Only name
                    shareText = name;
                }

                if (item.isUriShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.getUri();
                }
            } else {
                name = item.getUri();
                if ((name != null) && (name.length() > 0)) {
                    shareText = item.getUri();
                } else {
                    // Nothing available
                    shareText = "";
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play copies the playlist to the service and starts its current index, or 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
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
                // Prev and next go through the service only when it plays this playlist; otherwise
                // they move the local playlist's current track and redraw the rows, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast confirming the new
                // mode.
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Each tap moves repeat one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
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

    /*
     * Utility methods
     */

    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with an indeterminate progress view.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // If the refresh action isn't available yet, set a flag that tells onCreateOptionsMenu() to start
            // the progress indicator when the action becomes available.
            startProgressWhenReady = true;
        }
    }

    private void hideProgressIndicator() {
        // Restores the refresh icon and also cancels any start still waiting for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void refreshSeekBar() {
        // The view is looked up again on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this activity's playlist; otherwise
            // it stays disabled and shows nothing from the service.
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration, so progress and position use the same
                    // units that TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position is known and shows as 0:00, as does a duration of -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second updater only while playing; seekUpdater keeps
                    // reposting itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek, and only on this playlist; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // maxAge is passed in milliseconds; callers here use one day or 0.
        Intent loadIntent = new Intent("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.action.LOAD", null, this, Audio76417_PlaylistManager.class);
        loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio76417_playlist.json");
        loadIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Priroro.NabilAlAwadi.Audio76417.PlaylistManager.action.SAVE", null, this, Audio76417_PlaylistManager.class);
        saveIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio76417_playlist.json");
        // The playlist is handed over through the manager's static setter before the SAVE action
        // starts, because only the filename travels in the intent.
        Audio76417_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service holds this playlist; otherwise play shows.
        // One of the two buttons is visible and the other gone.
        boolean enable = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));

                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /** Show a short toast message, reusing the same toast */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One toast is reused, so a new message replaces the text on screen instead of queuing
            // another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Set the track total time display */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /** Set the track current time display */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /** Set the track title display */
    private void setTrackTitle(String title) {
        // statusText is updated even if the view isn't found, so onSaveInstanceState and the
        // broadcast checks still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

}
