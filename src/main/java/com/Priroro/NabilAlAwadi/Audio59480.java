/*
 * Hosts a list screen for one bundled playlist and its music controls, and keeps both in step with
 * a bound AudioService. The playlist is either built straight from array resources or loaded or
 * expanded by Audio59480_PlaylistManager; the result is handed back through that class's static
 * current playlist and announced by broadcast. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them. Playback events, the 1000 ms progressUpdater
 * and user actions all end in a few shared helpers (refreshPlaybackUi, updatePlayPauseButtons,
 * setTrackTitle) that look views up lazily. Shuffle and repeat modes live in shared preferences
 * and are pushed to both the local playlist and the service's playlist.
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
 * The <code>Activity</code> for Audio59480.
 */
public class Audio59480 extends SherlockListActivity implements View.OnClickListener
{
  /**
   * -1 means the theme id has not been looked up yet; onCreate fills it from ThemeHelper once, and
   * later action bar, share text and app name calls use that value.
   */
  int actionBarStyle = -1;

  // playback options preference names
  private static final String KEY_AUDIO_PARAMS_NAME = "com.Priroro.NabilAlAwadi.AudioActivity";
  /**
   * Both keys hold an enum constant's name() in the preferences file named by
   * KEY_AUDIO_PARAMS_NAME. getRepeatMode and getShuffleMode turn them back into constants with
   * valueOf, so a stored value must match a constant name exactly.
   */
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";


  /**
   * This receiver gets notified when <code>AudioService</code> broadcasts the following events: player state changed, now
   * playing text changed, seek position changed, track changed and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Turns service broadcasts into UI changes. Every action is dropped unless the service's
     * playlist is this screen's playlist, so playback of another playlist never moves this
     * screen's seek bar or title.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlayingThisPlaylist())
      {
        if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action))
        {
          String stateStr = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
          intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", AUDIO_SERVICE);

          // The state extra must be the exact name of a PlaybackState constant, because valueOf
          // throws for a null or unknown name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
          switch (state)
          {
            case Stopped:
            {
              // update seek bar
              if (seekBar == null)
              {
                // onStop sets seekBar to null, so a broadcast that arrives before
                // refreshPlaybackUi runs again has to look the view up first.
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              // Resets the elapsed label to "0:00" to match the seek bar being set to 0.
              setCurrentTime(TIME_ZERO);

              updatePlayPauseButtons(false);

              // Stopping the blinker leaves the label in whatever state its last tick left it,
              // which may be INVISIBLE, so the label is forced visible after each stop.
              if (blinkHelper != null && currentTimeView != null)
              {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // clear the status text unless it is "No Track"
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                // A plain stop blanks the title, but a "no track" message stays up so the user
                // still sees why nothing is playing.
                setTrackTitle("");
              }
              break;
            }
            case Playing:
            {
              // refreshPlaybackUi re-reads duration and position from the service and re-posts
              // progressUpdater, which stopped rescheduling itself while playback was not running.
              refreshPlaybackUi();
              updatePlayPauseButtons(true);

              if (blinkHelper != null && currentTimeView != null)
              {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            case Paused:
            {
              // The play button comes back here, and the elapsed time starts blinking until a
              // later Playing, Preparing or Stopped state stops it.
              updatePlayPauseButtons(false);

              if (blinkHelper != null)
              {
                blinkHelper.start();
              }
              break;
            }
            case Preparing:
            {
              if (audioService != null)
              {
                // During Preparing the service already knows the next track, so its now-playing
                // text replaces the old title before any audio starts.
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);

              if (blinkHelper != null && currentTimeView != null)
              {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTime(TIME_ZERO);

              break;
            }
            default:
            {
              break;
            }
          }

          // Rows show each track's playback state, so the list is redrawn after every state
          // change, including states that fall to the default case.
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }

        else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // The value goes straight into the seek bar, whose max was set from
            // audioService.getDuration(), so it must use the same unit as that duration.
            int position = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }

        else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
          // An empty or missing text is replaced by the "no track" string, so the title area is
          // not left blank without reason.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = getString(R.string.no_track);
          }
          else if (audioService != null)
          {
            // Text updates that arrive while stopped are only shown when the title currently reads
            // "no track"; otherwise the title stays blank, matching the Stopped branch above.
            if (audioService.getState() == AudioService.PlaybackState.Stopped)
            {
              // while stopped, blank the text unless the status text is "No Track"
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                nowPlayingText = "";
              }
            }
          }
          setTrackTitle(nowPlayingText);
        }

        else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action))
        {
        }

        else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
          // A null message leaves the current title unchanged.
          if (errorMessage != null)
          {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * This receiver receives feedback from various operations performed by PlaylistManager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Handles PlaylistManager results. A loaded or expanded playlist is taken from the manager's
     * static current playlist, not from the intent, and is then bound to the list and shared with
     * the service. A failed load falls back to expansion, and an expansion error only hides the
     * spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before `playlist` is replaced, so it compares against the old playlist. It is
        // true when the service has no playlist yet or is playing the same one; it is false when
        // the service is busy with some other playlist, which is then left alone.
        boolean updatePlaylistNeeded = (audioService != null) &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes come from preferences before the swap, so the new playlist takes the user's
        // saved shuffle and repeat settings rather than whatever the loaded file held.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode playlistMode = getShuffleMode();
        Playlist newPlaylist = Audio59480_PlaylistManager.getCurrentPlaylist();
        // With no current playlist in the manager, nothing changes: the list keeps its old data
        // and nothing is saved.
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.setRepeatMode(repeatMode);
          playlist.setPlaylistMode(playlistMode);

          // Gives the service the new instance and carries its current track and player state
          // over; see updateServicePlaylist for how the index is matched.
          updateServicePlaylist(Audio59480.this, playlist);
          // The first call creates the adapter; later calls only swap the playlist into the
          // existing one, so the list keeps its view and scroll state.
          bindListAdapter(getListView());

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // save this playlist for later...
          savePlaylist();

          if (updatePlaylistNeeded)
          {
            // The null check is already inside updatePlaylistNeeded, so audioService is non-null
            // whenever this runs.
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
          }

          // Runs after the service holds the new playlist, so isPlayingThisPlaylist inside it sees
          // the current match.
          refreshPlaybackUi();

          // see if we need to blink the indicator...
          if (audioService != null && isPlayingThisPlaylist())
          {
            // A service that was already paused when the load finished sends no fresh Paused
            // broadcast, so the blinker has to be started here.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinkHelper != null)
              {
                blinkHelper.start();
              }
            }
          }
        }
      }

      else if ("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A saved playlist that can't be loaded is rebuilt from the array resources by an
        // expansion; its result arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      }

      else if ("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Mirrors the loaded branch, including reading the modes before the swap and testing the
        // service before `playlist` changes.
        boolean updatePlaylistNeeded = (audioService != null) &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode playlistMode = getShuffleMode();
        Playlist newPlaylist = Audio59480_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.setRepeatMode(repeatMode);
          playlist.setPlaylistMode(playlistMode);

          updateServicePlaylist(Audio59480.this, playlist);
          bindListAdapter(getListView());

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // we don't need to save this playlist -- the PlaylistManager already does that

          if (updatePlaylistNeeded)
          {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
          }
        }

        // Runs even when the manager had no playlist, so the refresh spinner can't be left
        // spinning after an expansion finishes.
        hideRefreshProgress();
      }

      else if ("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }

      else if ("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String playlistStatusString = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
        if (playlistStatusString != null)
        {
          // The status extra must be a PlaylistStatus constant name; valueOf throws for anything
          // else.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
            {
              // Only an expansion error ends the spinner; other error statuses fall through with
              // no UI change.
              hideRefreshProgress();
              break;
            }
            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Receiver for <code>AudioCacheService</code> broadcasts; it currently ignores them.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    Audio59480 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Background pass that brings the cache service's records for this playlist in line with the
   * files on disk and with what the player is doing. It reads the owning activity only through
   * `activity`, which has to be set before execute. It returns whether any record changed, so the
   * UI thread can redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio59480 activity;

    @Override
    protected final Object doInBackground(Object[] args)
    {
      // drop cache entries whose files are gone and bring the cached play states in line with the player
      boolean modifiedAny = false;
      // Without both a playlist and a cache service there is nothing to check, and the task
      // reports no change.
      if (activity.playlist != null && activity.cacheService != null)
      {
        boolean cacheEnabled = CachePreferences.isCachingEnabled();
        boolean resumeDownloads = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, an empty item stands in for the current one, so no
          // item of this playlist should test as current.
          AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // isCancelled is checked on every item, so cancel(true) in onStop ends the loop at the
          // next item boundary instead of walking the whole playlist.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.getUri();
              boolean itemIsCurrentItem = item.isSameAs(currentItem);

              if (activity.cacheService.contains(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A record marked cached loses its local flag when caching is off or the file is
                // gone. For example, with caching disabled, a track whose file still exists is
                // still marked not local.
                if (cacheItem.isCached() && !(cacheEnabled && activity.isCachedFileAvailable(url)))
                {
                  activity.cacheService.setLocal(url, false);
                  modifiedAny = true;
                }
                CacheItem.CacheState state = cacheItem.getState();
                // With auto-download on, a track left QUEUED is queued again, but live streams and
                // items that can't be downloaded are skipped.
                if (resumeDownloads && state == CacheItem.CacheState.QUEUED)
                {
                  // re-enqueue queued tracks
                  if (item.isDownloadable() && !item.getSource().isLiveStream())
                  {
                    activity.cacheService.download(item.getUri(), false, false);
                  }
                }
                else
                {
                  // A record still marked PLAYING or STREAMING from an earlier session is reset to
                  // STOPPED unless it is the track the service is on for this playlist.
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  {
                    if (!isPlayingThisPlaylist || !itemIsCurrentItem)
                    {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                      modifiedAny = true;
                    }
                  }
                }
              }

              // This runs after the reset above, so the current track's record ends as STREAMING,
              // PLAYING or PAUSED to match the service, and a stopped service leaves it as it was.
              if (isPlayingThisPlaylist && itemIsCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    modifiedAny = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    modifiedAny = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  modifiedAny = true;
                }
              }
            }
          }
        }
        else    // audioService == null
        {
          // With no service bound, the player state is unknown, so only the cached-file flag is
          // checked.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.getUri();
              if (activity.cacheService.contains(url))
              {
                if (activity.cacheService.getItem(url).isCached() && !(cacheEnabled && activity.isCachedFileAvailable(url)))
                {
                  activity.cacheService.setLocal(url, false);
                  modifiedAny = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(modifiedAny);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean modifiedAny = (Boolean) result;
      // Runs on the UI thread; the rows are redrawn only when the pass changed something and was
      // not cancelled.
      if (!isCancelled() && modifiedAny)
      {
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {}
  }

  /**
   * This receiver handles the broadcast events that may be sent by SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Both ringtone results are received but not acted on.
      if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }

      else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(action))
      {
      }

    }
  }

  /**
   * Static, so every instance of this screen shares one helper for its action bar settings.
   */
  private static ThemeHelper.ActionBarHelper styleHelper = new ThemeHelper.ActionBarHelper();
  private static boolean defaultFlag = true;

  /**
   * True when the track resources need expanding through PlaylistManager rather than being built
   * in place. It is kept across recreation through the saved bundle and decides whether onRestart
   * and onStop talk to the manager.
   */
  private boolean playlistIsExpandable;
  /**
   * Set in onRetainNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfiguration;
  /**
   * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
   * acts on it once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; it is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * Added to list positions to turn them into playlist indices; with its default of 0 the two
   * match.
   */
  private int playlistOffset;

  /**
   * Null until the options menu is built, and kept null when the refresh action is removed, so the
   * spinner helpers check it before use.
   */
  private MenuItem refreshMenuItem;

  private ImageView backgroundImage;
  private View trackInfoView;
  /**
   * The item whose details the progress dialog is fetching; it is put into the saved bundle so a
   * rotation can restart the fetch.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Vertical scroll of the track info text, saved on rotation and reapplied after the dialog is
   * laid out.
   */
  int trackInfoScrollY;

  /**
   * Track info shown by onPrepareDialog; a null or empty value hides that field's heading, divider
   * and text. All of them are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;

  /**
   * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;
  boolean showingTrackInfo;

  /**
   * True only on a fresh start. Whichever of bindListAdapter or onServiceConnected first sees both
   * a playlist and a service decides on the automatic start of track 0 and then clears it, so the
   * check happens once.
   */
  private boolean initialPlayPending;

  private Playlist playlist;
  private CacheTask cacheListener;
  /**
   * Null until the connection reports in; onDestroy clears it, and every use checks for null
   * first.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Reloaded from PodcastPreferences in each onStart so changes made in settings take effect.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private boolean cacheServiceBound;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private String statusText;
  private Toast statusToast = null;
  /**
   * serviceBindRequested stops onStart from binding twice while a bind is still pending; onStop
   * clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * The list's scroll state from the saved bundle; onResume applies it once and then drops it.
   */
  private Parcelable listState;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Player type sent to the service with play and start intents.
   */
  private static final int AUDIO_SERVICE = 0;

  /**
   * Dialog ids for showDialog. Id 0 is also handled in onCreateDialog and built by DialogFactory.
   */
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  private static final int TRACK_INFO_DIALOG = 2;

  private boolean blinkVisible = false;
  /**
   * Made when the activity object is built, on the main thread, so runnables posted to it run on
   * the main thread too.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  /**
   * Toggles the current time display while playback is paused.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    // Each tick flips the elapsed-time label between visible and invisible; while currentTimeView
    // is null it does nothing and blinkVisible keeps its value.
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds the layout and wires the controls, restores the track info and menu flags from a saved
   * bundle, then makes sure a playlist exists. When the manager is idle, an expandable playlist is
   * loaded or expanded in the background and any other kind is built from resources here. When the
   * manager is busy, its later broadcast supplies the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated controls layout's own id rather than giving it a new one.
      viewStub.setInflatedId(View.NO_ID);
      View stubView = viewStub.inflate();
      if (stubView == null)
      {
        viewStub.setVisibility(View.GONE);
      }
      else
      {
        TextView textView = (TextView) stubView.findViewById(R.id.track_title);
        if (textView != null)
        {
          try
          {
            // If the color can't be parsed, the title keeps the layout's default color.
            textView.setTextColor(ColorParser.parse("#bebebe"));
          }
          catch (IllegalArgumentException e)
          {
            // keep the default text color
          }
        }
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
    // other controls only need their click listener.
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

    ImageButton playPrevButton = (ImageButton) findViewById(R.id.prev);
    if (playPrevButton != null)
    {
      playPrevButton.setOnClickListener(this);
    }
    ImageButton playNextButton = (ImageButton) findViewById(R.id.next);
    if (playNextButton != null)
    {
      playNextButton.setOnClickListener(this);
    }

    View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }
    View repeatIndicator = findViewById(R.id.indicator_repeat_box);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }

    if (actionBarStyle == -1)
    {
      actionBarStyle = ThemeHelper.getThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      ThemeHelper.setupActionBar(actionBar, false, styleHelper.getSetting(this, "list"));
      ThemeHelper.applyTheme(this, actionBar, actionBarStyle);
    }

    ListView listView = getListView();
    // Long presses on list rows now reach onCreateContextMenu and onContextItemSelected.
    registerForContextMenu(listView);

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59480_background_image);
    }

    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // Tells whether an info dialog or an info fetch was open before recreation; the playlist
      // load below depends on it.
      restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        // Puts the last title back and stores it in statusText again, so the Stopped and "no
        // track" checks keep working after rotation.
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    // Restored instances never start playback on their own; only a first launch may begin with
    // track 0.
    initialPlayPending = savedInstanceState == null;

    // When the manager is already loading or expanding, asking again would start duplicate work;
    // its result broadcast will arrive at the receiver registered in onStart.
    if (!Audio59480_PlaylistManager.isLoadingOrExpanding(this))
    {
      // if we're not currently loading/expanding, then we need to make sure a playlist is loaded or expanded.

      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio59480_track_types, R.array.Audio59480_track_files);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;

        // try to load the saved playlist; if it can't be loaded it gets expanded instead.
        loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable tracks are built here in one go from the title, description, file and
        // type arrays, and bound right away without a manager broadcast.
        playlist = new Playlist.PlaylistExpander(this)
          .setFolder("Audio59480/playlist_455231_378700_59480")
          .setResources(this, R.array.Audio59480_track_files, R.array.Audio59480_track_titles,
            R.array.Audio59480_track_descriptions, R.array.Audio59480_track_types)
          .setLoadMode(Playlist.LoadMode.AUTOMATIC)
          .setPlaylistMode(getShuffleMode())
          .setRepeatMode(getRepeatMode())
          .setOwner(getClass().getName())
          .build();
        bindListAdapter(listView);
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // Only a fresh start needs this; a restored instance already got both flags from the
        // bundle.
        needRefreshAction = playlistIsExpandable =
          Playlist.isExpandable(this, R.array.Audio59480_track_types, R.array.Audio59480_track_files);
      }

      if (Audio59480_PlaylistManager.isExpanding(this))
      {
        // If the menu is not built yet, showRefreshProgress only records the request, and
        // onCreateOptionsMenu shows the spinner later.
        showRefreshProgress();
      }
    }

    // set the volume control stream type
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

    WindowHelper.apply(this);

    // Keeps the display rotation as it was when the activity was created.
    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Runs on every return to the foreground. It reloads the default player type, binds the service
   * if no bind is active or pending, and registers each receiver whose field is null. It then
   * redraws the controls from whatever service is already known.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    AnalyticsTracker.onStart(this);

    ActionBar actionBar = getSupportActionBar();
    ThemeHelper.updateActionBar(actionBar, actionBarStyle);

    // update default play mode (to support modifications in Preferences)
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;

      // The start action and player type go with the bind intent; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent serviceIntent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", AUDIO_SERVICE);

      // bind to the service so we can use it to update the UI
      bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // A null field means nothing is registered; onStop unregisters and nulls each receiver, so
    // every onStart registers a fresh one.
    if (audioServiceReceiver == null)
    {
      // create broadcast event filters
      IntentFilter audioServiceEvents = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
      audioServiceEvents.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceEvents.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
      audioServiceEvents.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
      audioServiceEvents.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
      audioServiceEvents.addCategory(Intent.CATEGORY_DEFAULT);

      // create and register the broadcast receiver
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, audioServiceEvents);
      }
    }

    if (setRingtoneReceiver == null)
    {
      // create broadcast event filters
      IntentFilter setRingtoneEvents = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
      setRingtoneEvents.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
      setRingtoneEvents.addCategory(Intent.CATEGORY_DEFAULT);

      // create and register the broadcast receiver
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, setRingtoneEvents);
      }
    }

    if (playlistManagerReceiver == null)
    {
      // create broadcast event filters
      IntentFilter playlistManagerEvents =
        new IntentFilter("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerEvents.addAction("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerEvents.addAction("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerEvents.addAction("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerEvents.addAction("com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.broadcast.ERROR");
      playlistManagerEvents.addCategory(Intent.CATEGORY_DEFAULT);

      // create and register the broadcast receiver
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, playlistManagerEvents);
      }
    }

    // The service is usually not connected yet, so this mostly disables the seek bar until
    // onServiceConnected calls it again.
    refreshPlaybackUi();
  }

  /**
   * The manager receiver is unregistered while stopped, so results that came in meanwhile are
   * picked up here by asking the manager for its status.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistIsExpandable)
    {
      AnalyticsTracker.onRestart();

      // check if the playlist was expanded or saved meanwhile
      PlaylistStatus playlistStatus = Audio59480_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        // An expansion that finished in the background is requested again, and the new result
        // arrives through the receiver.
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        // A saved playlist is read back with the same 86,400,000 ms maximum age used on first
        // load.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if (listState != null)
    {
      // Applied once and then dropped, so later resumes keep the user's current scroll.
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
  protected void onPause()
  {
    AnalyticsTracker.onPause(this);

    super.onPause();

    // Runs on every pause, so the list position and track survive even if the process is killed
    // afterwards.
    savePlaybackState();
    retainingConfiguration = false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Undoes onStart. It saves the playlist unless the manager is busy, cancels the cache pass,
   * unbinds the service and unregisters every receiver. It then drops cached views and hides the
   * spinner, and each flag is reset so the next onStart starts over.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistIsExpandable)
    {
      // Saving during a save or an expansion is skipped; the manager's own work will write the
      // file.
      if (!Audio59480_PlaylistManager.isSavingOrExpanding(this))
      {
        // go ahead and save the playlist in case we have updated any status
        savePlaylist();
      }
    }

    // if we were updating cached state, cancel the sync task
    if (cacheSyncTask != null)
    {
      // cancel(true) also interrupts the worker thread, and onPostExecute skips the redraw once
      // the task is cancelled.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      // always unbind service
      unbindService(audioServiceConnection);
      // Both flags are cleared together, so the next onStart binds again.
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // null these out to be GC'ed
    trackTitleView = null;
    // The seek bar is looked up again by refreshPlaybackUi and by the Stopped branch; the title
    // view is looked up again by setTrackTitle.
    seekBar = null;

    // A spinner left in the action bar would be stale on return; onStart and onRestart restore it
    // when needed.
    hideRefreshProgress();
    AnalyticsTracker.onStop(this);
  }

  @Override
  protected void onDestroy()
  {
    AnalyticsTracker.onDestroy(this);

    super.onDestroy();
    // A blinker left running for a paused service would tick on after the screen is gone.
    blinkHelper.stop();

    // An info fetch that outlives the screen is cancelled, and its item cleared, so its result is
    // not used.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;

    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      // Releasing the drawables and the view lets the background bitmap be freed with the screen.
      backgroundImage = null;
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Records that the system is keeping state across a configuration change; onPause clears the
    // flag again.
    retainingConfiguration = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Kept in the field as well as the bundle, so a resume of this same instance reapplies the
    // scroll.
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    // keep track of the state of the currently displayed AudioItem info dialog and data
    if (gettingTrackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is only read while the info dialog is up; otherwise the last saved value
    // stays in trackInfoScrollY and is still written out below.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // onResume applies this scroll state once.
    listState = savedInstanceState.getParcelable("listState");
  }

  /**
   * Expands the playlist through the PlaylistManager service.
   */
  private void expandPlaylist()
  {
    // Hands expansion to PlaylistManager. An empty base playlist carrying the folder, owner and
    // current modes is published through the manager's static field, and the intent carries only
    // resource ids and the save file name. The finished playlist comes back as PLAYLIST_EXPANDED.
    Intent expandPlaylistIntent = new Intent(
        "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio59480_PlaylistManager.class);
    Playlist basePlaylist = new Playlist.PlaylistExpander(this)
      .setFolder("Audio59480/playlist_455231_378700_59480")
      .setLoadMode(Playlist.LoadMode.AUTOMATIC)
      .setPlaylistMode(getShuffleMode())
      .setRepeatMode(getRepeatMode())
      .setOwner(getClass().getName())
      .build();
    // If the base playlist can't be built, the user gets a toast and the list is bound to whatever
    // playlist is already held, which may be null.
    if (basePlaylist != null)
    {
      // update the singleton with the current playlist
      Audio59480_PlaylistManager.setCurrentPlaylist(basePlaylist);

      expandPlaylistIntent.putExtra(
        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59480_track_files);
      expandPlaylistIntent.putExtra(
        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59480_track_titles);
      expandPlaylistIntent.putExtra(
        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59480_track_descriptions);
      expandPlaylistIntent.putExtra(
        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59480_track_types);
      expandPlaylistIntent.putExtra(
        "com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59480_playlist.json");
      // The manager saves after expanding, which is why the expanded branch of the receiver does
      // not save again.
      expandPlaylistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandPlaylistIntent);
      // The spinner stays until an expanded or expansion-error broadcast, or onStop, hides it.
      showRefreshProgress();
    }
    else
    {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      bindListAdapter(getListView());
    }
  }

  /**
   * Puts `playlist` into the list and restores the scroll position saved by savePlaybackState. On
   * a fresh start with the service connected, it may also start playback.
   */
  private void bindListAdapter(final ListView listView)
  {
    if (listView != null)
    {
      if (getListAdapter() == null)
      {
        // The first call creates the adapter; later calls swap the playlist in place, so the
        // adapter instance is reused.
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio59480));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        // Uses the first visible row and pixel offset saved in onPause; with no saved values the
        // list goes to the top.
        int index = settings.getInt("listIndex", 0);
        int top = settings.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }

      if (initialPlayPending && playlist != null && audioService != null)
      {
        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on another playlist. A service paused on this playlist is left paused.
        if (audioService.isStopped() || audioService.isPaused() && !playingThis)
        {
          playTrack(0);
        }
        // Cleared only when both playlist and service were present; otherwise onServiceConnected
        // makes the same check later.
        initialPlayPending = false;
      }
    }
  }

  /**
   * Plays the track at `position`. The index is set on the local playlist, the service is given
   * that playlist, and a play intent is sent with the index. With no service connected, only the
   * playlist index moves.
   */
  private void playTrack(final int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    // The item is read through the list adapter, so `position` has to be a valid adapter position.
    AudioItem item = (AudioItem) getListAdapter().getItem(position);
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.updatePlaylist();
        audioService.setAutoPlay(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", position);
        startService(serviceIntent);

        // With trackTitleView cleared, refreshPlaybackUi fills the title again from the service's
        // now-playing text.
        trackTitleView = null;

        // If the connection was lost, the play intent is reused to bind, and onServiceConnected
        // redraws the controls; otherwise they are redrawn now.
        if (!serviceBound)
        {
          serviceBindRequested = true;
          bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
      }
    }
  }

  @Override
  protected void onListItemClick(final ListView listView, final View view, int position, long id)
  {
    // Only positions that map to a playlist index of 0 or more start playback.
    final int playlistPosition = position + playlistOffset;
    if (playlistPosition >= 0)
    {
      playTrack(playlistPosition);
    }

    super.onListItemClick(listView, view, position, id);
  }

  /**
   * Applies a repeat mode everywhere it is kept: service, local playlist, indicator and
   * preferences. A non-empty status is then shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.setRepeatMode(repeatMode);
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences(KEY_AUDIO_PARAMS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(KEY_REPEAT_MODE, repeatMode.name());
        // commit writes synchronously, so a getRepeatMode call right after sees the new value.
        editor.commit();
      }
    }
    if (status != null && status.length() > 0)
    {
      showToast(status);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, which may be a
   * different instance. Choosing SHUFFLE reshuffles the local playlist each time.
   */
  private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String status)
  {
    Playlist servicePlaylist = null;

    if (playlist != null)
    {
      playlist.setPlaylistMode(shuffleMode);
      if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.setPlaylistMode(shuffleMode);
      if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
      {
        boolean canReusePlaylist = false;
        if (playlist != null)
        {
          // If the service's playlist already has the local order, for example because it is the
          // same instance that was just shuffled, shuffling it again would make the list and the
          // playback order differ.
          canReusePlaylist = servicePlaylist.hasSameOrder(playlist);
        }
        if (!canReusePlaylist)
        {
          servicePlaylist.shuffle();
        }
      }
    }
    // The rows show the playlist's new order
    BaseAdapter adapter = (BaseAdapter) getListAdapter();
    if (adapter != null)
    {
        adapter.notifyDataSetChanged();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getSharedPreferences(KEY_AUDIO_PARAMS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (status != null && status.length() > 0)
    {
      showToast(status);
    }
  }

  /**
   * Preferences come first, with OFF as the default name. The playlist, then the service, are
   * consulted only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences sharedPreferences = getSharedPreferences(KEY_AUDIO_PARAMS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      String repeatModeStr = sharedPreferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      // valueOf throws if the stored name is not a RepeatMode constant.
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.getRepeatMode();
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        // default to no repeat if no service and no playlist...
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Works like getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.PlaylistMode getShuffleMode()
  {
    Playlist.PlaylistMode playlistMode = null;

    SharedPreferences sharedPreferences = getSharedPreferences(KEY_AUDIO_PARAMS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      String playlistModeStr = sharedPreferences.getString(KEY_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
      playlistMode = Playlist.PlaylistMode.valueOf(playlistModeStr);
    }

    if (playlistMode == null)
    {
      if (playlist != null)
      {
        playlistMode = playlist.getPlaylistMode();
      }
      else if (audioService != null)
      {
        playlistMode = audioService.getPlaylistMode();
      }
      else
      {
        // default to normal playlist mode if no service and no playlist...
        playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  /**
   * Saves the list view's scroll position and, if there is a playlist, its player state and current track to the
   * activity preferences.
   */
  private void savePlaybackState()
  {
    // Index and pixel offset of the first visible row. For example, row 5 scrolled 40 px up is
    // saved as index 5 and top -40, which setSelectionFromTop later restores exactly.
    int index = getListView().getFirstVisiblePosition();
    View view = getListView().getChildAt(0);
    int top = (view == null) ? 0 : view.getTop();
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        // With no playlist only the list position is written, and the old player state and track
        // values stay in the preferences.
        if (playlist != null)
        {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Builds the list menu and then the shared default menu. The share action gets a fresh share
   * intent and its own history file. The refresh item is kept only when needRefreshAction is set,
   * and a spinner requested earlier is shown once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    MenuInflater menuInflater = getSupportMenuInflater();

    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled)
    {
      final MenuItem share = menu.findItem(R.id.share);
      if (share != null)
      {
        ShareActionProvider shareProvider = (ShareActionProvider) share.getActionProvider();
        if (shareProvider != null)
        {
          shareProvider.setShareHistoryFileName("share_history.xml");
          // The intent describes the track at the moment the menu is built; the share menu case
          // builds a new one when the item is chosen.
          Intent shareIntent = createShareIntent();
          shareProvider.setShareIntent(shareIntent);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    menuInflater.inflate(R.menu.default_options_menu, menu);

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    // Runs each time the menu opens, so the checked shuffle and repeat options follow the
    // preferences, including changes made from the indicators.
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null)
    {
      SubMenu shuffleMenu = shuffle.getSubMenu();
      if (shuffleMenu != null)
      {
        // check the currently active option
        MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null)
    {
      SubMenu repeatMenu = repeat.getSubMenu();
      if (repeatMenu != null)
      {
        // check the currently active option
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuId = 0;
        // Any repeat mode without its own entry is shown as off.
        switch (repeatMode)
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
        MenuItem item = repeatMenu.findItem(menuId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles this screen's items first. Anything left unconsumed goes to ThemeHelper and then to
   * the superclass, and the shuffle cases never set `consumed`, so they continue down that chain.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean consumed = false;

    switch (item.getItemId())
    {
      case R.id.stop:
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        consumed = true;
        break;
      }

      case R.id.refresh:
      {
        savePlaybackState();
        // The list position is saved first, so bindListAdapter can put the scroll back once the
        // expanded playlist arrives.
        expandPlaylist();
        consumed = true;
        break;
      }

      case R.id.share:
      {
        startActivity(createShareIntent());
        consumed = true;
        break;
      }

      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;
      }

      case R.id.repeat_mode_off:
      {
        // Repeat changes are accepted only once a playlist exists; otherwise the item goes on to
        // ThemeHelper and the superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      }

      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      }
    }

    if (!consumed)
    {
      consumed = ThemeHelper.handleMenuItem(this, item);
    }
    if (!consumed)
    {
      consumed = super.onOptionsItemSelected(item);
    }

    return consumed;
  }

  /**
   * True only when the service is bound, a local playlist exists, and the service's playlist is
   * the same playlist by isSamePlaylist.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean isPlayingThisPlaylist = audioService != null && playlist != null;
    if (isPlayingThisPlaylist)
    {
      isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return isPlayingThisPlaylist;
  }

  /**
   * Builds the long-press menu for one row. Each item's id is the row's list position and its
   * group id names the action, which onContextItemSelected reads back. A position outside the
   * playlist gets an empty menu.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    int playlistPosition = info.position + playlistOffset;
    if (playlist != null && playlist.isValidIndex(playlistPosition))
    {
      AudioItem item = playlist.getItem(playlistPosition);
      if (item != null)
      {
        String title = item.getTitle();
        menu.setHeaderTitle(title);
        // The info entry is added only when the row resolves to an item, and the header then shows
        // that item's title.
        menu.add(AUDIO_GROUP_ID_INFO_MENU, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices with telephony.
      if (ringtoneMenuEnabled && isPhoneAvailable())
      {
        menu.add(AUDIO_GROUP_ID_RINGTONE_MENU, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(AUDIO_GROUP_ID_NOTIFICATION_MENU, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(AUDIO_GROUP_ID_ALARM_MENU, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        menu.add(AUDIO_GROUP_ID_SHARE_MENU, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Acts on a context item by group id, with the item id giving the list position. Groups 1 to 4
   * and 6 are the entries added in onCreateContextMenu. Groups 11 to 19 cover download, cancel,
   * play, pause, stop, rewind and delete for the chosen track, and unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(final android.view.MenuItem menuItem)
  {
    boolean consumed;

    // An item id of -1 carries no list position, so such items go straight to the superclass.
    if (menuItem.getItemId() != -1)
    {
      // the item id holds the list position
      final int playlistPosition = menuItem.getItemId() + playlistOffset;
      switch (menuItem.getGroupId())
      {
        case AUDIO_GROUP_ID_RINGTONE_MENU:
        {
          if (ringtoneMenuEnabled)
          {
            setTrackAsSound(playlistPosition, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        }

        case AUDIO_GROUP_ID_NOTIFICATION_MENU:
        {
          if (notificationMenuEnabled)
          {
            setTrackAsSound(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        }

        case AUDIO_GROUP_ID_ALARM_MENU:
        {
          if (alarmMenuEnabled)
          {
            setTrackAsSound(playlistPosition, RingtoneManager.TYPE_ALARM);
          }
          break;
        }

        case AUDIO_GROUP_ID_SHARE_MENU:
        {
          if (shareMenuEnabled)
          {
            Intent sendIntent = null;
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(playlistPosition);
              if (item != null)
              {
                String track = getTrackDescription(item);
                if (track.length() == 0)
                {
                  // If the description comes back empty, the share text falls back to the
                  // "listening to" string built with the app's name.
                  track = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarStyle));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, track);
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
            if (sendIntent != null)
            {
              startActivity(sendIntent);
            }
          }
          break;
        }

        case AUDIO_GROUP_ID_INFO_MENU:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(playlistPosition);
            if (item != null)
            {
              item.getSource().isLiveStream();

              gettingTrackInfoItem = item;
              // The progress dialog's onPrepareDialog starts the fetch for gettingTrackInfoItem,
              // so the item must be set before this call.
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;
        }

        // cache and playback groups
        case 11:
        {
          // The download requests a true final flag; with a bound cache service it is called
          // directly and `break` skips the intent below.
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(playlistPosition);
            if (item != null && item.isDownloadable() && !item.getSource().isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.download(item.getUri(), false, true);
                break;
              }
              // Without a bound cache service the download goes to AudioCacheService as a start
              // intent with the same uri and autoplay flag.
              Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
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
            AudioItem item = playlist.getItem(playlistPosition);
            if (item != null && item.isDownloadable() && !item.getSource().isLiveStream())
            {
              if (cacheService != null)
              {
                // Same as the case above, but with autoplay false.
                cacheService.download(item.getUri(), false, false);
                break;
              }
              Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
              intent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;
        }

        case 13:
        {
          if (playlist != null && cacheService != null)
          {
            AudioItem item = playlist.getItem(playlistPosition);
            if (item != null)
            {
              // Cancelling needs the bound cache service; without it this group does nothing.
              cacheService.cancelDownload(item.getUri());
            }
          }
          break;
        }

        case 14:
        {
          playTrack(playlistPosition);
          break;
        }

        case 15:
        {
          playTrack(playlistPosition);
          break;
        }

        case 16:
        {
          // Pause and stop act only when the chosen row is the track the service is on for this
          // playlist; otherwise nothing happens.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition))
          {
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }

        case 17:
        {
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition))
          {
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }

        case 18:
        {
          if (audioService != null && playlist != null)
          {
            boolean trackChanged;
            // If the chosen row is the playing track, the service seeks to 0 and its saved cache
            // progress is reset. For any other track only the cache progress is reset, which needs
            // the cache service. The rows are redrawn only if something was reset.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition))
            {
              audioService.updatePlaylist();
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(playlistPosition), 0);
              }
              trackChanged = true;
            }
            else if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(playlistPosition), 0);
              trackChanged = true;
            }
            else
            {
              trackChanged = false;
            }
            if (trackChanged)
            {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        case 19:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(playlistPosition);
            if (item != null)
            {
              if (cacheService != null)
              {
                // Deletion goes straight to the bound cache service, or else to AudioCacheService
                // as a start intent.
                cacheService.deleteCachedFile(item.getUri());
                break;
              }
              Intent intent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", item.getUri());
              startService(intent);
            }
          }
          break;
        }

        default:
        {
          return super.onContextItemSelected(menuItem);
        }
      }
      // Reached only after a listed group's `break`; unknown groups have already returned the
      // superclass result.
      consumed = true;
    }
    else
    {
      consumed = super.onContextItemSelected(menuItem);
    }

    return consumed;
  }

  /**
   * Creates the dialogs once per id. The info dialog's view is kept in trackInfoView so
   * onPrepareDialog can fill it on each show. The progress dialog is removed when cancelled, so
   * the next showDialog builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case 0:
      {
        dialog = DialogFactory.create(this);
        break;
      }

      case TRACK_INFO_DIALOG:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
          setView(trackInfoView).
          setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // Both closing paths clear showingTrackInfo, so the next save does not reopen the
              // dialog after rotation.
              showingTrackInfo = false;
            }
          }).
          setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).
          create();
        break;
      }

      case GETTING_TRACK_INFO_DIALOG:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling stops the fetch and clears the item. removeDialog throws away the cached
            // instance, so a later request gets a new dialog with this listener.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              Audio59480.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * Runs before every show. For the info dialog it fills each field and hides the ones that are
   * empty. For the progress dialog it starts the fetch that fits the item: live streams, assets
   * and other files each use a different task type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // A missing or empty title is replaced by the "no title" string; the title row itself is
          // never hidden.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleText.setText(trackInfoTitle);
          }
          else
          {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after layout; before layout the text has no height,
            // and scrollTo would be clamped to 0.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_DIALOG)
    {
      // With no item, for example after the fetch was cancelled, an error runnable is posted
      // instead of starting a task.
      AudioItem item = gettingTrackInfoItem;
      if (item != null)
      {
        // Live streams and other tracks use different info tasks and callbacks.
        if (item.getSource().isLiveStream())
        {
          gettingTrackInfoItem = item;

          // Live streams get a task whose listener is the stream-stats callback rather than the
          // track-info one used below.
          LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio59480_StreamStatsLoadedListener(this, item));
          trackInfoTask = task;
          task.execute(item.getUri());
        }
        else
        {
          gettingTrackInfoItem = item;

          TrackInfoCallback listener = new Audio59480_TrackInfoLoadedListener(this, item);

          if (item.isAsset())
          {
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            trackInfoTask = task;
            try
            {
              String baseUrl = item.getUri();
              String folder = playlist != null ? playlist.getFolder() : null;
              // An asset path is the playlist folder plus the item uri, so folder "f" and uri
              // "t.mp3" open "f/t.mp3"; an empty or null folder uses the uri alone.
              String suffix = (folder != null && !"".equals(folder)) ? (folder + "/" + baseUrl) : baseUrl;
              task.execute(getAssets().openFd(suffix));
            }
            catch (IOException e)
            {
              // A missing asset clears the fetch state and posts a runnable that shows the info
              // dialog for this item without new data.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Audio59480_ShowTrackInfoRunnable(this, item));
              }
            }
          }
          else
          {
            FileInfoTask task = new FileInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.getUri());
          }
        }
      }
      else if (handler != null)
      {
        handler.post(new Audio59480_TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Reports whether the device has telephony. With no TelephonyManager it answers true; otherwise
   * a phone type of NONE means false.
   */
  private boolean isPhoneAvailable()
  {
    boolean isAvailable = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null)
    {
      int phoneType = telephonyManager.getPhoneType();
      isAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }
    return isAvailable;
  }

  /**
   * Returns true if the cached file for the given track exists.
   */
  private boolean isCachedFileAvailable(String url)
  {
    // False when there is no cache service or the url is empty; otherwise it checks that the file
    // at the path the cache service gives for the url exists.
    return cacheService != null && url != null && url.length() > 0
      && new File(cacheService.getPath(url)).exists();
  }

  /**
   * Hands the given playlist to the service, carrying over the service's current track and player state.
   */
  private static void updateServicePlaylist(Audio59480 activity, Playlist newPlaylist)
  {
    // Hands the service `newPlaylist`, keeping its place. If the service's playlist differs from
    // the activity's but is the same playlist as the new one, the current index is moved across. A
    // live index is kept; otherwise the service's current item is looked up by item, then by uri.
    // The service's playback state is then copied over.
    if (activity.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(activity.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            // The service is playing some other playlist, so it is left alone and keeps that
            // playlist.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only while it still points at the service's current
          // item; -1 or a mismatch forces the lookup below.
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
          {
            AudioItem currentItem = activity.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.getUri());
              }
            }
            else
            {
              index = -1;
            }
          }
          // If no valid index was found (-1 when the item is missing), the new playlist keeps its
          // own current index.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.setPlaybackState(activity.audioService.getState());
      }
      // Also reached when the service had no playlist yet, so a newly started service gets this
      // one without any index matching.
      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.updatePlaylist();
    }
  }

  /**
   * This <code>ServiceConnection</code> object relays the audio service's binding state to this activity.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    // The main place where a late service connection is caught up: controls, blinker, playlist
    // sharing, the first automatic play and the mode indicators.
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service)
    {
      // The binder must be a ServiceBinder; a different binder type fails this cast.
      audioService = (AudioService) ((ServiceBinder) service).getService();
      serviceBound = true;

      refreshPlaybackUi();

      // see if we need to blink the indicator...
      if (audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkHelper != null)
        {
          blinkHelper.start();
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist for this same playlist replaces the local one, so both
        // sides share one instance and list markers follow playback. A non-empty playlist of
        // another kind is left in place.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.updatePlaylist();
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // An empty or missing service playlist is filled with the local one, without starting
          // playback.
          audioService.setPlaylist(playlist);
          audioService.updatePlaylist();
          audioService.setAutoPlay(false);
        }

        if (initialPlayPending)
        {
          // Same precedence as in bindListAdapter: stopped, or paused on another playlist, starts
          // track 0.
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
          {
            playTrack(0);
          }
          initialPlayPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its old reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * This <code>ServiceConnection</code> object relays the cache service's binding state to this activity.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    // Once bound, the cache service is pointed at this screen's own data file before any cache
    // call uses it.
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
      cacheServiceBound = true;
      cacheService.selectFile("Audio59480_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
      cacheServiceBound = false;
      cacheListener = null;
    }
  };

  /**
   * This is the timer task used to update the seek bar as a track plays.
   */
  private Runnable progressUpdater = new Runnable()
  {
    // Updates the seek bar from the service and posts itself again every 1000 ms while playing;
    // the chain ends on the first tick after playback stops.
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else
          {
            // A -1 position goes to the seek bar, which clamps it to 0, and the label shows
            // "0:00".
            seekBar.setProgress(seekPosition);
            setCurrentTime(TIME_ZERO);
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Listens for change events on the seek bar to change the audio position.
   */
  private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
  {
    // Only user drags seek, and only when this playlist is the one playing; the time label follows
    // the thumb in every user drag.
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
      if (fromUser && (audioService != null))
      {
        if (isPlayingThisPlaylist())
        {
          audioService.seekTo(progress);
        }
        setCurrentTime(TimeFormatter.format(progress));
      }
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
      // nothing to do here
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
      // nothing to do here
    }
  };

  /**
   * Loads the playlist.
   * @param maxAge The maximum age in milliseconds passed to the PlaylistManager.
   */
  private void loadPlaylist(long maxAge)
  {
    // Asks PlaylistManager to read the saved JSON file. maxAge (in milliseconds) sets how old the
    // file may be, and the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent loadPlaylistIntent = new Intent(
        "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.action.LOAD", null, this, Audio59480_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59480_playlist.json");
    loadPlaylistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadPlaylistIntent);
  }

  /**
   * Saves the play list.
   */
  private void savePlaylist()
  {
    // The intent carries only the file name, so the playlist is published through the manager's
    // static field before the service starts.
    Intent savePlaylistIntent = new Intent(
        "com.Priroro.NabilAlAwadi.Audio59480.PlaylistManager.action.SAVE", null, this, Audio59480_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59480_playlist.json");
    Audio59480_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  /**
   * Updates the play/pause buttons.  While this playlist is playing the pause button is shown, otherwise the play
   * button.
   * @param playing If true then media is currently playing.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows only when `playing` is true and this playlist is the one playing. For example,
    // playing=true while the service plays another playlist still shows the play button.
    boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlayingThisPlaylist)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlayingThisPlaylist)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Updates the shuffle indicator UI.
   * @param playlistMode The playlist mode to reflect in the shuffle indicator.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
  {
    // Anything other than SHUFFLE shows the shuffle-off icon.
    ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      switch (playlistMode)
      {
        case SEQUENTIAL:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        }
        case SHUFFLE:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
          break;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        }
      }
    }
  }

  /**
   * Updates the repeat indicator UI.
   * @param repeatMode The repeat mode to reflect in the repeat indicator.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    // Any mode without its own icon shows repeat off.
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
        }
        case ONE_TRACK:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
          break;
        }
        case ALL_TRACKS:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
          break;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
        }
      }
    }
  }

  /**
   * Shows the given status text in a toast message.
   * @param status The status text to show in the toast.
   */
  private void showToast(String status)
  {
    // A single Toast is reused, so quick taps replace its text instead of queuing several toasts;
    // null or empty text shows nothing.
    if (status != null && status.length() > 0)
    {
      if (statusToast == null)
      {
        statusToast = Toast.makeText(Audio59480.this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null)
      {
        statusToast.setText(status);
        statusToast.show();
      }
    }
  }

  /**
   * These final constants are used as the group ids for the context menu items.
   */
  private static final int AUDIO_GROUP_ID_RINGTONE_MENU = 1;
  /**
   * Context menu groups 1 to 4 and 6 are added in onCreateContextMenu; groups 11 to 19 appear only
   * as numeric cases in onContextItemSelected.
   */
  private static final int AUDIO_GROUP_ID_NOTIFICATION_MENU = 2;
  private static final int AUDIO_GROUP_ID_ALARM_MENU = 3;
  private static final int AUDIO_GROUP_ID_SHARE_MENU = 4;
  private static final int AUDIO_GROUP_ID_INFO_MENU = 6;

  /**
   * Shown whenever the elapsed or total time is reset or unknown.
   */
  private static final String TIME_ZERO = "0:00";

  /**
   * Sets the given Audio Item as the phone's ringtone, notification sound or alarm sound.
   * @param position The position of the audio item to set.
   * @param type The type of sound to set: <code>RingtoneManager.TYPE_RINGTONE</code>,
   * <code>RingtoneManager.TYPE_NOTIFICATION</code> or <code>RingtoneManager.TYPE_ALARM</code>.
   */
  private void setTrackAsSound(int position, int type)
  {
    // Checks run in order, and the first one that fails shows a toast: mounted external storage, a
    // playlist, a valid item, a track that is not a live stream, and telephony for ringtones. Only
    // then does SetRingtoneService get the item, its folder and the sound type.
    boolean isExternalStorageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (!isExternalStorageReady)
    {
      Toast.makeText(Audio59480.this, getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
    else
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null)
        {
          boolean isLiveStream = item.getSource().isLiveStream();
          if (isLiveStream)
          {
            Toast.makeText(Audio59480.this, getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            boolean isPhoneAvailable = isPhoneAvailable();
            if (!isPhoneAvailable && type == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(Audio59480.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              setRingtoneIntent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtoneIntent);
            }
          }
        }
        else
        {
          Toast.makeText(Audio59480.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Audio59480.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Returns the string equivalent of the given type.
   * @param type The type of sound for which to get the name.
   * @return The name of the given type of sound, such as "ringtone" or "notification sound" or "alarm sound".
   */
  private String getSoundTypeName(int type)
  {
    // Only the three RingtoneManager types have names; any other type throws, including when the
    // call is made to build a toast.
    String nameStr = null;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        nameStr = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        nameStr = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        nameStr = getString(R.string.alarm_sound);
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return nameStr;
  }

  /**
   * Creates the share intent.
   * @return An <code>ACTION_SEND</code> intent with the text describing the current track.
   */
  private Intent createShareIntent()
  {
    // Describes what the service is on: "listening to" with the now-playing text, then a space and
    // the uri if it may be shared. For example, text "Song" and uri "u" give the formatted string
    // followed by " u". Without a track, the playlist's current item is used, and the app name is
    // the last fallback.
    String track = "";

    boolean isAudioServiceReady = (audioService != null && audioService.hasTrack());
    if (isAudioServiceReady)
    {
      String nowPlaying = audioService.getNowPlayingText();
      // The "no track" placeholder is not shared as if it were a title.
      if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
      {
        track = getString(R.string.listening_to, nowPlaying);
      }

      AudioItem audioItem = audioService.getCurrentItem();
      if (audioItem != null && audioItem.isUriShareable())
      {
        if (track.length() > 0)
        {
          track += " ";
        }
        track += audioItem.getUri();
      }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
      track = getTrackDescription(playlist.getCurrentItem());
    }

    if (track.length() == 0)
    {
      track = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarStyle));
    }
    final Intent intent = new  Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, track);
    return intent;
  }

  /**
   * Creates a track description for the given track suitable for inserting into a track template.
   * @param item The audio item for which to get the track description.
   * @return The track description.
   */
  private String getTrackDescription(AudioItem item)
  {
    // Builds "title (artist, album, year)", leaving out empty parts, then adds the uri if it may
    // be shared and wraps the result in the "listening to" string. For example, title "T", artist
    // "A" and year "Y" give "T (A, Y)". An item with no title falls back to its uri, and a null
    // item gives the wrapper around an empty string.
    String track = "";
    if (item != null)
    {
      track = item.getTitle();

      boolean descriptionFetched = track != null && track.length() > 0;
      if (descriptionFetched)
      {
        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getYear();
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          track += " (";
          if (hasArtist)  // artist available
          {
            track += artist;
            if (hasAlbum)
            {
              track += ", " + album;
            }
            if (hasYear)
            {
              track += ", " + year;
            }
          }
          else if (hasAlbum) // album available
          {
            track += album;
            if (hasYear)
            {
              track += ", " + year;
            }
          }
          else if (hasYear)
          {
            track += year;
          }

          track += ")";
        }

        if (item.isUriShareable())
        {
          if (track.length() > 0)
          {
            track += " ";
          }
          track += item.getUri();
        }
      }
      else
      {
        String title = item.getUri();
        boolean hasTitle = title != null && title.length() > 0;

        track = hasTitle ? item.getUri() : "";
      }
    }
    return getString(R.string.listening_to, track);
  }

  /**
   * Handles taps on the music controls. Play, pause and stop go to the service. Prev and next go
   * to the service only while it plays this playlist; otherwise they just move the local index.
   * The two indicator boxes step through the shuffle and repeat modes.
   */
  @Override
  public void onClick(final View view)
  {
    if (view != null)
    {
      final int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.updatePlaylist();

          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The index is read from the playlist, so after a prev or next while idle, play starts
          // at the track that was moved to.
          serviceIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", AUDIO_SERVICE);
          startService(serviceIntent);
        }
      }

      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }

      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }

      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        }
        else
        {
          if (playlist != null)
          {
            // When this playlist is not playing, only the index moves and the rows are redrawn;
            // nothing plays.
            playlist.previous();
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }

      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }

      else if (id == R.id.indicator_shuffle_box)
      {
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }

      else if (id == R.id.indicator_repeat_box)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // naming the new mode.
        switch (repeatMode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:
          {
            break;
          }
        }
      }
    }
  }

  /**
   * Shows an indeterminate progress circle in the refresh menu item.
   */
  private void showRefreshProgress()
  {
    // If the menu item is not there yet, the request is recorded in startProgressWhenReady and
    // honored when onCreateOptionsMenu finds the item.
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Hides any indeterminate progress circle showing in the refresh menu item.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    // Cleared even without a menu item, so a pending request is dropped and not shown later.
    startProgressWhenReady = false;
  }

  /**
   * Refreshes the playback UI.
   */
  private void refreshPlaybackUi()
  {
    // Looks up the seek bar on every call, because onStop clears the field. Controls are enabled
    // only while the service plays this playlist; otherwise the bar is disabled and the play and
    // pause buttons are left as they are.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // The max is the service's duration, so the positions from broadcasts and
          // progressUpdater must use the same unit.
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime(TIME_ZERO);
          }

          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTime(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTime(TIME_ZERO);
          }

          if (audioService.isPlaying())
          {
            // progressUpdater is posted only when playing; a paused or prepared track keeps its
            // bar still until the next refresh.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // The play and pause buttons are updated from the service's playing flag every time the
        // controls are refreshed.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Sets total time display to the given string.
   * @param timeStr The string to display as the total time.
   */
  private void setTotalTime(String timeStr)
  {
    // The view is looked up lazily and kept; with no such view in the layout the call does
    // nothing.
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(timeStr);
    }
  }

  /**
   * Sets current time display to the given string.
   * @param timeStr The string to display as the current time.
   */
  private void setCurrentTime(String timeStr)
  {
    // Also used by blinkHelper and the state branches, which only act once this has found the
    // view.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(timeStr);
    }
  }

  /**
   * Sets the title of the current track, and saves the value in case of orientation change.
   * @param titleStr The string to display as the track title.
   */
  private void setTrackTitle(String titleStr)
  {
    // The text is kept in statusText even when no title view exists, because the "no track" checks
    // and the saved instance state rely on it.
    statusText = titleStr;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(titleStr);
    }
  }
}
