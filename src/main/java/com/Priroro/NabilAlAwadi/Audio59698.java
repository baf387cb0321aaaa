/*
 * Shows one bundled audio playlist as a list and acts as the remote control for the bound
 * AudioService: it forwards play, pause, stop, skip, seek, shuffle and repeat choices to the
 * service and repaints the controls from the service's broadcasts. onCreate inflates the controls
 * and gets a playlist in one of two ways: it builds it directly from resource arrays, or it asks
 * Audio59698_PlaylistManager to load or expand it, after which PlaylistManagerReceiver swaps the
 * result in. onStart binds the service and registers three receivers, and onStop unregisters them
 * and unbinds. Shuffle and repeat modes are kept by enum name in a private preferences file and
 * pushed into both the local playlist and the service's playlist.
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

public class Audio59698 extends SherlockListActivity implements
    View.OnClickListener
{
    /**
     * -1 means no theme has been resolved yet. onCreate fills it once from ThemeHelper, and later
     * code passes it to action bar styling and to the app-name lookup used in share text.
     */
    int themeResId = -1;
	/**
	 * onStart overwrites this from PodcastPreferences every time, so STREAM only holds before the
	 * first start.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	/**
	 * Playlist shown in the list. It is replaced wholesale when the playlist manager reports a
	 * load or expansion, or when the bound service already holds the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Set in playerConnection.onServiceConnected and cleared in onDestroy. The bind completes
	 * asynchronously after onStart, which is why nearly every handler checks this for null before
	 * use.
	 */
	private AudioService audioService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
	private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused so that rapid taps on the shuffle or repeat box replace the visible text
     * instead of queueing a new toast per tap.
     */
    private Toast statusToast = null;
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
	/**
	 * serviceBound is true from the connected callback until unbind or disconnect. bindPending is
	 * set before bindService and stops onStart or playTrack from issuing a second bind while one
	 * is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set true when the framework asks to retain state across a configuration change, and cleared
	 * again in every onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True when the track resources call for expansion through the playlist manager. It is saved
	 * in the instance bundle and gates both saving the playlist in onStop and reloading it in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by onCreateOptionsMenu to decide whether the refresh item stays in the menu or is
	 * removed.
	 */
	private boolean needRefreshAction;
	/**
	 * True only on a fresh launch with no saved bundle. Whichever of bindList or
	 * onServiceConnected first sees both a playlist and a service may start track 0, and it then
	 * clears the flag so later binds leave playback alone.
	 */
	private boolean needsInitialSync;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * shows the spinner once refreshMenuItem is found, and the flag survives recreation through
     * the bundle.
     */
    private boolean progressPending;
    private CacheTask cacheBinding;
    /**
     * Added to each list position to form a playlist index, both for row clicks and for context
     * menu items.
     */
    private int listOffset;
    /**
     * List scroll state captured in onSaveInstanceState or read back in onRestoreInstanceState.
     * onResume applies it once and then nulls it, so a later plain resume does not jump back.
     */
    private Parcelable listState;
	/**
	 * Flipped on each blinker tick: true means the next tick shows the current-time view, false
	 * means it hides it.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity on the main thread, so the track info runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with the no_track string when the player stops.
	 */
	private String statusText;
	private int rotation = -1;
    /**
     * True while the track info dialog should be showing. The dialog's OK button and its cancel
     * both clear it, and onPrepareDialog only fills the fields while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. When it is non-null in the saved bundle, onCreate treats
     * the new instance as still fetching, which forces a zero max age on the playlist load.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Track info values shown by the track info dialog. Any that are null or empty hide their
     * heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog. It is saved on recreation and reapplied after layout
	 * so the description reopens where the user left it.
	 */
	int trackInfoScrollY;
    private View trackInfoView;
	private ImageView backgroundImage;
	
	private static boolean enabledFlag = true;
    /**
     * Shared by every instance because it is static. It supplies the "list" setting used when the
     * action bar is set up.
     */
    private static ThemeHelper.ActionBarHelper themeHelper = new ThemeHelper.ActionBarHelper();
	
	/**
	 * Private preferences file and keys for the shuffle and repeat modes, stored as enum names and
	 * parsed back with valueOf in getShuffleMode and getRepeatMode.
	 */
	static final String PREFS_FILENAME = "com.Priroro.NabilAlAwadi.AudioActivity";
	static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	
    /**
     * Extra keys sent to the playlist manager with LOAD, SAVE and EXPAND requests: the JSON file
     * name and, for LOAD, the maximum age in milliseconds.
     */
    final static String FILENAME_EXTRA = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME";
    final static String MAX_AGE_MILLISECS_EXTRA = "com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Dialog ids.
    private static final int HELP_DIALOG = 0;
    /**
     * Ids passed to showDialog. Preparing TRACK_INFO_PROGRESS_DIALOG starts the info fetch, and
     * TRACK_INFO_DIALOG shows the fetched fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups.
    private static final int AUDIO_CTX_MENU_RINGTONE = 1;
    /**
     * The group id of a context item selects the action, and the item id carries the list
     * position, which onContextItemSelected turns back into a playlist index.
     */
    private static final int AUDIO_CTX_MENU_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CTX_MENU_ALARM_SOUND = 3;
    private static final int AUDIO_CTX_MENU_SHARE = 4;
    private static final int AUDIO_CTX_MENU_TRACK_INFO = 6;
    private static final int AUDIO_CTX_MENU_CACHE_ADD = 11;
    private static final int AUDIO_CTX_MENU_CACHE_DOWNLOAD = 12;
    private static final int AUDIO_CTX_MENU_CACHE_PRIORITIZE = 13;
    private static final int AUDIO_CTX_MENU_PLAY_SINGLE_TRACK = 14;
    private static final int AUDIO_CTX_MENU_PLAY_QUEUE_TRACK = 15;
    private static final int AUDIO_CTX_MENU_PAUSE = 16;
    private static final int AUDIO_CTX_MENU_STOP = 17;
    private static final int AUDIO_CTX_MENU_RESTART = 18;
    private static final int AUDIO_CTX_MENU_CACHE_REMOVE = 19;
	
	/**
	 * Builds the controls and restores saved UI state, then picks a playlist path. It either waits
	 * on a load the manager already has under way, asks the manager to load a saved copy of an
	 * expandable playlist, or builds the playlist directly from resource arrays and binds the list
	 * at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(com.Priroro.NabilAlAwadi.R.layout.audio_list);
		
		// Inflate the player controls.
		final ViewStub playerStub = (ViewStub) findViewById(com.Priroro.NabilAlAwadi.R.id.music_controls);
		// The stub may be missing from the layout. Every control lookup below tolerates null for
		// that reason.
		if ( playerStub != null ) {
			playerStub.setLayoutResource(com.Priroro.NabilAlAwadi.R.layout.music_controls);
			// An inflated id of View.NO_ID keeps the inflated layout's own id, so the control ids are
			// found with findViewById below.
			playerStub.setInflatedId(View.NO_ID);
			final View playerControls = playerStub.inflate();
			if ( playerControls != null ) {
			    final TextView titleView = (TextView) playerControls.findViewById(com.Priroro.NabilAlAwadi.R.id.track_title);
			    if ( titleView != null ) {
    	            try {
    	                // If parsing throws IllegalArgumentException, the empty catch leaves the
    	                // title with its layout color.
    	                titleView.setTextColor(ColorParser.parse("#bebebe"));
    	            }
    	            catch ( IllegalArgumentException e ) {
    	            }
			    }
			}
			else {
				// Treats as if the stub is missing.
				playerStub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are kept in fields because updatePlayButtons later swaps
		// their visibility. The other controls only need a click listener, so they stay local.
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(com.Priroro.NabilAlAwadi.R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(com.Priroro.NabilAlAwadi.R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton skipPrevButton = (ImageButton) findViewById(com.Priroro.NabilAlAwadi.R.id.prev);
		if ( skipPrevButton != null ) {
			skipPrevButton.setOnClickListener(this);
		}
		final ImageButton skipNextButton = (ImageButton) findViewById(com.Priroro.NabilAlAwadi.R.id.next);
		if ( skipNextButton != null ) {
			skipNextButton.setOnClickListener(this);
		}
		final View shuffleIndicatorBox = findViewById(com.Priroro.NabilAlAwadi.R.id.indicator_shuffle_box);
		if ( shuffleIndicatorBox != null ) {
			shuffleIndicatorBox.setOnClickListener(this);
		}
		final View repeatIndicatorBox = findViewById(com.Priroro.NabilAlAwadi.R.id.indicator_repeat_box);
		if ( repeatIndicatorBox != null ) {
			repeatIndicatorBox.setOnClickListener(this);
		}

		// See if there is a theme preference.
		if (themeResId == -1) {
        	themeResId = ThemeHelper.getThemeId((Context) this);
        }
		
		// Set up the custom action bar.
		ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
        	ThemeHelper.setupActionBar(actionbar, false, themeHelper.getSetting(this, "list"));
        	ThemeHelper.applyTheme(this, actionbar, themeResId);
        }
		
		// Register the context menu for the list view.        
		ListView lv = getListView();
		// Long presses on rows build their menus in onCreateContextMenu.
		registerForContextMenu(lv);
		
        // Load the background image.
		backgroundImage = (ImageView) findViewById(com.Priroro.NabilAlAwadi.R.id.background_image);
		if ( backgroundImage != null ) {
	        ImageLoader.load(backgroundImage, getResources(), com.Priroro.NabilAlAwadi.R.drawable.audio59698_background_image);
		}

	    
	    // Check the saved state, if there is any.
		boolean gettingTrackInfo = false;
		if ( savedInstanceState != null ) {
			
			// Check the track info.
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        // A saved pending item means an info fetch was cut off by recreation. gettingTrackInfo
	        // records this so the playlist load below asks for a zero max age.
	        pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if ( pendingTrackInfoItem != null ) {
	            gettingTrackInfo = true;
	        }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        
	        // Preserve the status text.
	        statusText = savedInstanceState.getString("StatusText");
	        // Restoring through setTrackTitle puts the text back into both statusText and the
	        // title view.
	        if ( statusText != null ) {
	            setTrackTitle(statusText);
	        }

	        
	        // Restore the refresh flags.
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        // These flags must be restored before the options menu is created, because
	        // onCreateOptionsMenu reads needRefreshAction and progressPending.
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// True only without a saved bundle, so a rotation never auto-starts track 0.
		needsInitialSync = savedInstanceState == null ? true : false;		
		
		// Fetch the playlist to be expanded, if necessary or permitted.
		if ( Audio59698_PlaylistManager.isLoadingOrExpanding(this) == false ) {
	        // Reached only when the manager is not already loading or expanding; otherwise a
	        // result broadcast is already coming and only the spinner is restored below. Here
	        // expandability is recomputed from the track-type and track-file arrays.
	        playlistExpandable = Playlist.isExpandable(this, com.Priroro.NabilAlAwadi.R.array.Audio59698_track_types,
	                                       com.Priroro.NabilAlAwadi.R.array.Audio59698_track_files);
            // Check if we need to expand the playlist.
            if ( playlistExpandable == true ) {
                
                // Show the refresh action.
                needRefreshAction = true;
                // The max age is 0 while the info dialog is shown or being fetched. Otherwise it
                // is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The manager receives it through
                // MAX_AGE_MILLISECS_EXTRA.
                long maxAgeMillisecs;
                if ( showingTrackInfo == true || gettingTrackInfo == true ) {
                    maxAgeMillisecs = 0;
                }
                else {
                    maxAgeMillisecs = 24 * 60 * 60 * 1000;
                }
                // The load result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver. The list is not bound until then.
                loadPlaylist(maxAgeMillisecs);
            }
            else {
    	        // Get a playlist expander.
    	        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
    	                this).setFolder("Audio59698/playlist_455231_378700_59698");
                
                // Use the expander to expand the playlist.
                playlist = expander.setResources(this,
                                            com.Priroro.NabilAlAwadi.R.array.Audio59698_track_files,
                                            com.Priroro.NabilAlAwadi.R.array.Audio59698_track_titles,
                                            com.Priroro.NabilAlAwadi.R.array.Audio59698_track_descriptions,
                                            com.Priroro.NabilAlAwadi.R.array.Audio59698_track_types)
                             .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                             .setPlaylistMode(getShuffleMode())
                             .setRepeatMode(getRepeatMode())
                             .setOwner(getClass().getName())
                             .build();
    				
    			// Set up the list and update the player UI.
    			bindList(lv);
            }
		}
		else {
		    // Check if the playlist is expandable.
            if ( savedInstanceState == null ) {
                // After recreation the bundle has already restored playlistExpandable and
                // needRefreshAction, so they are recomputed only on a fresh launch.
                playlistExpandable = Playlist.isExpandable(this, com.Priroro.NabilAlAwadi.R.array.Audio59698_track_types, com.Priroro.NabilAlAwadi.R.array.Audio59698_track_files);
                needRefreshAction = playlistExpandable;
            }
		    // Shows the spinner, or marks it pending until the menu exists, while an expansion
		    // started earlier is still running.
		    if ( Audio59698_PlaylistManager.isExpanding(this) ) {
		        showRefreshing();		        
		    }
	    }

		// Volume is controlled by streams.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Analytics gets the content layout, presumably to host its own views; it is called after
		// the list and controls are set up.
		AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(com.Priroro.NabilAlAwadi.R.id.contentLayout));
		WindowHelper.apply(this);

		// Record the display rotation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}
	}
	
	/**
	 * Binds the player service and registers the receivers each time the activity becomes visible;
	 * onStop undoes both.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		AnalyticsTracker.onStart(this);
        
		// Update the action bar in case the theme changed.
        ActionBar actionbar = getSupportActionBar();
        // Rerun on every start so a theme change made elsewhere shows when the user returns.
        ThemeHelper.updateActionBar(actionbar, themeResId);
		
		// Initialize the stream type.
		sourceType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Both flags are checked so that a restart while still bound, or while a bind is pending,
		// does not bind twice. BIND_AUTO_CREATE creates the service if it is not running, and the
		// intent carries player type 0.
		if (serviceBound == false && bindPending == false) {
			
			// Attempt to bind to the existing service.
			bindPending = true;
			Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Initialize the receiver for playback status messages.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop nulls the field
			// after unregistering. Each start/stop pair therefore registers and unregisters
			// exactly once. The seek bar update at the end only disables the bar if the service
			// has not connected yet.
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

		// Register the receiver for ringtones.
        if ( ringtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        // Register the receiver for playlist manager notifications.
        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
		
		// Update the progress bar.
		updateSeekBar();
	}

	
	/**
	 * Runs only when returning from a stop, before onStart. It refreshes an expandable playlist
	 * according to the manager's stored status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Start loading a new playlist.
		if ( playlistExpandable == true ) {
		    // An EXPANDED status reruns expansion. A SAVED status reloads the saved copy if it is
		    // no older than 86,400,000 ms (one day). Any other status does nothing.
		    AnalyticsTracker.onRestart();
		    PlaylistStatus status = Audio59698_PlaylistManager.getStatus(this);
		    if ( status == PlaylistStatus.EXPANDED ) {
	            expandPlaylist();
		    }
		    else if ( status == PlaylistStatus.SAVED ) {
		        long maxAgeMillisecs = 24 * 60 * 60 * 1000;
		        loadPlaylist(maxAgeMillisecs);
		    }
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore the list view position and selection.
        if ( listState != null ) {
            // Applied only after the adapter holds data, so the restored position lands on real
            // rows; nulling the field makes it a one-shot restore.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
	    
	    // Mark the resume.
	    AnalyticsTracker.onResume(this);
	}
	
    
	@Override
	public void onBackPressed() {
		AnalyticsTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	
	/**
	 * Saves the scroll position and current track on every pause so bindList can scroll back after
	 * recreation or a reload.
	 */
	@Override
	protected void onPause() {
		AnalyticsTracker.onPause(this);
		super.onPause();
		savePosition();
		retainingConfig = false;
	}
	
	
	@Override
	protected void onUserLeaveHint() {
		if ( audioService != null ) {
		}
	}
	
	
	/**
	 * Releases everything onStart acquired, in the same order, and queues a playlist save for
	 * expandable playlists.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist.
		if ( playlistExpandable && Audio59698_PlaylistManager.isSavingOrExpanding(this) == false ) {
			// The save is skipped while the manager reports it is already saving or expanding.
			savePlaylist();
		}
		
		// A running cache sync is cancelled; its loop checks isCancelled between tracks, and
		// onPostExecute does not run after cancellation.
		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags so the next onStart binds afresh. audioService itself is
		// kept until onDestroy.
		if (serviceBound == true) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if ( ringtoneReceiver != null ) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if ( playlistManagerReceiver != null ) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		
		// Clear the view references.
		titleView = null;
		// Dropping these references makes setTrackTitle and updateSeekBar look the views up again
		// after the next start.
		progressBar = null;
		
		// Clear the refresh display.
		hideRefreshing();
		
		// Mark the stop.
		AnalyticsTracker.onStop(this);
	}
	
	
    /**
     * Stops the blinker, cancels any info fetch and drops references to the service and the
     * background image so nothing outlives the screen.
     */
    @Override
    protected void onDestroy() {
	    AnalyticsTracker.onDestroy(this);
        super.onDestroy();
        // A blinker left running for a paused service would tick on after the screen is gone.
        blinker.stop();

        AudioService localBinding = audioService;
        
        // Cancel tasks.
        if ( trackInfoTask != null ) {
            // cancel(true) also interrupts the background thread. Nulling the field keeps the
            // progress dialog's cancel listener from acting on a finished task.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        // Trash the track info item.
        pendingTrackInfoItem = null;
        
        // Clear the reference.
        audioService = null;
        
        // Clearing both drawables before dropping the view releases the background bitmap along
        // with the activity.
        if ( backgroundImage != null ) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
	
	
	/**
	 * Only flags that a configuration change is under way; the retained object is whatever the
	 * superclass returns.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	

    /**
     * The keys written here match the ones onCreate reads back, so renaming either side breaks
     * restoration.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // listState is also kept in the field, so if the activity resumes without being recreated,
        // onResume restores this same state.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Save the track info dialog state
        if ( pendingTrackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is only captured while it is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if ( showingTrackInfo == true && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.scrollview);
            if ( scrollView != null ) {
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
        
        // Save the refresh flags.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs after onStart and before onResume, so the list state read here is applied in onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Overwrites any listState kept by onSaveInstanceState with the copy from the bundle.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    
    
    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * to Audio59698_playlist.json. PLAYLIST_EXPANDED later delivers the result to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59698_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander gets the folder and the stored modes but no resource arrays. The arrays
        // travel in the intent extras for the manager to use.
        final Playlist newPlaylist = expander.setFolder("Audio59698/playlist_455231_378700_59698")
                           .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                           .setPlaylistMode(getShuffleMode())
                           .setRepeatMode(getRepeatMode())
                           .setOwner(getClass().getName())
                           .build();
        if ( newPlaylist != null ) {
            // The shell is published through the manager's static holder before startService, so
            // the service finds it when it handles EXPAND.
            Audio59698_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", com.Priroro.NabilAlAwadi.R.array.Audio59698_track_files);
    		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", com.Priroro.NabilAlAwadi.R.array.Audio59698_track_titles);
    		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.Priroro.NabilAlAwadi.R.array.Audio59698_track_descriptions);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.Priroro.NabilAlAwadi.R.array.Audio59698_track_types);
            intent.putExtra(FILENAME_EXTRA, "Audio59698_playlist.json");
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshing();
        }
        else {
            // If no playlist could be built, the user is told, and the list is bound with whatever
            // playlist the field already holds.
            Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindList(getListView());
        }        
    }
	
	
	/**
	 * Creates the adapter on first use, otherwise points the existing adapter at the current
	 * playlist. It then scrolls to the saved position and may start playback on a fresh launch.
	 */
	private void bindList(final ListView lv) {
		if ( lv != null ) {
		    // The cast in the else branch assumes any adapter already set came from this method.
		    if ( getListAdapter() == null ) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, com.Priroro.NabilAlAwadi.R.layout.audio_list_row_audio59698);
                setListAdapter(adapter);
            }
		    else {
		        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		        if ( adapter != null ) {
		            adapter.setPlaylist(playlist);
		        }
		    }
	        
	        // Load the stored list position and scroll to it.
	        final SharedPreferences store = getPreferences(MODE_PRIVATE);
	        // Positions are read from the activity's own preferences, written by savePosition. The
	        // defaults 0 and 0 scroll to the top when nothing was saved.
	        if ( store != null ) {
	            int listIndex = store.getInt("listIndex", 0);
	            int listTop = store.getInt("listTop", 0);
	            getListView().setSelectionFromTop(listIndex, listTop);
	        }
	        
	        // Start the first track if the player is idle or paused on another playlist.
	        if ( needsInitialSync == true && playlist != null && audioService != null ) {
		        final Playlist curPlaylist = audioService.getPlaylist();
	            final boolean curIsPlaylist = playlist.isSamePlaylist(curPlaylist);
		        // If the service is stopped, track 0 starts. If it is paused on this same
		        // playlist, it stays paused. If it is paused on another playlist, track 0 starts.
		        // If it is playing, nothing changes.
		        if ( audioService.isStopped() || ( audioService.isPaused() && !curIsPlaylist ) ) {
		            playTrack(0);
		        }
		        needsInitialSync = false;
	        }
		}
	}
	
	
	/**
	 * Marks the index current in the local playlist, hands the playlist to the service and starts
	 * it with TRACK_INDEX. If the service is not bound yet, it also binds with the same intent.
	 */
	private void playTrack(int trackIndex) {
	    if ( playlist != null ) {
	        playlist.setCurrentIndex(trackIndex);
	    }
        // The index is set on the playlist before this lookup. Only a null item or a null service
        // stops the start.
        final AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            
            // Start the service with the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Clearing titleView makes updateSeekBar refresh the title from the service's
            // now-playing text, because it only sets the title when titleView is null.
            titleView = null;
            if ( serviceBound == false ) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
	}
	
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // With listOffset 0, row 3 plays playlist index 3. Negative results are ignored.
        final int trackIndex = listOffset+position;
        if ( trackIndex >= 0 ) {
	        playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }
    
    
    /**
     * Applies the mode to the service and the local playlist, repaints the indicator, stores the
     * enum name and toasts if asked. A null or empty displayMsg, as the menu handlers pass, skips
     * the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String displayMsg) {
    	
        // Save the repeat mode.
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
        	playlist.setRepeatMode(repeatMode);
        }
        
        // Update the repeat indicator.
        updateRepeatIndicator(repeatMode);
		
        // Poke the repeat mode into the shared preferences.
		SharedPreferences appPrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEdit = appPrefs.edit();
			if (prefsEdit != null) {
				// commit writes synchronously, so a getRepeatMode call right after, such as from
				// onPrepareOptionsMenu, sees the new value.
				prefsEdit.putString(REPEAT_MODE_PREF, repeatMode.name());
				prefsEdit.commit();
			}
		}

		// Notify the user.
    	if ( displayMsg != null && displayMsg.length() > 0 ) {
        	showToast(displayMsg);
    	}
    }
    
    
    /**
     * Switching to SHUFFLE reorders the local playlist at once. The service's playlist is shuffled
     * too only when the local playlist is null or hasSameOrder reports a different order.
     */
    private void setShuffleMode(final Playlist.PlaylistMode playlistMode, final String displayMsg) {
    	
        // Save the shuffle mode.
        if ( playlist != null ) {
            playlist.setPlaylistMode(playlistMode);
            if ( playlistMode == Playlist.PlaylistMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        // Read from the service because it may hold its own playlist object, distinct from the
        // local one.
        Playlist curPlaylist = null;
        if ( audioService != null ) {
            curPlaylist = audioService.getPlaylist();
        }
        if ( curPlaylist != null ) {
            curPlaylist.setPlaylistMode(playlistMode);
            
            // Reshuffle tracks in the player as well if it is a different playlist.
            if ( playlistMode == Playlist.PlaylistMode.SHUFFLE ) {
                if ( playlist == null || curPlaylist.hasSameOrder(playlist) == false ) {
                    curPlaylist.shuffle();
                }
            }
        }
        
        // Update the shuffle indicator.
        // The rows show the playlist's new order
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        // The rows show the playlist's order, so they are redrawn after a shuffle or unshuffle.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(playlistMode);
		
        // Poke the shuffle mode into the shared preferences.
		SharedPreferences appPrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEdit = appPrefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(SHUFFLE_MODE_PREF, playlistMode.name());
				prefsEdit.commit();
			}
		}

    	if ( displayMsg != null && displayMsg.length() > 0 ) {
        	showToast(displayMsg);
    	}
    }
    
    
    /**
     * Stored name first; the fallback chain only applies if preferences are unavailable. The
     * default OFF.name() keeps valueOf from seeing null, but a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
		SharedPreferences appPrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (appPrefs != null) {
	        repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		// The order of the fallback is local playlist, then service, then OFF.
		if ( repeatMode == null ) {
		    if ( playlist != null ) {
		        repeatMode = playlist.getRepeatMode();
		    }
		    else if ( audioService != null ){
			    repeatMode = audioService.getRepeatMode();
			}
			else {
			    repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
    }
    
    
    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default. The fallbacks go local
     * playlist, then service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
    	Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences appPrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (appPrefs != null) {
	        shuffleMode = Playlist.PlaylistMode.valueOf(appPrefs.getString(SHUFFLE_MODE_PREF, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
    	if ( shuffleMode == null ) {
            if ( playlist != null ) {
            	shuffleMode = playlist.getPlaylistMode();
            }
            else if ( audioService != null ){
			    shuffleMode = audioService.getPlaylistMode();
			}
            else {
            	shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
    	}
    	return shuffleMode;
    }
    
    
    /**
     * Records the first visible row and its top offset. For example, row 12 scrolled 30 px above
     * the top gives listIndex 12 and listTop -30, which setSelectionFromTop in bindList restores.
     */
    private void savePosition() {
        final int index = getListView().getFirstVisiblePosition();
        final View indexView = getListView().getChildAt(0);
        // An empty list has no child at 0, so the offset falls back to 0.
        final int top = indexView == null ? 0 : indexView.getTop();
        final SharedPreferences store = getPreferences(MODE_PRIVATE);
        if ( store != null ) {
            final SharedPreferences.Editor editor = store.edit();
            if ( editor != null ) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if ( playlist != null ) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menu resources are inflated in order: the list menu first, then the default menu
        // with refresh.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(com.Priroro.NabilAlAwadi.R.menu.audio_list_options_menu, menu);
        
        // Insert the share action provider.
    	if ( shareMenuEnabled ) {
    		// The provider's share intent is built once here, from whatever is playing when the
    		// menu is created.
    		MenuItem share = menu.findItem(com.Priroro.NabilAlAwadi.R.id.share);
			if ( share != null ) {
				ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
				if ( provider != null ) {
					// The provider keeps its ranking of chosen share targets in this file.
					provider.setShareHistoryFileName( "share_history.xml" );
    				provider.setShareIntent(createShareIntent());
				}
			}
    	}
		else {
		    menu.removeItem(com.Priroro.NabilAlAwadi.R.id.share);
		}

        // Inflated after the share item, so the refresh item's presence depends only on
        // needRefreshAction.
        inflater.inflate(com.Priroro.NabilAlAwadi.R.menu.default_options_menu, menu);
        
        // Add or remove the refresh menu item as needed.
        if ( needRefreshAction == true ) {
            // Keeping the item lets showRefreshing and hideRefreshing swap its action view later.
            // A spinner requested earlier is shown now.
            refreshMenuItem = menu.findItem(com.Priroro.NabilAlAwadi.R.id.refresh);
            if ( progressPending == true ) {
                showRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.Priroro.NabilAlAwadi.R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Checks the submenu entries that match the stored modes every time the menu opens, so they
     * reflect changes made with the indicator boxes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(com.Priroro.NabilAlAwadi.R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
		        // Any shuffle mode other than SEQUENTIAL checks the on item.
		        MenuItem onOff = (Playlist.PlaylistMode.SEQUENTIAL == getShuffleMode()) ? 
		        		submenu.findItem(com.Priroro.NabilAlAwadi.R.id.shuffle_mode_off) : submenu.findItem(com.Priroro.NabilAlAwadi.R.id.shuffle_mode_on);
				if (onOff != null) {
					onOff.setChecked(true);
				}
			}
		}
		
		MenuItem repeat = menu.findItem(com.Priroro.NabilAlAwadi.R.id.repeat_mode);
		if ( repeat != null ) {
			SubMenu submenu = repeat.getSubMenu();
            if ( submenu != null ) {
                int repeatOptionId;
                switch ( getRepeatMode() ) {
                    case OFF:
                        repeatOptionId = com.Priroro.NabilAlAwadi.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatOptionId = com.Priroro.NabilAlAwadi.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = com.Priroro.NabilAlAwadi.R.id.repeat_mode_all;
                        break;
                    default:
                        repeatOptionId = com.Priroro.NabilAlAwadi.R.id.repeat_mode_off;
                        break;               
                }
			    MenuItem repeatOption = submenu.findItem(repeatOptionId);
				if (repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
    }


    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When false, the item goes on to ThemeHelper and then to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case com.Priroro.NabilAlAwadi.R.id.stop: {
                if ( audioService != null ) {
                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
    			handled = true;
                break;
            }
            // The scroll position is saved first so bindList can restore it after the expanded
            // playlist replaces the rows.
            case com.Priroro.NabilAlAwadi.R.id.refresh: {
                savePosition();
     	        expandPlaylist();
                handled = true;
                break;
            }
    		case com.Priroro.NabilAlAwadi.R.id.share: {
	            startActivity(createShareIntent());
	            handled = true;
    			break;
    		}
            // The shuffle cases leave handled false, so the item is also offered to ThemeHelper
            // and the superclass after the mode is set.
            case com.Priroro.NabilAlAwadi.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case com.Priroro.NabilAlAwadi.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case com.Priroro.NabilAlAwadi.R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case com.Priroro.NabilAlAwadi.R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.Priroro.NabilAlAwadi.R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case com.Priroro.NabilAlAwadi.R.id.goto_current_track: {
                if ( playlist != null ) {
                    AudioService localService = audioService;
                }
                Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
    	}
    	// Unhandled items go to ThemeHelper first and to the superclass only if ThemeHelper
    	// returns false.
    	return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    
    /**
     * True only when bound and the service's playlist passes isSamePlaylist against the local one.
     * The controls use it to choose between commanding the service and moving only the local
     * playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaylist = false;
        if ( audioService != null && playlist != null ) {
            isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) ? true : false;
        }
        return isPlaylist;
    }

    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The playlist index is checked with isValidIndex before any item is read, so a stale or
		// out-of-range row gets no menu entries.
		int position = listOffset+info.position;
        if ( playlist != null && playlist.isValidIndex(position) ) {
            final AudioItem item = playlist.getItem(position);
		    if ( item != null ) {	
    			menu.setHeaderTitle(item.getTitle());
    			menu.add(AUDIO_CTX_MENU_TRACK_INFO, info.position, 0, com.Priroro.NabilAlAwadi.R.string.audio_context_menu_track_info);
		    }
		    else {
				menu.setHeaderTitle(com.Priroro.NabilAlAwadi.R.string.audio_context_menu_title);
		    }
		    // The ringtone entry appears only when isMobileNetwork is true. Notification, alarm
		    // and share entries depend only on their flags.
		    if ( ringtoneEnabled && isMobileNetwork() ) {
			    menu.add(AUDIO_CTX_MENU_RINGTONE, info.position, 0, com.Priroro.NabilAlAwadi.R.string.audio_context_menu_ringtone);
		    }
		    if ( notificationEnabled ) {
			    menu.add(AUDIO_CTX_MENU_NOTIFICATION_SOUND, info.position, 0, com.Priroro.NabilAlAwadi.R.string.audio_context_menu_notification_sound);
		    }
		    if ( alarmEnabled ) {
			    menu.add(AUDIO_CTX_MENU_ALARM_SOUND, info.position, 0, com.Priroro.NabilAlAwadi.R.string.audio_context_menu_alarm_sound);
		    }
		    if ( shareEnabled ) {
			    menu.add(AUDIO_CTX_MENU_SHARE, info.position, 0, com.Priroro.NabilAlAwadi.R.string.audio_context_menu_share);
		    }
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    // handled stays false for item id -1, which then falls through to the superclass at the
	    // end.
	    boolean handled = false;
	    int index = item.getItemId();
	    if ( index != -1 ) {
	        handled = true;
	        index += listOffset;
	    	// Every group reads the index from the item id. Groups not listed go to the superclass
	    	// through the default branch.
	    	switch (item.getGroupId()) {
	    	
	    		case AUDIO_CTX_MENU_RINGTONE: {
	    			if (ringtoneEnabled) {
	    				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	    			}
	    			break;
	    		}
	    		
	    		case AUDIO_CTX_MENU_NOTIFICATION_SOUND: {
	    			if (notificationEnabled) {
	    				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	    			}
	    			break;
	    		}
		        
	    		case AUDIO_CTX_MENU_ALARM_SOUND: {
	    			if (alarmEnabled) {
	    				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
	    			}
	    			break;
	    		}
	    		
		        case AUDIO_CTX_MENU_SHARE: {	    		
		            Intent intent = null;
		            if ( shareEnabled ) {
	    				if ( playlist != null ) {
		                    final AudioItem audioItem = playlist.getItem(index);
		                    if ( audioItem != null ) {
		                    	String shareItem = buildTrackText(audioItem);
			            		// A track whose text comes out empty is shared as the generic
			            		// listening line with the app name instead.
			            		if (shareItem.length() == 0) {
			            			shareItem = getString(com.Priroro.NabilAlAwadi.R.string.listening_to, ThemeHelper.getAppName(
			            					Audio59698.this, Audio59698.this.themeResId));
			            		}
			            		intent = new Intent(android.content.Intent.ACTION_SEND);
			            		intent.setType("text/plain");
			            		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareItem);		                    
		                    }
		                    else {
		                        Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                    }
	    				}
	    				else {
	                        Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    				}
		            }
		            if ( intent != null ) {
                        startActivity(intent);
		            }
		            break;
		        }
		    
		        case AUDIO_CTX_MENU_PLAY_SINGLE_TRACK: {
		        	playTrack(index);
		        	break;
		        }
		        
		        case AUDIO_CTX_MENU_PLAY_QUEUE_TRACK: {
		        	playTrack(index);
		        	break;
		        }
		        
		        // Pausing acts only when the service is on this playlist and the chosen row is its
		        // current track. Other rows are ignored.
		        case AUDIO_CTX_MENU_PAUSE: {
		            boolean isCurrent = false;
	                if ( audioService != null && playlist != null ) {
	                    final Playlist curPlaylist = audioService.getPlaylist();
	                    final boolean curIsPlaylist = playlist.isSamePlaylist(curPlaylist);
	                    if ( curIsPlaylist == true ) {
	                        if ( playlist.isCurrentIndex(index) ) {
	                            isCurrent = true;
	                        }
    	                }
    	            }
	                if ( isCurrent ) {
	                    audioService.updatePlaylist();
	                    audioService.setAutoPlay(false);
	                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(intent);
	                }
		        	break;
		        }
		        
		        case AUDIO_CTX_MENU_STOP: {
		            boolean isCurrent = false;
                    if ( audioService != null && playlist != null ) {
                        final Playlist curPlaylist = audioService.getPlaylist();
                        final boolean curIsPlaylist = playlist.isSamePlaylist(curPlaylist);
                        if ( curIsPlaylist == true ) {
                            if ( playlist.isCurrentIndex(index) ) {
                                isCurrent = true;
                            }
    	                }
    	            }
                    if ( isCurrent ) {
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
		        	break;
		        }
		        
		        // If the row is the service's current track, the player seeks to 0 and its cache
		        // progress is reset. Any other row only has its cache progress reset, which needs
		        // the cache service. Rows are redrawn only if something changed.
		        case AUDIO_CTX_MENU_RESTART: {
		            if ( audioService != null && playlist != null ) {
		                boolean changed = false;
		                // Both conditions are needed, because the same index in a different
		                // playlist is a different track.
		                if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
		                    // Rewind the current track.
		                    audioService.updatePlaylist();
		                    audioService.setAutoPlay(false);
		                    audioService.seekTo(0);
		                    if ( cacheService != null ) {
		                        cacheService.setProgress(playlist.getUri(index), 0);
		                    }
		                    changed = true;
		                }
		                else if ( cacheService != null ) {
		                    cacheService.setProgress(playlist.getUri(index), 0);
		                    changed = true;
		                }
		                if ( changed ) {
		                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                    if ( adapter != null ) {
		                        adapter.notifyDataSetChanged();
		                    }
		                }
		            }
		            break;
		        }
		        
		        // Only the item is remembered and the progress dialog shown here. onPrepareDialog
		        // for that dialog starts the fetch task.
		        case AUDIO_CTX_MENU_TRACK_INFO: {
		            if ( playlist != null ) {
		                final AudioItem trackItem = playlist.getItem(index);
		                if ( trackItem != null ) {
        	                trackItem.getSource().isLiveStream();
		                    pendingTrackInfoItem = trackItem;
		                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
		                }
		            }
		            break;
		        }
		        
		        // Only downloadable, non-live items are queued. With the cache service bound it is
		        // called directly; otherwise a DOWNLOAD intent with the item URI and AUTOPLAY true
		        // is sent to AudioCacheService.
		        case AUDIO_CTX_MENU_CACHE_ADD: {
                    if ( playlist != null ) {
                    	final AudioItem cacheItem = playlist.getItem(index);
                        if ( cacheItem != null && cacheItem.isDownloadable() == true && !cacheItem.getSource().isLiveStream() ) {
                    		if ( cacheService != null ) {
                        		cacheService.download(cacheItem.getUri(), false, true);
                    		}
                    		else {
								Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", 
														   null, 
														   getApplicationContext(), 
														   AudioCacheService.class);

								// Set the download target.
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", cacheItem.getUri());
								
								// Specify the behavior.
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
                                
			                    // Start the download.
			                    startService(intent);
                    		}
                        }
                    }
		            break;
		        }
		        
		        // Same as the add case, except that the direct call passes false as its last flag
		        // and the intent sets AUTOPLAY false.
		        case AUDIO_CTX_MENU_CACHE_DOWNLOAD: {
                    if ( playlist != null ) {
                    	final AudioItem cacheItem = playlist.getItem(index);
                        if ( cacheItem != null && cacheItem.isDownloadable() == true && !cacheItem.getSource().isLiveStream() ) {
                    		if ( cacheService != null ) {
                        		cacheService.download(cacheItem.getUri(), false, false);
                    		}
                    		else {
								Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", 
														   null, 
														   getApplicationContext(), 
														   AudioCacheService.class);

								// Set the download target.
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", cacheItem.getUri());
								
								// Specify the behavior.
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
                                
			                    // Start the download.
			                    startService(intent);
                    		}
                        }
                    }
		            break;
		        }
		        
		        // Requires the bound cache service; it calls cancelDownload on the item's URI.
		        case AUDIO_CTX_MENU_CACHE_PRIORITIZE: {
                    if ( playlist != null && cacheService != null ) {
                    	final AudioItem priItem = playlist.getItem(index);
                    	if ( priItem != null ) {
                    		cacheService.cancelDownload(priItem.getUri());
                    	}
                    }
		        	break;
		        }
		        
		        // Uses the bound cache service when present, otherwise sends a DELETE intent
		        // naming the item's URI to AudioCacheService.
		        case AUDIO_CTX_MENU_CACHE_REMOVE: {
                    if ( playlist != null ) {
                    	final AudioItem cacheItem = playlist.getItem(index);
                        if ( cacheItem != null ) {
                        	if ( cacheService != null ) {
	                    		cacheService.deleteCachedFile(cacheItem.getUri());
                        	}
                        	else {
    							Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", 
    													   null, 
    													   getApplicationContext(),
    													   AudioCacheService.class);
    
    							// Set the file details.
    							intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", cacheItem.getUri());
                                    
    			                // Start the service.
    			                startService(intent);
                        	}		                        	
                        }
                    }
		            break;
		        }

		        // Unknown groups return straight from the superclass, so they are not reported as
		        // handled.
		        default:
		            return super.onContextItemSelected(item);
		}
	    }
	    
		return handled || super.onContextItemSelected(item);
	}
	
    
    /**
     * Builds each managed dialog once. Contents that change between showings are filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch ( id ) {
            case HELP_DIALOG: {
                dialog = DialogFactory.create(this);
                break;
            }
            
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(com.Priroro.NabilAlAwadi.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                        .setTitle(com.Priroro.NabilAlAwadi.R.string.track_info_dialog_title)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            // Both OK and cancel clear showingTrackInfo, so a
                                            // recreated activity does not reopen the dialog.
                                            @Override
                                            public void onClick(DialogInterface di, int which) {
                                                showingTrackInfo = false;
                                            }}) 
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface di) {
                                                showingTrackInfo = false;
                                            }})
                                        .create();
                break;
            }
            
            case TRACK_INFO_PROGRESS_DIALOG: {
                // Indeterminate because the fetch reports no progress.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.Priroro.NabilAlAwadi.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog so the next
                // request builds it again. If the task is already null, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }});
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
     * Runs before every showing of a managed dialog, so TRACK_INFO_DIALOG is refilled here and
     * TRACK_INFO_PROGRESS_DIALOG starts a new fetch on each showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // The field is only filled while showingTrackInfo is true; otherwise the dialog keeps the
        // contents it had.
        if ( id == TRACK_INFO_DIALOG ) {
            if ( showingTrackInfo == true && trackInfoView != null ) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.title_text);
                if ( titleText != null ) {
                    // A null or empty title falls back to the track_has_no_title string instead of
                    // being hidden.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(com.Priroro.NabilAlAwadi.R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.artist_text);
                // Artist, album, year, trackInfoShoutcast and description each follow one pattern.
                // A non-empty value shows its heading, line and text; null or empty hides all
                // three with GONE so no blank row is left.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ( albumText != null ) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ( yearText != null ) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.Priroro.NabilAlAwadi.R.id.scrollview);
                        if ( scrollView != null ) {
                            // Posted so the scroll runs after layout has measured the description.
                            // Scrolling before layout would find nothing to scroll and stay at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                }
                else {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if ( id == TRACK_INFO_PROGRESS_DIALOG ) {
            // The fetch task depends on the item's source: live streams are read for stream stats,
            // assets through a file descriptor, and anything else as a file. The result goes to a
            // handler built with this activity and the item.
            final AudioItem item = pendingTrackInfoItem;
            if ( item != null ) {
                
                if ( item.getSource().isLiveStream() ) {
                    pendingTrackInfoItem = item;
                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(new StreamStatsHandler(this, item));
                    trackInfoTask = localTask;
                    localTask.execute(item.getUri());
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoHandler(this, item);
                    // Asset names are relative to the playlist folder. For example, uri "a.mp3" in
                    // folder "X" opens "X/a.mp3", while a null or empty folder opens "a.mp3".
                    if ( item.isAsset() == true ) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetFileName = item.getUri();
                            String subFolder = playlist != null ? playlist.getFolder() : null;
                            if ( subFolder != null && "".equals(subFolder) == false ) {
                                assetFileName = subFolder + "/" + assetFileName;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            assetTask.execute(afd);
                        }
                        catch ( IOException e ) {
                            // When the asset cannot be opened, the task and the item are cleared
                            // and ShowTrackInfoTask is posted instead of a fetch, so the flow
                            // continues without data.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if ( handler != null ) { 
                                handler.post(new ShowTrackInfoTask(this, item)); 
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.getUri());
                    }
                }
            }
            else if ( handler != null ) { 
                // With no pending item, an error runnable is posted instead of a fetch.
                handler.post(new TrackInfoErrorTask(this)); 
            }
        }
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
	/**
	 * Treats a missing telephony service as mobile. Only PHONE_TYPE_NONE, a device with no phone
	 * radio, yields false.
	 */
	private boolean isMobileNetwork() {
		boolean isMobile = false;
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isMobile = true;
		}
		return isMobile;
	}
	
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and for ringtones a phone radio. The first failure toasts and stops; success hands the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		final String extStorage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
			if ( playlist != null ) {
	            final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			    if ( item != null ) {
					if ( item.getSource().isLiveStream() ) {
						Toast.makeText(this, 
				                       getString(com.Priroro.NabilAlAwadi.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), 
									   Toast.LENGTH_LONG).show();
					}
					else if ( isMobileNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
					    // Notification and alarm sounds are allowed on any device. Ringtones need
					    // isMobileNetwork to be true.
					    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					    ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
					    ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					    ringtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					    startService(ringtoneIntent);
					}
					else {
						Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
			    }
			    else {
                    Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
			}
			else {
                Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, 
							getString(com.Priroro.NabilAlAwadi.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), 
							Toast.LENGTH_LONG).show();
		}
	}
	
	
	private String getRingtoneTypeLabel(int ringtoneType) {
	    String label;
	    switch ( ringtoneType ) {
	        case RingtoneManager.TYPE_RINGTONE:
	            label = getString(com.Priroro.NabilAlAwadi.R.string.ringtone);
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	            label = getString(com.Priroro.NabilAlAwadi.R.string.notification_sound);
	            break;
	        case RingtoneManager.TYPE_ALARM:
	            label = getString(com.Priroro.NabilAlAwadi.R.string.alarm_sound);
	            break;
	        default:
	            // Only the three RingtoneManager types used by the context menu are accepted. Any
	            // other value throws.
	            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }
	    return label;
	}
	
	
	/**
	 * Prefers the service's now-playing text plus a shareable URI, falls back to the local current
	 * item, then to a generic listening line with the app name, so the shared text is never empty.
	 */
	private Intent createShareIntent() {
	    Intent intent;
        
        // Determine the text to share.
    	String shareText = "";
        if ( audioService != null && audioService.hasTrack() ) {
        	String nowPlaying = audioService.getNowPlayingText();
        	// The no_track placeholder is not worth sharing, so it is treated like missing text.
        	if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.Priroro.NabilAlAwadi.R.string.no_track))) {
        		shareText = getString(com.Priroro.NabilAlAwadi.R.string.listening_to, nowPlaying);
        	}
        	AudioItem curTrack = audioService.getCurrentItem();
        	if ( curTrack != null && curTrack.isUriShareable() ) {
        	    if ( shareText.length() > 0 ) {
        	        shareText += " ";
        	    }
                shareText += curTrack.getUri();
        	}
        }
        else {
            // Index -1 means the local playlist has no current item, and the generic text is used
            // instead.
            if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                shareText = buildTrackText(playlist.getCurrentItem());
            }
        }
		if (shareText.length() == 0) {
			shareText = getString(com.Priroro.NabilAlAwadi.R.string.listening_to, ThemeHelper.getAppName(
					Audio59698.this, Audio59698.this.themeResId));
		}

		// Generate the intent.
		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		return intent;
	}
	
	
	/**
	 * Formats an item as title plus optional details, then wraps the result in the listening_to
	 * string. For example, title T, artist A and year 2 give "T (A, 2)", and title T with album B
	 * gives "T (B)".
	 */
	private String buildTrackText(AudioItem item) {
        String shareText = "";
        if ( item != null ) {
    	    shareText = item.getTitle();
    	    // Details are added only when there is a title. Without a title the URI alone is used,
    	    // or an empty string when the URI is empty too.
    	    if ( shareText != null && shareText.length() > 0 ) {
	        	String artist = item.getArtist();
	        	String album = item.getAlbum();
	        	String year = item.getYear();
	        	final boolean hasArtist = ( artist != null && artist.length() > 0 );
	        	final boolean hasAlbum = ( album != null && album.length() > 0 );
	        	final boolean hasYear = ( year != null && year.length() > 0 );
	        	// The parentheses are added only if at least one detail exists, and the commas go
	        	// only between details that are present.
	        	if ( hasArtist || hasAlbum || hasYear ) {
	        		shareText += " (";
	        		if ( hasArtist ) {
	        			shareText += artist;
	        			if ( hasAlbum ) {
	        				shareText += ", " + album;
	        			}
	        			if ( hasYear ) {
	        				shareText += ", " + year;
	        			}
	        		}
	        		else {
	        			if ( hasAlbum ) {
	        				shareText += album;
	        				if ( hasYear ) {
		        				shareText += ", " + year;
	        				}
	        			}
	        			else {
	        				if ( hasYear ) {
		        				shareText += year;
	        				}
	        			}
	        		}
	        		shareText += ")";
	        	}
        	    // A shareable URI is appended after a space, for example "T (A) uri".
        	    if ( item.isUriShareable() ) {
        	        if ( shareText.length() > 0 ) {
        	            shareText += " ";
        	        }
                    shareText += item.getUri();
        	    }
    	    }
    	    else {
                String url = item.getUri();
                if ( url != null && url.length() > 0 ) {
                    shareText = item.getUri();
                }
    	        else {
    	            shareText = "";
    	        }
    	    }
        }
    	// Even an empty shareText is passed through the format string, so the result always
    	// contains the listening_to text.
    	return getString(com.Priroro.NabilAlAwadi.R.string.listening_to, shareText);
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == com.Priroro.NabilAlAwadi.R.id.play) {
				if ( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the local current index, or at 0 when no playlist exists.
                    // The service is handed the local playlist first.
                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                    startService(intent);
				}
			} else if (viewId == com.Priroro.NabilAlAwadi.R.id.pause) {
				if ( audioService != null ) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == com.Priroro.NabilAlAwadi.R.id.stop) {
				if ( audioService != null ) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == com.Priroro.NabilAlAwadi.R.id.prev) {
				// While the service plays this playlist, the service moves the track. Otherwise
				// only the local playlist's current index moves and the rows are redrawn.
				if ( isPlayingPlaylist() ) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				}
				else if ( playlist != null ) {
				    playlist.previous();
				    BaseAdapter adapter = (BaseAdapter) getListAdapter();
				    if ( adapter != null ) {
				        adapter.notifyDataSetChanged();
				    }
				}
				else {
			        Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == com.Priroro.NabilAlAwadi.R.id.next) {
				if ( isPlayingPlaylist() ) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				}
				else if ( playlist != null ) {
				    playlist.next(Playlist.AdvanceReason.MANUAL);
				    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
			        Toast.makeText(this, com.Priroro.NabilAlAwadi.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == com.Priroro.NabilAlAwadi.R.id.indicator_shuffle_box) {
                // The shuffle box flips between SEQUENTIAL and SHUFFLE and confirms with a toast.
                if ( getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, 
                               getString(com.Priroro.NabilAlAwadi.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, 
                               getString(com.Priroro.NabilAlAwadi.R.string.audio_shuffle_is_off));
                }
			} else if (viewId == com.Priroro.NabilAlAwadi.R.id.indicator_repeat_box) {
                // The repeat box cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // toasting the new state each time.
                switch ( getRepeatMode() ) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                                      getString(com.Priroro.NabilAlAwadi.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                                      getString(com.Priroro.NabilAlAwadi.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                                      getString(com.Priroro.NabilAlAwadi.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
			}
    	}
	}


    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder is cast to ServiceBinder, so the bound service must return that type from
			// onBind.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.getService();
			serviceBound = true;
            updateSeekBar();
            // A service found paused starts the blinker so the current time flashes.
            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinker != null ) {
                    blinker.start();
                }
            }
			
            // Matching happens only once a local playlist exists. When it arrives later,
            // PlaylistManagerReceiver does the handover instead.
            if ( playlist != null && audioService != null ) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ( audioPlaylist != null && audioPlaylist.size() != 0 ) {
                    // If the service already holds this playlist, the activity adopts the
                    // service's instance so both share the current index and order. If the
                    // service's playlist is null or empty, it gets the activity's. A different
                    // non-empty playlist is left alone.
                    if ( playlist.isSamePlaylist(audioPlaylist) == true ) {
                        playlist = audioPlaylist;
        	            audioService.updatePlaylist();
        	            audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio59698.this.getListAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
	                // Hand the service the activity's playlist.
    	            audioService.setPlaylist(playlist);
    	            // After updatePlaylist, auto-play is turned off so handing over a playlist
    	            // does not by itself start playback.
    	            audioService.updatePlaylist();
    	            audioService.setAutoPlay(false);
    			}
                // A fresh launch (no saved state) starts the first track once the service is
                // known, if the player is idle or paused on another playlist. The flag is cleared
                // so a later rebind does not restart playback.
                if ( needsInitialSync == true ) {
                    if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()) ) ) {
                        playTrack(0);
                    }
                    needsInitialSync = false;
                }
            }
            // The indicators are painted from stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}


		// Only serviceBound is cleared. audioService keeps the old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};
	
	
	/**
	 * When connected, it keeps the cache service and selects Audio59698_cache.dat as its cache
	 * list. On disconnect it clears cacheBound and cacheBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder is cast the same way as the player's, so the cache service must also
			// return a ServiceBinder.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService)binder.getService();
			cacheBound = true;
			
			// Load the cache list.
			cacheService.selectFile("Audio59698_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}

	};
	
	
	/**
	 * Each tick toggles the current-time view between visible and invisible, making the time flash
	 * while paused. resetBlinker stops it and forces the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {

                if ( blinkState == true ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkState is flipped only when the view exists, so ticks before the view is
                // found have no effect.
                blinkState = blinkState ? false : true;
            }
        }});

	
	/**
	 * Refreshes the bar and time text, and reposts itself every 1000 ms only while the service is
	 * playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                	final int currentPosn = audioService.getPosition();
                	// -1 means the service has no position. The text then falls back to 0:00.
                	if (currentPosn != -1) {
                		progressBar.setProgress(currentPosn);
                		setCurrentTime(TimeFormatter.format(currentPosn));
                	} else {
                		progressBar.setProgress(currentPosn);
                		setCurrentTime("0:00");
                	}
                	if (audioService.isPlaying()) {
                		progressBar.postDelayed(progressUpdater, 1000);
                	}
                }
            }
        }
    };
	
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another screen's playback does not repaint these controls.
			if ( isPlayingPlaylist() ) {
			    
				// Handle changes in the player's state.
				if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
					int playerType = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name. A null or unknown name makes
					// valueOf throw.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						resetBlinker();
						break;
					// On stop, the bar and time reset and any title other than the no_track text
					// is blanked. The bar is looked up again here because onStop may have cleared
					// it.
					case Stopped:
						if ( progressBar == null ) {
							progressBar = (SeekBar) findViewById(com.Priroro.NabilAlAwadi.R.id.seekbar);
						}
	                    if ( progressBar != null ) {
	                        progressBar.setProgress(0);
	                    }
	                    setCurrentTime("0:00");
						updatePlayButtons(false);
						resetBlinker();
                        if ( statusText != null && statusText.equals(getString(com.Priroro.NabilAlAwadi.R.string.no_track)) == false ) {
                            setTrackTitle("");
                        }
						break;
					// While preparing, the title shows the service's now-playing text and the
					// pause button appears before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetBlinker();
	                    if ( progressBar != null ) {
	                        progressBar.setProgress(0);
	                    }
	                    setCurrentTime("0:00");
						break;
					// On pause, the play button returns and the time starts flashing; the blinker
					// runs until resetBlinker stops it.
					case Paused:
						updatePlayButtons(false);
						if ( blinker != null ) {
						    blinker.start();
						}
						break;
					default:
						break;
					}
					// Rows are redrawn on every state change, whatever the state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if ( adapter != null ) {
	                    adapter.notifyDataSetChanged();
	                }
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
					if ( progressBar != null ) {
    					int currentPosn = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
    					progressBar.setProgress(currentPosn);
    	                setCurrentTime(TimeFormatter.format(currentPosn));
					}
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				    // Empty text becomes no_track. While the service is stopped, any other text is
				    // blanked unless the title already shows no_track, the same rule as the
				    // Stopped case.
				    String title = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
				    if (title == null || title.length() == 0) {
				        title = getString(com.Priroro.NabilAlAwadi.R.string.no_track);
				    }
				    else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if ( statusText != null && statusText.equals(getString(com.Priroro.NabilAlAwadi.R.string.no_track)) == false ) {
                            title = "";
                        }
				    }
                    setTrackTitle(title);
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
				    // A message without text is ignored, so the title keeps its current text.
				    final String errMsg = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
				    if ( errMsg != null ) {
				        setTrackTitle(errMsg);
				    }
				}
			}
		}


	}
	
	
	/**
	 * Registered in onStart for SetRingtoneService's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ( "com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action) ) {
	        }
	        else if ( "com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action) ) {
	        }
	    }
	}
	
	
	/**
	 * Applies playlists that the manager finishes loading or expanding, falls back from a failed
	 * load to an expansion, and clears the spinner when expansion fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ( "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the local playlist is replaced, because it compares the
                // service's playlist with the old local one. The service is updated only if it had
                // no playlist or held the same one.
                boolean updatePlayer = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager's static holder carries the result. A null result leaves the old
                // playlist and the list untouched.
                Playlist newPlaylist = Audio59698_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    // The stored repeat and shuffle modes are applied to the new playlist so a
                    // reload does not reset the user's choices.
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(shuffleMode);
                    syncPlaylist(playlist);
                    bindList(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved straight back, which refreshes the manager's
                    // saved copy.
                    savePlaylist();
                    if ( updatePlayer == true ) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                    updateSeekBar();
    	            if ( audioService != null && isPlayingPlaylist() ) {
    			        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
    		                if ( blinker != null ) {
    		                    blinker.start();
    			            }
    			        }
    			    }
                }
	        }
	        else if ( "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
	            // A failed load falls back to rebuilding the playlist from resources.
	            expandPlaylist();
	        }
	        else if ( "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
	            // Same handover as the load case, but without saving or seek bar work here,
	            // because expandPlaylist asked the manager to save after expanding.
	            boolean updatePlayer = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) == true ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio59698_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlaylistMode(shuffleMode);
                    syncPlaylist(playlist);
                    bindList(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if ( updatePlayer == true ) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
                }
                // The spinner is cleared even when no playlist came back, so it never stays
                // spinning after an expansion ends.
                hideRefreshing();
	        }
	        else if ( "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
	        }
	        else if ( "com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.broadcast.ERROR".equals(action) ) {
	            final String statusName = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
	            if ( statusName != null ) {
    	            // Only ERROR_EXPANDING clears the spinner. A STATUS extra that is not a
    	            // PlaylistStatus name makes valueOf throw.
    	            final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
    	            switch ( status ) {
    	                case ERROR_EXPANDING:
                            hideRefreshing();
    	                    break;
    	                default:
    	                    break;
    	            }
	            }
	        }
	    }
	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
	    Audio59698 activity;
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	
	
	/**
	 * Background pass over the playlist that brings cache records in line with the cache settings
	 * and the player state. It returns true when any record changed, so onPostExecute redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio59698 activity;

		@Override
		protected final Object doInBackground(Object[] sParams) {
			boolean dataModified = false;
			// Reads the activity's fields from the background thread, so the playlist and services
			// must not be swapped while it runs.
			if ( activity.playlist != null && activity.cacheService != null ) {
			    
				// Both settings are read once per pass, so a change during the pass takes effect
				// on the next run.
				final boolean cachePreventsLowStorage = CachePreferences.isCachingEnabled(); 
				final boolean cacheAutoLoadsOnWiFi = CachePreferences.isAutoDownloadEnabled(); 
                if ( activity.audioService != null ) {
    				final boolean isAudioPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        			final AudioItem curItem = isAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
        			final int trackCount = activity.playlist.size();
        			for (int i = 0; i < trackCount && !isCancelled(); ++i) {
        				AudioItem checkItem = activity.playlist.getItem(i);
        				if ( checkItem != null ) {
        					String uri = checkItem.getUri();
        					final boolean isCurTrack = checkItem.isSameAs(curItem);
                            if ( activity.cacheService.contains(uri) ) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                boolean remove = false;
                                // A cached entry loses its local mark when caching is off, or when
                                // caching is on but its file is missing from the cache path.
                                if ( item.isCached() ) {
                                    if ( cachePreventsLowStorage ) {
                                        if ( !activity.isCachedFilePresent(uri) ) {
                                            remove = true;
                                        }
                                    }
                                    else {
                                        remove = true;
                                    }
                                    if ( remove ) {
                                        activity.cacheService.setLocal(uri, false);
                                        dataModified = true;
                                    }
                                }
                                CacheItem.CacheState state = item.getState();
                                // With auto-download on, queued entries for downloadable, non-live
                                // items are started. The else branch marks entries still shown as
                                // PLAYING or STREAMING as STOPPED unless they are the service's
                                // current track on this playlist.
                                if ( cacheAutoLoadsOnWiFi && state == CacheItem.CacheState.QUEUED ) {
                                    if ( checkItem.isDownloadable() == true && 
                                         !checkItem.getSource().isLiveStream() ) {
                                        activity.cacheService.download(checkItem.getUri(), false, false);
                                    }
                                }
                                else if ( state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING ) {
                                    if ( !isAudioPlaylist || !isCurTrack ) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataModified = true;
                                    }
                                }
                            }
        					// The current track's record is then set from the player: STREAMING or
        					// PLAYING while playing, depending on isStreaming, or PAUSED while
        					// paused.
        					if ( isAudioPlaylist && isCurTrack ) {
        						if ( activity.audioService.isPlaying() ) {
        							if ( activity.audioService.isStreaming() ) {
        								activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
        								dataModified = true;
        							}
        							else {
            							activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
        								dataModified = true;
        							}
        						}
        						else if ( activity.audioService.isPaused() ) {
        							activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
        							dataModified = true;
        						}
        					}
        				}
    				}
        		}
        		else {
        			// Without the player service only the local-file cleanup runs. Playing states
        			// are left as they are.
        			final int trackCount = activity.playlist.size();
        			for (int i = 0; i < trackCount && !isCancelled(); ++i) {
        				AudioItem checkItem = activity.playlist.getItem(i);
        				if ( checkItem != null ) {
        					String uri = checkItem.getUri();
                            if ( activity.cacheService.contains(uri) ) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                boolean remove = false;
                                if ( item.isCached() ) {
                                    if ( cachePreventsLowStorage ) {
                                        if ( !activity.isCachedFilePresent(uri) ) {
                                            remove = true;
                                        }
                                    }
                                    else {
                                        remove = true;
                                    }
                                    if ( remove ) {
                                        activity.cacheService.setLocal(uri, false);
                                        dataModified = true;
                                    }
                                }
    				        }
    					}
    				}
    			}
            }
            else {
            	if ( activity.playlist != null ) {
            	}
            }
			// The flag is boxed because the task's result type is Object.
			return new Boolean(dataModified);
		}

		@Override
		protected final void onPostExecute(Object oResult) {
			Boolean booleanResult = (Boolean) oResult;
			// The cast assumes doInBackground's Boolean. Cancelled runs and passes that changed
			// nothing skip the redraw.
			if ( !isCancelled() && booleanResult.booleanValue() ) {
				BaseAdapter currentListAdapter = (BaseAdapter) activity.getListAdapter();
				if ( currentListAdapter != null ) {
				    currentListAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}


	/**
	 * True only with a bound cache service and a non-empty URI whose cache path exists on disk.
	 */
	private boolean isCachedFilePresent(final String uri) {
	    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	
    /**
     * Carries the service's current track into a newly loaded playlist and hands the playlist to
     * the service. Callers assign playlist first, so the field and the argument are the same
     * object here.
     */
    private void syncPlaylist(final Playlist curPlaylist) {
        if ( audioService != null && curPlaylist != null ) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if ( oldPlaylist != null ) {
                // Playlist.prepare() is called before the comparisons that follow.
                Playlist.prepare();
                // An old playlist equal to the new one needs no index transfer and goes straight
                // to the state copy and handover.
                if ( oldPlaylist.isEqualTo(playlist) == false ) {
                    if ( oldPlaylist.isSamePlaylist(curPlaylist) ) {
                        AudioItem item;
                        // The old index is kept if it still points at the service's current item.
                        // Otherwise that item is searched for in the new playlist by item, then by
                        // URI; no item gives -1.
                        int index = oldPlaylist.getCurrentIndex();
                        if ( index == -1 || AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem()) == false ) {
                            item = audioService.getCurrentItem();
                            if ( item != null ) {
                                index = curPlaylist.indexOf(item);
                                if ( index == -1 ) {
                                    index = curPlaylist.indexOfUri(item.getUri());
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        // For example, if the service plays the track now at index 4 in the
                        // reloaded list, the new playlist's current index becomes 4. If nothing
                        // matches, -1 fails isValidIndex and the index is left alone.
                        if ( curPlaylist.isValidIndex(index) ) {
                            curPlaylist.setCurrentIndex(index);
                        }
                    }
                    else {
                        // A different playlist is not taken over, so the service keeps playing its
                        // own.
                        return;
                    }
                }
                // The new playlist takes the service's playback state so rows show the right
                // playing or paused marks.
                curPlaylist.setPlaybackState(audioService.getState());
            }
            // Reached with no old playlist as well, in which case the new playlist is handed over
            // without state.
            audioService.setPlaylist(curPlaylist);
            audioService.updatePlaylist();
        }
    }

    
	/**
	 * The view is looked up lazily and cached, and a missing view is ignored.
	 */
	private void setTotalTime(final String totalTime) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(com.Priroro.NabilAlAwadi.R.id.time_total);
		}
		if ( totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	
	private void setCurrentTime(final String currentTime) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(com.Priroro.NabilAlAwadi.R.id.time_current);
		}
		if ( currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
    
    
	/**
	 * Records the text even when no title view exists, so it can still be saved and compared.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if ( titleView == null ) {
			titleView = (TextView) findViewById(com.Priroro.NabilAlAwadi.R.id.track_title);
		}
		if ( titleView != null ) {
			titleView.setText(title);
		}
	}
	
	
	/**
	 * Does nothing until the current-time view has been found, because there is nothing to make
	 * visible.
	 */
	private void resetBlinker() {
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
    /**
     * Looks the bar up afresh on each call. It is enabled only when the service plays this
     * playlist; otherwise it is disabled and left as it is.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(com.Priroro.NabilAlAwadi.R.id.seekbar);
        if ( progressBar != null ) {
            if ( audioService != null && isPlayingPlaylist() ) {
                
            
                progressBar.setEnabled(true);
                
                // Set the maximum and the current position.
                if ( audioService.hasTrack() ) {
                    // The bar's range is the service's duration, so positions and seeks use the
                    // service's units, which TimeFormatter also formats.
                    progressBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view reference was cleared, such as
                    // after onStop or playTrack. Otherwise a title set by broadcasts is kept.
                    if ( titleView == null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentTime = audioService.getPosition();
                    if ( currentTime != -1 ) {
                        progressBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    if ( totalTime != -1 ) {
                        setTotalTime(TimeFormatter.format(totalTime));
                        
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first progress tick is scheduled here. progressUpdater then keeps
                        // rescheduling itself while playback lasts.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
            
                // A new listener is installed on every call and replaces the previous one.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by progressUpdater and
                        // the broadcasts, so only drags seek. A drag while another playlist plays
                        // only updates the time text.
                        if ((fromUser == true) && (audioService != null)) {
                            if ( isPlayingPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons are synced here only in the enabled branch.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
            }
        }
    }
	    
	
	/**
	 * Asks the manager to load Audio59698_playlist.json if it is not older than the given age. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
        Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.action.LOAD", null, this, Audio59698_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, "Audio59698_playlist.json");
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, maxAgeMillisecs);
        startService(intent);
    }
	
	
	/**
	 * Publishes the playlist through the manager's static holder before starting SAVE. The intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59698.PlaylistManager.action.SAVE", null, this, Audio59698_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, "Audio59698_playlist.json");
        Audio59698_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	
	/**
	 * Exactly one of the two buttons is visible. Pause shows only when the player is active and
	 * the service is on this playlist.
	 */
	private void updatePlayButtons(final boolean playerActive) {
	    boolean showPauseButton = playerActive && isPlayingPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(com.Priroro.NabilAlAwadi.R.id.play);
		}
		if ( playButton != null ) {
			if ( showPauseButton ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(com.Priroro.NabilAlAwadi.R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( showPauseButton ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Any mode other than SHUFFLE, including unknown ones, shows the off icon.
	 */
	private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
        ImageView img = (ImageView) findViewById(com.Priroro.NabilAlAwadi.R.id.indicator_shuffle);
        if (img != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(com.Priroro.NabilAlAwadi.R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    img.setImageDrawable(getResources().getDrawable(com.Priroro.NabilAlAwadi.R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(com.Priroro.NabilAlAwadi.R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
	}


    /**
     * Unknown modes show the off icon, like OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(com.Priroro.NabilAlAwadi.R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(com.Priroro.NabilAlAwadi.R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(com.Priroro.NabilAlAwadi.R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(com.Priroro.NabilAlAwadi.R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(com.Priroro.NabilAlAwadi.R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    
    /**
     * The toast is created lazily with empty text and then reused, and null or empty messages are
     * ignored.
     */
    private void showToast(final String msg) {
        if ( msg != null && msg.length() > 0 ) {
            if ( statusToast == null ) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( statusToast != null ) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }
	
    
    /**
     * Without a menu item yet, it only marks the spinner as pending, so onCreateOptionsMenu can
     * show it once the item exists.
     */
    private void showRefreshing() {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(com.Priroro.NabilAlAwadi.R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    
    
    /**
     * Clears the pending flag too, so a menu created later does not show a stale spinner.
     */
    private void hideRefreshing() {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    

}
