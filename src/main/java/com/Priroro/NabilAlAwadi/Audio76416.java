/*
 * An Android list screen that shows a track playlist, drives a separate playback service through
 * intents, and mirrors that service in a control bar with a seek bar, time labels, play and pause
 * buttons, and shuffle and repeat indicators. The playlist is either built straight from array
 * resources or, when expandable, obtained from a playlist manager service that loads a saved JSON
 * file or rebuilds and saves it, answering by broadcast. onStart binds the playback service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so service callbacks
 * and broadcasts only arrive between those two calls. The playlist field and the service's
 * playlist are reconciled in onServiceConnected, syncServicePlaylist and the manager receiver,
 * while shuffle and repeat choices live in shared preferences and take priority over the modes
 * stored in any playlist. A context menu, track info dialogs, sharing and ringtone setting act on
 * single rows.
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
import android.graphics.drawable.Drawable;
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
 * Implements View.OnClickListener so every control button and indicator box wired up in onCreate
 * is routed to onClick, which dispatches on the view id.
 */
public class Audio76416 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean flagEnabled = true;

    /**
     * Inflated content of the track info dialog (id 2); it is set in onCreateDialog and read both
     * when the fields are filled and when the scroll offset is saved.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info scroll view; it is saved while the dialog is
     * showing and applied again after the description text is set.
     */
    int trackInfoScrollY;
	/**
	 * Track info fields shown by dialog 2; they are written to and read back from the instance
	 * state bundle so the dialog can be refilled after recreation, and a null or empty value hides
	 * its row.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * Item whose details dialog 3 is fetching; non-null means a lookup is pending, and after
	 * recreation it forces an immediate playlist refresh in onCreate.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running lookup for dialog 3, kept so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;

    /**
     * Static, so all instances share it; onCreate reads its list setting to configure the action
     * bar logo.
     */
    private static ThemeHelper.ActionBarHelper actionBarHelper = new ThemeHelper.ActionBarHelper();

	/**
	 * Each receiver field is non-null exactly between its registration in onStart and its
	 * unregistration in onStop, and the null check in onStart stops a second registration.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * True when the track list comes from the playlist manager service rather than straight from
     * the array resources; it survives recreation through the bundle and decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;
	/**
	 * True only on a launch without saved state; whichever of onServiceConnected or setupList
	 * first has both a playlist and the service uses it to decide on auto-starting track 0, then
	 * clears it.
	 */
	private boolean firstStart;
	private boolean retainingInstance;
	/**
	 * List scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied once
	 * in onResume.
	 */
	private Parcelable listState;
	
    /**
     * Refresh action of the options menu, or null when the menu has not been created yet or was
     * built without a refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu shows
     * it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open; cleared by its OK button and by cancelling it.
	 */
	boolean showingTrackInfo;
	
    /**
     * Added to list positions to turn them into playlist indices in row clicks and context menu
     * handling.
     */
    private int headerOffset;
	/**
	 * Playlist shown in the list; it can be replaced by the service's instance or by the one the
	 * manager loaded, so code must read the field rather than keep its own copy.
	 */
	private Playlist playlist;
	private CacheTask playlistLoadTask;
	
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared with the no-track string
     * to decide whether the title should be cleared.
     */
    private String statusText;

    // Service binding
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; it ignores broadcasts unless the service
     * is playing this playlist.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheService are set by cacheConnection when the cache service connects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper on the first pass.
	 */
	int themeId = -1;

	/**
	 * Refreshed from the preferences in each onStart, since another screen may change it.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new status replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast statusToast = null;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested is
     * true from bindService until onStop unbinds, so onStart does not bind twice while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

	/**
	 * Switches for the context menu entries; each is checked both when the menu is built and again
	 * when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
    /**
     * Visibility to apply on the next blink tick; flipped on every tick.
     */
    private boolean blinkVisible = false;

	/**
	 * Main-thread handler used to post dialog work that must not run while dialog 3 is still being
	 * prepared.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display read at the end of onCreate; it stays -1 if no display is
	 * returned.
	 */
	private int displayRotation = -1;

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {        
        /**
         * Called when the activity is connected to AudioService.
         * The track list is updated with the service playlist, and buttons are set.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
        	// The binder is cast to ServiceBinder and its service to AudioService; a binder of any
        	// other type would throw ClassCastException here.
        	audioService =
            	(AudioService)((ServiceBinder)iBinder).getService();
            serviceBound = true;
        	
            // Seek bar and buttons are refreshed as soon as the service is known, before the
            // playlists are reconciled.
            setupSeekBar();
            
           	// A service already paused when the connection arrives makes the current time blink,
           	// as a Paused broadcast would.
           	if (audioService.getState() == AudioService.PlaybackState.Paused)
           	{
	            if (blinker != null)
	                blinker.start();
           	}

            // Reconciliation needs a local playlist; when it is still loading, the manager
            // receiver does this work later through syncServicePlaylist.
            if (playlist != null &&
            	audioService != null
            )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same tracks replaces ours, so the list
                // shows the service's current index and state; a non-empty service playlist with
                // other tracks is left alone and keeps playing.
                if (servicePlaylist != null &&
                	servicePlaylist.size() != 0
                )
                { 
	                if (playlist.isSamePlaylist(servicePlaylist))
	                {
		                playlist = servicePlaylist;
		               	
		           		// Each hand-over of a playlist in this class is followed by updatePlaylist
		           		// and setAutoPlay(false), as here.
		           		audioService.updatePlaylist();
				       	audioService.setAutoPlay(false);
		            	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		            	if (adapter != null)
		            		adapter.setPlaylist(servicePlaylist);
	               }
                }
                else
                {
                	// The service has no playlist or an empty one, so ours is handed over.
                	audioService.setPlaylist(playlist);
            		audioService.updatePlaylist();
	           		audioService.setAutoPlay(false);
                }
                
                // Auto-start on a fresh launch only: track 0 plays when the service is stopped, or
                // paused on a different playlist, while a playing or paused copy of this playlist
                // is left as it is. Clearing firstStart keeps setupList from starting it a second
                // time.
                if ( firstStart )
                {
					boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if ( audioService.isStopped() ||
						 ( audioService.isPaused() && !thisPlaylistIsPlaying ) )
						playTrack(0);
                    firstStart = false;
                }
            }

            // The indicators show the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when the activity is disconnected from AudioService.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it points the service at this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
    	    cacheService =
        	    (AudioCacheService) ((ServiceBinder)iBinder).getService();
            cacheBound = true;

            cacheService.selectFile("Audio76416_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer
        (new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on each blinker tick and does nothing until setCurrentTime has looked up the
            // current time view.
            if (currentTimeView != null)
            {
            	if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Advances the seek bar and current time label once per second; it reschedules itself only
     * while the service reports playing, so a pause or stop ends the chain until setupSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
        	if (audioService != null ) 
        	{
               	if (seekBar != null)
                {
                	int currentPos = audioService.getPosition();
                	// A position of -1 means the service has none; the label then reads 0:00.
                	if (currentPos != -1)
	                {
	                	seekBar.setProgress(currentPos);
	        			setCurrentTime(TimeFormatter.format(currentPos));
	                }
                	else
                	{
                		seekBar.setProgress(currentPos);
	        			setCurrentTime("0:00");
                	}
	        			
                    if (audioService.isPlaying())
	                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the screen, restores saved state, then picks how the playlist is obtained: expandable
     * lists go through the manager (a load request now, or waiting when it is already busy), while
     * static lists are built from the arrays and shown at once. Binding and receivers are left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // The controls come from a view stub; NO_ID keeps the ids of the inflated root instead of
        // overriding them, so the lookups below still find the buttons.
        ViewStub vs_musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (vs_musicControls != null)
		{
			vs_musicControls.setLayoutResource(R.layout.music_controls);
			vs_musicControls.setInflatedId(ViewStub.NO_ID);
			View controls = vs_musicControls.inflate();
			
			if (controls == null)
				vs_musicControls.setVisibility(View.GONE);
			else
			{
		        TextView textView = (TextView) controls.findViewById(R.id.track_title);
				if (textView != null)
		        {
		        	// A colour the parser rejects leaves the layout's own text colour in place.
		        	try
		        	{
						textView.setTextColor(ColorParser.parse("#bebebe"));
		        	}
		        	catch(IllegalArgumentException iae)
		        	{
		        		// Do nothing.
		        	}
		        }
			}
		}

   		// Play and pause are looked up once and cached; updatePlayPauseButtons reuses and, if
   		// needed, fills the same fields.
   		if (playButton == null)
   			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
        ImageButton buttonView;
		buttonView = (ImageButton) findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setOnClickListener(this);
		buttonView = (ImageButton) findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setOnClickListener(this);
		
		View indicatorView = findViewById(R.id.indicator_shuffle_box);
		if (indicatorView != null)
			indicatorView.setOnClickListener(this);
		
		indicatorView = findViewById(R.id.indicator_repeat_box);
		if (indicatorView != null)
			indicatorView.setOnClickListener(this);

        if (themeId == -1)
        	themeId = ThemeHelper.getThemeId(this);
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
	        // Set custom logo
			ThemeHelper.setupActionBar
			(  actionBar
			,  false
			,  actionBarHelper.getSetting
				(this, "list")
			);
        	
			ThemeHelper.applyTheme
			(this, actionBar, themeId);
        }

        ListView listView = getListView();        
        registerForContextMenu(listView);
        
        backgroundImage =
        	(ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
			ImageLoader.load
			( backgroundImage
			, getResources()
			, R.drawable.audio76416_background_image
			);

		boolean gettingTrackInfo;
        
       	// Reads back the keys written in onSaveInstanceState; any renamed key must change in both
       	// places.
       	if (savedInstanceState != null)
       	{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup or an open dialog counts as getting track info, which later forces
			// minAgeMillis to 0.
			gettingTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			// The title view is set at once so the restored text shows before the service
			// connects.
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       	}
       	else
       		gettingTrackInfo = false;
        
        firstStart = savedInstanceState == null;
        
        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Audio76416_PlaylistManager.isLoadingOrExpanding(this))
        {
			// Expandability is decided from the track types and track files arrays.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio76416_track_types, R.array.Audio76416_track_files);
			
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				
				// Refresh immediately while track info is shown or being fetched; otherwise
				// accept a saved playlist up to a day old.
				long minAgeMillis =	!showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24 : 0;

				// 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int before it widens to
				// long; the value is sent as the manager's maximum age.
				loadPlaylist(minAgeMillis);
			}
			else
			{
				// The playlist is not expandable (static list from array resource). Just load it.

				playlist = new Playlist.PlaylistExpander(this)
					.setFolder("Audio76416/playlist_455231_378700_76416")
					.setResources
					( this
		        	, R.array.Audio76416_track_files
		        	, R.array.Audio76416_track_titles
		        	, R.array.Audio76416_track_descriptions
		        	, R.array.Audio76416_track_types
		        	)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName())
					.build();
				
				// The list can be shown at once; if the service is not bound yet, any auto-start
				// waits for onServiceConnected.
				setupList(listView);
			}
        }
        else
		{
			// After recreation both flags come from the bundle, so only a fresh launch recomputes
			// them here.
			if ( savedInstanceState == null )
		        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio76416_track_types, R.array.Audio76416_track_files);

	        if (Audio76416_PlaylistManager.isExpanding(this))
	        {
	        	// Expansion is underway. Show the progress indicator.
	        	
	        	showRefreshProgress();	        	
	        }
		}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.apply(this);

    	// "window" is the value of Context.WINDOW_SERVICE.
    	Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    	if ( display != null)
    		displayRotation = display.getRotation();
    }

    /**
     * Runs each time the screen becomes visible; everything acquired here is released in onStop,
     * and the null checks keep a repeated call from acquiring anything twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
		AnalyticsTracker.onStart(this);
		
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
       
		// The preference may have been changed by another activity.
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
        if (!serviceBound && !bindRequested)
        {
        	// Every code path that calls unbindService() must reset
        	// bindRequested so that bindService can be called again.

	        bindRequested = true;

	        // START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service when it is not
	        // running, and the result is delivered to serviceConnection.
	        Intent intent = new Intent
		        ( "com.Priroro.NabilAlAwadi.audio.action.START"
		        , null
		        , this
		        , AudioService.class
		        );
	        
	        intent.putExtra
				("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
	        
	        bindService
	        ( intent
	        , serviceConnection
	        , Context.BIND_AUTO_CREATE
	        );
        }
        
    	// Each receiver is created and registered only after onStop has cleared the previous one.
    	if (audioServiceReceiver == null)
    	{
	        // Register to receive changes from AudioService
	        
	        IntentFilter audioServiceFilter = new IntentFilter();
	        
	        audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
	        audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
	        audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
	        audioServiceFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
	        
	        audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        	registerReceiver(audioServiceReceiver, audioServiceFilter);
    	}
    	
    	if (setRingtoneReceiver == null)
    	{
	        // Register to receive changes from SetRingtoneService
	        
	        IntentFilter setRingtoneServiceFilter = new IntentFilter();
	        
	        setRingtoneServiceFilter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
	        setRingtoneServiceFilter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
	        
	        setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        	registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
    	}
    	
    	if (playlistManagerReceiver == null)
    	{
	        // Register to receive changes from the playlist manager
	        
	        IntentFilter playlistManagerFilter = new IntentFilter();
	        
	        playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistManagerFilter.addAction("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.ERROR");
	        
	        playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        	registerReceiver(playlistManagerReceiver, playlistManagerFilter);
    	}
        
        // On a first start this runs before the service connects, finds audioService null and
        // disables the bar until onServiceConnected calls it again.
        setupSeekBar();
    }
    
	/**
	 * Acts only for expandable playlists: EXPANDED runs the expansion again and SAVED reloads the
	 * saved file, accepting a copy up to one day old; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
    	super.onRestart();

    	if (playlistIsExpandable)
    	{
    		AnalyticsTracker.onRestart();
    		
			PlaylistStatus status = Audio76416_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// The manager's LOAD action takes the maximum age as its parameter.
				//
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        
    	// The saved state is applied once and cleared, so a later resume keeps the current scroll.
    	if (listState != null)
    	{
    		// Restore the list position.
    		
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

   		// The position goes to preferences on every pause, so setupList can restore it even after
   		// the process has ended.
   		saveListPosition();
		
		retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
	{
    	AudioService tempService = audioService;
	}

    /**
	 * Unbinds from the music service and unregisters the receivers.
	 */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistIsExpandable && !Audio76416_PlaylistManager.isSavingOrExpanding(this))
        {
        	savePlaylist();
        }
        
    	// Cancelling with true interrupts the background work, whose loop also checks isCancelled
    	// on each item.
    	if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

    	// Only a completed binding is undone; both flags are reset together.
    	if (serviceBound)
        {
            unbindService(serviceConnection);
            
            // See comment in onStart about bindRequested
            //
            serviceBound = false;
            bindRequested = false;
        }

    	// Receivers are nulled after unregistering so the next onStart registers fresh ones.
    	if ( audioServiceReceiver != null )
    	{
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	
    	if ( setRingtoneReceiver != null )
    	{
    		unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	
    	if ( playlistManagerReceiver != null )
    	{
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
    	
        // Dropping the cached views makes setupSeekBar and setTrackTitle look them up again; with
        // trackTitleView null, the next setupSeekBar also rewrites the title.
        trackTitleView = null;
        seekBar = null;
        
        // Clears the spinner and any pending request to start it.
        hideRefreshProgress();
        AnalyticsTracker.onStop(this);
    }

    /**
     * Releases what could outlive the screen: the blinker, a running lookup, the service reference
     * and the background image drawables.
     */
    @Override
    protected void onDestroy()
    {
    	AnalyticsTracker.onDestroy(this);
        super.onDestroy();
        // A blinker left running for a paused service would tick on after the screen is gone.
        blinker.stop();
        
        AudioService tempService = audioService;

        if (trackInfoTask != null)
    	{
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
    	}
        gettingTrackInfoItem = null;
        
        audioService = null;
        
        // The drawables are detached so the image view no longer holds them.
        if (backgroundImage != null)
        {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
    @Override
	public Object onRetainNonConfigurationInstance()
    {
    	retainingInstance = true;
    	
		return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list position, track info dialog state and status text.
     * 
     * @param bundle Incoming bundle to contain the state values.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
    	super.onSaveInstanceState(bundle);
    	
        // The list state is also kept in the field, so onResume can restore it even when
        // onRestoreInstanceState is not called.
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);

        // The pending item is saved only when present; onCreate reads a missing key as no lookup.
        if (gettingTrackInfoItem != null)
        	bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
       	// The scroll offset is read only while the dialog is visible; otherwise the key is not
       	// written and onCreate falls back to 0.
       	if (showingTrackInfo && trackInfoView != null)
       	{
            View scrollView =
            	trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
            	trackInfoScrollY = scrollView.getScrollY();
            	bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
       	}
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        
       	bundle.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the manager service to rebuild the playlist from the array resources and save it
     * afterwards; the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist()
    {
		Intent intent = new Intent
		( "com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.action.EXPAND",
		  null,
		  getApplicationContext(),
		  Audio76416_PlaylistManager.class
		);
		
		// Set the playlist in case the service has no instance.
		//
		Playlist playlist = new Playlist.PlaylistExpander(this)
			.setFolder("Audio76416/playlist_455231_378700_76416")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName())
			.build();
		
		// This local shadows the field, which keeps the old list until the manager reports back;
		// the built playlist carries only folder, modes and owner, while the resource ids travel
		// in the intent.
		if (playlist != null)
		{
			Audio76416_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76416_track_files);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76416_track_titles);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76416_track_descriptions);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76416_track_types);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio76416_playlist.json");
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		}
		else
		{
			// When no playlist could be built, the list is shown with whatever the field already
			// holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	    	setupList(getListView());
		}
    }
    
    /**
     * Attaches the playlist to the list, restores the saved scroll and may auto-start playback; it
     * is called for static playlists in onCreate and after each manager load or expansion.
     */
    private void setupList(ListView listView)
    {
    	if (listView != null)
    	{
	        // The adapter is created once; later calls swap its playlist so the ListView keeps the
	        // same adapter.
	        if (getListAdapter() == null)
	        	// Create the list adapter

	        	setListAdapter
		        ( new PlaylistAdapter
		        	( this
		        	, playlist
		        	, R.layout.audio_list_row_audio76416
		        	)
		       );
	        else
        	{
                // Set playlist in adapter
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                	adapter.setPlaylist(playlist);
        	}
	
	        // getPreferences is private to this activity; listIndex and listTop are what
	        // saveListPosition wrote, or 0 and 0 before the first save.
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Same rule as in onServiceConnected; it runs here when the service connected before
			// the playlist existed.
			if ( firstStart && playlist != null && audioService != null )
			{
				boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Start the first track if the service is stopped, or if it is paused
				// on a different playlist.
				//
				boolean startPlayback =
					(   audioService.isStopped()											||
						(   audioService.isPaused()	&&
							!thisPlaylistIsPlaying
						)
					);
					
				if ( startPlayback )
					playTrack(0);
	
				firstStart = false;
			}
    	}
    }
    
    /**
     * Starts a playlist index in the service: the index is set on our playlist, the playlist is
     * handed to the service, and a play intent with TRACK_INDEX follows. When the row has no item
     * or the service is unknown, only the playlist's current index changes.
     */
    private void playTrack(int trackIndex)
    {
       	if (playlist != null)
    		playlist.setCurrentIndex(trackIndex);
    	
    	// The item comes from the adapter, so trackIndex must also be a valid adapter position.
    	AudioItem audioItem =
			(AudioItem) getListAdapter()
				.getItem(trackIndex);
		
		if ( audioItem != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);

			Intent intent = new Intent
			(	audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);

			intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clearing the title view makes the next setupSeekBar write the title from the
			// service.
			trackTitleView = null;
			
			// The play intent doubles as the bind intent when no binding is active.
			if (!serviceBound)
			{
				bindRequested = true;
				
				bindService
				( intent
				, serviceConnection
				, Context.BIND_AUTO_CREATE
				);
			}
			else
				setupSeekBar();
		}
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
    	// With headerOffset 0, tapping the third row (position 2) plays index 2; a negative result
    	// is ignored.
    	int trackIndex = headerOffset + position;
    	if (trackIndex >= 0)
    		playTrack(trackIndex);
    	
    	super.onListItemClick(listView, view, position, id);
    }
    
    /**
     * Applies the mode to the service and the list's playlist, updates the indicator, and stores
     * the mode under REPEAT_MODE in the shared AudioActivity preferences, where getRepeatMode
     * reads it; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg)
    {
		if ( audioService != null )
			audioService.setRepeatMode(mode);
		if ( playlist != null )
			playlist.setRepeatMode(mode);
		
		updateRepeatIndicator(mode);

		// Store the repeat mode as user preference
		SharedPreferences settings = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				// Stored as the constant's name so valueOf in getRepeatMode can map it back.
				editor.putString("REPEAT_MODE", mode.name());
				
				// Commit the edits!
				editor.commit();
			}
		}
		
		if ( statusMsg != null && statusMsg.length() > 0 )
			showToast(statusMsg);
    }
    
    /**
     * Applies the mode to both playlists, redraws the rows, updates the indicator and stores the
     * mode under PLAYLIST_MODE, then shows a non-empty message.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String statusMsg)
    {
    	// Update both this list's playlist and the playlist
    	// currently playing in the service.
    	//
    	if ( playlist != null )
    	{
    		playlist.setPlaylistMode(mode);
    		// Switching to shuffle reorders at once; switching to sequential only changes the
    		// mode.
    		if ( mode == Playlist.PlaylistMode.SHUFFLE )
    			playlist.shuffle();
    	}
    	
   		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
   		if ( servicePlaylist != null )
   		{
   			servicePlaylist.setPlaylistMode(mode);
   			if ( mode == Playlist.PlaylistMode.SHUFFLE )
   			{
   				// Our playlist was shuffled first, so when the service holds the same object, or a
   				// copy already in that order, it is not shuffled a second time; a service playlist
   				// in a different order gets its own shuffle.
   				if
   				( playlist == null ||
   				  !servicePlaylist.hasSameOrder(playlist)
   				)
   					servicePlaylist.shuffle();
   			}
   		}
   		
   		// The rows show the playlist's new order
   		BaseAdapter adapter = (BaseAdapter) getListAdapter();
   		if (adapter != null)
   			adapter.notifyDataSetChanged();
   		updateShuffleIndicator(mode);

		// Store the playlist mode as user preference
		SharedPreferences settings = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				
				// Commit the edits!
				editor.commit();
			}
		}
		
		if ( statusMsg != null && statusMsg.length() > 0 )
			showToast(statusMsg);
    }
    
    /**
     * The stored preference wins, with OFF as the default when none is stored; the playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode mode = null;
    	
		SharedPreferences settings =
			getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (settings != null)
			mode = Playlist.RepeatMode.valueOf
			(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		
		if (mode == null)
		{
			if ( playlist != null )
				mode = playlist.getRepeatMode();
			else if ( audioService != null )
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
    }
    
    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
    	Playlist.PlaylistMode mode = null;
    	
		SharedPreferences settings =
			getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (settings != null)
			mode = Playlist.PlaylistMode.valueOf
			(settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		
		if (mode == null)
		{
			if ( playlist != null )
				mode = playlist.getPlaylistMode();
			else if ( audioService != null )
				mode = audioService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		
		return mode;
    }

	/**
	 * Records the first visible row and its top offset in pixels, which is negative when the row
	 * is partly scrolled off; row 12 scrolled 30 px up is saved as 12 and -30, and setupList's
	 * setSelectionFromTop(12, -30) restores that view.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View childView = getListView().getChildAt(0);
		int listTop = childView == null ? 0 : childView.getTop();

	    SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null)
				{
					// The playlist's player state and current index are saved alongside, under
					// playerState and currentTrack.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// Commit the edits!
				editor.commit();
			}
		}
	}

    /**
     * Adopts the given playlist in the service, keeping the service's current
     * track selected when both playlists hold the same content.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
   		// Nothing is handed over unless both the service and the new playlist exist.
   		if ( audioService != null &&
   			 newPlaylist != null
   		   )
   		{
       		Playlist servicePlaylist =
       			audioService.getPlaylist();
           	if ( servicePlaylist != null )
           	{
       			Playlist.prepare();
       		
               	// When the service's playlist differs from the field, it must hold the same tracks
               	// as newPlaylist or the method returns without handing anything over, leaving the
               	// other playlist playing.
               	if ( !servicePlaylist.isEqualTo(playlist) )
               	{
               		if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
               			return;
               		
               		int servicePlayerTrackIndex =
               			servicePlaylist.getCurrentIndex();
               		// The service's own index is used only when its item is the one actually
               		// playing; otherwise the playing item is searched in newPlaylist by item, then
               		// by URI. Example: service index 3 holds Y while X plays, X is found at index
               		// 4 in newPlaylist, and 4 becomes current.
               		if
               		( servicePlayerTrackIndex == -1 ||
               		  !AudioItem.isSame
               		  ( servicePlaylist.getItem(servicePlayerTrackIndex)
               		  , audioService.getCurrentItem()
               		  )
               		)
               		{
               			AudioItem playingTrack = audioService.getCurrentItem();
               			if (playingTrack != null)
               			{
               				servicePlayerTrackIndex = newPlaylist.indexOf(playingTrack);
	               			if (servicePlayerTrackIndex == -1)
	               				servicePlayerTrackIndex = newPlaylist.indexOfUri(playingTrack.getUri());
               			}
               			else
               				servicePlayerTrackIndex = -1;
               		}
               		
               		// A result of -1 or out of range leaves newPlaylist's current index unchanged.
               		if ( newPlaylist.isValidIndex(servicePlayerTrackIndex) )
               			newPlaylist.setCurrentIndex(servicePlayerTrackIndex);
               	}
               	
               	// The playback state is copied whenever the service has a playlist, even when no
               	// index was carried over.
               	newPlaylist.setPlaybackState(audioService.getState());
    		}
       			
    		// Runs whenever the service and newPlaylist exist, including when the service had no
    		// playlist at all.
    		audioService.setPlaylist(newPlaylist);
    		audioService.updatePlaylist();
   		}
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the path the cache
     * service maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String uri)
    {
    	return cacheService != null &&
    		   uri != null &&
    		   uri.length() > 0 &&
    		   new File(cacheService.getPath(uri)).exists();
    }

   /**
     * @param menu A Menu object in which the options menu is placed.
     * 
     * @return true if menu is created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The list menu is inflated first and the default menu is appended after it.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share action's intent is built from the current track when the menu is created.
        if ( shareMenuEnabled )
        {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if ( shareItem != null )
	        {
	            ShareActionProvider provider =
	              (ShareActionProvider) shareItem.getActionProvider();
	            
	            if ( provider != null )
	            {
		        	// The share provider keeps its record of chosen share targets in this history
		        	// file.
		        	provider.setShareHistoryFileName("share_history.xml");
		        	provider.setShareIntent(createShareIntent());
	            }
	        }
        }
        else
        	menu.removeItem(R.id.share);

        inflater.inflate(R.menu.default_options_menu, menu);
        
        // With a refresh action, a spinner requested before the menu existed is shown now; without
        // one, the item is removed and refreshMenuItem nulled, so showRefreshProgress only sets
        // the pending flag.
        if (needRefreshAction)
        {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady)
	        	showRefreshProgress();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * @param menu A Menu object which has been previously passed in to onCreateOptionsMenu. 
     * 
     * @return true if the Prepare options menu is processed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored modes each time the menu opens, so
        // changes made through the indicator boxes show up.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null )            
        {
        	SubMenu submenu = shuffleItem.getSubMenu();
        	if ( submenu != null )
        	{
        		// Any mode other than SEQUENTIAL checks the shuffle-on entry.
        		MenuItem shuffleSubItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if ( shuffleSubItem != null )
        			shuffleSubItem.setChecked(true);
        	}
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null )
        {
        	SubMenu submenu = repeatItem.getSubMenu();
        	if ( submenu != null )
        	{
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		
        		int itemID;
        		switch (repeatMode)
        		{
        			case OFF:
        			{
        				itemID = R.id.repeat_mode_off;
        				break;
        			}
        			case ONE_TRACK:
        			{
        				itemID = R.id.repeat_mode_single;
        				break;
        			}
        			case ALL_TRACKS:
        			{
        				itemID = R.id.repeat_mode_all;
        				break;
        			}
        			default:
        				// This shouldn't happen.
        				
        				itemID = R.id.repeat_mode_off;
        				break;
        		}
        		MenuItem repeatSubItem = submenu.findItem(itemID);
        		if ( repeatSubItem != null )
        			repeatSubItem.setChecked(true);
        	}
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * @param item An item object in which the action is performed by the system.
     * 
     * @return true if the item was handled
     */
   @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result starts true and is cleared for unhandled items; shuffle entries also report false
        // after acting, which passes them on to ThemeHelper and then the base class.
        boolean result = true;
        
        switch (item.getItemId())
        {
        	case R.id.stop:
            {
   				if ( audioService != null )
   					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
   				break;
            }
        	case R.id.refresh:
            {
            	saveListPosition();
            	expandPlaylist();
   				break;
            }
        	
        	case R.id.share:
        	{
				startActivity(createShareIntent());
            	break;
        	}
        	
        	case R.id.shuffle_mode_on:
            {
            	setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            	result = false;
            	break;
            }
            
        	case R.id.shuffle_mode_off:
            {
            	setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            	result = false;
            	break;
            }
            
	    	// Repeat entries act only when a playlist exists; otherwise the item is passed on.
	    	case R.id.repeat_mode_off:
			{
	            if ( playlist != null )
	            	setRepeatMode(Playlist.RepeatMode.OFF, null);
	            else
	            	result = false;
		   	   	break;
			}
		   	case R.id.repeat_mode_single:
			{
	            if ( playlist != null )
	            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            else
	            	result = false;
		   	   	break;
			}
		   	case R.id.repeat_mode_all:
			{
	            if ( playlist != null )
	            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            else
	            	result = false;
		   	   	break;
			}
			
        	case R.id.goto_current_track:
        	{
               	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
           		break;
        	}
    		default:
            {
            	result = false;
           		break;
            }
        }
       	
       	// Let the theme helper handle its options before the base class
        return result || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is known and holds a playlist with the same tracks as ours; the
     * controls use it to choose between driving the service and moving only the local list.
     */
    private boolean isPlayingPlaylist()
	{
   		return
   			audioService != null &&
    		playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
    /**
     * @param menu A Menu object in which the context menu is placed.
     * 
     * @param v A View for which context menu is shown.
     * 
     * @param menuInfo A ContextMenuInfo object in which the menu item is created.
     * 
     */
    @Override
    public void onCreateContextMenu
    (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Each entry carries the row position as its item id and the action as its group id (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads
        // back.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // We need to know which item was touched
        
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // Entries are added only for rows that map to a valid playlist index.
        int itemId = adapterContextMenuInfo.position + headerOffset;
        
   		if ( playlist != null && playlist.isValidIndex(itemId) )
   		{
   			AudioItem audioItem = playlist.getItem(itemId);
   			
   			// A row whose item is null still gets the sound and share entries under a generic
   			// title, but no info entry.
   			if ( audioItem != null )
   			{
   				menu.setHeaderTitle(audioItem.getTitle());
   				menu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
   			}
   			else
   				menu.setHeaderTitle(R.string.audio_context_menu_title);

		    // The ringtone entry needs a phone radio; notification and alarm sounds do not.
		    if (ringtoneEnabled && isPhoneService())
		    {    		
	            menu.add
	            	( 1,
	            	  adapterContextMenuInfo.position,
	            	  0,
	            	  R.string.audio_context_menu_ringtone
	            	);
		    }
		    
			if ( notificationEnabled )
		    {    		
	            menu.add
	            	( 2,
	            	  adapterContextMenuInfo.position,
	            	  0,
	            	  R.string.audio_context_menu_notification_sound
	            	);
		    }

			if ( alarmEnabled )
		    {    		
	            menu.add
	            	( 3,
	            	  adapterContextMenuInfo.position,
	            	  0,
	            	  R.string.audio_context_menu_alarm_sound
	            	);
		    }
			
			if ( shareEnabled )
		    {    		
	            menu.add
	            	( 4,
	            	  adapterContextMenuInfo.position,
	            	  0,
	            	  R.string.audio_context_menu_share
	            	);
		    }
		}
    }

    /**
     * @param item A MenuItem object in which the action is performed by the system.
     * 
     * @return true if context item is selected
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result;
        
        // The item id is the row position set in onCreateContextMenu; adding headerOffset gives
        // the playlist index.
        if (item.getItemId() != -1)
        {
	        int itemId = item.getItemId() + headerOffset;
	        
	        switch (item.getGroupId())
	        {
	        	// Each feature flag is checked again here, so an entry chosen from an older menu
	        	// does nothing once its flag is off.
	        	case 1:
	        	{
	        		if ( ringtoneEnabled )
	        			setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
		        	break;
	        	}
	        	
	        	case 2:
	        	{
	        		if ( notificationEnabled )
	        			setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
		        	break;
	        	}
	        	
	        	case 3:
	        	{
	        		if ( alarmEnabled )
	        			setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
		        	break;
	        	}
	        	
	        	case 4:
	        	{
	        		if ( shareEnabled )
	        		{
		        		// A share intent is sent only when the selected item exists; otherwise a
		        		// toast says why.
		        		Intent shareIntent = null;
		        		
	        			if (playlist != null)
	        			{
	        				AudioItem selectedItem = playlist.getItem(itemId);
        					if (selectedItem != null)
        					{
								String text = getShareText(selectedItem);
								
			    				if (text.length() == 0)
									text = getString
									(R.string.listening_to,
									 ThemeHelper
									 .getAppName(this, themeId)
				    				);
	    					
								shareIntent = new Intent (Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
	        				else
	        				{
        						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        				}
	        			}
	        			else
        					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		
		        		if ( shareIntent != null )
							startActivity(shareIntent);
	        		}
		        	break;
	        	}
	        	
	        	// Info: the item is remembered and progress dialog 3 is opened, and preparing that
	        	// dialog starts the lookup.
	        	case 6:
	        	{
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
				        	audioItem.getSource().isLiveStream();
							gettingTrackInfoItem = audioItem;
						    showDialog(3);
						}
	        		}
					break;
	        	}
	        	
	        	// Groups 11 and 12 both download a downloadable, non-live item and differ only in
	        	// the auto-play flag; a bound cache service is called directly and break leaves
	        	// the switch at once, otherwise the DOWNLOAD action starts the cache service.
	        	case 11:
	        	{
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(itemId);
		    		    if
		        		( audioItem != null &&
		    			  audioItem.isDownloadable() &&
		    			  !audioItem.getSource().isLiveStream()
		        		)
		        		{
		    				if ( cacheService != null )
		    				{
		    					cacheService.download(audioItem.getUri(), false, true);
		    					break;
		    				}
		    				
							Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
							
							startService(intent);
		        		}
	        		}
		        	break;
	        	}
	        	
	        	case 12:
	        	{
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(itemId);
	    		    	if
		        		( audioItem != null &&
		    			  audioItem.isDownloadable() &&
		    			  !audioItem.getSource().isLiveStream()
		        		)
		        		{
			    			if ( cacheService != null )
			    			{
		    					cacheService.download(audioItem.getUri(), false, false);
		    					break;
			    			}
			    			
							Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
							
							startService(intent);
		        		}
	        		}
		        	break;
	        	}
	        	
	        	// Cancelling a download needs a bound cache service; there is no intent fallback.
	        	case 13:
	        	{
	    		    if
	        		( playlist != null &&
	        		  cacheService != null
	        		)
	    		    {
	    		    	AudioItem audioItem =
	    		    		playlist.getItem(itemId);

	    		    	if (audioItem != null)
	    		    		cacheService.cancelDownload(audioItem.getUri());
	    		    }
	        		break;
	        	}
	        	
	        	case 14:
	        	case 15:
	        	{
	        		// Selecting the same position again restarts the track.
	        		//
			        playTrack(itemId);
		        	break;
	        	}
	        	
	        	// Pause and stop (16 and 17) act only when the row is the track the service is on
	        	// in this same playlist.
	        	case 16:
	        	{
	            	if ( audioService != null &&
	            		 playlist != null &&
	            		 playlist.isSamePlaylist(audioService.getPlaylist()) &&
	            		 playlist.isCurrentIndex(itemId)
	            	  )
	            	{
	           			audioService.updatePlaylist();
	           			audioService.setAutoPlay(false);
	           			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	           		}
		        	break;
	        	}
	        	
	        	case 17:
	        	{
	            	if ( audioService != null &&
	            		 playlist != null &&
	            		 playlist.isSamePlaylist(audioService.getPlaylist()) &&
	            		 playlist.isCurrentIndex(itemId)
	            	  )
	            	{
	           			audioService.updatePlaylist();
	           			audioService.setAutoPlay(false);
	           			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	           		}
		        	break;
	        	}
	        	
				// Restart: for the row the service is on, seek to 0 and reset its saved cache
				// progress; for any other row only the saved progress is reset, which needs the
				// cache service. The rows are redrawn when either changed.
				case 18:
				{
	            	if ( audioService != null &&
	           			 playlist != null
	            	   )
	            	{
	            		boolean changed;
	            		
		           		if ( playlist.isSamePlaylist(audioService.getPlaylist()) &&
		           			 playlist.isCurrentIndex(itemId)
		           		   )
		        		{
		        			audioService.updatePlaylist();
		        			audioService.setAutoPlay(false);
		        			audioService.seekTo(0);
		        			
			               if ( cacheService != null )
			                	cacheService.setProgress
			                	(playlist.getUri(itemId), 0);
			               
			               changed = true;
		           		}
		           		else if ( cacheService != null )
		           		{
		                	cacheService.setProgress
		                	(playlist.getUri(itemId), 0);
		                	changed = true;
		           		}
		           		else
		           			changed = false;
		           		
		           		if ( changed )
		           		{
		           			BaseAdapter adapter = (BaseAdapter) getListAdapter();
		           			if (adapter != null)
		           				adapter.notifyDataSetChanged();
		           		}
	               	}
					break;
				}
				
	        	// Deleting a cached file uses the bound service when present, otherwise the DELETE
	        	// action intent.
	        	case 19:
	        	{
	    		    if ( playlist != null )
	        		{
	    		    	AudioItem audioItem = playlist.getItem(itemId);
	    		    	if ( audioItem != null )
	    		    	{
		    				if ( cacheService != null )
		    				{
		    					cacheService.deleteCachedFile(audioItem.getUri());
		    					break;
		    				}
		    				
							Intent intent = new Intent
							( "com.Priroro.NabilAlAwadi.AudioCache.action.DELETE",
							  null,
							  getApplicationContext(),
							  AudioCacheService.class
							);
							
							intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
							startService(intent);
	    		    	}
	        		}
		        	break;
	        	}

	        	// Unknown groups return the base class result directly, skipping result = true.
	        	default:
	        		return super.onContextItemSelected(item);
	        }
	        
	        result = true;
        }
        else
        	result =
        		super.onContextItemSelected(item);
        			
        return result;
    }
	
    /**
     * @param id A dialog id: 0 about, 2 track info, 3 track info progress.
     * 
     * @return A dialog created
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch(id)
        {
            case 0:
            {
                dialog = DialogFactory.create(this);
                break;
            }
            case 2:
            {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                               null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener()
                {
                    // OK and cancel both clear showingTrackInfo, so onSaveInstanceState no longer
                    // records the dialog as shown.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {
                        	showingTrackInfo = false;
                        }
                })
                .create();
                
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        // Cancelling stops the lookup and removes dialog 3, so the next
                        // showDialog(3) builds and prepares it anew; without a running task
                        // nothing is cleared.
                        if (trackInfoTask != null)
                        {
                        	trackInfoTask.cancel(true);
                        	trackInfoTask = null;
                        	gettingTrackInfoItem = null;
                        	
                        	removeDialog(3);
                        }
                    }
                });
                break;
            }
            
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
            // Fields are filled only while showingTrackInfo is set; otherwise the dialog keeps the
            // values from its last preparation.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                
                // Setup the title text
                
                textView =
                	(TextView) trackInfoView.findViewById(R.id.title_text);
                
                if (textView != null)
                {
                   // A missing or empty title shows the no-title string instead of a blank line.
                   if (trackTitle != null &&
                	   trackTitle.length() > 0
                   )
                	   textView.setText(trackTitle);
                   else
                	  textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = null;
                View line = null;
                
                // Setup the artist text
                
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView =
                	(TextView) trackInfoView.findViewById(R.id.artist_text);
                
                // Each optional field shows its heading, divider and text together, or hides all
                // three with GONE so no empty row remains.
                if (   trackArtist != null
                    && trackArtist.length() > 0
                )
                {
                   	if (heading != null)
                   		heading.setVisibility(View.VISIBLE);
                   	if (line != null)
                   		line.setVisibility(View.VISIBLE);

                   	if (textView != null)
                   	{
                   		textView.setText(trackArtist);
                   		textView.setVisibility(View.VISIBLE);
                   	}
                }
                else
                {
                   	if (heading != null)
                   		heading.setVisibility(View.GONE);
                   	if (line != null)
                   		line.setVisibility(View.GONE);

                   	if (textView != null)
                   		textView.setVisibility(View.GONE);
                }

                // Setup the album text
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView =
                	(TextView) trackInfoView.findViewById(R.id.album_text);
                
                if (   trackAlbum != null
                    && trackAlbum.length() > 0
                )
                {
                   	if (heading != null)
                   		heading.setVisibility(View.VISIBLE);
                   	if (line != null)
                   		line.setVisibility(View.VISIBLE);

                   	if (textView != null)
                   	{
                   		textView.setText(trackAlbum);
                   		textView.setVisibility(View.VISIBLE);
                   	}
                }
                else
                {
                   	if (heading != null)
                   		heading.setVisibility(View.GONE);
                   	if (line != null)
                   		line.setVisibility(View.GONE);

                   	if (textView != null)
                   		textView.setVisibility(View.GONE);
                }
                
                // Setup the year text
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView =
                	(TextView) trackInfoView.findViewById(R.id.year_text);
                
                if (   trackYear != null
                    && trackYear.length() > 0
                )
                {
                   	if (heading != null)
                   		heading.setVisibility(View.VISIBLE);
                   	if (line != null)
                   		line.setVisibility(View.VISIBLE);

                   	if (textView != null)
                   	{
                   		textView.setText(trackYear);
                   		textView.setVisibility(View.VISIBLE);
                   	}
                }
                else
                {
                   	if (heading != null)
                   		heading.setVisibility(View.GONE);
                   	if (line != null)
                   		line.setVisibility(View.GONE);

                   	if (textView != null)
                   		textView.setVisibility(View.GONE);
                }

                // Setup the shoutcast text
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                	(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if (   trackShoutcast != null
                    && trackShoutcast.length() > 0
                )
                {
                   	if (heading != null)
                   		heading.setVisibility(View.VISIBLE);
                   	if (line != null)
                   		line.setVisibility(View.VISIBLE);

                   	if (textView != null)
                   	{
                   		textView.setText(trackShoutcast);
                   		textView.setVisibility(View.VISIBLE);
                   	}
                }
                else
                {
                   	if (heading != null)
                   		heading.setVisibility(View.GONE);
                   	if (line != null)
                   		line.setVisibility(View.GONE);

                   	if (textView != null)
                   		textView.setVisibility(View.GONE);
                }

                // Setup the description text
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView =
                	(TextView) trackInfoView.findViewById(R.id.description_text);
                
                if (   trackDescription != null
                    && trackDescription.length() > 0
                )
                {
                   	if (heading != null)
                   		heading.setVisibility(View.VISIBLE);
                   	if (line != null)
                   		line.setVisibility(View.VISIBLE);

                   	if (textView != null)
                   	{
                   		textView.setText(trackDescription);
                   		textView.setVisibility(View.VISIBLE);
                   	
	                	// The scroll is posted so it runs after layout, once the content height
	                	// includes the new description.
	                	final ScrollView scrollView =
	        		            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	 
	            		if (scrollView != null)
	   	     	 		{
		            	 	scrollView.post
			        		(new Runnable ()
		        		 	{ 
		        				@Override
		        				public void run()
		        				{
		        					scrollView.scrollTo
		        					( 0,
		        					  trackInfoScrollY
		        					);
		        				}
		        		 	});
	   	     			}
                	}
                }
                else
                {
                   	if (heading != null)
                   		heading.setVisibility(View.GONE);
                   	if (line != null)
                   		line.setVisibility(View.GONE);

                   	if (textView != null)
                   		textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
        	// Preparing dialog 3 starts the lookup itself. The error paths below post to the
        	// handler, because dialog 3 is still being prepared here.
        	final AudioItem audioItem = gettingTrackInfoItem;
        	
            // The lookup runs in the background, and its listener receives the result; the chosen
            // task is stored in trackInfoTask so cancelling can stop it.
            if (audioItem != null)
            {
            	// Live streams use the local metadata task with MetadataLoadListener; other items
            	// use an asset or file task with TrackInfoLoadListener.
            	if ( audioItem.getSource().isLiveStream() )
            	{
                	gettingTrackInfoItem = audioItem;
                	
                    LocalTrackInfoTask task = new LocalTrackInfoTask(new MetadataLoadListener(this, audioItem));
                    trackInfoTask = task;
                    task.execute(new String[] { audioItem.getUri() });
            	}
            	else
            	{
                	gettingTrackInfoItem = audioItem;
                	TrackInfoCallback listener = new TrackInfoLoadListener(this, audioItem);

	        		if ( audioItem.isAsset() )
	        		{
	        			AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
	        			trackInfoTask = task;
	                    try
						{
	                    	String filename = audioItem.getUri();
	                    	String folder = playlist != null ? playlist.getFolder() : null;
	                    	
	                    	// Asset paths are relative to the playlist folder when one is set:
	                    	// folder F and URI a.mp3 open F/a.mp3, while a null or empty folder
	                    	// opens a.mp3 from the asset root.
	                    	if (folder != null && !"".equals(folder))
	                    		filename = folder + "/" + filename;
	                    	
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException ioe)
						{
							// If the asset cannot be opened, the task state is cleared and the
							// track info dialog shows the item's title and description, after the
							// progress dialog is closed on the UI thread.
							ioe.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
		            			handler.post(new ShowTrackInfoRunnable(this, audioItem));
						}
					}
	        		else
	        		{
	        			// Items that are neither live nor assets are read by their URI.
	        			FileInfoTask task = new FileInfoTask(listener);
	        			trackInfoTask = task;
	        			task.execute(new String[] { audioItem.getUri() });
	        		}
            	}
            }
        	else if (handler != null)
        	{
    			// With no item to look up, an error runnable is posted instead.
    			handler.post(new TrackInfoLoadErrorRunnable(this));
			}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
	 * counts, so a device without a phone radio returns false.
	 */
	private boolean isPhoneService()
    {
   		TelephonyManager telephonyManager =
   			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
   		
   		return
   			telephonyManager == null ||
   				(telephonyManager.getPhoneType() !=
   				 	TelephonyManager.PHONE_TYPE_NONE
   				);
    }
	
	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and a phone radio for the ringtone type. Only when all pass is
	 * SetRingtoneService started with the item, its folder and the type; each failure shows its
	 * own toast.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if ( playlist != null )
    	{
			AudioItem tempItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

	    	if ( tempItem != null )
    		{
				if ( tempItem.getSource().isLiveStream() )
				{
					Toast.makeText
						(this,
						 getString
						 (R.string.unable_to_set_live_stream,
						  getRingtoneTypeName(ringtoneType)
						 ),
						 Toast.LENGTH_LONG
						).show();
				}
				else if ( !isPhoneService() &&
						  ringtoneType == RingtoneManager.TYPE_RINGTONE
				 		)
				{
					Toast.makeText
						(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
	    		else
	    		{
	    			Intent intent = new Intent(this, SetRingtoneService.class);
	    			intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", tempItem);
					intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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

	/**
	 * Maps the three RingtoneManager types used in this class to display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE							:
			{
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION						:
			{
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM								:
			{
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			}
			default														:
			{
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
			}
		}
		
		return ringtoneTypeName;
	}
   
	/**
	 * With a current service track, the text is listening_to around the now-playing text (skipped
	 * when empty or the no-track string), followed by the URI when the item allows sharing it.
	 * Without one, getShareText describes the playlist's current item. Example: now playing Song
	 * with a shareable URI u gives the formatted Song text, a space, then u.
	 */
	private Intent createShareIntent()
	{
		String text = "";
		
		if ( audioService != null &&
			 audioService.hasTrack()
		)
		{
	        String title = audioService.getNowPlayingText();
	        if (title != null && title.length() > 0 &&
	        	!title.equals(getString(R.string.no_track))
	        )
	            text = getString(R.string.listening_to, title);
					
			AudioItem item = audioService.getCurrentItem();
	        
	        if ( item != null && item.isUriShareable() )
			{
	            if (text.length() > 0)
	            	text += " ";
	            
				text += item.getUri();
			}
		}
		else if ( playlist != null && playlist.getCurrentIndex() != -1
		)
			text = getShareText(playlist.getCurrentItem());
		
		// Falls back to naming the app when neither source produced text.
		if (text.length() == 0)
			text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		
    	Intent shareIntent = new Intent (Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    	
    	return shareIntent;
	}
	
	/**
	 * Builds title (artist, album, year) from the non-empty parts, adds the URI when shareable,
	 * and wraps the result in listening_to. Example: title T, artist A, no album, year Y gives T
	 * (A, Y). Without a title the URI alone is used, or an empty string; a null item also ends up
	 * as an empty string inside listening_to.
	 */
	private String getShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			text = item.getTitle();
			if (text != null &&
				text.length() > 0
			)
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				
				if (gotArtist || gotAlbum || gotYear)
				{
					text += " (";
					if (gotArtist)
					{
						text += artist;
						if (gotAlbum)
							text += ", " + album;
						if (gotYear)
							text += ", " + year;
					}
					else if (gotAlbum)
					{
						text += album;
						if (gotYear)
							text += ", " + year;
					}
					else if (gotYear)
						text += year;
					
					text += ")";
				}
				if (item.isUriShareable())
				{
			        if (text.length() > 0)
			        	text += " ";
			        	
					text += item.getUri();
				}
			}
			else
			{
				text = item.getUri();
				if (text == null ||
				   	text.length() == 0
			    )
					text = "";
			}
		}
		
        text = getString(R.string.listening_to, text);

		return text;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
	    	int viewId = v.getId();
	    	BaseAdapter adapter = null;
	    	
	    	if (viewId == R.id.play)
	    	{
	           	// Play hands our playlist to the service and starts its current index, or 0 when
	           	// there is no playlist; without a service the tap does nothing.
	           	if ( audioService != null )
	           	{
	           		audioService.setPlaylist(playlist);
	           		audioService.updatePlaylist();
				
                	Intent i =	new Intent
                		(audioService.getPlayAction(),
                	     null,
                	     this,
                	     audioService.getClass()
                	     );
	        		i.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	        		i.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
	        	    
	        		startService(i);
	           	}
	    	}
	    	else if (viewId == R.id.pause)
	    	{
	           	if ( audioService != null )
	           	{
           			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            	}
	    	}
	    	else if (viewId == R.id.stop)
	    	{
	           	if ( audioService != null )
	           	{
           			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
	    	}
	    	else if (viewId == R.id.prev)
	    	{
       			// When the service is on this playlist the step goes to the service; otherwise
       			// only our playlist's cursor moves and the rows are redrawn, with no playback
       			// started.
       			if (isPlayingPlaylist())
       				startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
       			else
       			{
    	    		if (playlist != null)
    	    		{
    	    			playlist.previous();
	    	    		adapter = (BaseAdapter) getListAdapter();
	    	    		if (adapter != null)
	    	    			adapter.notifyDataSetChanged();
    	    		}
    	    		else
    	    		{
	    	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    		}
       			}
	    	}
	    	else if (viewId == R.id.next)
	    	{
       			if (isPlayingPlaylist())
       				startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
       			else
       			{
    	    		if (playlist != null)
    	    		{
    	    			playlist.next(Playlist.AdvanceReason.MANUAL);
	    	    		adapter = (BaseAdapter) getListAdapter();
	    	    		if (adapter != null)
	    	    			adapter.notifyDataSetChanged();
    	    		}
    	    		else
    	    		{
	    	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    		}
       			}
	    	}
	    	else if (viewId == R.id.indicator_shuffle_box)
	    	{
	    		// The shuffle box toggles between the two modes and toasts the new one.
	    		if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
	    			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		else
	    			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    	}
	    	else if (viewId == R.id.indicator_repeat_box)
	    	{
	    		Playlist.RepeatMode repeatMode =
	    			getRepeatMode();
	    		
	    		// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	    		switch (repeatMode)
	    		{
	    			case OFF:
	    				// Progress to Repeat Current Track
	    				
	    				setRepeatMode(
	    					Playlist.RepeatMode.ONE_TRACK,
	    					getString(R.string.repeating_current_song)
	    				);
	    				
	    				break;
	
	    			case ONE_TRACK:
	    				// Progress to Repeat All
	    				
	    				setRepeatMode(
	    					Playlist.RepeatMode.ALL_TRACKS,
	    					getString(R.string.repeating_all_songs)
	    				);
	    				
	    				break;
	
	    			case ALL_TRACKS:
	    				// Progress to no repeat
	    				
	    				setRepeatMode(
	    					Playlist.RepeatMode.OFF,
	    					getString(R.string.repeat_is_off)
	    				);
	    				
	    				break;
	    				
	    			default:
	    				break;
	    		}
	    	}
		}
	}

	/**
	 * If the refresh item exists the spinner replaces it now; otherwise startProgressWhenReady is
	 * set and onCreateOptionsMenu shows it once the item exists. The flag is saved in the bundle,
	 * so a pending spinner survives recreation.
	 */
	private void showRefreshProgress()
	{
        if (refreshMenuItem != null)
        {
        	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	startProgressWhenReady = false;
        }
        else
        	startProgressWhenReady = true;
	}
	
	/**
	 * Restores the refresh icon if the item exists and always cancels a pending start.
	 */
	private void hideRefreshProgress()
	{
        if (refreshMenuItem != null)
        	refreshMenuItem.setActionView(null);
        
        startProgressWhenReady = false;
	}

    /**
     * Looks the bar up again and, only when the service is on this playlist, enables it and fills
     * maximum, title, position and total time from the service; otherwise the bar is disabled.
     */
    private void setupSeekBar()
    {
		seekBar =
    		(SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
    		if(audioService != null && isPlayingPlaylist())
	        {
				seekBar.setEnabled(true);
				
	    		// Without a track the bar stays enabled but is reset to 0, and the time labels
	    		// keep their text.
	    		if (audioService.hasTrack())
	    		{
			    	seekBar.setMax(audioService.getDuration());
				   		
			    	// The title is written only when no title view is cached, which playTrack and
			    	// onStop arrange by clearing it.
			    	if (trackTitleView == null)
				        setTrackTitle(audioService.getNowPlayingText());
					
					int currentPos = audioService.getPosition();
					if (currentPos != -1)
		        	{
		        		seekBar.setProgress(currentPos);
	        			setCurrentTime(TimeFormatter.format(currentPos));
		        	}
					else
					{
						seekBar.setProgress(0);
		        		setCurrentTime("0:00");
					}
	        		
					int totalTime = audioService.getDuration();
					// A duration of -1 shows 0:00.
					if (totalTime != -1)
		        		setTotalTime(TimeFormatter.format(totalTime));
					else
		        		setTotalTime("0:00");
					
		            // Starts the once-per-second progressUpdater chain.
		            if (audioService.isPlaying())
    	                seekBar.postDelayed(progressUpdater, 1000L);
	    		}
	    		else
	    			seekBar.setProgress(0);
		
                // The listener is set on each call; a drag seeks the service only if it is still
                // on this playlist at that moment, but the time label follows the thumb either
                // way.
                seekBar
            	    .setOnSeekBarChangeListener
            	       (new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged
                    ( SeekBar seekBar,
                      int progress,
                      boolean fromUser
                     )
                    {
                        if (fromUser && audioService != null)
                        {
                        	if ( isPlayingPlaylist() )
                        	{
	                            audioService.seekTo(progress);
                        	}
                        	setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

				updatePlayPauseButtons(audioService.isPlaying());
	        }
    		else
    			seekBar.setEnabled(false);
		}
    }
    
    /**
     * Sends LOAD to the manager with the JSON file name and the maximum age in ms; the manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
		Intent intent = new Intent
		("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.action.LOAD", null, this, Audio76416_PlaylistManager.class);
		
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio76416_playlist.json");
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
    }
    
    /**
     * Sends SAVE for the JSON file; the playlist itself goes to the manager through its static
     * current playlist, not through the intent.
     */
    private void savePlaylist()
    {
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.action.SAVE", null, this, Audio76416_PlaylistManager.class);
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio76416_playlist.json");
		
		// Hand the playlist to the manager before it saves
		
		Audio76416_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
    }

    /**
     * Shows one of play and pause: pause only when visible is true and the service is on this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
		boolean isPlayingPlaylist =
			visible && isPlayingPlaylist();
		
		if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
   		
		if (playButton != null)
			if (isPlayingPlaylist)
   				playButton.setVisibility(View.GONE);
   			else
   				playButton.setVisibility(View.VISIBLE);
				
		if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isPlayingPlaylist)
	       		pauseButton.setVisibility(View.VISIBLE);
	       	else
	       		pauseButton.setVisibility(View.GONE);
    }
    
    /**
     * Sets the shuffle icon for the mode; any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (imageView != null)
    	{
    		switch (shuffleMode)
    		{
    			case SEQUENTIAL		: 
    			{ 
		            Drawable indicatorShuffleOff =
		               getResources().getDrawable
		               ( R.drawable.ic_indicator_shuffle_off
		               );
    				imageView.setImageDrawable(indicatorShuffleOff);
    				break;
    			}
    			case SHUFFLE	: 
    			{
		            Drawable indicatorShuffleOn =
		               getResources().getDrawable
		               ( R.drawable.ic_indicator_shuffle_on
		               );
    				imageView.setImageDrawable(indicatorShuffleOn);
    				break;
    			}
    			
    			// This shouldn't happen.
    			
    			default					: 
    			{
		            Drawable indicatorShuffleOff =
		               getResources().getDrawable
		               ( R.drawable.ic_indicator_shuffle_off
		               );
    				imageView.setImageDrawable(indicatorShuffleOff);
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Sets the repeat icon for the mode; an unmatched mode shows the off icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
    	ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

    	if (imageView != null)
    	{
    		switch (repeatMode)
    		{
    			case OFF			: 
    			{ 
		            Drawable indicatorRepeatOff =
		               getResources().getDrawable
		               ( R.drawable.ic_indicator_repeat_off
		               );
    				imageView.setImageDrawable(indicatorRepeatOff);
    				break;
    			}
    			case ONE_TRACK	: 
    			{
		            Drawable indicatorRepeatOne =
		               getResources().getDrawable
		               ( R.drawable.ic_indicator_repeat_one
		               );
    				imageView.setImageDrawable(indicatorRepeatOne);
    				break;
    			}
    			case ALL_TRACKS			: 
    			{
		            Drawable indicatorRepeatAll =
		               getResources().getDrawable
		               ( R.drawable.ic_indicator_repeat_all
		               );
    				imageView.setImageDrawable(indicatorRepeatAll);
    				break;
    			}
    			// This shouldn't happen.
    			default					: 
    			{
		            Drawable indicatorRepeatOff =
		               getResources().getDrawable
		               ( R.drawable.ic_indicator_repeat_off
		               );
    				imageView.setImageDrawable(indicatorRepeatOff);
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String statusText)
    {
        if (statusText != null &&
        	statusText.length() > 0
        )
        {
        	if (statusToast == null)
        		statusToast =
            		Toast.makeText
            		(this,
            		 "",
            		 Toast.LENGTH_SHORT
            		);
            
            if (statusToast != null)
            {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String totalTime)
    {
		if (totalTimeView == null)
			totalTimeView =
    			(TextView) findViewById(R.id.time_total);
    	
    	if (totalTimeView != null)
    		totalTimeView.setText(totalTime);
    }
    
    private void setCurrentTime(String currentTime)
    {
    	if (currentTimeView == null)
    		currentTimeView =
    			(TextView) findViewById(R.id.time_current);

    	if (currentTimeView != null)
    		currentTimeView.setText(currentTime);
    }
    
    /**
     * The text is recorded in statusText even when no title view exists, so it is still saved with
     * the instance state.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
    	
        if (trackTitleView == null)
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
    
        if (trackTitleView != null)
        	trackTitleView.setText(title);
    }

    /**
     * Receives the ringtone service's result broadcasts; both actions are recognised and neither
     * changes the screen.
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
     * Handles manager results on the main thread; it is registered only between onStart and
     * onStop, so results sent while stopped are missed here and onRestart asks the manager again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
            if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
   				// Computed before the field is replaced, so it compares the service with the
   				// previous playlist; it is true only when the service exists and has no playlist
   				// or the same tracks.
   				boolean playlistChanged = false;
   				
            	if
       			( audioService != null &&
            	  (	audioService.getPlaylist() == null ||
            		audioService.getPlaylist().isSamePlaylist(playlist)
      			  )
                )
            		// The service has no playlist or is playing this one.
            	
            		playlistChanged = true;
            	
            	// The stored modes are read first and applied to the loaded list, so the saved
            	// file cannot override the user's choices.
            	Playlist.RepeatMode repeatMode = getRepeatMode();        		
            	Playlist.PlaylistMode shuffleMode = getShuffleMode();        		

                Playlist onDiskPlaylist =
                	Audio76416_PlaylistManager.getCurrentPlaylist();
                if (onDiskPlaylist != null)
                {
            		playlist = onDiskPlaylist;

                	playlist.setRepeatMode(repeatMode);
                	playlist.setPlaylistMode(shuffleMode);

                	// syncServicePlaylist runs before setupList so the list shows the service's
                	// current index; it may already hand the playlist over, and the
                	// playlistChanged branch below hands it over again when the service was free
                	// or on this playlist.
                	syncServicePlaylist(playlist);

               		setupList(getListView());
                	
                	updateShuffleIndicator(getShuffleMode());
                	updateRepeatIndicator(getRepeatMode());
                	
                	// Persist playlist in case it was updated on re-opening activity.
                	//
                	savePlaylist();
                	
                	if ( playlistChanged )
                	{
                		audioService.setPlaylist(playlist);
                		audioService.updatePlaylist();
                	}
                	
					setupSeekBar();
           			
                    // Blinking resumes for a paused service on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist() &&
                    	audioService.getState() == AudioService.PlaybackState.Paused)
                	{
	                    if (blinker != null)
	                        blinker.start();
                	}
                }
            }
            else if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// Expand the playlist to the JSON file.
            	
            	expandPlaylist();
            }
            else if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {	
   				// Same steps as a load, except no save follows and the spinner is hidden even when
   				// the manager returned no playlist.
   				boolean playlistChanged = false;
   				
            	if
       			( audioService != null &&
            	  (	audioService.getPlaylist() == null ||
            		audioService.getPlaylist().isSamePlaylist(playlist)
      			  )
                )
            		// The service has no playlist or is playing this one.
            	
            		playlistChanged = true;
            	
            	Playlist.RepeatMode repeatMode = getRepeatMode();        		
            	Playlist.PlaylistMode shuffleMode = getShuffleMode();        		
            	
                Playlist onDiskPlaylist =
                	Audio76416_PlaylistManager.getCurrentPlaylist();
                if (onDiskPlaylist != null)
                {
            		playlist = onDiskPlaylist;
                	playlist.setRepeatMode(repeatMode);
                	playlist.setPlaylistMode(shuffleMode);

                	syncServicePlaylist(playlist);

                	setupList(getListView());

                	updateShuffleIndicator(getShuffleMode());
                	updateRepeatIndicator(getRepeatMode());

                	if ( playlistChanged )
                	{
               	        audioService.setPlaylist(playlist);
                		audioService.updatePlaylist();
               		}
               	}
                // Runs for every expansion result, so the spinner stops even when no playlist was
                // returned.
                hideRefreshProgress();
            }
            else if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            	// Nothing to do.
            }
            else if ("com.Priroro.NabilAlAwadi.Audio76416.PlaylistManager.broadcast.ERROR".equals(action))
            {	
				// The STATUS extra names a PlaylistStatus constant; only an expansion error stops
				// the spinner and other codes are ignored.
				String error = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					PlaylistStatus errCode = PlaylistStatus.valueOf(error);
					switch (errCode)
					{
						case ERROR_EXPANDING					:
						{
				        	hideRefreshProgress();
							break;
						}
					
						default									:
						{
							// Do nothing
							break;
						}
					}
				}
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	Audio76416 activity;
		
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Updates the controls from service broadcasts, but only while the service is on this
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
        	if ( isPlayingPlaylist() )
        	{
	            if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action))
	            {            
	                String audioStateName =
	                    intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
	                
	                intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
	                
	                // The STATE extra holds a PlaybackState constant name.
	                switch (AudioService.PlaybackState.valueOf(audioStateName))
	                {
	                    // Preparing: the title comes from the service, pause is shown, blinking
	                    // stops with the time visible, and the bar resets to 0:00.
	                    case Preparing:
	                    {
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
	                    }
	                    
	                    // Stopped: bar and time reset, play is shown, blinking stops, and the
	                    // title is cleared unless it already shows the no-track string.
	                    case Stopped:
	                    {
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
			                
			                if (statusText != null &&
			                	!statusText.equals(getString(R.string.no_track))
			                )
				                setTrackTitle("");
	                        break;
	                    }
	                    
	                    // Playing: setupSeekBar reloads duration and position and restarts the
	                    // progress updater.
	                    case Playing:
	                    {
	    					setupSeekBar();
			            
					        updatePlayPauseButtons(true);
					    
	                        if (blinker != null && currentTimeView != null)
	                        {
	                            blinker.stop();

	                            currentTimeView.setVisibility(View.VISIBLE);
	                        }
	                        break;
	                    }
	
	                    // Paused: play returns and the current time starts blinking.
	                    case Paused:
	                    {
				            updatePlayPauseButtons(false);
			            
	                        if (blinker != null)
	                            blinker.start();
	                        break;
	                    }
	                    
	                    default:
	                    	break;
	                }
	                
                	// Rows are redrawn after every state broadcast, known state or not.
                	BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null)
		    			adapter.notifyDataSetChanged();
	            }
	            
	            else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action))
	            {
	            	// SEEK_POSITION defaults to 0 when absent.
	            	if (seekBar != null)
	                {   int seekPos = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
	            		seekBar.setProgress(seekPos);
				        setCurrentTime(TimeFormatter.format(seekPos));
	                }
	            }
	            
	            else if
	            ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
	            )
	            {
	            	String newText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
				
		            // Empty text becomes the no-track string; non-empty text is blanked instead
		            // when the service is stopped and a real title is still shown.
		            if (newText == null || newText.length() == 0)
		                newText = getString(R.string.no_track);

	            	// Clear the text if the player is stopped and a title is still shown.
	            	
	            	else if
	            	( audioService != null &&
	            	  audioService.getState() ==
	            	  	AudioService.PlaybackState.Stopped
	            	  &&
	            	  statusText != null &&
                	  !statusText.equals(getString(R.string.no_track))
	            	)
	            		newText = "";
	            	
		            setTrackTitle(newText);
	            }
	            
	            else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action))
	            {
	            	// Not used by this activity
	            }
	            
	            else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action))
	            {
	            	String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
	            	if (errorMessage != null)
	                    setTrackTitle(errorMessage);
	            }
        	}
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and reports
     * whether any record changed, after which onPostExecute redraws the rows; it reads the
     * screen's fields through its activity reference.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
    	Audio76416 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
        boolean changedState = false;
        
        // With no playlist or no cache service nothing is checked and false is returned.
        if ( activity.playlist != null && activity.cacheService != null )
        {
            boolean cachingEnabled = CachePreferences.isCachingEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

	   	    if ( activity.audioService != null )
	       	{
	    		boolean thisPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	       		// When another playlist is playing, itemPlaying is AudioItem.empty(), which each
	       		// row is compared with.
	       		AudioItem itemPlaying = thisPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
	       	
		       	int itemCount = activity.playlist.size();
		       	// The loop stops early once the task is cancelled, as onStop does.
		       	for
		       	( int i = 0; i < itemCount &&
	    		  !isCancelled();
		       	  i++
		       	)
		       	{
		       		AudioItem item = activity.playlist.getItem(i);
		       		if (item != null)
		       		{
		       			String uri = item.getUri();
		       			boolean isPlayingItem = item.isSameAs(itemPlaying);

		       			if (activity.cacheService.contains(uri))
		       			{
		       				CacheItem cacheItem = activity.cacheService.getItem(uri);
		       				
		       				// Drop the cached flag unless caching is on and the file is present
		       				if ( cacheItem.isCached() &&
		       					 !(cachingEnabled && activity.isCachedFileAvailable(uri)) )
		       				{
		       					activity.cacheService.setLocal(uri, false);
		       					changedState = true;
		       				}

		       				CacheItem.CacheState cacheState = cacheItem.getState();
		       				
		       				// Queued items are downloaded only with auto-download on, and only if
		       				// they are downloadable and not live.
		       				if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
		       				{
    		   					if ( item.isDownloadable() && !item.getSource().isLiveStream() )
    		    					activity.cacheService.download(item.getUri(), false, false);
		       				}
		       				else if
		       				(( cacheState == CacheItem.CacheState.PLAYING ||
		       				   cacheState == CacheItem.CacheState.STREAMING
		       				) &&
		       				 ( !thisPlaylistIsPlaying ||
		       				   !isPlayingItem
		       				 )
		       				)
		       				{
		       					// A record marked playing or streaming that is not the service's
		       					// current item on this playlist is set to STOPPED.
		       					activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
	       					 	changedState = true;
		       				}
		       			}

		       			// The current item gets STREAMING or PLAYING by the service's mode, or
		       			// PAUSED; a stopped service leaves its record as it is. These writes count
		       			// as changes even if the record already had that state.
		       			if ( thisPlaylistIsPlaying && isPlayingItem )
		       			{
			       			if ( activity.audioService.isPlaying() )
			       			{
			       				if ( activity.audioService.isStreaming() )
			       				{
			       					activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
			       				 	changedState = true;
			       				}
			       				else
			       				{
			       					activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
			       				 	changedState = true;
			       				}
			       			}
			       			else if ( activity.audioService.isPaused() )
			       			{
			       				activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
		       					changedState = true;
			       			}
		       			}
		       		}
		       	}
	       	}
	       	else
	       	{
		       	// Without the service only the cached flags are checked.
		       	int itemCount = activity.playlist.size();
		       	for
		       	( int i = 0; i < itemCount &&
	    		  !isCancelled();
		       	  i++
		       	)
		       	{
		       		AudioItem item = activity.playlist.getItem(i);
		       		if (item != null)
		       		{
		       			String uri = item.getUri();

		       			if ( activity.cacheService.contains(uri) &&
		       				 activity.cacheService.getItem(uri).isCached() &&
		       				 !(cachingEnabled && activity.isCachedFileAvailable(uri)) )
		       			{
		       				activity.cacheService.setLocal(uri, false);
		       				changedState = true;
		       			}
		       		}
		       	}
	       	}
        }
        return new Boolean(changedState);
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
        	Boolean _result = (Boolean) result;
        	
        	// A cancelled task or an unchanged cache leaves the list as it is.
        	if ( !isCancelled() &&
        		 _result
        	   )
            {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
    	    	if (adapter != null)
    	    		adapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected void onCancelled()
        {
        }
    }
}
