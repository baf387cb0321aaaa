/*
 * Shows one bundled audio playlist as a list, drives a separate audio service through intents and
 * a binding, and mirrors that service's state in the on-screen transport controls. onCreate either
 * builds the playlist directly from resource arrays or asks a playlist manager service to load or
 * expand it; the manager answers with broadcasts that PlaylistManagerReceiver handles by swapping
 * in the new playlist and handing it to the audio service. onStart binds the audio service and
 * registers three receivers, and onStop undoes both, so callbacks arrive only while the screen is
 * started. Shuffle and repeat modes live in shared preferences and are read back on every query.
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
 * The activity is itself the click listener for the play, pause, previous and next buttons and for
 * the shuffle and repeat indicator boxes; onClick tells them apart by view id.
 */
public class Audio59867 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the
	 * "getting" spinner is shown while a loader task runs, and the info dialog presents what it
	 * found.
	 */
	private static final int DIALOG_ACTIONABLE_FLYOUT				= 0;
	private static final int DIALOG_TRACK_INFO						= 2;
	private static final int DIALOG_GETTING_TRACK_INFO				= 3;
	
	private static boolean initialized = true;
	/**
	 * Shared by every instance; onCreate asks it for the "list" setting used to set up the action
	 * bar.
	 */
	private static ThemeHelper.ActionBarHelper helper = new ThemeHelper.ActionBarHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from ThemeHelper, and
	 * onStart, the share text and the menu code reuse it.
	 */
	int themeIndex = -1;
	
	/**
	 * File name the playlist manager uses for this screen's saved playlist; the load, save and
	 * expand requests all pass it.
	 */
	private static final String CURRENT_PLAYLIST_FILENAME	= "Audio59867_playlist.json";
	/**
	 * Cache index file that the cache service is told to select as soon as it connects, since it
	 * does not pick one itself.
	 */
	private static final String CACHE_FILENAME				= "Audio59867_cache.dat";
	
	/**
	 * The playlist the list rows show; null until it is built or loaded, and replaced when the
	 * manager broadcasts a new one or when the service turns out to hold the same playlist.
	 */
	private Playlist playlist;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The transport controls live in a stub so the layout can be swapped in at runtime; a
		// missing stub just leaves the screen without controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
	    	// Must set the layout resource before inflating
	    	stub.setLayoutResource(R.layout.music_controls);
	    	// An inflated id of View.NO_ID keeps the inflated layout's own root id instead of replacing
	    	// it.
	    	stub.setInflatedId(View.NO_ID);
	    	View view = stub.inflate();
	    	// When inflation yields nothing the stub is hidden so it takes no space.
	    	if(view == null) {
	    		stub.setVisibility(View.GONE);
	    	}
	    	else {
	    		TextView scrollingTextView = (TextView)view.findViewById(R.id.track_title);
	    		if(scrollingTextView != null) {
	    			try {
	    				// A parse failure is swallowed and the title keeps the color from its
	    				// layout.
	    				scrollingTextView.setTextColor(ColorParser.parse("#bebebe"));
	    			}
	    			catch(IllegalArgumentException e) {
	    				// ignore
	    			}
	    		}
	    	}
		}
	        
		// The buttons are cached in fields because setPlayPauseVisible toggles them on every state
		// change and would otherwise look them up each time.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);	
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if(shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}
		
		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if(repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}
		
		// Resolved once per instance; a later onCreate on the same object keeps the earlier value.
		if(themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeId((Context) this);
		}
        ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, helper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeIndex);
		}
		ListView l = getListView();
		// Registering the list makes a long press on a row call onCreateContextMenu.
		this.registerForContextMenu(l);
		
		// background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59867_background_image);
		}
		
    	// Set when the saved state shows a track info dialog was open or its data was still
    	// loading, so the playlist is reloaded at once instead of using a cached copy.
    	boolean trackInfoPending = false;
    	if(savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		// A pending load counts even when the info dialog itself was not yet showing.
    		trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// Puts the saved title back on screen before any service broadcast arrives.
        	if(statusText != null) {
        		setTrackTitle(statusText);
        	}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
    	// True only on a fresh launch; populateList and onServiceConnected use it to auto-start
    	// the first track once, whichever of the two runs first.
    	initialLoad = savedInstanceState == null;

        // When the manager is idle this screen decides how to get its playlist; when it is busy
        // the result is left to arrive by broadcast.
        if(!Audio59867_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio59867_track_types, R.array.Audio59867_track_files);
	        if(playlistIsExpandable) {
	        	needRefreshAction = true;
	        	// 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000); the manager
	        	// receives it as the maximum age of a saved playlist it may reuse.
	        	long maxAge = 86400000L;
	        	if(showingTrackInfo || trackInfoPending) {
	        		// Force load when presenting dialogs
	        		maxAge = 0L;
	        	}
	        	// The result comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	        	// broadcast, which PlaylistManagerReceiver handles.
	        	loadPlaylist(maxAge);
	        }
	        else {
	        	// A non-expandable playlist is built synchronously from the resource arrays, with
	        	// the saved shuffle and repeat modes, and the list is filled at once.
	        	playlist = new Playlist.PlaylistExpander(this)
	        			.setFolder("Audio59867/playlist_455231_378700_59867")
	        			.setResources(this, R.array.Audio59867_track_files, R.array.Audio59867_track_titles, R.array.Audio59867_track_descriptions, R.array.Audio59867_track_types)
	        			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
	        			.setPlaylistMode(getPlaylistMode())
	        			.setRepeatMode(getRepeatMode())
	        			.setOwner(this.getClass().getName())
	        			.build();
	        	populateList(l);
	        }
    	}
    	else {
    		// On a recreate the expandable flag came back from the bundle, so it is recomputed
    		// only on a fresh launch.
    		if(savedInstanceState == null) {
    	        playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio59867_track_types, R.array.Audio59867_track_files);
    	        needRefreshAction = playlistIsExpandable;
    		}
	        // An expansion already in flight gets the spinner; showRefreshProgress defers it if
	        // the options menu does not exist yet.
	        if(Audio59867_PlaylistManager.isExpanding(this)) {
	        	showRefreshProgress();
	        }
    	}
        
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AnalyticsTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.apply(this);
		
		// The rotation is stored in displayRotation; -1 remains when no display is returned.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.onStart(this);
		ThemeHelper.updateActionBar(getSupportActionBar(), themeIndex);
		
		// Read fresh on every start so a change made in the preferences screen takes effect when
		// the user comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

	    // bindingRequested blocks a second bind between bindService and onServiceConnected, when
	    // serviceBound is still false; onStop clears both so the next start binds again.
	    if(!this.serviceBound && !bindingRequested) {
	    	bindingRequested = true;
    		Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
	   		// BIND_AUTO_CREATE starts the service if it is not running; the connection callback
	   		// then fills audioService.
	   		bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
	    }
	    
 	    // setup receiver to handle intent broadcasts from audio service
	    if(audioServiceReceiver == null) {
		    IntentFilter filter1 = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
		    filter1.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter1.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
		    filter1.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
		    filter1.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
		    filter1.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if(audioServiceReceiver != null) {
		    	registerReceiver(audioServiceReceiver, filter1);
		    }
	    }
	    
 	    // setup receiver to handle intent broadcasts from the ringtone service
	    if(ringtoneReceiver == null) {
		    IntentFilter filter1 = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
		    filter1.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
		    filter1.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if(ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, filter1);
		    }
	    }
 	    
 	    // Listens for the manager's load, save, expand and error results, which drive the playlist
 	    // swaps.
 	    if(playlistReceiver == null) {
		    IntentFilter filter1 = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter1.addAction("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter1.addAction("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter1.addAction("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter1.addAction("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.ERROR");
		    filter1.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if(playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter1);
		    }
	    }
	    
        // If the service is not bound yet this only disables the seek bar; onServiceConnected
        // calls it again once audioService is set.
        updateSeekBar();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist goes through the manager, so only then is its status checked
		// after coming back.
		if(playlistIsExpandable) {
			AnalyticsTracker.onRestart();
			PlaylistStatus status = Audio59867_PlaylistManager.getStatus(this);
			// An expanded playlist is re-requested through expandPlaylist, while a saved one is
			// loaded with the same 24 hour limit used in onCreate.
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume(); // Always call the superclass method first
		
		// listState is set by onRestoreInstanceState; it is applied once and cleared so later
		// resumes keep whatever scroll the user made.
		if (listState != null) {
			// Restore the list position saved in onRestoreInstanceState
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

		// Writes the scroll position and current track to preferences so populateList can restore
		// them after the process is gone.
		savePosition();
		
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Skipped while the manager is already saving or expanding, to avoid queuing a second
		// write of the same file.
		if(playlistIsExpandable
		&& !Audio59867_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
	    
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
	    // Unbinding only when bound; the flags are cleared so onStart binds again next time.
	    if(this.serviceBound) {
			this.unbindService(audioServiceConnection);
	    	this.serviceBound = false;
	    	this.bindingRequested = false;
	    }
	    
	    // Receivers are unregistered here because they were registered in onStart; broadcasts sent
	    // while stopped are not seen and the state is refreshed on the next start.
	    if(audioServiceReceiver != null) {
	    	unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    
	    if(ringtoneReceiver != null) {
	    	unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
	    }
	    
	    if(playlistReceiver != null) {
	    	unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
	    }
	    
		// Clearing these cached views makes updateSeekBar and setTrackTitle look them up again, so
		// the title is re-fetched from the service on the next update.
		trackTitleView = null;
		seekBar = null;
		
		// Removes the spinner from the menu item; startProgressWhenReady is also reset.
		this.hideRefreshProgress();
		
		AnalyticsTracker.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		
		AnalyticsTracker.onDestroy(this);
		
		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinker.stop();
		
		// A loader still running would call back into a destroyed screen, so it is cancelled and
		// the pending item cleared.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		
		// Dropping the drawables lets the background bitmap be released together with the
		// activity.
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
	    retainingInstance = true;

	    return super.onRetainNonConfigurationInstance();
	}
	
    // save the state of the activity
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        
		// Kept in the field as well as the bundle; onRestoreInstanceState reads the same
		// "listState" key back.
		listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        // Stored only when a load is in progress; onCreate treats a non-null value as a pending
        // track info request.
        if(gettingTrackInfo != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing; otherwise the key is
        // absent and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if(scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();        		
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Preserves a spinner request made before the menu existed, so onCreateOptionsMenu can
        // show it after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(
            Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }
    
    /**
     * Expand the existing playlist into a full array of playlist items
     * and populate the list with the items to begin browsing
     */
	private void expandPlaylist() {
		// The new playlist is created empty of resources and handed to the manager through a
		// static setter; the intent carries the resource array ids the manager fills it from.
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59867_PlaylistManager.class);
		Playlist newPlaylist = new Playlist.PlaylistExpander(this)
				.setFolder("Audio59867/playlist_455231_378700_59867")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName())
				.build();
		// On a null build the old playlist stays and the list is refilled with it after an error
		// toast.
		if(newPlaylist != null) {
			Audio59867_PlaylistManager.setCurrentPlaylist(newPlaylist);

			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59867_track_files);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59867_track_titles);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59867_track_descriptions);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59867_track_types);
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
			// Asking the manager to save after expanding means the next start can load the file
			// instead of expanding again.
			intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(this.getListView());
		}
	}

	@SuppressWarnings("deprecation")
	private void populateList(ListView lv) {
		if(lv != null) {
			// The first call creates the adapter; later calls give the existing adapter the new
			// playlist so it notices the change.
			if(this.getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio59867));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
				// We will always set the adapter so that if the playlist
				// has changed it will register as changed and do the right 
				// thing in the notifyDataSetChanged method.
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
	
			// Restores what savePosition wrote; with nothing saved the list starts at row 0 with
			// no offset.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
		        int index = preferences.getInt("listIndex", 0);
		        int top = preferences.getInt("listTop", 0);
		        this.getListView().setSelectionFromTop(index, top);
			}

			// Auto-play on first fill happens only when the service is bound and either stopped or
			// paused on a different playlist; a paused session of this same playlist is left
			// paused.
			if(initialLoad
			&& playlist != null
			&& audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()
				|| (audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
				// Only load immediately once
				initialLoad = false;
			}
		}
	}
	
	/**
	 * Marks the row as current, pushes the playlist to the service and starts playback at that
	 * index through a play intent.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) this.getListAdapter().getItem(index);
		
		if(item != null
		&& audioService != null) {
			// updatePlaylist follows setPlaylist here as everywhere else in this class, so the
			// service acts on the playlist it was just given.
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			// Auto-play is turned off so the chosen track starts only through the play intent
			// below.
			audioService.setAutoPlay(false);
			// The action string and service class both come from the bound service, so the intent
			// targets the same service that is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", index);
	        startService(intent);

	        // Make sure that the next time updateSeekBar is called it
	        // rebinds the title view
			trackTitleView = null;
			
			// Not yet bound: the same play intent is used to bind, and onServiceConnected
			// refreshes the controls when it arrives.
			if(!serviceBound) {
		    	bindingRequested = true;
		        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				// Since track changed we will call updateSeekBar to show the
				// correct track length and set the current position back to 0
				updateSeekBar();
			}
		}
	}
	
	@Override
    protected void onListItemClick (ListView l, View v, int position, long id) {
		// The list position is shifted by listOffset to get a playlist index; negative results are
		// ignored.
		int index = this.listOffset + position;
		
		if(index >= 0) {
			playTrack(index);
		}
	    
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the mode to the service, the playlist and the indicator, then persists it so
	 * getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		// save this setting in shared preferences
		SharedPreferences pm = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if(pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if(editor != null) {
				// The enum name is stored, and getRepeatMode parses it back with valueOf; commit
				// writes synchronously before returning.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Menu selections pass null, so only indicator taps show a toast.
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Shuffles the activity's playlist and, when needed, the service's copy, so both orders agree
	 * before the rows are redrawn.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
		Playlist servicePlaylist = null;

		if(playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
			
			// After onServiceConnected the two fields can hold the same playlist object; then the
			// first shuffle already reordered it, hasSameOrder is true and it is not shuffled a
			// second time.
			if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				// only shuffle the service playlist when its order differs
				// from this activity's playlist
				if(playlist != null) {
					if(!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		
		// The rows show the playlist's new order
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(playlistMode);

		// save this setting in shared preferences
		SharedPreferences pm = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if(pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL; a stored name that no enum constant matches
	 * makes valueOf throw.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode retval = null;
		SharedPreferences pm = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if(pm != null) {
			retval = Playlist.PlaylistMode.valueOf(pm.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		
		// The playlist and service are consulted only when no preferences object is returned.
		if(retval == null) {
			if(playlist != null) {
				retval = playlist.getPlaylistMode();
			}
			else if(audioService != null) {
				retval = audioService.getPlaylistMode();
			}
			else {
				retval = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		
		return retval;
	}
	
	/**
	 * Same lookup as getPlaylistMode for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retval = null;
		SharedPreferences pm = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if(pm != null) {
			retval = Playlist.RepeatMode.valueOf(pm.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if(retval == null) {
			if(playlist != null) {
				retval = playlist.getRepeatMode();
			}
			else if(audioService != null) {
				retval = audioService.getRepeatMode();
			}
			else {
				retval = Playlist.RepeatMode.OFF;
			}
		}
		
		return retval;
	}
	
	/**
	 * Saves the first visible row and its pixel offset; for example with row 12 scrolled 30 pixels
	 * off the top it stores index 12 and top -30, which setSelectionFromTop reproduces.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no first child, so the offset is taken as 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
		    if(editor != null) {
		        editor.putInt("listIndex", index);
		        editor.putInt("listTop", top);
		        // Player state and current index are stored only when a playlist exists; the list
		        // position is saved regardless.
		        if(playlist != null) {
		        	editor.putString("playerState", playlist.getPlayerState().name());
		        	editor.putInt("currentTrack", playlist.getCurrentIndex());
		        }
		        editor.commit();
		    }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mi = getSupportMenuInflater();
    	mi.inflate(R.menu.audio_list_options_menu, menu);
    	// With sharing enabled the provider is given a share intent built from what is playing
    	// now; with it disabled the item is removed so it never shows.
    	if(shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
	    	if(shareItem != null) {
	        	ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
	        	if(shareActionProvider != null) {
	        		shareActionProvider.setShareHistoryFileName("share_history.xml");
	        		shareActionProvider.setShareIntent(createShareIntent());
	        	}
	    	}
    	}
    	else {
	        menu.removeItem(R.id.share);
    	}
    	// The default menu is inflated after the audio menu, so its items follow the audio items.
    	mi.inflate(R.menu.default_options_menu, menu);
    	// The refresh item is kept only for an expandable playlist; a spinner requested before the
    	// menu existed is shown now that the item can host it.
    	if(needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
	        if(startProgressWhenReady) {
	        	showRefreshProgress();
	        }
    	}
    	else {
	        refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeSubMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeSubMenuItem != null) {
	        SubMenu shuffleSubMenu = shuffleModeSubMenuItem.getSubMenu();
	        if(shuffleSubMenu != null) {
	        	// Any mode other than SEQUENTIAL checks the "on" item.
	        	MenuItem smi = shuffleSubMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	        	if(smi != null) {
	        		smi.setChecked(true);
	        	}
	        }
        }
	        
        MenuItem repeatModeSubMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeSubMenuItem != null) {
	        SubMenu repeatSubMenu = repeatModeSubMenuItem.getSubMenu();
	        if(repeatSubMenu != null) {
	        	int resId = R.id.repeat_mode_off;
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	// An unknown repeat mode falls back to checking the "off" item.
	        	switch(repeatMode) {
		        	case OFF: {
		        		resId = R.id.repeat_mode_off;
		        		break;
		        	}
		        	case ONE_TRACK: {
		        		resId = R.id.repeat_mode_single;
		        		break;
		        	}
		        	case ALL_TRACKS: {
		        		resId = R.id.repeat_mode_all;
		        		break;
		        	}
		        	default: {
		        		resId = R.id.repeat_mode_off;
		        	}
	        	}
	        	MenuItem rmi = repeatSubMenu.findItem(resId);
	        	if(rmi != null) {
	        		rmi.setChecked(true);
	        	}
	        }
        }

        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop: {
				if(audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
				}
				handled = true;
				break;
			}
			// The scroll position is saved first so the list can return to it when the expanded
			// playlist is shown.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
		        startActivity(createShareIntent());
				handled = true;
				break;
			}
			// The shuffle cases leave handled false, so the item is also passed to ThemeHelper
			// and then to the superclass.
			case R.id.shuffle_mode_on: {
				// The shuffle cases leave handled false, so after setting the mode the item is
				// also offered to ThemeHelper and then the superclass.
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}
			// Without a playlist the repeat items are not handled here and fall through to
			// ThemeHelper and the superclass.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// This screen always answers with a "no current track" toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
				
		// Items not handled above go to ThemeHelper first and then to the superclass.
		if(!handled && ThemeHelper.handleMenuItem(this, item)) {
			handled = true;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// The item id of each added entry is the row position and the group id names the action;
		// onContextItemSelected decodes both.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int index = info.position + this.listOffset;

		if(playlist != null
		&& playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Group 6 opens the track info dialog for this row.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio; notification, alarm and share need only
			// their flags.
			if(ringtoneOptionEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationOptionEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmOptionEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
            if(shareOptionEnabled) {
        		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		
		// The item id carries the row position; -1 marks an item this screen did not add, which
		// goes straight to the superclass.
		int index = item.getItemId();
		if(index == -1) {
			handled = super.onContextItemSelected(item);
		}
		else {
			
			index += this.listOffset;
			
			// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 and 12
			// download with or without auto-play, 13 cancel download, 14 and 15 play, 16 pause, 17
			// stop, 18 reset progress, 19 delete cached file.
			switch (item.getGroupId()) {
				case 1: {
					if(ringtoneOptionEnabled) {
				        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2: {
					if(notificationOptionEnabled) {
				        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3: {
					if(alarmOptionEnabled) {
				        setAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case 4: {
					if(shareOptionEnabled) {
						Intent shareIntent = null;
						if(playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if(shareItem != null) {
								String text = buildShareText(shareItem);
								// An empty share text is replaced by the "listening to" message
								// with the app name.
								if(text.length() == 0) {
									text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
								}
								
								// Create the intent and start the activity
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
								shareIntent.setType("text/plain");  
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					
				        if(shareIntent != null) {
				    		startActivity(shareIntent);
				        }
					}
					break;
				}
				case 6: {
					if(playlist != null) {
						AudioItem track = playlist.getItem(index);
						if(track != null) {
							track.getSource().isLiveStream();
							// The track is stored first because onPrepareDialog reads
							// gettingTrackInfo to start the matching loader.
							gettingTrackInfo = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11: {
					if(playlist != null) {
						AudioItem downloadItem = playlist.getItem(index);
						// Only downloadable, non-live items are downloaded; the bound cache
						// service is used directly, otherwise a DOWNLOAD intent starts it.
						if(downloadItem != null
						&& downloadItem.isDownloadable()
						&& !downloadItem.getSource().isLiveStream()) {
							// If the cache service is here then use it directly
							if(audioCacheService != null) {
								audioCacheService.download(downloadItem.getUri(), false, true);
							}
							else {
								intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", downloadItem.getUri());
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				case 12: {
					if(playlist != null) {
						AudioItem downloadItem = playlist.getItem(index);
						if(downloadItem != null
						&& downloadItem.isDownloadable()
						&& !downloadItem.getSource().isLiveStream()) {
							// If the cache service is here then use it directly
							if(audioCacheService != null) {
								audioCacheService.download(downloadItem.getUri(), false, false);
							}
							else {
								intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", downloadItem.getUri());
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; there is no intent path for it.
					if(playlist != null
					&& audioCacheService != null) {
						AudioItem cancelItem = playlist.getItem(index);
						if(cancelItem != null) {
							audioCacheService.cancelDownload(cancelItem.getUri());
						}
					}
					break;
				}
				case 14: {
					playTrack(index);
					break;
				}
				case 15: {
					playTrack(index);
					break;
				}
				// Pause and stop act only when the service is playing this playlist and the row is
				// the current track, so other rows do nothing.
				case 16: {
					// pause the selected track
					if(audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				        startService(intent);
					}
					break;
				}
				case 17: {
					// stop the selected track
					if(audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				        startService(intent);
					}
					break;
				}
				// Resets saved progress; for the track now playing it also seeks the service to 0,
				// otherwise only the cache record is reset.
				case 18: {
					// reset the saved progress of the selected track
					if(audioService != null
					&& playlist != null) {
						boolean needUpdate;
						if(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							needUpdate = true;
						}
						else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							needUpdate = true;
						}
						else {
							needUpdate = false;
						}
						
						// Make sure that we update the UI
						if(needUpdate) {
							@SuppressWarnings("deprecation")
							BaseAdapter a = (BaseAdapter)this.getListAdapter();
							if(a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if(playlist != null) {
						AudioItem deleteItem = playlist.getItem(index);
						if(deleteItem != null) {
							// If the cache service is here then use it directly
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(deleteItem.getUri());
							}
							else {
								intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", deleteItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					handled = false;
				}
			}
		}
		
		if(!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Carry the selection and playback state of the service's playlist over to
	 * a newly loaded playlist and hand that playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Copies the service playlist's current track and playback state onto a newly loaded
		// playlist, then hands the new playlist to the service.
		if(audioService != null
		&& newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// When the service plays something other than the activity's old playlist and also
				// unrelated to the new one, the method returns and the service is left untouched.
				if(!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Compare the current index first since the same audio item
					// may appear at different indexes in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1
					|| !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 is not valid, so the new playlist keeps its own current index
					// when no match is found.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// The service always receives the new playlist here, even when the two playlists
			// differ, and updatePlaylist follows setPlaylist the same way as everywhere else in
			// this class.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	/**
	 * Handles the manager's results: LOADED and EXPANDED swap in the new playlist, NOT_LOADED
	 * falls back to expanding from resources, and ERROR_EXPANDING clears the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Decided before the playlist field is replaced: the service is updated only if it
		        // has no playlist or holds the one being replaced.
		        boolean updateService = false;
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null
					|| servicePlaylist.isSamePlaylist(playlist)) {
						updateService = true;
					}
				}

		        // The saved modes are applied to the loaded playlist so it follows the user's
		        // settings rather than those stored in the file.
		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.PlaylistMode playlistMode = getPlaylistMode();
				
		        Playlist newPlaylist = Audio59867_PlaylistManager.getCurrentPlaylist();
		        if(newPlaylist != null) {
		        	playlist = newPlaylist;
		        	playlist.setRepeatMode(repeatMode);
			    	playlist.setPlaylistMode(playlistMode);

			    	syncServicePlaylist(playlist);
					
					populateList(getListView());

			        // ensure the shuffle and repeat indicators are correct
			        updateShuffleIndicator(getPlaylistMode());
			        updateRepeatIndicator(getRepeatMode());

			        // Writes the playlist back so the mode changes just applied are kept in the
			        // manager's copy.
			        savePlaylist();
			        
			        if(updateService) {
			        	audioService.setPlaylist(playlist);
			        	audioService.updatePlaylist();
			        }

			        updateSeekBar();
			        
					// A paused session of this playlist resumes the blinking time display after
					// the swap.
					if(audioService != null 
					&& isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				        if(blinker != null) {
				        	blinker.start();
				        }
					}
				}
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        boolean updateService = false;
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null
					|| servicePlaylist.isSamePlaylist(playlist)) {
						updateService = true;
					}
				}

		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.PlaylistMode playlistMode = getPlaylistMode();
		        
		        Playlist newPlaylist = Audio59867_PlaylistManager.getCurrentPlaylist();
		        if(newPlaylist != null) {
		        	playlist = newPlaylist;
		        	playlist.setRepeatMode(repeatMode);
			    	playlist.setPlaylistMode(playlistMode);
			    	
			    	syncServicePlaylist(playlist);
					
					populateList(getListView());

			        // ensure the shuffle and repeat indicators are correct
			        updateShuffleIndicator(getPlaylistMode());
			        updateRepeatIndicator(getRepeatMode());
			        
			        if(updateService) {
			        	audioService.setPlaylist(playlist);
			        	audioService.updatePlaylist();
			        }
		        }

		        // The spinner is hidden even when the manager returned no playlist.
		        hideRefreshProgress();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws for a status name with no matching constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						// Only an expansion error affects this screen, by removing the spinner;
						// other statuses are ignored.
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
	
	/**
	 * Receives the ringtone service's success and error broadcasts while the screen is started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Turns the audio service's broadcasts into updates of the title, seek bar, time labels, play
	 * and pause buttons and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// process this broadcast only if the audio service is playing
			// the playlist
	        if (isPlayingThisPlaylist()) {
		        if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
		        	String stateString = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
		        	intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
		        	
			        // The state extra carries an enum name that valueOf parses back.
			        switch(AudioService.PlaybackState.valueOf(stateString)) {
			        	// Preparing shows the pause button and resets progress to 0:00 while the
			        	// new track loads.
			        	case Preparing: {
			        		if(audioService != null) {
			        			setTrackTitle(audioService.getNowPlayingText());
			        		}
							setPlayPauseVisible(true);
				            if(blinker != null && currentTimeView != null) {
					        	blinker.stop();
				            	currentTimeView.setVisibility(View.VISIBLE);
				            }
		            		if(seekBar != null) {
		            			seekBar.setProgress(0);
		            		}
		            		setCurrentTime("0:00");
			        		break;
			        	}
			        	case Stopped: {
		            		// The seek bar is looked up again because onStop may have cleared the
		            		// cached field.
		            		if(seekBar == null) {
		            			seekBar = (SeekBar)findViewById(R.id.seekbar);
		            		}
		            		if(seekBar != null) {
		            			seekBar.setProgress(0);
		            		}
		            		setCurrentTime("0:00");
			        		
							setPlayPauseVisible(false);
				            if(blinker != null && currentTimeView != null) {
				            	blinker.stop();
				            	currentTimeView.setVisibility(View.VISIBLE);
				            }
				            // The title is blanked when stopped unless it already shows the "no
				            // track" text.
				            if(statusText != null
				            && !statusText.equals(getString(R.string.no_track))) {
						        setTrackTitle("");
					        }
			        		break;
			        	}
			        	// updateSeekBar also sets the new duration and schedules progressUpdater.
			        	case Playing: {
				        	// Refresh the status bar with the correct track title and duration
			        		updateSeekBar();
			        		
							setPlayPauseVisible(true);
				            if(blinker != null && currentTimeView != null) {
					        	blinker.stop();
					            // The time field does not blink when playing
				            	currentTimeView.setVisibility(View.VISIBLE);
				            }
			        		break;
			        	}
			        	// While paused the elapsed time blinks; the other states stop the blinker
			        	// and force the label visible.
			        	case Paused: {
							setPlayPauseVisible(false);
				            if(blinker != null) {
					        	blinker.start();
				            }
			        		break;
			        	}
			        	default: {
			        		break;
			        	}
			        }
		        	// Row drawing depends on playback state, so rows are redrawn after each state
		        	// change.
		        	@SuppressWarnings("deprecation")
	        		BaseAdapter a = (BaseAdapter)getListAdapter();
		        	if(a != null) {
		        		a.notifyDataSetChanged();
		        	}
		        }
				else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
			    	if(seekBar != null) {
			    		// The position uses the same scale as the maximum set from getDuration in
			    		// updateSeekBar.
			    		int seekPosition = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
			    		seekBar.setProgress(seekPosition);
			            setCurrentTime(TimeFormatter.format(seekPosition));
			    	}
				}
		        else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			    	String newTitle = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
		    		// An empty text becomes "no track"; while stopped a new text is replaced by an
		    		// empty string unless the title already reads "no track".
		    		if(newTitle == null
		    		|| newTitle.length() == 0) {
		    			newTitle = getString(R.string.no_track);
		    		}
		    		else if(audioService != null
		    		&& audioService.getState() == AudioService.PlaybackState.Stopped) {
		            	// While stopped the current status text is kept
			            if(statusText != null
			            && !statusText.equals(getString(R.string.no_track))) {
			    	    	newTitle = "";
			            }
		    		}
					setTrackTitle(newTitle);
				}
		        else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action)) {
				}
			    else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
			    	// Errors from the service are shown in the title area, replacing the track
			    	// name.
			    	String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
			        if(errorMessage != null) {
		        		setTrackTitle(errorMessage);
			        }
				}
	        }
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Audio59867 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Defaults to true when no telephony manager is returned; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		
	    TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) { 
	    	hasPhone = false;
	    }
	    
	    return hasPhone;
	}
	
	/**
	 * Hands the item to SetRingtoneService after checks: external storage must be mounted, the
	 * item must not be a live stream, and a ringtone needs a phone radio, though notification and
	 * alarm sounds do not.
	 */
	private void setAsSound(int index, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(status);
		if(externalStorageAvailable) {
			AudioItem item = null;
			if(playlist != null) {
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item != null) {
					if(item.getSource().isLiveStream()) {
						// live streams cannot be set as a sound
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						
				   		Intent intent = new Intent(this, SetRingtoneService.class);
				   		intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
				   		// The playlist folder is sent with the item so the service can locate the
				   		// track's file.
				   		intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				   		intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				        startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types used in this class to display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeName;
	}
	
	/**
	 * Prefers the service's now-playing text plus the current item's URI when shareable; else the
	 * playlist's current item; else a message with the app name. For "Song A" with a shareable URI
	 * the text is the "listening to" message for "Song A", a space, then the URI.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if(audioService != null && audioService.hasTrack()) {
			String headerText = audioService.getNowPlayingText();
			if(headerText != null
			&& headerText.length() > 0
			&& !headerText.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, headerText);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if(audioItem != null && audioItem.isUriShareable()) {
				if(shareText.length() > 0) {
					shareText += " ";
				}
				shareText += audioItem.getUri();
			}
		}
		else if(playlist != null) {
			// A current index of -1 means nothing selected, so no item text is built.
			if(playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(playlist.getCurrentItem());
			}
		}
		
		if(shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
		}
		
		// Create the intent and start the activity
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
		intent.setType("text/plain");  
		intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		
		return intent;
	}
	
	/**
	 * Formats as title, then the non-empty artist, album and year in parentheses separated by ",
	 * ", then the URI when shareable. With artist A and year Y but no album: "T (A, Y)"; with only
	 * album B: "T (B)"; with none: "T".
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if(item != null) {
			String title = item.getTitle();
			if(title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtistInfo = false;
				if(artist != null && artist.length() > 0) {
					hasArtistInfo = true;
				}
				boolean hasAlbumInfo = false;
				if(album != null && album.length() > 0) {
					hasAlbumInfo = true;
				}
				boolean hasYearInfo = false;
				if(year != null && year.length() > 0) {
					hasYearInfo = true;
				}
				if(hasArtistInfo || hasAlbumInfo || hasYearInfo) {
					shareText = title + " (";
					if(hasArtistInfo) {
						shareText += artist;
						if(hasAlbumInfo) {
							shareText += ", " + album;
						}
						if(hasYearInfo) {
							shareText += ", " + year;
						}
					}
					else if(hasAlbumInfo) {
						shareText += album;
						if(hasYearInfo) {
							shareText += ", " + year;
						}
					}
					else if(hasYearInfo) {
						shareText += year;
					}
					
					shareText += ")";
				}
				else {
					shareText = title;
				}
				if(item.isUriShareable()) {
					if(shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.getUri();
				}
			}
			else {
				// An item without a title is shared by its URI alone, or by empty text when the
				// URI is missing.
				shareText = item.getUri();
				if(shareText == null
				|| shareText.length() == 0) {
					shareText = "";
				}
				else {
					shareText = item.getUri();
				}
			}
		}
		// The result is always wrapped in the "listening to" format string.
		return getString(R.string.listening_to, shareText);
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = null;
		
		if(view != null) {
			int id = view.getId();

			// Play pushes the playlist first so the service plays this screen's tracks, starting
			// at the current index, or 0 without a playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
			        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
			        intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			        startService(intent);
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			        startService(intent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
				}
			}
			else if(id == R.id.prev) {
				// When the service plays this playlist the rewind action goes to it; otherwise
				// only the local selection moves back and the rows are redrawn to show it.
				if(isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
			        startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.previous();
						// Update the list so the user sees which item is now selected
				    	@SuppressWarnings("deprecation")
						BaseAdapter a = (BaseAdapter)this.getListAdapter();
				    	if(a != null) {
				    		a.notifyDataSetChanged();
				    	}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {
				// Same as previous: skip goes to the service, or the local selection advances as a
				// manual step.
				if(isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
			        startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						// Update the list so the user sees which item is now selected
				    	@SuppressWarnings("deprecation")
						BaseAdapter a = (BaseAdapter)this.getListAdapter();
				    	if(a != null) {
				    		a.notifyDataSetChanged();
				    	}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle_box) {
				// Toggles between the two modes and shows a toast naming the new one.
				if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat_box) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch(repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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
	 * Swaps the refresh item for an indeterminate spinner; if the menu does not exist yet the flag
	 * asks onCreateOptionsMenu to do it later.
	 */
	private void showRefreshProgress() {
		if(this.refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * The flag is cleared even without a menu item so a deferred spinner is not shown afterwards.
	 */
	private void hideRefreshProgress() {
		if(this.refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Called when the audio service is connected.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			
			// Called when the connection with the service is established
			audioService = (AudioService)((ServiceBinder)boundService).getService();
			serviceBound = true;

			// Update the title bar and progress each time the service is connected
	        updateSeekBar();
	        
			// A paused session starts the time label blinking right away.
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
		        if(blinker != null) {
			        blinker.start();
		        }
		    }
			
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds the same playlist, the activity adopts that object
				// so both share one current index and order; if the service has no or an empty
				// playlist it is given this one; a different non-empty playlist is left in place.
				if(servicePlaylist != null
				&& servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.updatePlaylist();
						audioService.setAutoPlay(false);
				    	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				    	if(adapter != null) {
				    		adapter.setPlaylist(servicePlaylist);
				    	}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}
				
				// Same one-time auto-play rule as populateList, for the case where the service
				// connects after the list was filled.
				if(initialLoad) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			
	        // Indicators reflect the stored modes once the service is available.
	        updateShuffleIndicator(getPlaylistMode());
	        updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Filled only by audioCacheConnection; while null, cache operations fall back to intents or
	 * are skipped.
	 */
	private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private CacheTask pendingTask;
    /**
     * On connect the cache index file is selected at once so later lookups use this screen's
     * cache.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// called when the connection with the service is established
			audioCacheService = (AudioCacheService)((ServiceBinder)boundService).getService();
			audioCacheBound = true;
			// The service doesn't select its own cache file so we will do it here
			audioCacheService.selectFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// called when the connection with the service disconnects unexpectedly
			audioCacheBound = false;
			pendingTask = null;
		}
	};
	
    /**
     * Runs on a background thread and reads the activity through the activity field, which must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio59867 activity;
		
	    /**
	     * Brings the cache states of the playlist's tracks in line with the
	     * cache settings and the playback state of the audio service.
	     */
	    @Override
	    protected Object doInBackground(Object... ignored) {
	    	boolean changed = false;

			if(activity.playlist != null
			&& activity.audioCacheService != null) {
				boolean enabled = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if(activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the current track is an empty item, so no row matches
					// it and all active rows are marked stopped.
					AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each track so cancel in onStop ends it early.
					for(int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if(track != null) {
							String uri = track.getUri();
							boolean currentTrackSelected = track.isSameAs(currentTrack);
							if(activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry loses its local flag when caching is off, the URI
								// is empty, or its file no longer exists on disk.
								if(cacheItem.isCached()) {
									if(!enabled
									|| activity.audioCacheService == null
									|| uri == null
									|| uri.length() == 0
									|| !new File(activity.audioCacheService.getPath(uri)).exists()) {
									
										activity.audioCacheService.setLocal(uri, false);
										
										changed = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.getState();
								// Queued items are downloaded only with auto-download on, and
								// never for live streams or non-downloadable items.
								if((autoDownload
								&& cacheState == CacheItem.CacheState.QUEUED)) {
									if(track.isDownloadable()
									&& !track.getSource().isLiveStream()) {
										activity.audioCacheService.download(track.getUri(), false, false);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING) {
									if(!samePlaylist
									|| !currentTrackSelected) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current track's status follows the service: streaming or playing
							// while playing, paused while paused.
							if(samePlaylist
							&& currentTrackSelected) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}

						}
					}
				}
				else {
					// without the service we sync on enabled only
					int trackCount = activity.playlist.size();
					for(int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if(track != null) {
							String uri = track.getUri();
							if(activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.isCached()) {
									if(!enabled
									|| activity.audioCacheService == null
									|| uri == null
									|| uri.length() == 0
									|| !new File(activity.audioCacheService.getPath(uri)).exists()) {
									
										activity.audioCacheService.setLocal(uri, false);
										
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			
	        return new Boolean(changed);
	    }

		@Override
		protected void onPostExecute(Object obj) {
			// Runs on the UI thread, so redrawing the rows here is allowed; nothing is redrawn
			// after cancel or when nothing changed.
			Boolean changed = (Boolean)obj;
			
			if(!isCancelled()
			&& changed) {
				@SuppressWarnings("deprecation")
				BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
				if(baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
    private CacheSyncTask cacheTask;
	
	/**
	 * Set when a spinner was requested before the refresh menu item existed; saved in the bundle
	 * so it survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist is expandable, which keeps the refresh item in the options menu.
	 */
	private boolean needRefreshAction;
	private boolean initialLoad;
	private boolean retainingInstance;
	/**
	 * Scroll state of the list from the saved bundle, applied in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * The refresh item that hosts the spinner; null when the menu has not been built or has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;
	private boolean playlistIsExpandable;
	/**
	 * Added to list positions to get playlist indexes in clicks and context menus.
	 */
	private int listOffset;
	private int displayRotation = -1;

    /**
     * Cached views: null means look the view up again, and onStop clears seekBar and
     * trackTitleView for that reason.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
	/**
	 * One toast is reused so rapid indicator taps replace the text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * The text shown as the track title
	 */
	private String statusText;
	
	/**
	 * Service that handles audio
	 */
	private AudioService audioService;
	
	/**
	 * The service broadcast receiver
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Prevents double-binding to AudioService
	 */
	private boolean serviceBound = false;
	
	/**
	 * Prevents double-binding to AudioService
	 */
	private boolean bindingRequested = false;
	
	/**
	 * Get this from preferences
	 */
	private PlayerType playerType = PlayerType.STREAM;

    // If this is false the ringtone option is not shown
    private boolean ringtoneOptionEnabled = true;
    
    // If this is false the notification sound option is not shown
    private boolean notificationOptionEnabled = true;
    
    // If this is false the alarm sound option is not shown
    private boolean alarmOptionEnabled = true;
    
    // If this is false the share option is not shown
    private boolean shareOptionEnabled = true;
    
    // Share action in the options menu
    private boolean shareMenuEnabled = true;
    
	/**
	 * Track info dialog state: whether it is showing, its inflated view, scroll offset, the fields
	 * it shows, the item being loaded and the loader task; most of it is saved in the bundle.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			// The flyout dialog comes entirely from DialogFactory.
			case DIALOG_ACTIONABLE_FLYOUT: {
				dialog = DialogFactory.create(this);
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio59867.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both closing paths clear showingTrackInfo so the dialog is not
							// reopened after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the loader and removes the dialog, so the
						// next showDialog recreates it and onPrepareDialog starts a fresh load.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							// Kill the dialog as well since the task was killed
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Each field hides its heading, divider line and text when empty, and shows all
				// three with the text otherwise.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleTextView != null) {
						if(trackInfoTitle == null
						|| trackInfoTitle.length() == 0) {
							// A missing title shows a placeholder instead of being hidden, so the
							// dialog always has a title line.
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
						else {
							titleTextView.setText(trackInfoTitle);
						}
					}
					View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist == null
					|| trackInfoArtist.length() == 0) {
						if(artistHeadingTextView != null) {
							artistHeadingTextView.setVisibility(View.GONE);
						}
						if(artistLineTextView != null) {
							artistLineTextView.setVisibility(View.GONE);
						}
						if(artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					else {
						if(artistHeadingTextView != null) {
							artistHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(artistLineTextView != null) {
							artistLineTextView.setVisibility(View.VISIBLE);
						}
						if(artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum == null
					|| trackInfoAlbum.length() == 0) {
						if(albumHeadingTextView != null) {
							albumHeadingTextView.setVisibility(View.GONE);
						}
						if(albumLineTextView != null) {
							albumLineTextView.setVisibility(View.GONE);
						}
						if(albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					else {
						if(albumHeadingTextView != null) {
							albumHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(albumLineTextView != null) {
							albumLineTextView.setVisibility(View.VISIBLE);
						}
						if(albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear == null
					|| trackInfoYear.length() == 0) {
						if(yearHeadingTextView != null) {
							yearHeadingTextView.setVisibility(View.GONE);
						}
						if(yearLineTextView != null) {
							yearLineTextView.setVisibility(View.GONE);
						}
						if(yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					else {
						if(yearHeadingTextView != null) {
							yearHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(yearLineTextView != null) {
							yearLineTextView.setVisibility(View.VISIBLE);
						}
						if(yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					View streamTypeHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View streamTypeLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView streamTypeTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast == null
					|| trackInfoShoutcast.length() == 0) {
						if(streamTypeHeadingTextView != null) {
							streamTypeHeadingTextView.setVisibility(View.GONE);
						}
						if(streamTypeLineTextView != null) {
							streamTypeLineTextView.setVisibility(View.GONE);
						}
						if(streamTypeTextView != null) {
							streamTypeTextView.setVisibility(View.GONE);
						}
					}
					else {
						if(streamTypeHeadingTextView != null) {
							streamTypeHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(streamTypeLineTextView != null) {
							streamTypeLineTextView.setVisibility(View.VISIBLE);
						}
						if(streamTypeTextView != null) {
							streamTypeTextView.setText(trackInfoShoutcast);
							streamTypeTextView.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription == null
					|| trackInfoDescription.length() == 0) {
						if(descriptionHeadingTextView != null) {
							descriptionHeadingTextView.setVisibility(View.GONE);
						}
						if(descriptionLineTextView != null) {
							descriptionLineTextView.setVisibility(View.GONE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
					else {
						if(descriptionHeadingTextView != null) {
							descriptionHeadingTextView.setVisibility(View.VISIBLE);
						}
						if(descriptionLineTextView != null) {
							descriptionLineTextView.setVisibility(View.VISIBLE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							
							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description has its full height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Runs each time the spinner is shown and picks a loader: live streams use
				// LocalTrackInfoTask, bundled assets AssetTrackInfoTask, and other tracks
				// FileInfoTask; each reports to a listener bound to this screen and the track.
				if(gettingTrackInfo != null) {
					AudioItem track = gettingTrackInfo;
					if(track.getSource().isLiveStream()) {
						gettingTrackInfo = track;
						Audio59867_StreamStatsLoadedListener callback = new Audio59867_StreamStatsLoadedListener(this, track);
						LocalTrackInfoTask loader = new LocalTrackInfoTask(callback);
						trackInfoTask = loader;
						loader.execute(new String[] {track.getUri()});
					}
					else {
						gettingTrackInfo = track;
						TrackInfoCallback callback = new Audio59867_TrackInfoLoadedListener(this, track);
						if(track.isAsset()) {
							AssetTrackInfoTask loader = new AssetTrackInfoTask(callback);
							trackInfoTask = loader;
							try {
								String uri = track.getUri();
								String assetFolder = playlist != null ? playlist.getFolder() : null;
								// Asset paths are relative to the playlist folder: folder "F" and
								// URI "a.mp3" open "F/a.mp3".
								if(assetFolder != null && !"".equals(assetFolder)) {
									uri = assetFolder + "/" + uri;
								}
								loader.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
							}
							catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if(handler != null) {
									handler.post(new Audio59867_ShowTrackInfoRunnable(this, track));
								}
							}
						}
						else {
							FileInfoTask loader = new FileInfoTask(callback);
							trackInfoTask = loader;
							loader.execute(new String[] {track.getUri()});
						}
					}
				}
				else {
					// Reaching here without a pending item posts the error runnable instead of
					// starting a loader.
					if(handler != null) {
						handler.post(new Audio59867_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Updates the seek bar, the time counters and the track title from the
	 * audio service when it is playing this playlist.
	 */
	private void updateSeekBar() {
		
    	// Looked up on every call because onStop clears the field and the views may have been
    	// recreated.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if(seekBar != null) {
	        if (audioService != null
			&& isPlayingThisPlaylist()) {
	        	seekBar.setEnabled(true);
		        if(audioService.hasTrack()) {
		        	// The seek bar's scale is the track duration, so broadcast positions map
		        	// straight to progress.
		        	seekBar.setMax(audioService.getDuration());
		        	// The title is fetched only when the title view is not yet bound; playTrack
		        	// clears it to force this after a track change.
		        	if(trackTitleView == null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
					int currentPosition = audioService.getPosition();
					// -1 means the service cannot report a position, shown as 0:00.
					if(currentPosition != -1) {
				    	seekBar.setProgress(currentPosition);
				        setCurrentTime(TimeFormatter.format(currentPosition));
				    }
				    else {
				    	seekBar.setProgress(0);
				        setCurrentTime("0:00");
				    }
					
					int playbackDuration = audioService.getDuration();
					if(playbackDuration != -1) {
				        setTotalTime(TimeFormatter.format(playbackDuration));
				    }
				    else {
				        setTotalTime("0:00");
				    }
					
		            // The one-second updater starts only while playing; it reschedules itself
		            // until playback stops.
		            if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
		            }
		        }
		        else {
		        	seekBar.setProgress(0);
		        }
			    // A drag by the user seeks the service only when it plays this playlist; the time
			    // label follows the drag either way.
			    seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								
							}
							@Override
							public void onProgressChanged(SeekBar seekBarArg, int progress,
									boolean fromUser) {
								if (fromUser && audioService != null) {
									if(isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						});
	            
	            setPlayPauseVisible(audioService.isPlaying());
			}
			else {
	        	// Disabled when the service is absent or playing another playlist, so the user
	        	// cannot seek someone else's track.
	        	seekBar.setEnabled(false);
			}
    	}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// Asks the manager to reuse the saved file only if it is younger than maxAgeMilliSecs; 0
		// forces a fresh load.
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.action.LOAD", null, this, Audio59867_PlaylistManager.class);
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}
	
	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59867.PlaylistManager.action.SAVE", null, this, Audio59867_PlaylistManager.class);
		intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
		
		// It's easier to set the playlist here than serialize it...
		Audio59867_PlaylistManager.setCurrentPlaylist(this.playlist);
		
		startService(intent);
	}

	private void setPlayPauseVisible(boolean playing) {
		// The pause button is shown only when playing and the service plays this playlist;
		// otherwise the play button is shown. Exactly one of the two is visible.
		if(playing 
		&& isPlayingThisPlaylist()) {
			playing = true;
		}
		else {
			playing = false;
		}
    	if(playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if(playButton != null) {
    		if(playing) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
        		playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if(pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if(pauseButton != null) {
    		if(playing) {
        		pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	
	/**
	 * Unknown modes show the "off" image.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			switch(playlistMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
				case SHUFFLE: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	}
	
	/**
	 * Each repeat mode has its own image; unknown modes show "off".
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch(repeatMode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
			}
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if(toastText != null
		&& toastText.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(Audio59867.this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	/**
	 * Update the total time.
	 */
	private void setTotalTime(final String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * Update the elapsed time.
	 */
	private void setCurrentTime(final String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Update the track title.
	 */
	private void setTrackTitle(final String text) {
		// statusText is updated even when the view is missing, so the bundle and later updates
		// still see the latest title.
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Created on the UI thread, so runnables posted from onPrepareDialog run on it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the elapsed-time label: the first tick, with blinkVisible false, hides it
	 * and the next shows it again. Preparing, Playing and Stopped stop the blinker and force the
	 * label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
    private boolean blinkVisible = false;
	
	/**
	 * Called to update the seek bar.
	 */	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
			    	int positionMillisecs = audioService.getPosition();
			    	if(positionMillisecs != -1) {
						seekBar.setProgress(positionMillisecs);
						setCurrentTime(TimeFormatter.format(positionMillisecs));
			    	}
			    	else {
						// When the position is unknown the progress is set to -1 and the label
						// shows 0:00.
						seekBar.setProgress(positionMillisecs);
						setCurrentTime("0:00");
			    	}
					
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
		    }
		}
	};
	
}
