/*
 * Drives a track-list screen that shows a playlist, binds to AudioService for playback and keeps
 * its controls in step with the service's broadcasts. onCreate either builds the Playlist directly
 * from array resources or, when those resources can be expanded, asks Audio59481_PlaylistManager
 * to load or expand it; PlaylistManagerReceiver then swaps the new Playlist into the playlist
 * field, carries over the stored repeat and shuffle modes and hands it to the service through
 * syncServicePlaylist. onStart binds the service and registers three broadcast receivers, and
 * onStop unbinds and unregisters them, so those callbacks only run between the two calls. The
 * playlist field, audioService and the cached seek bar, title and time views are shared by the
 * receivers, both ServiceConnection callbacks, the menu handlers and onClick. Repeat and shuffle
 * modes live in a named SharedPreferences file, while the list scroll position and player state go
 * to the activity's own preferences.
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
 * The activity is its own View.OnClickListener, so a single onClick method tells the transport
 * buttons and the shuffle and repeat indicator boxes apart by view id.
 */
public class Audio59481
extends SherlockListActivity
implements View.OnClickListener
{
    // Handles state change notifications from audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
    	/**
    	 * Dispatches on the intent action. Every action is ignored unless isPlayingPlaylist()
    	 * holds, meaning the bound service is playing this screen's playlist, so broadcasts about
    	 * another playlist never change these controls or the title.
    	 */
    	@Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if (! isPlayingPlaylist()) return;
        	
            if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action)) {
            	final String stateName = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
            	intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
            	// The STATE extra is a PlaybackState constant name sent as a string; Enum.valueOf
            	// needs it to match a constant exactly.
            	switch (AudioService.PlaybackState.valueOf(stateName)) {

            	// Preparing resets the display for a new track: title read from the service, pause
            	// button shown, blinking stopped and the position back to zero.
            	case Preparing:
            	    if (audioService != null) {
            	        showTrackTitle(audioService.getNowPlayingText());
            	    }

	                updatePlayButtons(true);
	                
	                // The blinker toggles the visibility of currentTimeView, so stopping it can
	                // leave the view hidden; setting VISIBLE afterwards makes sure the time shows.
	                if ((blinker != null) && (currentTimeView != null)) {
	                    blinker.stop();
	                    currentTimeView.setVisibility(View.VISIBLE);
	                }
	                
	                if (seekBar != null) {
	                	seekBar.setProgress(0);
	                }

                    showCurrentTime("0:00");
                    break;
                    
            	case Stopped:
                    // onStop sets seekBar to null, so the view is looked up again before it is
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    showCurrentTime("0:00");
                    	
                    updatePlayButtons(false);
                
            		if ((blinker != null) && (currentTimeView != null)) {
            		    blinker.stop();
            		    currentTimeView.setVisibility(View.VISIBLE);
            		}
            		
                    // statusText holds whatever showTrackTitle last displayed; the title is
                    // cleared only when it does not already read the no-track text, so that text
                    // stays visible after a stop.
                    if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                    	showTrackTitle("");
                    }
                    break;
                    
            	case Playing:
            		// refreshSeekBar rereads duration and position from the service and restarts
            		// the once-a-second updater while the service reports playing.
            		refreshSeekBar();

            		updatePlayButtons(true);
                    
            		if ((blinker != null) && (currentTimeView != null)) {
            		    blinker.stop();
            		    currentTimeView.setVisibility(View.VISIBLE);
            		}
            		break;
            		
            	case Paused:
            		// Paused shows the play button and starts the blinker, which keeps flashing
            		// the time until a later Preparing, Stopped or Playing state stops it.
            		updatePlayButtons(false);
            		
            		if (blinker != null) {
            		    blinker.start();
            		}
            		break;

            	default:
            		break;
            	}

            	// After any state change the rows are redrawn, so the list reflects the service's
            	// new state.
            	BaseAdapter adapter = (BaseAdapter) getListAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}

            } else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
	                // The position extra, 0 when absent, is used both as the seek bar progress
	                // and, formatted by TimeFormatter, as the current-time text; refreshSeekBar
	                // sets the bar's maximum from the duration.
	                int seekPosition = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
	                showCurrentTime(TimeFormatter.format(seekPosition));
            	}
            } else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String title = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");

            	// A missing or empty title shows the no-track text. A non-empty title is replaced
            	// by an empty one while the service is Stopped and the label currently holds
            	// something other than the no-track text, matching what the Stopped branch shows.
            	if (title == null || title.length() == 0) {
            		title = getString(R.string.no_track);
            	} else {
            		if (audioService != null && 
            			audioService.getState() == AudioService.PlaybackState.Stopped) {
            			if (statusText != null) {
            				if (! statusText.equals(getString(R.string.no_track))) {
            					title = "";
            				}
            			}
            		}
            	}

            	showTrackTitle(title);
            } else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action)) {
            	// An error message replaces the title text; when the extra is missing the title
            	// stays as it was.
            	String error = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
            	if (error != null) {
            		showTrackTitle(error);
            	}
            }
        }
	}
	
	// Handles notifications from playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    /**
	     * Reacts to the playlist manager: a loaded or expanded playlist replaces the playlist
	     * field, a missing saved playlist starts expansion from resources, and an expansion error
	     * stops the refresh spinner.
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if ("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // This is computed before the playlist field is replaced. It is true when the
	            // service has no playlist or already plays the old one, and only then is the
	            // service handed the new one.
	            boolean playlistPlaying =
                    (audioService != null) &&
	        	    ((audioService.getPlaylist() == null) ||
	        	    (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the current repeat/shuffle mode to preserve
                // between playlist instances
                final RepeatMode oldRepeatMode = getRepeatMode();
                // getRepeatMode and getPlaylistMode read the named preferences file first, so the
                // user's choice wins over whatever the new Playlist object was created with.
                final PlaylistMode oldPlaylistMode = getPlaylistMode();
                
                // Get the new playlist instance
	            final Playlist updatedPlaylist = Audio59481_PlaylistManager.getCurrentPlaylist();

                // Replace the current playlist with the updated version
                if (updatedPlaylist != null) {
                    // When the manager returns null, the old playlist, the adapter and all
                    // indicators stay untouched.
                    playlist = updatedPlaylist;
                    playlist.setRepeatMode(oldRepeatMode);
                    playlist.setPlaylistMode(oldPlaylistMode);

                    // Update the playlist used by the AudioService instance
                    syncServicePlaylist(playlist);

                    // Update the adapter to display the new list
                    setupListAdapter(getListView());

                    // Update the shuffle/repeat mode indicators
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist registers this same object as the manager's current playlist
                    // and asks it to write the JSON file, so the file matches what is now shown.
                    savePlaylist();

                    // The service is handed the playlist again even though syncServicePlaylist
                    // already set it. This second setPlaylist and update lets it follow the new
                    // playlist object when it was playing before the swap.
                    if (playlistPlaying) {
                        // Set the playlist again so the service follows it
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }

                    // refreshSeekBar enables the bar only if the service now plays this playlist;
                    // if that service is paused, the time view starts blinking again as it would
                    // after a fresh connection.
                    refreshSeekBar();
                    if ((audioService != null) && 
                        (isPlayingPlaylist()) && 
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
	        } else if ("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // Initialize playlist using current resources
	            expandPlaylist();
	            
	        } else if ("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as for PLAYLIST_LOADED, with playlistPlaying computed before the
                // field changes, but without calling savePlaylist: expandPlaylist already asked
                // the manager to save after expanding. hideRefreshing runs whether or not a
                // playlist came back, which ends the spinner expandPlaylist started.
                boolean playlistPlaying =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist)));

	            // Get the current repeat/shuffle mode to preserve
	            // between playlist instances
                final RepeatMode oldRepeatMode = getRepeatMode();
                final PlaylistMode oldPlaylistMode = getPlaylistMode();

	            // Get the new playlist instance
                final Playlist updatedPlaylist = Audio59481_PlaylistManager.getCurrentPlaylist();
	            if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.setRepeatMode(oldRepeatMode);
                    playlist.setPlaylistMode(oldPlaylistMode);
	                
                    // Update the playlist used by the AudioService instance
                    syncServicePlaylist(playlist);
                
                    // Update the adapter to display the new list
                    setupListAdapter(getListView());
                
                    // Update the shuffle/repeat mode indicators
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                
                    if (playlistPlaying) {
                        // Set the playlist again to start it up
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                    }
	            }
	            
	            // Hide the refresh icon again
	            hideRefreshing();
	            
	        } else if ("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING is acted
	            // on, by hiding the spinner that expandPlaylist showed.
	            final String status = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
	            if (status != null) {
	                final PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
	                switch (errorCode) {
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
	    Audio59481 owner;
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    // Hands an updated playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // Nothing happens when there is no bound service or no playlist. When the service has no
        // playlist yet, the new one is simply set without any position matching.
        if ((audioService != null) && (updatedPlaylist != null)) {
            // Get the playlist in the AudioService instance
            final Playlist serviceCopy = audioService.getPlaylist();
            if (serviceCopy != null) {
                Playlist.prepare();
                // Both callers assign the playlist field to updatedPlaylist before calling, so
                // this compares the service copy with the new list; when they are equal the
                // position matching is skipped and only the playback state is copied.
                if (serviceCopy.isEqualTo(playlist) == false) {
                    // A service copy of a different playlist is left alone: the method returns
                    // without handing the new list over, so playback of another list is not
                    // replaced.
                    if (! serviceCopy.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }

                    // The index to keep is the service copy's current index, unless it is -1 or
                    // does not point at the item the service plays; then the playing item is
                    // looked up in the new list, first as an item and then by URI. Example: the
                    // service plays the track at index 4 and the new list has one extra track
                    // before it, so the lookup yields 5.
                    int index = serviceCopy.getCurrentIndex();
                    if ((index == -1) || 
                        (AudioItem.isSame(serviceCopy.getItem(index), 
                            audioService.getCurrentItem()) == false)) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = updatedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Adjust the playlist position to keep playback going
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows and controls show the
                // same state as before the swap.
                updatedPlaylist.setPlaybackState(audioService.getState());
            }

            // setPlaylist followed by updatePlaylist is the pair used everywhere this screen gives
            // the service a playlist.
            audioService.setPlaylist(updatedPlaylist);
            audioService.updatePlaylist();
        }
    }
	
	/**
	 * Applies a repeat mode to the service, this screen's playlist, the indicator icon and the
	 * REPEAT_MODE preference, in that order, then shows the message as a toast only when it is
	 * non-empty; menu callers pass null so they get no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String notificationMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = 
				getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes before returning, so the next getRepeatMode call, for example from
				// onPrepareOptionsMenu, reads the new value.
				editor.commit();
			}
		}
		
		if ((notificationMsg != null) && (notificationMsg.length() > 0)) {
			showToast(notificationMsg);
		}
	}
	
	/**
	 * Sets the playlist mode on this screen's playlist and on the service's copy, shuffling when
	 * the mode is SHUFFLE, then redraws the rows, updates the icon, stores PLAYLIST_MODE and
	 * toasts a non-empty message.
	 */
	private void applyShuffleMode(Playlist.PlaylistMode mode, String notificationMsg) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// The service copy can be the very object held in the playlist field, because
		// onServiceConnected takes the service's playlist over when both are the same playlist.
		Playlist serviceCopy = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceCopy != null) {
			serviceCopy.setPlaylistMode(mode);
			
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// The service copy is shuffled when its order differs from this playlist or when
				// there is no local playlist; when both already share one order, for instance
				// because they are one object shuffled just above, it is not shuffled a second
				// time.
				if (((playlist != null) && (serviceCopy.hasSameOrder(playlist) == false)) ||
					(playlist == null)) {
					serviceCopy.shuffle();
				}
			}
		}
		
		// The rows show the playlist's new order
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = 
				getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((notificationMsg != null) && (notificationMsg.length() > 0)) {
			showToast(notificationMsg);
		}
	}

	/**
	 * Stores the first visible row and that row's pixel offset from the list top under listIndex
	 * and listTop, plus the player state name and current track index, in the activity's own
	 * preferences; setupListAdapter reads the two list values back with setSelectionFromTop.
	 */
	private void savePlaybackPosition() {
		// Remember the current position of the ListView
		final int currentIndex = getListView().getFirstVisiblePosition();
        View currentListItem = getListView().getChildAt(0); 
        // With no child view, as in an empty list, the offset is stored as 0.
        final int top = (currentListItem == null) ? 0 : currentListItem.getTop();
        
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putInt(LIST_INDEX_PREF_KEY, currentIndex);
        		editor.putInt(LIST_TOP_PREF_KEY, top);

        		// Save current playback state
        		if (playlist != null) {
        			editor.putString(PLAYER_STATE_PREF_KEY, playlist.getPlayerState().name());
        			editor.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
        		}
        		
        		// Save changes
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Reads the REPEAT_MODE name written by applyRepeatMode, using OFF when nothing was stored;
	 * the stored name must match a RepeatMode constant for valueOf.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = 
				getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Reads the PLAYLIST_MODE name written by applyShuffleMode, using SEQUENTIAL when nothing was
	 * stored; the stored name must match a PlaylistMode constant for valueOf.
	 */
	private PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		
		SharedPreferences prefs = 
				getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = PlaylistMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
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
     * Makes index current in the local playlist, hands the playlist to the service and sends a
     * play intent carrying TRACK_INDEX. The index is a playlist position, so list callers add
     * listOffset first. A null adapter item or a missing service stops right after the local index
     * change, so nothing plays.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	
    	// Try to get requested item
    	AudioItem item = (AudioItem) getListAdapter().getItem(index);

    	// No choice but to abort 
    	if ((item == null) || (audioService == null)) return;

	    // Update the playlist used by the AudioService instance
		audioService.setPlaylist(playlist);
        audioService.updatePlaylist();
        audioService.setAutoPlay(false);
	    	    		
	    Intent intent = 
	    	new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", index);
	    startService(intent);
	    
    	// Clearing the cached title view makes refreshSeekBar look it up again and rewrite the
    	// title from the service's now-playing text.
    	trackTitleView = null;
    	
    	// Bind to the service if needed, otherwise refresh the seek bar
        if (! serviceBound) {
            // serviceBinding is set before bindService so onStart does not bind a second time
            // while this connection is pending; serviceConnection refreshes the seek bar once it
            // connects.
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
        	refreshSeekBar();
        }
    }

    private static boolean initialized = true;
    /**
     * Shared by every instance; its "list" setting drives the action bar setup in onCreate.
     */
    private static ThemeHelper.ActionBarHelper themeHelper = new ThemeHelper.ActionBarHelper();
	/**
	 * -1 means no theme has been resolved yet; onCreate fills it once from ThemeHelper.
	 */
	int themeResId = -1;
	
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState, restored in onCreate
     * and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog; each empty or null field hides its heading, line and
     * text, and all of them survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved across recreation, and while it is set onCreate
     * requests the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled when its progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the info dialog should show; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
	
    /**
     * True when the track type and file resources describe a playlist the manager can expand; it
     * chooses between manager loading and building the playlist directly, and gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start; whichever of setupListAdapter or onServiceConnected first sees
     * both a playlist and a service may start track 0 and clears it.
     */
    private boolean needsInitialSync;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfiguration;
    
    /**
     * ListView state saved in onSaveInstanceState or restored from the bundle, applied once in
     * onResume and then dropped.
     */
    private Parcelable listState;
    /**
     * The refresh action item, non-null only after onCreateOptionsMenu kept it; showRefreshing and
     * hideRefreshing swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed so onCreateOptionsMenu can start it;
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * Background pass over the playlist that reconciles the cache service's records with the files
     * on disk and with what the audio service plays. The activity field must be set before execute
     * because doInBackground reaches every object through it. It returns whether any record was
     * written, and onPostExecute redraws the list only then.
     */
    final class CacheUpdateTask
    extends AsyncTask<Object, Void, Boolean> {
        Audio59481 activity;
        
        @Override
        protected Boolean doInBackground(Object[] params) {
        	boolean changesMade = false;
        	if ((activity.playlist != null) &&
        		(activity.cacheService != null)) {
        		// Both preference values are read once per run, so a change during the pass takes
        		// effect on the next run.
        		boolean autoDelete = CachePreferences.isCachingEnabled();
        		boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        		if (activity.audioService != null) {
	        		AudioItem current = null;
	        		boolean playlistLoaded = 
	        			activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	        		if (playlistLoaded) {
	        			current = activity.audioService.getCurrentItem();
	        		} else {
	        			current = AudioItem.empty();
	        		}
	        		
	        		int trackCount = activity.playlist.size();
	        		for (int index = 0; index < trackCount; index++) {
	        			// Used to stop processing if AsyncTask is cancelled
	        			if (isCancelled()) break;
	        			
	        			AudioItem track = activity.playlist.getItem(index);
	        			if (track != null) {
	        				String uri = track.getUri();

	        				boolean isCurrentTrack = track.isSameAs(current);
	        				if (activity.cacheService.contains(uri)) {
	        					CacheItem item = activity.cacheService.getItem(uri);
	        					
		        				if (item.isCached()) {
		        					// When caching is disabled the file check is skipped and the
		        					// value is false, so every cached record is marked as not
		        					// local.
		        					boolean localFileExists = 
		        						(autoDelete) ? isCachedFile(activity, uri) : false;
		        					if (localFileExists == false) {
		            					activity.cacheService.setLocal(uri, false);
		            					changesMade = true;
		        					}
	        					}
	        					
	        					CacheItem.CacheState state = item.getState();
	        					// With auto download on, a QUEUED record is downloaded when its
	        					// track is downloadable and not a live stream; the flags passed
	        					// are the same as in the cache-play menu action.
	        					if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
		        					// Try downloading it
		        					if ((track.isDownloadable()) && 
		        						(! track.getSource().isLiveStream())) {
		        						activity.cacheService.download(
		        							track.getUri(), false, false);
		        					}
	        					} else if ((state == CacheItem.CacheState.PLAYING) ||
	        						(state == CacheItem.CacheState.STREAMING)) {
	        						// Check for inconsistency between cached state
	        						// and UI state
	        						if (! playlistLoaded || ! isCurrentTrack) {
			        					// A record left PLAYING or STREAMING for a track the
			        					// service is not on, or while the service plays another
			        					// playlist, is reset to STOPPED.
			        					activity.cacheService.setStatus(uri, 
			        						CacheItem.CacheState.STOPPED);
		            					changesMade = true;
	        						}
	        					}
	        				}
	        				
        					// Update track state based on current state of audio service 
        					if (playlistLoaded && isCurrentTrack) {
        						// The current track's record follows the service: STREAMING or
        						// PLAYING while it plays, PAUSED while it is paused, and unchanged
        						// when it is stopped.
        						if (activity.audioService.isPlaying()) {
		        					if (activity.audioService.isStreaming()) {
		        						activity.cacheService.setStatus(uri, 
		        							CacheItem.CacheState.STREAMING);
		            					changesMade = true;
		        					} else {
		        						activity.cacheService.setStatus(uri, 
		        							CacheItem.CacheState.PLAYING);
		            					changesMade = true;
		        					}
        						} else if (activity.audioService.isPaused()) {
        							activity.cacheService.setStatus(uri, 
        								CacheItem.CacheState.PAUSED);
	            					changesMade = true;
        						}
        					}
	        			}
	        		}
        		} else {
	        		// Without a bound audio service only the local-file check runs; no play status
	        		// is written.
	        		int trackCount = activity.playlist.size();
	        		for (int index = 0; index < trackCount; index++) {
	        			// Used to stop processing if AsyncTask is cancelled
	        			if (isCancelled()) break;
	        			
	        			AudioItem track = activity.playlist.getItem(index);
	        			if (track != null) {
	        				String uri = track.getUri();
	        				if (activity.cacheService.contains(uri)) {
	        					CacheItem item = activity.cacheService.getItem(uri);
		        				if (item.isCached()) {
		        					boolean cacheFileAvailable = 
		        						(autoDelete) ? isCachedFile(activity, uri) : false;
		        					if (cacheFileAvailable == false) {
		            					activity.cacheService.setLocal(uri, false);
		            					changesMade = true;
		        					}
	        					}
	        				}
	        			}
	        		}
        		}
        	}
        	return new Boolean(changesMade);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	// If cancelled we shouldn't do anything
        	if (isCancelled() == false) {
	        	// Runs on the main thread, so the adapter refresh is done here rather than in
	        	// doInBackground.
	        	if (result) {
	        		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
        		}
        	}
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
	/**
	 * Set in serviceConnection.onServiceConnected and cleared in onDestroy; it is checked for null
	 * before use because binding completes asynchronously.
	 */
	private AudioService audioService;
    /**
     * Set by cacheServiceConnection, which selects the cache file on connect; while it is null the
     * menu actions send intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The playlist shown on screen; after onServiceConnected takes over the service's copy this is
	 * the same object the service plays, so changes here reach playback directly.
	 */
	private Playlist playlist;
	
	/**
	 * Created once by showToast and reused, its text replaced for each message.
	 */
	private Toast toast = null;
	/**
	 * Added to a list row position to get the playlist index in the click and context menu
	 * handlers.
	 */
	private int listOffset;
	private boolean cacheServiceBound;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only while both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Packaged player type currently in use
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Last text given to showTrackTitle; saved across recreation and compared with the no-track
     * string by the receivers.
     */
    private String statusText;
    /**
     * Looked up again in refreshSeekBar and set to null in onStop, so code running after onStop
     * finds no seek bar until it is looked up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Cached title view; setting it to null makes refreshSeekBar rewrite the title from the
     * service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheUpdateTask cacheUpdateTask;

    private ImageView backgroundImage;
    
    /**
     * Each flag gates one entry of the track context menu or the share action item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    
    private CacheTask playlistLoader;
    
    /**
     * Visibility the next blink tick applies: true shows the time, false hides it, and it flips on
     * each tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread; onPrepareDialog posts the track info runnables
     * through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Polls the service once a second while it plays: it copies the position into the seek bar and
     * the current-time text, then reposts itself only while isPlaying still holds, so a pause or
     * stop ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {
        		if (seekBar != null) {
        			int seekPosition = audioService.getPosition();
        			// -1 means the service reports no position, so the time text shows 0:00
        			// instead of a formatted value.
        			if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
            			showCurrentTime(TimeFormatter.format(seekPosition));
        			} else {
        				seekBar.setProgress(seekPosition);
            			showCurrentTime("0:00");
        			}
        			
            		// Continue updating bar if playback is active
        			if (audioService.isPlaying()) {
                		seekBar.postDelayed(seekBarUpdater, 1000);
        			}
        		}
        	}
        }
    };
    
	/**
	 * Inflates the layout and music controls, wires the buttons, applies the theme, restores
	 * dialog and status state from the bundle, then either builds the playlist from resources at
	 * once or asks the playlist manager for it. Binding to the service waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.audio_list);
	    
        // Set up music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) lets the inflated controls keep the ids from their own
            // layout, which the findViewById calls below rely on.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView nowPlayingText = 
                    (TextView) inflated.findViewById(R.id.track_title);
                if (nowPlayingText != null) {
                    try {
                        nowPlayingText.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Nothing... keep default color
                    }
                }
            }
        }
        
        // Set up play controls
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
        
        // Set up previous/next controls
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
        	shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
        	repeatBox.setOnClickListener(this);
        }
        
		if (themeResId == -1) {
			themeResId = ThemeHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeResId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59481_background_image);
		}
		
		// Records that a track info fetch was under way when the activity was recreated, which
		// shortens the allowed playlist age below.
		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Redisplays the last title right away, before the service connects and sends a fresh
            // one.
            if (statusText != null) {
            	showTrackTitle(statusText);
            }
            
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Set this to true if there is no instance state to restore
		needsInitialSync = (savedInstanceState == null);
		
		// When the manager is idle, the resources decide: an expandable playlist is loaded through
		// the manager and gets a refresh action, otherwise a Playlist is built at once from the
		// four resource arrays and shown.
		if (Audio59481_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Check to see if resources for expanded playlist exist
			playlistExpandable =
				Playlist.isExpandable(
					this, R.array.Audio59481_track_types, R.array.Audio59481_track_files);
			if (playlistExpandable) {
				// The age passed below is 0 while track info is pending and 86400000 ms, that is
				// 24 hours, otherwise.
				needRefreshAction = true;
				// The allowed playlist age depends on whether track info is pending
				requestPlaylistLoad((showingTrackInfo || hasTrackInfo) ? 0L : 86400000L);
			} else {
		        // The builder receives the stored modes, so a directly built playlist starts with
		        // the user's shuffle and repeat choice.
		        playlist = new Playlist.PlaylistExpander(this)
	            	.setFolder("Audio59481/playlist_455231_378700_59481")
	            	.setResources(
	            		this, R.array.Audio59481_track_files, R.array.Audio59481_track_titles, 
	            		R.array.Audio59481_track_descriptions, R.array.Audio59481_track_types)
	            	.setLoadMode(Playlist.LoadMode.AUTOMATIC)
	            	.setPlaylistMode(getPlaylistMode())
	            	.setRepeatMode(getRepeatMode())
	            	.setOwner(getClass().getName())
	            	.build();
		        setupListAdapter(listView);
			}
		} else {
			// While the manager is busy, its result arrives later through PlaylistManagerReceiver;
			// only a fresh start recomputes expandability here, a recreated activity keeps the
			// flag restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
						this, R.array.Audio59481_track_types, R.array.Audio59481_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Already working on the playlist
			if (Audio59481_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

        // Volume is usually controlled by hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AnalyticsTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        WindowHelper.apply(this);

        WindowManager wm = 
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is read once here, as the display's current rotation constant.
            displayRotation = display.getRotation();
        }
	}
	
	/**
	 * Binds the audio service once, registers the three receivers that are not yet registered, and
	 * refreshes the seek bar. The null and flag checks mean a second onStart without an onStop
	 * registers and binds nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsTracker.onStart(this);

		// set the correct icons
		ThemeHelper.updateActionBar(getSupportActionBar(), themeResId);

		// Load playback mode preferences
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
        if ((! serviceBound) && (! serviceBinding)) {
            serviceBinding = true;
            Intent intent = 
            	new Intent(
            		"com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
            // The START action with PLAYER_TYPE 0 is the intent used for the onStart binding;
            // bindService with BIND_AUTO_CREATE creates the service if needed.
            intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this disables the seek bar, since isPlayingPlaylist is
        // false; onServiceConnected calls it again once the service is known.
        refreshSeekBar();
    }
	
	/**
	 * On return to a stopped screen, an expandable playlist is refreshed according to the
	 * manager's status: after an expansion it is expanded again into this screen, after a save it
	 * is requested again with a 24 hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AnalyticsTracker.onRestart();
			final PlaylistStatus stateCode = Audio59481_PlaylistManager.getStatus(this);
			if (stateCode == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (stateCode == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
	   super.onResume();
	   // Applies the saved list state once and clears it, so a later resume keeps whatever scroll
	   // the user has since made.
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
        // Storing the scroll position on every pause lets setupListAdapter restore it when the
        // adapter is set up again.
        savePlaybackPosition();
        retainingConfiguration = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * task, unbinds, unregisters the three receivers and drops the cached seek bar and title view.
	 * Both binding flags are cleared so the next onStart binds again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && ! Audio59481_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        // Also clears a pending spinner request, so a menu created after restart does not start
        // one left over from before.
        hideRefreshing();
        
        AnalyticsTracker.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		AnalyticsTracker.onDestroy(this);
		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinker.stop();
		
		// A running info fetch is cancelled and the references to the pending track, the service
		// and the background image are dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			// Both the image and the background drawable are cleared so the view no longer refers
			// to the loaded background.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
    
	@Override
	public Object onRetainNonConfigurationInstance() {
    	// Marks that the activity is being recreated with a retained instance; onPause clears the
    	// flag again.
    	retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Writes every track info field and flag that onCreate reads back, under the same keys;
		// the scroll offset is read from the live dialog view only while the dialog is meant to be
		// shown.
		super.onSaveInstanceState(outState);

		// Save the current list position
		listState = getListView().onSaveInstanceState();
		// The same state is also kept in listState, so onResume reapplies it when the activity
		// resumes without being recreated.
		outState.putParcelable("listState", listState);

    	if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	}

    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
	    		View scrollView = 
	    			trackInfoView.findViewById(R.id.scrollview);
	    		if (scrollView != null) {
	    			trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart; the restored ListView state waits in listState until onResume
        // applies it.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    // Expand the playlist contained in the resources
    private void expandPlaylist() {
		// Builds a Playlist with only the folder and stored modes, registers it as the manager's
		// current playlist, then sends EXPAND with the four resource array ids and the JSON file
		// name. The outcome reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
		final Intent intent =
	            new Intent("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.action.EXPAND", null, 
	                getApplicationContext(), Audio59481_PlaylistManager.class);
    	Playlist updatedPlaylist =
    		new Playlist.PlaylistExpander(this)
    			.setFolder("Audio59481/playlist_455231_378700_59481")
    			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
    			.setPlaylistMode(getPlaylistMode())
    			.setRepeatMode(getRepeatMode())
    			.setOwner(getClass().getName())
    			.build();
	    	
		// Start expanding the playlist from resources
		if (updatedPlaylist != null) {
			Audio59481_PlaylistManager.setCurrentPlaylist(updatedPlaylist);
		    intent.putExtra(
		    	"com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", 
		    	R.array.Audio59481_track_files);
		    intent.putExtra(
			    "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", 
			    R.array.Audio59481_track_titles);
		    intent.putExtra(
			    "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			    R.array.Audio59481_track_descriptions);
		    intent.putExtra(
			    "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			    R.array.Audio59481_track_types);
		    intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59481_playlist.json");
		    // Asks the manager to write the expanded playlist to the file as well, so no separate
		    // SAVE request is sent from the EXPANDED branch.
		    intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		    startService(intent);
		    
		    // Flag for user - playlist is being refreshed
		    showRefreshing();
		} else {
			// If the builder returns null, the user is told and the list is set up with whatever
			// the playlist field holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupListAdapter(getListView());
		}
    }

	/**
	 * Creates the PlaylistAdapter on first use or points the existing one at the current playlist,
	 * restores the saved scroll position and, on a fresh start, may begin playback. A null
	 * ListView does nothing.
	 */
	private void setupListAdapter(ListView listView) {
	    if (listView != null) {
	        if (getListAdapter() == null) {
	            setListAdapter(
	            	new PlaylistAdapter(
	            		this, playlist, R.layout.audio_list_row_audio59481));
	        } else {
	        	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	        	if (adapter != null) {
	        		adapter.setPlaylist(playlist);
	        	}
	        }
	
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	        	final int listIndex = 
	        		prefs.getInt(LIST_INDEX_PREF_KEY, 0);
	        	final int listTop = 
	        		prefs.getInt(LIST_TOP_PREF_KEY, 0);
	        	// setSelectionFromTop puts the saved first row back at its saved pixel offset;
	        	// with no saved values both default to 0 and the list shows its top.
	        	getListView().setSelectionFromTop(listIndex, listTop);
	        }
	        
	        // Example: on a fresh start with the service stopped, track 0 plays; with the service
	        // paused on this same playlist nothing starts. The flag is cleared only once both
	        // objects exist, so a service that is not bound yet leaves the same decision to
	        // onServiceConnected.
	        if (needsInitialSync) {
	            if ((playlist != null) && (audioService != null)) {
	            	boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

	            	// Track 0 is started when the service is stopped, or when it is paused on a
	            	// different playlist.
	            	if ((audioService.isStopped()) || 
	            		((audioService.isPaused()) && (! samePlaylist))){
	                	playTrack(0);
	            	}
	                
	                needsInitialSync = false;
	            }
	        }
	    }
	}

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
    	// Adjust the position by the list offset
    	int trackIndex = position + listOffset;
    	
    	// A negative index after adding listOffset is ignored, but the click still reaches the
    	// superclass.
    	if (trackIndex >= 0) {
    		playTrack(trackIndex);
    	}
    	super.onListItemClick(list, view, position, id);
    }

    /**
     * Keys in the activity's own preferences from getPreferences, separate from the named file
     * that holds the repeat and shuffle modes.
     */
    static final String LIST_INDEX_PREF_KEY = "listIndex";
    static final String LIST_TOP_PREF_KEY = "listTop";
    static final String PLAYER_STATE_PREF_KEY = "playerState";
    static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

    /**
     * Inflates the list menu and then the default menu into one; the share item gets a
     * ShareActionProvider fed by buildShareIntent, and the refresh item is kept only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem item;

    	final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	if (shareActionEnabled == true) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = 
					(ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built here when the menu is created, from the track
					// playing at that moment.
					provider.setShareIntent(buildShareIntent());
				}
			}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// A spinner requested before the menu existed is started now that refreshMenuItem is
        	// known.
        	if (startProgressWhenReady) {
        		showRefreshing();
        	}
        } else {
        	refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Checks the submenu entries matching the stored modes each time the menu is prepared, so they
     * agree with changes made through the indicator boxes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId;
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
        
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null) {
    			// Default to the "repeat off" index
    			int itemId;
    			
    			switch (getRepeatMode()) {
    			case OFF:
    				itemId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				itemId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				itemId = R.id.repeat_mode_all;
    				break;
    			default:
    				itemId = R.id.repeat_mode_off;
    				break;
    			}
    			
    			item = submenu.findItem(itemId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * result marks items handled here; any other item is offered to ThemeHelper.handleMenuItem and
     * then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;

    	switch (item.getItemId()) {

        case R.id.stop:
        	if (audioService != null) {
        		// Stop is sent as an intent to the service's own stop action rather than a direct
        		// call.
        		startService(new Intent(audioService.getStopAction(), null, 
        			this, audioService.getClass()));
        	}
	        result = true;
            break;
            
        case R.id.refresh:
    		// The position is saved first because setupListAdapter restores the saved position
    		// after the expanded playlist replaces the list.
    		savePlaybackPosition();
        	expandPlaylist();
        	result = true;
        	break;
			
	    case R.id.share:
	        startActivity(buildShareIntent());
			result = true;
			break;

	    case R.id.shuffle_mode_on:
	    	applyShuffleMode(PlaylistMode.SHUFFLE, null);
	    	break;
	    	
	    case R.id.shuffle_mode_off:
	    	applyShuffleMode(PlaylistMode.SEQUENTIAL, null);
	    	break;
	    	
        case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
        case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
        case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
			
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	result = true;
        	break;
        }
        
        return result || (ThemeHelper.handleMenuItem(this, item)) ||
            super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen by
     * isSamePlaylist; the receivers, seek bar, play buttons and previous and next controls all
     * gate service commands on it.
     */
    private boolean isPlayingPlaylist() {
    	return ((audioService != null) && (playlist != null) &&
			(playlist.isSamePlaylist(audioService.getPlaylist())));
    }
    
	/**
	 * Builds the long-press menu for a track row. Each entry uses the row position as item id and
	 * the action as group id, so onContextItemSelected recovers both; nothing is added when there
	 * is no playlist or the index is invalid.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
	    ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, view, menuInfo);

		AudioItem track = null;
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

	    int itemIndex = info.position;
		itemIndex += listOffset;
	    
    	// Verify that the item is valid - currently this only verifies
    	// that the index is valid, not that the item itself is valid
	    if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
	    	track = playlist.getItem(itemIndex);

	    	if (track != null) {
	    		menu.setHeaderTitle(track.getTitle());
    			// The track info entry is offered only when the playlist returned an item for the
    			// row.
    			menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}

	    	if (ringtoneMenuEnabled) {
			    // The ringtone entry appears only where isCellularPhone reports a phone radio.
			    if (isCellularPhone()) {
					menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			    }
	    	}

	    	if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
	    	}

	    	if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    	}

	    	if (shareMenuEnabled) {
	    		menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
	    	}
    	}
	}

	/**
	 * Group ids identifying the action of a context menu entry; onContextItemSelected switches on
	 * them.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
	private static final int MENU_GROUP_CACHE_PLAY = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_MANAGE_PLAY = 14;
	private static final int MENU_GROUP_MANAGE_RESUME = 15;
	private static final int MENU_GROUP_MANAGE_PAUSE = 16;
	private static final int MENU_GROUP_MANAGE_UNLOAD = 17;
	private static final int MENU_GROUP_MANAGE_RESTART = 18;
	private static final int MENU_GROUP_MANAGE_DELETE = 19;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Turns the item id back into a playlist index with listOffset and acts on the group id;
	 * handled groups return true, unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean result;

    	final int groupId = item.getGroupId();
		final int itemIndex = item.getItemId();

		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (itemIndex != -1) {
			int trackIndex = itemIndex + listOffset;

			Intent intent = null;

			switch (groupId) {
			case MENU_GROUP_MANAGE_PLAY:
				playTrack(trackIndex);
				break;
			
			case MENU_GROUP_MANAGE_RESUME:
				playTrack(trackIndex);
				break;
						
			case MENU_GROUP_MANAGE_PAUSE:
				// Pause and unload act only when the chosen track is the service's current track
				// on this same playlist; otherwise the item is consumed without effect.
				if ((audioService != null) && (playlist != null) &&
	        		(playlist.isSamePlaylist(audioService.getPlaylist()) && 
	        		(playlist.isCurrentIndex(trackIndex)))) { 
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
					startService(
						new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass()));
				}
				break;
						
			case MENU_GROUP_MANAGE_UNLOAD:
				if ((audioService != null) && (playlist != null) &&
	        		(playlist.isSamePlaylist(audioService.getPlaylist()) && 
	        		(playlist.isCurrentIndex(trackIndex)))) { 
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
					startService(
						new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass()));
				}
				break;
						
			case MENU_GROUP_MANAGE_RESTART:
				// Restart seeks the service to 0 when the track is the one playing and, with a
				// cache service, also resets that track's stored progress to 0; for any other
				// track only the stored progress is reset. The list is redrawn when anything
				// changed.
				if ((audioService != null) && (playlist != null)) {
	        		boolean needsNotification = false;

					if ((playlist.isSamePlaylist(audioService.getPlaylist()) && 
	                    (playlist.isCurrentIndex(trackIndex)))) { 
                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);
	                    audioService.seekTo(0);

	                    if (cacheService != null) {
		                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
		                }

	                    needsNotification = true;
	        		} else {
	        			if (cacheService != null) {
	                		cacheService.setProgress(playlist.getUri(trackIndex), 0);
	                		needsNotification = true;
	        			}
	        		}
					
					if (needsNotification) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
                }
				break;
						
			case MENU_GROUP_MANAGE_DELETE:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(trackIndex);
					if (audio != null) {
						// With a bound cache service the file is deleted directly; otherwise the
						// same request goes to AudioCacheService as a DELETE intent carrying the
						// URI.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audio.getUri());
						} else {
				            intent = 
					            new Intent(
					            	"com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", 
					                null, getApplicationContext(), AudioCacheService.class);
				            intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audio.getUri());
					        startService(intent);
						}
					}
				}
				break;
						
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(trackIndex);
					if (audio != null) {
						audio.getSource().isLiveStream();
						// The track is stored before the progress dialog is shown because
						// onPrepareDialog reads it to start the fetch.
						pendingTrackInfoItem = audio;
                        showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
		    		// The three sound entries share setAsRingtone and differ only in the
		    		// RingtoneManager type they pass.
		    		setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
		    		setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case MENU_GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
		    		setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
		    case MENU_GROUP_SHARE:
		    	if (shareMenuEnabled) {
			    	if (playlist != null) {
			    		AudioItem audio = playlist.getItem(trackIndex);
			    		if (audio != null) {
			    			// The track's describeTrack text is sent as a plain-text ACTION_SEND
			    			// intent; a missing item or playlist shows a toast and sends nothing.
			    			String link = describeTrack(audio);
				    		if (link.length() == 0) {
		                		link = getString(
		                			R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
		                	}

				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, link);
			    		} else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item,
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

			case MENU_GROUP_CACHE_DOWNLOAD:
			    if (playlist != null) {
		    		AudioItem audio = playlist.getItem(trackIndex);
		    		if (audio != null) {
		    			// Download and play both skip tracks that are not downloadable or are live
		    			// streams; DOWNLOAD passes true as the last download flag and AUTOPLAY
		    			// extra, PLAY passes false for both.
		    			if ((audio.isDownloadable()) && (! audio.getSource().isLiveStream())) {
		    				if (cacheService != null) {
		    					cacheService.download(audio.getUri(), false, true);
		    				} else {
				                intent =
				                	new Intent(
				                		"com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null,
				                			getApplicationContext(), AudioCacheService.class);
				                intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audio.getUri());
				                intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
				                startService(intent);
		    				}
		    			}
		    		}
			    }
				break;

			case MENU_GROUP_CACHE_PLAY:
			    if (playlist != null) {
		    		AudioItem audio = playlist.getItem(trackIndex);
		    		if (audio != null) {
		    			if ((audio.isDownloadable()) && (! audio.getSource().isLiveStream())) {
		    				if (cacheService != null) {
		    					cacheService.download(audio.getUri(), false, false);
		    				} else {
				                intent =
				                	new Intent(
				                		"com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null,
				                			getApplicationContext(), AudioCacheService.class);
				                intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audio.getUri());
				                intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
				                startService(intent);
		    				}
		    			}
		    		}
			    }
				break;

			case MENU_GROUP_CACHE_CANCEL:
			    // Cancel needs a bound cache service; without one the item is consumed and nothing
			    // is sent.
			    if ((playlist != null) && (cacheService != null)) {
		    		AudioItem audio = playlist.getItem(trackIndex);
		    		if (audio != null) {
		    			cacheService.cancelDownload(audio.getUri());
		    		}
			    }
				break;

			default:
				return super.onContextItemSelected(item);
			}

			result = true;
    	} else {
    		// Allow inherited listener to handle the item
    		result = super.onContextItemSelected(item);
    	}
    	
    	return result; 
	}

    /**
     * Dialog ids for showDialog; DIALOG_GET_TRACK_INFO shows progress while the info loads,
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_GET_AUTHENTICATION = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Creates each managed dialog once per id; the data is filled in by onPrepareDialog, which
     * runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_GET_AUTHENTICATION:
            dialog = DialogFactory.create(this);
            break;
            
        case DIALOG_TRACK_INFO:
        	LayoutInflater factory = LayoutInflater.from(this);
        	
        	// The inflated view is kept in trackInfoView so onPrepareDialog and
        	// onSaveInstanceState can reach its child views.
        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        	
        	dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, 
	            	new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// Clearing showingTrackInfo keeps a later recreation from showing the
		                	// dialog again.
		                	showingTrackInfo = false;
		                }
	                }
            ).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
            }).create();
        	break;
        	
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next request creates a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
			            trackInfoTask = null;
			            pendingTrackInfoItem = null;
            			removeDialog(DIALOG_GET_TRACK_INFO);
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
     * For the info dialog, fills each section from the trackInfo fields, hiding heading, divider
     * line and text of any empty field; for the progress dialog, starts the fetch that fits the
     * kind of track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO:
        	// The view is filled only while the dialog is meant to be shown, with values set by
        	// the info listeners or restored from the bundle.
        	if (showingTrackInfo) {
	        	if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(
			              R.id.title_text);
					if (titleText != null) {
						// A missing or empty title shows a placeholder instead of hiding the
						// section, since the title line is always present.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(
							R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(
							R.id.album_heading);
					View albumLine = trackInfoView.findViewById(
						R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(
							R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(
						R.id.year_heading);
					View yearLine = trackInfoView.findViewById(
						R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(
							R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

				            // Restore the scroll position if an entry was displayed
							final ScrollView scrollView = 
				        		(ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // scrollTo is posted so it runs after the dialog has laid out its
                            // content, which lets the restored offset land inside the filled text.
                            if (scrollView != null) {
					            scrollView.post(new Runnable() {
					                public void run() {
					                    scrollView.scrollTo(0, trackInfoScrollY);
					                }
					            });
                            }
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
			}
            break;
          
        case DIALOG_GET_TRACK_INFO:
        	// Live streams use LocalTrackInfoTask with a stream-stats listener; other tracks use
        	// AssetTrackInfoTask for assets or FileInfoTask for files, both with the same
        	// completion listener. Without a pending track an error runnable is posted instead.
        	final AudioItem track = pendingTrackInfoItem;
        	if (track != null) {
	    		if (track.getSource().isLiveStream()) {
	    			final LocalTrackInfoTask infoTask = 
		                new LocalTrackInfoTask(new Audio59481_StreamStatsLoadedListener(this, track));
		                
		    		trackInfoTask = infoTask;
		    		infoTask.execute(new String[] { track.getUri() });
            	} else {
                    TrackInfoCallback completionHandler = 
                        new Audio59481_TrackInfoLoadedListener(this, track);
                    
                    if (track.isAsset()) {
                		AssetTrackInfoTask assetInfo = new AssetTrackInfoTask(completionHandler);
                		trackInfoTask = assetInfo;
                		
                		try {
                			// Asset URIs are relative to the playlist folder. Example: folder
                			// "Audio59481/playlist_455231_378700_59481" and URI "track.mp3" open
                			// "Audio59481/playlist_455231_378700_59481/track.mp3"; a null or empty
                			// folder leaves the URI unchanged.
                			String path = track.getUri();
                			String folder = playlist != null ? playlist.getFolder() : null;
                			if ((folder != null) && (!"".equals(folder))) {
                				path = folder + "/" + path;
                			}
                			
				        	// openFd throws IOException when the asset cannot be opened as a file
				        	// descriptor; the catch then clears the task and pending track and
				        	// posts the show-info runnable so the user still sees a dialog.
				        	assetInfo.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                		} catch (IOException e) {
                			e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio59481_ShowTrackInfoRunnable(this, track));
                            }
                		}
                		
                    } else {
                        final FileInfoTask infoTask = 
                            new FileInfoTask(completionHandler);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { track.getUri() });
                    }
            	}
        	} else {
        		if (handler != null) {
	        		handler.post(new Audio59481_TrackInfoErrorRunnable(this));
        		}
        	}
        	break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isCellularPhone() {
	    TelephonyManager manager = 
	        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // The device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	    // TelephonyManager also counts as a phone.
	    return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

    private void setAsRingtone(int trackIndex, int type)
    {
	    // Checks, in order, mounted external storage, a playlist, a valid item, that the item is
	    // not a live stream and, for the ringtone type, a phone radio; each failure shows a toast
	    // and returns. On success SetRingtoneService receives the item, the playlist folder and
	    // the type.
	    if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		Toast.makeText(this, 
        		getString(R.string.unable_to_set_no_external_storage,
        			getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    		return;
	    }
    	
	    if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
	    }

    	// Check for invalid index
    	AudioItem item = 
		    (playlist.isValidIndex(trackIndex)) ?
    			playlist.getItem(trackIndex) : null;
		
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, 
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.getSource().isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		} else if ((isCellularPhone() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
			// Ringtones are only set on devices with telephony
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
    }

    private String getRingtoneTypeLabel(int type) {
    	String label;
    	
    	// Only the three RingtoneManager types used by the context menu are accepted; any other
    	// type throws IllegalArgumentException.
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		label = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		label = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		label = getString(R.string.alarm_sound);
    		break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return label;
    }

	private Intent buildShareIntent()
	{
		// Starts from the service's now-playing text wrapped in listening_to, followed by the item
		// URI after a space when it is shareable. Without a service track it describes the
		// playlist's current item, and if the text is still empty it names the app.
		String description = "";

		if ((audioService != null) && (audioService.hasTrack())) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && 
				!title.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, title);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isUriShareable()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.getUri();
			}
		} else if ((playlist != null) &&
				(playlist.getCurrentIndex() != - 1)) {
			description = 
				describeTrack(playlist.getCurrentItem());
		}
		
		if (description.length() == 0) {
			description = getString(R.string.listening_to,
				ThemeHelper.getAppName(this, themeResId));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, description);
		return intent;
	}

	/**
	 * Formats the title, then album, artist and year in parentheses separated by commas, skipping
	 * empty parts, and a shareable URI after a space; without a title only the URI is used.
	 * Example: title "T", no album, artist "A", year "Y" gives "T (A, Y)".
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		
		if (item != null) {
			final String title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				description = title;

				final String album = item.getAlbum();
				final String artist = item.getArtist();
				final String year = item.getYear();
				final boolean hasAlbum = 
					((album != null) && (album.length() > 0)) ? true : false;
				final boolean hasArtist = 
					((artist != null) && (artist.length() > 0)) ? true : false;
				final boolean hasYear =
					((year != null) && (year.length() > 0)) ? true : false;
				
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ')';
				}
				
				if (item.isUriShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			} else {
				final String link = item.getUri();
				description = ((link != null) && (link.length() > 0)) ?
					item.getUri() : "";
			}
		}

		// Every result, including the empty text for a null item, is passed through listening_to.
		return getString(R.string.listening_to, description);
	}
	
    @Override
	public void onClick(View target) {
        if (target != null) {
            int buttonId = target.getId();

            // Play hands this screen's playlist to the service before sending the play action, so
            // pressing play moves playback to this list. The track is the playlist's current
            // index, or 0 when there is no playlist.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    int index = 0;
            		audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
            		    
            		if (playlist != null) {
            			index = playlist.getCurrentIndex();
            		}
            		
            		Intent intent = 
            			new Intent(
            				audioService.getPlayAction(), null, this, audioService.getClass());
            		intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", index);
            		intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
            		startService(intent);
                }
            } else if (buttonId == R.id.pause) {
            	if (audioService != null) {
	    			startService(
	    				new Intent(audioService.getPauseAction(), null, 
	    					this, audioService.getClass()));
            	}
            } else if (buttonId == R.id.stop) {
            	if (audioService != null) {
	    			startService(
	    				new Intent(audioService.getStopAction(), null, 
	    					this, audioService.getClass()));
            	}
            } else if (buttonId == R.id.prev) {
	        	// When the service plays this playlist, previous goes to it as the rewind action;
	        	// otherwise only the local current index moves and the rows are redrawn, without
	        	// starting playback.
	        	if (isPlayingPlaylist()) {
		    		startService(
		    			new Intent(audioService.getRewindAction(), null, 
		    				this, audioService.getClass()));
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
            } else if (buttonId == R.id.next) {
	        	// The same split for next: the service's skip action, or a local MANUAL advance of
	        	// the current index.
	        	if (isPlayingPlaylist()) {
	    			startService(
	    				new Intent(audioService.getSkipAction(), null, 
	            			this, audioService.getClass()));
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
            } else if (buttonId == R.id.indicator_shuffle_box) {
            	// Any mode other than SEQUENTIAL counts as shuffle on, so one tap always switches
            	// between the two.
            	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
            		applyShuffleMode(PlaylistMode.SHUFFLE, 
            			getString(R.string.audio_shuffle_is_on));
            	} else {
            		applyShuffleMode(PlaylistMode.SEQUENTIAL, 
            			getString(R.string.audio_shuffle_is_off));
            	}
            } else if (buttonId == R.id.indicator_repeat_box) {
            	// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
            	// setting each time.
            	switch (getRepeatMode()) {
            	case OFF:
            		// Set repeat one
            		applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
            			getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Set repeat all
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Set repeat off
					applyRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
            }
        }
	}

    /**
     * Swaps in the indeterminate progress view on the refresh item or, before the menu exists,
     * leaves startProgressWhenReady set for onCreateOptionsMenu.
     */
    private void showRefreshing() {
		if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		startProgressWhenReady = false;
		} else {
			// Request progress to start once action item is available
			startProgressWhenReady = true;
		}
	}

    private void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
        }
		// The pending request is cleared as well, so a spinner asked for before the menu existed
		// does not appear after the result has arrived.
		startProgressWhenReady = false;
	}

    /**
     * Looks the seek bar up again and enables it only while the service plays this playlist: the
     * maximum becomes the duration, the progress and labels the current position, and the
     * once-a-second updater starts while playing. Otherwise the bar is disabled. It also installs
     * the listener that turns user drags into seeks.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
	    if (seekBar != null) {
	    	if ((audioService != null) && (this.isPlayingPlaylist())) {
	        	seekBar.setEnabled(true);
	        	if (audioService.hasTrack()) {
	        		seekBar.setMax(audioService.getDuration());

	        		// The title is rewritten only when the cached view was cleared, as playTrack
	        		// and onStop do.
	        		if (trackTitleView == null) {
	        			showTrackTitle(audioService.getNowPlayingText());
	        		}
	        		
	                // Seek to the current position
	                int position = audioService.getPosition();
	                if (position != -1) {
	                	seekBar.setProgress(position);
	                	showCurrentTime(TimeFormatter.format(position));
	                } else {
	                	seekBar.setProgress(0);
	                	showCurrentTime("0:00");
	                }

	                // Display the total time of the track
	                int duration = audioService.getDuration();
	                // A duration of -1 shows 0:00 as the total time.
	                if (duration != -1) {
	                	showTotalTime(TimeFormatter.format(duration));
	                } else {
	                	showTotalTime("0:00");
	                }
	                
		    	    // Track updater runnable code
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(seekBarUpdater, 1000);
	                }
	        	} else {
	            	// Without a track the bar stays enabled but empty.
	            	seekBar.setProgress(0);
	        	}
	           	
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek; progress set by the updater and the
						// receivers also calls this method, with fromUser false, and is ignored.
						if (fromUser) { 
		                	if (audioService != null) {
		                		// The time label follows the drag in any case, but the seek is
		                		// sent only while the service still plays this playlist.
		                		if (isPlayingPlaylist()) {
		                			audioService.seekTo(progress);
		                		}
		                		showCurrentTime(TimeFormatter.format(progress));
		                	}
						}
					}
				});
            	
		    	updatePlayButtons(audioService.isPlaying());
            } else {
            	seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; the receiver
     * swaps a PLAYLIST_LOADED result in and answers PLAYLIST_NOT_LOADED by expanding from
     * resources.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
		final Intent intent =
        	new Intent("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.action.LOAD", null,
	            this, Audio59481_PlaylistManager.class);
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59481_playlist.json");
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void savePlaylist() {
        final Intent intent =
            new Intent("com.Priroro.NabilAlAwadi.Audio59481.PlaylistManager.action.SAVE", null, 
                this, Audio59481_PlaylistManager.class);
        intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59481_playlist.json");
        // The playlist is registered with the manager before SAVE is sent, since the intent
        // carries only the file name.
        Audio59481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void updatePlayButtons(boolean isPlaying) {
    	// Exactly one of play and pause is visible: pause only when playing and the service holds
    	// this playlist. Example: while the service plays another screen's playlist, isPlaying
    	// true still shows play here.
    	boolean showPauseButton = isPlaying && isPlayingPlaylist();
    	
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
        	if (showPauseButton) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	if (showPauseButton) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }
    
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
        	// Any mode other than SHUFFLE shows the shuffle-off icon.
        	switch (mode) {
        	case SEQUENTIAL:
        		shuffleIcon.setImageDrawable(
        			getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        		break;
        	case SHUFFLE:
        		shuffleIcon.setImageDrawable(
        			getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        		break;
        	default:
        		shuffleIcon.setImageDrawable(
            		getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        		break;
        	}
        }
    }
 
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
        	// OFF and any unlisted mode show the repeat-off icon.
        	switch (mode) {
        	case OFF:
	        	repeatIcon.setImageDrawable(
		            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
		    	break;
		    	
        	case ONE_TRACK:
	        	repeatIcon.setImageDrawable(
		            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
		    	break;
		    	
        	case ALL_TRACKS:
	        	repeatIcon.setImageDrawable(
		            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
		    	break;
		    	
        	default:
	        	repeatIcon.setImageDrawable(
		            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
		    	break;
        	}
        }
    }

	private void showToast(String message) {
	    // Null or empty messages show nothing; the reused toast gets the new text and is shown
	    // again.
	    if ((message != null) && (message.length() > 0)) {
	        if (toast == null) {
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        
	        if (toast != null) {
		        toast.setText(message);
		        toast.show();
	        }
	    }
	}
    
	private void showTotalTime(String totalTime) {
	    // The view is looked up on first use and cached; when the layout lacks it the call does
	    // nothing.
	    if (totalTimeView == null) {
	    	totalTimeView = (TextView) findViewById(R.id.time_total);
	    }
	    
	    if (totalTimeView != null) {
	    	totalTimeView.setText(totalTime);
	    }
	}

	private void showCurrentTime(String currentTime) {
	    // Cached the same way as the total-time view; the blinker and the receivers use this same
	    // field.
	    if (currentTimeView == null) {
	    	currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    
	    if (currentTimeView != null) {
	    	currentTimeView.setText(currentTime);
	    }
	}

	private void showTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state and the receivers'
		// comparisons still see the latest text.
		statusText = title;
		
	    if (trackTitleView == null) {
	    	trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
	    
	    if (trackTitleView != null) {
	    	trackTitleView.setText(title);
	    }
    }
	
	// Handle Audio Service Connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
		// Stores the service, marks it bound, refreshes the seek bar, blinks the time if the
		// service is paused, then reconciles playlists and updates the shuffle and repeat icons
		// from the stored modes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio59481.this.audioService = (AudioService) binder.getService();

            serviceBound = true;
            
            refreshSeekBar();
            
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

	    	if ((playlist != null) && (audioService != null)) {
	    		final Playlist latestPlaylist = audioService.getPlaylist();
	    		
	    		// The service playlist is replaced only when it is missing or empty. When it
	    		// is the same playlist, the service's copy is taken over so that playback continues.
	    		if ((latestPlaylist == null) || (latestPlaylist.size() == 0)) {
	    			// Send the current playlist to the AudioService instance
	    		    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
	    		} else if (playlist.isSamePlaylist(latestPlaylist)) {
	    			// Take over the playlist from the AudioService instance
	        		playlist = latestPlaylist;
	        		audioService.updatePlaylist();
	        		audioService.setAutoPlay(false);
		        	
		            PlaylistAdapter adapter = 
		            	(PlaylistAdapter)getListAdapter();
		            if (adapter != null) {
		            	adapter.setPlaylist(latestPlaylist);
		            }
	    		}

                // A fresh start that had no service during setupListAdapter may start track 0 here,
                // once, under the same conditions as setupListAdapter.
                if (needsInitialSync) {
                    if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) &&
                        (! playlist.isSamePlaylist(audioService.getPlaylist())))) {
                        playTrack(0);
                    }
                    needsInitialSync = false;
                }
	    	}
	        
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
	    }

		@Override
		public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
		}
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio59481.this.cacheService = (AudioCacheService) binder.getService();
            cacheServiceBound = true;
            // The cache data file is selected right after the reference is stored.
            cacheService.selectFile("Audio59481_cache.dat");
	    }

		@Override
		public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
		}
    };
    
    /**
     * Toggles the current-time view between visible and invisible on each tick; the receivers and
     * onServiceConnected start it for a paused service, and the Preparing, Stopped and Playing
     * branches stop it and force the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
    		new Runnable() {
				@Override
				public void run() {
				    if (currentTimeView != null) {
				    	if (blinkState) {
				    		currentTimeView.setVisibility(View.VISIBLE);
				    	} else {
				    		currentTimeView.setVisibility(View.INVISIBLE);
				    	}
				    	
	                	blinkState = !blinkState;
	            	}
				}
        	}
        );

    // Checks whether the cache service holds a local file for the given track
	private static boolean isCachedFile(Audio59481 activity, String fileUri) {
		// False for a null or empty URI or with no cache service; otherwise the path the cache
		// service maps the URI to must exist on disk.
		return (activity.cacheService != null) && (fileUri != null) && (fileUri.length() > 0)
			&& new File(activity.cacheService.getPath(fileUri)).exists();
	}
}
