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

import com.Priroro.NabilAlAwadi.AudioService.PlaybackState;
import com.Priroro.NabilAlAwadi.Playlist.PlaylistMode;
import com.Priroro.NabilAlAwadi.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click listener for the transport buttons and the two indicator boxes;
 * onClick picks the action by view id. Most UI state lives in fields that are looked up lazily and
 * may be nulled between onStop and the next refresh.
 */
public class Audio59876 extends SherlockListActivity
    implements
        View.OnClickListener
{

        /**
         * Receives the audio service's playback broadcasts, registered in onStart. Every branch is
         * guarded by isPlayingCurrentPlaylist, so broadcasts about a playlist other than the one
         * this screen holds change nothing here.
         */
        public class AudioServiceReceiver
            extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                // Only react when the service is playing this activity's playlist.
                if (Audio59876.this.isPlayingCurrentPlaylist() == true) {
                    //
                    if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action) == true) {
                        //
                        String stateString =
                                intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
                        intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                        // Enum.valueOf needs the exact name of a PlaybackState constant: a missing
                        // STATE extra gives a NullPointerException and an unknown name an
                        // IllegalArgumentException.
                        AudioService.PlaybackState state = PlaybackState.valueOf(stateString);

                        switch (state)
                        {
                            case Playing:
                            {
                                // refreshPlaybackUi sets the seek bar maximum from the duration
                                // and restarts the one-second progressUpdater loop, which only
                                // reposts itself while the service is playing.
                                Audio59876.this.refreshPlaybackUi();

                                Audio59876.this.updatePlayPauseButtons(true);

                                // The blink runnable may have left the time text INVISIBLE halfway
                                // through a cycle, so after stopping it the text is forced back to
                                // VISIBLE.
                                if ((blinker != null) && (currentTimeView != null)) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                break;
                            }

                            case Paused:

                                // Showing the play button again while paused; the blinker then
                                // makes the current time flash until playback resumes or stops.
                                Audio59876.this.updatePlayPauseButtons(false);

                                if (blinker != null) {
                                    blinker.start();
                                }
                                break;

                            case Stopped:
                                // seekBar is nulled in onStop, so it is looked up again here
                                // before resetting the position to zero.
                                if (seekBar == null) {
                                    seekBar = (SeekBar)Audio59876.this
                                            .findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");

                                Audio59876.this.updatePlayPauseButtons(false);

                                if ((blinker != null) && (currentTimeView != null)) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }

                                // Clear the title unless it already shows the "no track" text.
                                if ((statusText != null) && (statusText
                                        .equals(getString(R.string.no_track)) == false))
                                {
                                    // Passing an empty string also sets statusText to "", so a
                                    // later stopped-state check no longer finds the "no track"
                                    // text.
                                    setTrackTitle("");
                                }
                                break;

                            case Preparing:

                                // Preparing shows the pause button early, so the user can act
                                // before playback begins, and resets position and time display for
                                // the new track.
                                if (audioService != null) {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }

                                updatePlayPauseButtons(true);

                                if ((blinker != null) && (currentTimeView != null)) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }

                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }

                                setCurrentTime("0:00");
                                break;

                            default:
                                break;
                        }

                        // Rows are redrawn after every state change so the adapter can show the
                        // new playing, paused or stopped marker.
                        BaseAdapter adapter = (BaseAdapter)Audio59876.this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action) == true) {
                        //
                        if (seekBar != null) {
                            // The position is in the same units as the seek bar maximum, which
                            // refreshPlaybackUi takes from getDuration; a missing extra reads as
                            // 0. Nothing is updated while seekBar is null.
                            int position = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);

                            setCurrentTime(TimeFormatter.format(position));
                        }
                    } else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ==
                            true)
                    {
                        // Get the new text from the intent.
                        String statusString = intent.getStringExtra(
                                "com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
                        // Be sure we have at least *something* to show.
                        if ((statusString == null) || (statusString.length() == 0)) {
                            statusString = getString(R.string.no_track);
                        } else {
                            // While stopped, a title other than "no track" is cleared.
                            if ((audioService != null) && (audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) && (statusText != null) &&
                                    (statusText.equals(getString(R.string.no_track)) == false))
                            {
                                statusString = "";
                            }
                        }
                        // setTrackTitle also stores the text in statusText, which the Stopped
                        // branches compare against the "no track" string and onSaveInstanceState
                        // saves.
                        setTrackTitle(statusString);
                    } else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action) == true) {
                        //
                    } else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action) == true) {
                        //
                        String errorMessage = intent.getStringExtra(
                                "com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
                        // The error text replaces the title; a broadcast without a message leaves
                        // the current title as it is.
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        } // class AudioServiceReceiver

        public class AudioCacheServiceReceiver
            extends BroadcastReceiver
        {
            Audio59876 activity;

            @Override
            public void onReceive(Context context, Intent intent)
            {
            }

        } // class AudioCacheServiceReceiver

        /**
         * Background pass over the playlist that brings the cache service's entries in line with
         * the audio service, then redraws the list if anything changed. The activity field must be
         * set before execute, since doInBackground dereferences it at once, and the playlist and
         * services are read from the worker thread.
         */
        final class CacheSyncTask
            extends AsyncTask
        {
            Audio59876 activity;

            @Override
            protected final void onCancelled()
            {
                //
            }

            @Override
            protected final Object doInBackground(Object [] dummy)
            {
                // One local reference is used throughout so every step reads the same activity.
                Audio59876 localActivity = this.activity;

                boolean changed = false;
                if ((localActivity.playlist != null) &&
                    (localActivity.cacheService != null))
                {
                    // Both preference flags are read once per pass, so a change made while the
                    // task runs only applies to the next pass.
                    boolean deleteCacheFiles = CachePreferences.isCachingEnabled();
                    boolean automaticDownloads = CachePreferences.isAutoDownloadEnabled();

                    if (localActivity.audioService != null) {
                        boolean playingCurrentPlaylist =
                                localActivity.playlist.isSamePlaylist(localActivity
                                .audioService.getPlaylist());
                        // When the service holds another playlist, the empty item stands in for
                        // the playing item, so item.isSameAs(playingItem) is tested against that
                        // empty item instead of the service's track.
                        AudioItem playingItem = playingCurrentPlaylist ?
                                localActivity.audioService.getCurrentItem() : AudioItem.empty();

                        int count = localActivity.playlist.size();
                        for (int i = 0; i < count; ++i) {
                            // Checked once per item, so cancel(true) from onStop ends the loop
                            // between items.
                            if ((this.isCancelled() == true)) {
                                break;
                            }
                            AudioItem item = localActivity.playlist.getItem(i);
                            if (item == null) {
                                continue;
                            }
                            String uri = item.getUri();
                            boolean playingItemIsCurrentItem = item.isSameAs(playingItem);

                            if (localActivity.cacheService.contains(uri) == true) {
                                CacheItem cacheItem = localActivity.cacheService.getItem(uri);
                                // The local flag is cleared for a cached entry unless caching is
                                // enabled and the file exists at the cache path. Example: caching
                                // enabled and file present keeps it; caching disabled, or enabled
                                // but file missing, clears it and marks the pass changed.
                                if ((cacheItem.isCached()) &&
                                        (((deleteCacheFiles == true) &&
                                        (isLocalFile(localActivity, uri) == true)) == false))
                                {
                                    localActivity.cacheService.setLocal(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.getState();
                                // With automatic downloads on, a QUEUED entry is downloaded when
                                // the item is downloadable and not a live stream. Otherwise a
                                // PLAYING or STREAMING entry that is not the service's current
                                // track of this playlist is set to STOPPED; for example, if the
                                // service moved from row 5 to row 3, row 5 is stopped here.
                                if ((automaticDownloads == true) &&
                                        (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) &&
                                            (item.getSource().isLiveStream() == false))
                                    {
                                        localActivity.cacheService.download(item.getUri(), false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        ((playingCurrentPlaylist == false) ||
                                        (playingItemIsCurrentItem == false)))
                                {
                                    localActivity.cacheService
                                            .setStatus(uri, CacheItem.
                                                    CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the live service state: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and unchanged
                            // otherwise. This runs even when the cache service had no entry for
                            // the uri.
                            if ((playingCurrentPlaylist == true) &&
                                    (playingItemIsCurrentItem == true))
                            {
                                if (localActivity.audioService.isPlaying() == true) {
                                    if (localActivity.audioService.isStreaming() == true) {
                                        localActivity.cacheService
                                                .setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        localActivity.cacheService
                                                .setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                    if (localActivity.audioService.isPaused() == true) {
                                        localActivity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                            }
                        }
                    } else {
                        // With no audio service bound, only the local-flag reconciliation runs; no
                        // download or status change is made.
                        int count = localActivity.playlist.size();
                        for (int i = 0; i < count; ++i) {
                            if (this.isCancelled() == true) {
                                break;
                            }
                            AudioItem item = localActivity.playlist.getItem(i);
                            if (item == null) {
                                continue;
                            }
                            String uri = item.getUri();
                            if ((localActivity.cacheService.contains(uri) == true) &&
                                    (localActivity.cacheService.getItem(uri).isCached()) &&
                                    (((deleteCacheFiles == true) &&
                                    (isLocalFile(localActivity, uri) == true)) == false))
                            {
                                localActivity.cacheService.setLocal(uri, false);
                                changed = true;
                            }
                        }
                    }
                }

                // The Boolean result goes to onPostExecute, which redraws the list only when it is
                // true.
                Boolean result = new Boolean(changed);
                return result;
            }

            @Override
            protected final void onPostExecute(Object resultObject)
            {
                Boolean result = (Boolean)resultObject;
                // A cancelled task leaves the list alone even if it had already changed cache
                // entries before cancel.
                if ((this.isCancelled() == false) && (result == true))
                {
                    BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        } // class CacheSyncTask

        /**
         * Handles results from the playlist manager service: loaded, not loaded, expanded, saved
         * and error. Registered in onStart and unregistered in onStop, so results that arrive
         * while the activity is stopped are not seen here.
         */
        public class PlaylistManagerReceiver
            extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if ("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action) == true)
                {
                    // Computed before the playlist field is replaced, because afterwards the
                    // comparison would be with the new object. It is true when the service is
                    // bound and either has no playlist or holds this same playlist; with no
                    // service it is false.
                    boolean playingCurrentPlaylist =
                            ((audioService == null) || ((audioService
                            .getPlaylist() != null) &&
                            (audioService.getPlaylist().isSamePlaylist(playlist) == false))) ? false :
                            true;
                    // The user's modes are read from preferences before the swap and applied to
                    // the loaded playlist, so the saved file's own modes do not override them.
                    RepeatMode currentRepeatMode = getRepeatMode();
                    PlaylistMode currentPlaylistMode = getPlaylistMode();

                    Playlist loadedPlaylist = Audio59876_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.setRepeatMode(currentRepeatMode);
                        playlist.setPlaylistMode(currentPlaylistMode);

                        // syncServicePlaylist carries the service's current track index into the
                        // loaded list before the adapter is rebound to it.
                        syncServicePlaylist(playlist);

                        populateList(getListView());

                        updateShuffleIndicator(Audio59876.this.getPlaylistMode());

                        updateRepeatIndicator(Audio59876.this.getRepeatMode());

                        // Saving right after a load also hands this playlist to the manager's
                        // static slot as its current playlist.
                        savePlaylist();

                        if (playingCurrentPlaylist == true) {
                            audioService.setPlaylist(playlist);
                            audioService.updatePlaylist();
                        }

                        refreshPlaybackUi();

                        // The blinker is restarted for a paused service, since a freshly loaded
                        // list has no other trigger for it.
                        if ((audioService != null) && (isPlayingCurrentPlaylist() == true) &&
                                (audioService.getState() == PlaybackState.Paused))
                        {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                } else if ("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action) == true)
                {
                    // With nothing loaded, the playlist is rebuilt from resources; expandPlaylist
                    // shows the progress indicator and a later PLAYLIST_EXPANDED result hides it.
                    expandPlaylist();
                } else if ("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action) == true)
                {
                    // Same handling as a load, except nothing is saved here, because the expand
                    // request asked the manager to save after expanding.
                    boolean playingCurrentPlaylist =
                            ((audioService == null) || ((audioService.getPlaylist() != null) &&
                            (audioService.getPlaylist().isSamePlaylist(playlist) == false))) ? false :
                            true;
                    RepeatMode currentRepeatMode = getRepeatMode();
                    PlaylistMode currentPlaylistMode = getPlaylistMode();

                    Playlist expandedPlaylist = Audio59876_PlaylistManager.getCurrentPlaylist();

                    if (expandedPlaylist != null) {
                        playlist = expandedPlaylist;
                        playlist.setRepeatMode(currentRepeatMode);
                        playlist.setPlaylistMode(currentPlaylistMode);

                        syncServicePlaylist(playlist);

                        populateList(getListView());

                        updateShuffleIndicator(Audio59876.this.getPlaylistMode());

                        updateRepeatIndicator(Audio59876.this.getRepeatMode());

                        if (playingCurrentPlaylist == true) {
                            audioService.setPlaylist(playlist);
                            audioService.updatePlaylist();
                        }
                    }

                    // Progress is hidden even when the expanded playlist is null, so the refresh
                    // indicator never stays spinning.
                    hideLoading();
                } else if ("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
                    //
                } else if (("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.ERROR".equals(action) == true))
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // hides the progress indicator, and a missing extra ends handling at once.
                    String statusString = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
                    if (statusString == null) {
                        return;
                    }

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:

                            hideLoading();
                            break;

                        default:
                            break;
                    }
                }
            }
        } // class PlaylistManagerReceiver

        /**
         * Registered in onStart for the ringtone service's success and error actions and
         * unregistered in onStop; neither action changes any state here.
         */
        public class SetRingtoneReceiver
            extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent
                    .getAction();

                if ("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET"
                        .equals(
                            action) ==
                    true)
                {
                    //
                } else if ("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR".equals(
                    action) ==
                    true) {
                    //
                }
            }
        } // class SetRingtoneReceiver

        /**
         * True only when the cache service is bound, the uri is non-empty and a file exists at the
         * path the cache service gives for it. Example: with no cache service bound it returns
         * false for every uri. It is static and takes the activity so the background task can call
         * it.
         */
        static boolean isLocalFile(Audio59876 localActivity, String uri)
        {
            boolean result = false;
            if ((localActivity.cacheService != null) &&
                (uri != null) && (uri.length() > 0) &&
                (new File(localActivity.cacheService.getPath(uri))
                .exists() == true)) {
                result = true;
            }
            return result;
        }

        // Hands the given playlist to the audio service, keeping the service's current track.
        private void syncServicePlaylist(Playlist newPlaylist)
        {
            // When the service holds a playlist equal to the current one, only the playback state
            // is copied before handing the new list over. When it holds a different one that is
            // the same playlist as the new list, the service's current index is kept or found
            // again in the new list. Example: service index -1, its current item found at index 5
            // of the new list, so the new list's index becomes 5.
            if ((audioService != null) && (newPlaylist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    // The service copy is compared against this.playlist, while the match test
                    // that follows uses newPlaylist; prepare is called first so the
                    // equality check starts from a fresh comparison state.
                    if (servicePlaylist.isEqualTo(playlist) == false) {
                        if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                            // Returning here skips setPlaylist, so a service busy with an
                            // unrelated playlist keeps it.
                            return;
                        }

                        // The service playlist's own index is trusted only while the item at that
                        // index is still the service's current item; otherwise the current item is
                        // searched for, first as the same item and then by uri.
                        int curIndex = servicePlaylist.getCurrentIndex();
                        if ((curIndex == -1) || (AudioItem.isSame(servicePlaylist
                                .getItem(curIndex), audioService.getCurrentItem()) == false))
                        {
                            AudioItem curItem = audioService.getCurrentItem();
                            if (curItem != null) {
                                curIndex = newPlaylist.indexOf(curItem);
                                if (curIndex == -1) {
                                    curIndex = newPlaylist.indexOfUri(curItem.getUri());
                                }
                            } else {
                                curIndex = -1;
                            }
                        }
                        // Indexes that were not found come back as -1 and fail this test, so the
                        // new list keeps whatever index it had.
                        if (newPlaylist.isValidIndex(curIndex)) {
                            newPlaylist.setCurrentIndex(curIndex);
                        }
                    }
                    // The playback state is copied whenever the service already had a playlist,
                    // including when the two were equal.
                    newPlaylist.setPlaybackState(audioService.getState());
                }

                audioService.setPlaylist(newPlaylist);
                audioService.updatePlaylist();
            }
        }

        private static boolean defaultEnabled = true;

        /**
         * One helper shared by every instance of the activity; onCreate asks it for the action bar
         * setting under the key "list".
         */
        private static ThemeHelper.ActionBarHelper actionBarHelper = new ThemeHelper.ActionBarHelper();

        /**
         * Given to the playlist builders as the folder; the track info lookup joins it in front of
         * an asset uri as folder + "/" + uri.
         */
        static final String PLAYLIST_FILENAME = "Audio59876/playlist_455231_378700_59876";
        /**
         * File name the playlist manager loads from and saves to, sent with each load, save and
         * expand request.
         */
        static final String DEFAULT_PLAYLIST_FILENAME = "Audio59876_playlist.json";

    // Keys for saved state and preferences.
    static final String LIST_STATE = "listState";
        /**
         * CURRENT_ITEM and PLAYER_STATE are written to the activity's preferences by
         * savePlaybackPosition; LIST_INDEX and LIST_TOP are written there too and read back by
         * populateList. The remaining keys are used only in the saved instance state bundle.
         */
        static final String CURRENT_ITEM = "currentTrack";
        static final String PLAYER_STATE = "playerState";
        static final String LIST_INDEX = "listIndex";
        static final String LIST_TOP = "listTop";
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        static final String NEED_REFRESH_ACTION_ITEM = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String STATUS_TEXT = "StatusText";

        /**
         * -1 means the theme has not been resolved yet; onCreate fills it in once.
         */
        int themeResId = -1;

        /**
         * Replaced in onStart by the default play mode from PodcastPreferences.
         */
        private PlayerType playerType = PlayerType.STREAM;

        private AudioServiceReceiver serviceReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        private SetRingtoneReceiver ringtoneReceiver;

        /**
         * List scroll state taken from the saved bundle and applied once in onResume, then cleared
         * so it is not applied again.
         */
        private Parcelable listState;
        /**
         * Set when a configuration instance is retained and cleared again in onPause.
         */
        private boolean retainingConfig;
        /**
         * True only after a fresh create with no saved state; whichever of populateList and
         * onServiceConnected first finds both the playlist and the service ready may start track
         * 0, and then clears it.
         */
        private boolean needsInitialLoad;
        /**
         * True when the resources mark the playlist as expandable, which means it goes through the
         * playlist manager service instead of being built directly.
         */
        private boolean playlistExpandable;
        /**
         * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
         */
        private boolean needRefreshAction;
        /**
         * Set when showLoading runs before the menu exists, so onCreateOptionsMenu can show the
         * progress view once the refresh item is available.
         */
        private boolean startProgressWhenReady;

        /**
         * Last title text shown, kept for the Stopped checks and saved across restarts.
         */
        private String statusText;

        private MenuItem refreshMenuItem;

        /**
         * Cancelled and dropped in onStop so it does not keep reading the activity from its worker
         * thread.
         */
        private CacheSyncTask cacheSyncTask;
        private CacheTask cacheServiceTracker;

        /**
         * Reassigned by refreshPlaybackUi on every call and nulled in onStop, so each user
         * null-checks it.
         */
        private SeekBar seekBar;

        private Playlist playlist;

        private ImageButton playButton;
        private ImageButton pauseButton;
        private View trackInfoView;
        int trackInfoScrollY;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private TextView trackTitleView;
        private ImageView backgroundImage;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Item whose info lookup is pending; when it is non-null, preparing the progress dialog
         * starts a lookup task for it. It is saved so a pending lookup survives a restart.
         */
        AudioItem gettingTrackItem;
        TrackInfoTask trackInfoTask;
        /**
         * Added to adapter positions in the click and context menu handlers to turn them into
         * playlist indexes.
         */
        private int listOffset;

        private AudioService audioService;
        private AudioCacheService cacheService;

        /**
         * One Toast is reused so a quick run of mode changes replaces the message instead of
         * queueing several.
         */
        private Toast toast = null;

        /**
         * serviceBound is set by the connection callback; bindPending stops onStart from binding
         * again while a bind is still pending. onStop resets both after unbinding.
         */
        private boolean serviceBound = false;
        private boolean cacheBound = false;
        private boolean bindPending = false;
        /**
         * Flags that choose which entries the row context menu offers and which of those
         * selections are acted on.
         */
        private boolean ringtoneMenuEnabled = true;
        private boolean notificationMenuEnabled = true;
        private boolean alarmMenuEnabled = true;

        private boolean shareMenuEnabled = true;

        /**
         * Controls whether the options menu keeps the share action provider.
         */
        private boolean shareOptionEnabled = true;
        /**
         * Flipped on every blink tick; it decides whether the next tick shows or hides the current
         * time.
         */
        private boolean blinkVisible = false;

        boolean showingTrackInfo;

        /**
         * Created with the activity on the main thread, so runnables posted to it for the track
         * info results run on the UI thread.
         */
        private final Handler handler = new Handler();

        /**
         * Display rotation recorded at the end of onCreate; -1 until then.
         */
        private int displayRotation = -1;

        // Dialogs
        private static final int PROGRESS_DIALOG = 0;
        /**
         * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
         */
        private static final int TRACK_INFO_DIALOG = 2;
        private static final int GETTING_TRACK_INFO_DIALOG = 3;

        /**
         * On connect, the service's playlist and this screen's are reconciled: a non-empty service
         * playlist that is the same playlist replaces the local object so both share one instance;
         * an empty or missing one is replaced by the local list; a different non-empty playlist is
         * left alone.
         */
        private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
            public final void onServiceConnected(ComponentName className,
        IBinder binder)
        {
            // The binder must be a ServiceBinder whose service is an AudioService, or these casts
            // throw ClassCastException.
            audioService = (AudioService)((ServiceBinder)binder).getService();
            serviceBound = true;

            // The UI is refreshed before the playlist is reconciled, so the seek bar is enabled
            // only if the service already holds this playlist.
            refreshPlaybackUi();

            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist) == true) {
                        playlist = servicePlaylist;

                        audioService.updatePlaylist();
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted service instance so later index
                        // changes made by the service show in the rows.
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio59876.this.getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                }

                // On a fresh start (no saved state), the first track starts once the service is
                // connected, unless the service is playing, or paused on this playlist. The flag is
                // cleared so a reconnect does not restart it.
                if (needsInitialLoad == true) {
                    boolean playingCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped() == true) || ((audioService
                            .isPaused() == true) && (playingCurrentPlaylist == false))) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // Indicators are drawn from the stored modes, not from the service playlist, keeping
            // them in line with the menus.
            updateShuffleIndicator(Audio59876.this.getPlaylistMode());

            updateRepeatIndicator(Audio59876.this.getRepeatMode());
        }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy nulls it.
                serviceBound = false;
            }
        };

        /**
         * On connect the cache service is told which cache file this screen uses; on disconnect
         * the tracker reference is dropped with the bound flag.
         */
        private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
            public final void onServiceConnected(ComponentName className,
        IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
            cacheBound = true;

            cacheService.selectFile("Audio59876_cache.dat");
        }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                cacheServiceTracker = null;
            }
        };

        /**
         * Each time BlinkTimer runs it, the current time is shown or hidden and the flag flipped.
         * Example: blinkVisible false hides the text and sets true; the next tick shows it again.
         * Nothing happens until the time view has been looked up.
         */
        private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
            public final void run()
            {
                if (currentTimeView != null) {
                    if (blinkVisible == true) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });

        /**
         * Updates the seek bar and time once, then reposts itself after 1000 ms only while the
         * service is playing, so the loop ends on pause or stop. Since it posts through the seek
         * bar, a null seekBar also ends it.
         */
        private Runnable progressUpdater = new Runnable() {
        @Override
            public final void run()
            {
                if (audioService != null) {
                    //
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter
                                    .format(currentPosition));
                        } else {
                            // A position of -1 is passed on as is; ProgressBar.setProgress clamps
                            // values below 0 to 0.
                            seekBar.setProgress(currentPosition);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying() == true) {
                            seekBar.postDelayed(progressUpdater, 1000); // 1 second
                        }
                    }
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.audio_list);

            // The playback controls are inflated from a stub; if inflation returns nothing, the
            // stub is hidden so no blank space is left.
            ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
            if (audioControlsStub != null) {
                audioControlsStub.setLayoutResource(R.layout.music_controls);
                // View.NO_ID leaves the inflated layout with its own id rather than the stub's id.
                audioControlsStub.setInflatedId(View.NO_ID);
                View audioControls = audioControlsStub.inflate();
                if (audioControls != null) {
                    TextView audioTitle = (TextView)audioControls.findViewById(R.id.track_title);
                    if (audioTitle != null) {
                        try {
                            // A parse failure is ignored, leaving the layout's own title colour.
                            audioTitle.setTextColor(ColorParser.parse("#bebebe"));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                } else {
                    audioControlsStub.setVisibility(View.GONE);
                }
            }

                    // Play and pause are cached in fields because updatePlayPauseButtons swaps
                    // their visibility; previous and next only need their listener.
                    if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            // Handle default click actions for the rest of the audio player buttons.
            ImageButton button = (ImageButton)findViewById(R.id.prev);
            if (button != null) {
                button.setOnClickListener(this);
            }

            button = (ImageButton)findViewById(R.id.next);
            if (button != null) {
                button.setOnClickListener(this);
            }

            View indicatorBox = findViewById(R.id.indicator_shuffle_box);
            if (indicatorBox != null) {
                indicatorBox.setOnClickListener(this);
            }

            indicatorBox = findViewById(R.id.indicator_repeat_box);
            if (indicatorBox != null) {
                indicatorBox.setOnClickListener(this);
            }

            // The theme id is resolved once, and the same id is reused for the action bar here and
            // again in onStart.
            if (themeResId == -1) {
                themeResId = ThemeHelper.getThemeId(this);
            }

            // Set the ActionBar background.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                ThemeHelper.setupActionBar(actionBar, false,
                        actionBarHelper.getSetting(this, "list"));
                ThemeHelper.applyTheme(this, actionBar, themeResId);
            }

            // Registering the list makes a long press call onCreateContextMenu with the row
            // position.
            ListView listView = getListView();
            // Make sure it gets registered for context menu creation.
            registerForContextMenu(listView);

            backgroundImage = (ImageView)findViewById(R.id.background_image);
            if (backgroundImage != null) {
                ImageLoader
                        .load(backgroundImage, getResources(),
                                R.drawable.audio59876_background_image);
            }

            // True when a track info lookup was pending or the info dialog was showing, so a
            // reload does not use the one-day cache limit while info is on screen.
            boolean waitingForTrackInfo = false;

            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
                gettingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
                waitingForTrackInfo = (gettingTrackItem != null) ? true : showingTrackInfo;
                trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
                trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
                trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
                trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
                trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
                trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

                // Stored scroll offset of the info dialog, reapplied in onPrepareDialog; 0 when
                // absent.
                trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

                statusText = savedInstanceState.getString(STATUS_TEXT);
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                startProgressWhenReady = savedInstanceState
                        .getBoolean(START_PROGRESS_WHEN_READY);

                needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_ITEM);

                playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            }

            // Set after restoring state, so only a fresh start with no bundle may auto-play track
            // 0.
            needsInitialLoad = savedInstanceState == null;

            // A load already under way in the manager is not started again; otherwise an
            // expandable playlist is loaded from the saved file, and a fixed one is built at once
            // from the four resource arrays.
            if (Audio59876_PlaylistManager.isLoading(this) == false) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio59876_track_types,
                        R.array.Audio59876_track_files);

                if (playlistExpandable == true) {
                    needRefreshAction = true;

                    // 86400000 ms is 24 * 60 * 60 * 1000, one day; when track info was showing or
                    // pending, 0 is passed instead.
                    long maxAge = ((showingTrackInfo == false) && (waitingForTrackInfo == false)) ? 86400000L : 0L;

                    loadPlaylist(maxAge);
                } else {
                    // Set up the playlist and list adapter.
                    Playlist.PlaylistExpander expander =
                            new Playlist.PlaylistExpander(this).
                                    setFolder(PLAYLIST_FILENAME);
                    // Built synchronously with the stored modes and this class name as owner, so
                    // the list can be filled straight away.
                    playlist = expander.setResources(this, R.array.Audio59876_track_files,
                            R.array.Audio59876_track_titles,
                            R.array.Audio59876_track_descriptions,
                            R.array.Audio59876_track_types).
                            setLoadMode(Playlist.LoadMode.AUTOMATIC)
                            .
                                    setPlaylistMode(getPlaylistMode()).
                                    setRepeatMode(getRepeatMode()).
                                    setOwner(this.getClass().getName()).build();

                    populateList(listView);
                }
            } else {
                // While the manager is busy only the flags are set: on a fresh start the
                // expandable check is redone, and a running expansion shows the progress
                // indicator.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio59876_track_types,
                            R.array.Audio59876_track_files);
                    needRefreshAction = playlistExpandable;
                }

                if (Audio59876_PlaylistManager.isExpanding(this) == true) {
                    showLoading();
                }
            }

            // Volume buttons control the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Analytics gets the content layout so it can place its own view there.
            AnalyticsTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

            WindowHelper.apply(this);
            // The rotation is read after the window helper has been applied.
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                displayRotation = rotation;
            }
        }

        @Override
        protected void onStart()
        {
            // Each call rebinds and re-registers what onStop released, so the receivers and
            // binding exist only between onStart and onStop.
            super.onStart();

            AnalyticsTracker.onStart(this);
            
            ThemeHelper.updateActionBar(getSupportActionBar(), themeResId);

                        // playerType is refreshed from preferences on every start.
                        playerType = PodcastPreferences.getDefaultPlayMode(this);

            // If the service is not already bound, bind it now. This will
            // start the service if it's not already running.
            if (serviceBound == false) {
                // bindPending prevents a second bind when onStart runs again before the first bind
                // has connected.
                if (bindPending == false) {
                    bindPending = true;
                    Intent intent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this,
                            AudioService.class);
                    // BIND_AUTO_CREATE starts the service if it is not running; the START action
                    // and PLAYER_TYPE extra travel with the bind intent.
                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }

            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and nulls the field, so they pair one to one.
            if (serviceReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");

                intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");

                intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");

                intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");

                intentFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");

                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                serviceReceiver = new AudioServiceReceiver();
                if (serviceReceiver != null) {
                    registerReceiver(serviceReceiver, intentFilter);
                }
            }

            if (ringtoneReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    registerReceiver(ringtoneReceiver, intentFilter);
                }
            }

            if (playlistReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter
                        .addAction("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter
                        .addAction("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter
                        .addAction("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    registerReceiver(playlistReceiver, intentFilter);
                }
            }

            // Refreshed here as well as on connect, so a service that is already bound updates at
            // once.
            refreshPlaybackUi();
        }

        @Override
        protected void onRestart()
        {
            super.onRestart();

            // For expandable playlists the manager's status is checked on each restart: EXPANDED
            // starts a fresh expansion, SAVED reloads the file with the one-day limit, and any
            // other status does nothing.
            if (playlistExpandable == true) {
                AnalyticsTracker.onRestart();

                PlaylistStatus status = Audio59876_PlaylistManager.getStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }

        @Override
        protected void onResume()
        {
            super.onResume();

            // Applied in onResume, after the list has its adapter, then cleared so later resumes
            // keep the user's scroll.
            if (listState != null) {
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

            // savePlaybackPosition writes the scroll position and playlist state to preferences,
            // so populateList can restore them next time.
            super.onPause();

            // Save the list position.
            savePlaybackPosition();

            retainingConfig = false;
        }

        @Override
        protected void onUserLeaveHint()
        {
            // Does not call through to super.
        }

        @Override
        protected void onStop()
        {
            super.onStop();

            // The playlist is not saved while the manager is saving or expanding, so a manager run
            // in progress is not overwritten.
            if ((playlistExpandable == true) && (Audio59876_PlaylistManager.isSavingOrExpanding(this) == false)) {
                savePlaylist();
            }

            // cancel(true) also interrupts the worker thread; the task's loop checks isCancelled
            // between items.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

            // Unbinding only when bound, and clearing bindPending as well, lets the next onStart
            // bind again.
            if (serviceBound == true) {
                unbindService(playbackConnection);
                serviceBound = false;
                bindPending = false;
            }

            if (serviceReceiver != null) {
                unregisterReceiver(serviceReceiver);
                serviceReceiver = null;
            }

            if (ringtoneReceiver != null) {
                unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }

            if (playlistReceiver != null) {
                unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            }

            // Nulling trackTitleView makes refreshPlaybackUi set the title from the service again
            // the next time it finds a track.
            trackTitleView = null;
            seekBar = null;

            // Any progress spinner is cleared, since the receiver that would hide it is no longer
            // registered.
            hideLoading();

            AnalyticsTracker.onStop(this);
        }

        @Override
        protected void onDestroy()
        {
            AnalyticsTracker.onDestroy(this);

            // The blinker is stopped even when it is not running.
            super.onDestroy();
            // A blinker left running for a paused service would tick on after the screen is gone.
            blinker.stop();

            // A running lookup is cancelled so its listener does not try to show dialogs after the
            // screen is gone.
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }

            gettingTrackItem = null;
            audioService = null;

            // Dropping both drawables lets the background bitmap be released with the view.
            if (backgroundImage != null) {
                backgroundImage.setImageDrawable(null);
                backgroundImage.setBackgroundDrawable(null);
                backgroundImage = null;
            }
        }

        @Override
        public Object onRetainNonConfigurationInstance()
        {
            retainingConfig = true;

            return super.onRetainNonConfigurationInstance();
        }

        @Override
        public void onSaveInstanceState(Bundle state)
        {
            super.onSaveInstanceState(state);

            // The list state is also kept in the field, so the same value is applied in onResume
            // if the activity is not recreated.
            listState = getListView().onSaveInstanceState();
            state.putParcelable(LIST_STATE, listState);

            if (gettingTrackItem != null) {
                state.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
            }

            state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
            // The dialog's scroll offset is read only while it is showing; otherwise the last
            // stored value is left out of the bundle and reads as 0 on restore.
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
            state.putString(TRACK_INFO_TITLE, trackInfoTitle);
            state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
            state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
            state.putString(TRACK_INFO_YEAR, trackInfoYear);
            state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
            state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

            state.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);

            state.putBoolean(NEED_REFRESH_ACTION_ITEM, needRefreshAction);

            state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

            state.putString(STATUS_TEXT, statusText);
        }

        @Override
        protected void onRestoreInstanceState(Bundle state)
        {
            super.onRestoreInstanceState(state);

            // Update the list state. We'll apply it in onResume().
            listState = state.getParcelable(LIST_STATE);
        }

        private void expandPlaylist()
        {
            // Uses the application context so the manager's work does not hold the activity.
            Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.action.EXPAND", null, this
                    .getApplicationContext(), Audio59876_PlaylistManager.class);
            // Only the folder, modes and owner are set here; the track data comes from the
            // resource array ids sent with the request.
            Playlist playlist = new Playlist.PlaylistExpander(this)
                    .setFolder(PLAYLIST_FILENAME).setLoadMode(Playlist.LoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).
                            setOwner(this.getClass().getName()).build();
            if (playlist != null) {
                // The skeleton playlist goes through the manager's static slot, which is set
                // before startService so the service finds it.
                Audio59876_PlaylistManager.setCurrentPlaylist(playlist);

                intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio59876_track_files);
                intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio59876_track_titles);
                intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio59876_track_descriptions);
                intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio59876_track_types);
                intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
                        DEFAULT_PLAYLIST_FILENAME);
                // The manager is asked to save after expanding, so the expanded-result handler
                // does not save again.
                intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(intent);

                showLoading();
            } else {
                // If the builder returns nothing, the user is told and the list is filled from
                // whatever playlist is already held.
                Toast.makeText(this, R.string.unable_to_expand_playlist,
                        Toast.LENGTH_LONG).show();

                populateList(getListView());
            }

        }

        /**
     * Populates the list view. May be called before the service is connected.
     */
        private void populateList(ListView listView)
        {
            // The first call creates the adapter; later calls rebind it to the current playlist
            // object, which may have been replaced by a load or expansion.
            if (listView != null) {
                if (getListAdapter() == null) {
                    // Create the list adapter and connect it to the list
                    // view.
                    PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                            this.playlist,
                            R.layout.audio_list_row_audio59876);

                    setListAdapter(playlistAdapter);
                } else {
                    // Make sure everything is synced up.
                    PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                SharedPreferences preferences = this
                        .getPreferences(MODE_PRIVATE);
                if (preferences != null) {
                    // Restores the scroll position saved by savePlaybackPosition; 0 and 0 show the
                    // top of the list when nothing was stored.
                    int index = preferences.getInt(LIST_INDEX, 0);
                    int top = preferences.getInt(LIST_TOP, 0);

                    this.getListView().setSelectionFromTop(index, top);
                }

                // On first start, play the first track unless this playlist is paused.
                if ((needsInitialLoad == true) && (playlist != null) &&
                        (audioService != null))
                {
                    // Starts track 0 when the service is stopped, or paused on another playlist; a
                    // service paused on this playlist is left paused.
                    boolean playingCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped() == true) || ((audioService
                            .isPaused() == true) && (playingCurrentPlaylist == false))) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        private void playTrack(int position)
        {
            if (playlist != null) {
                // The playlist index is set first so the service receives the list already
                // pointing at the chosen track.
                playlist.setCurrentIndex(position);
            }

            // The item comes from the adapter, so the adapter must already be set; a null item
            // skips playback.
            AudioItem audioItem = (AudioItem)getListAdapter().getItem(
                    position);
            if (audioItem != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.updatePlaylist();
                    audioService.setAutoPlay(false);
                    // The play action travels with the track index, so the service starts from
                    // that position instead of its own current index.
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", position);
                    startService(intent);

                    // Nulling the title view makes the next refresh set the title from the
                    // service's new track.
                    trackTitleView = null;

                    // If the bound flag is false, the play intent is reused for a new bind;
                    // otherwise the UI is refreshed at once.
                    if (serviceBound == false) {
                        bindPending = true;
                        bindService(intent, playbackConnection,
                                Context.BIND_AUTO_CREATE);
                    } else {
                        refreshPlaybackUi();
                    }
                }
            }
        }

        @Override
        protected void onListItemClick(ListView listView, View view,
        int position, long id)
        {
            // List positions are shifted by listOffset to reach playlist indexes; negative results
            // are ignored.
            int listIndex = position + listOffset;
            if (listIndex >= 0) {
                playTrack(listIndex);
            }

            super.onListItemClick(listView, view, position, id);
        }

        private void setRepeatMode(RepeatMode mode, String message)
        {
            if (audioService != null) {
                // The mode is applied to the service, the local playlist and the indicator, then
                // committed to preferences, so getRepeatMode returns it from then on.
                audioService.setRepeatMode(mode);
            }

            if (playlist != null) {
                playlist.setRepeatMode(mode);
            }

            updateRepeatIndicator(mode);

            SharedPreferences preferences = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", mode.name());
                    // commit writes synchronously, so the following reads of the preferences see
                    // the new value.
                    editor.commit();
                }
            }

            // Show a toast describing the mode to the user.
            if ((message != null) && (message.length()  > 0)) {
                showToast(message);
            }
        }

        private void setPlaylistMode(PlaylistMode mode, String message)
        {
            if (playlist != null) {
                // Shuffling the local list reorders it at once, and the adapter redraw below shows
                // the new order.
                playlist.setPlaylistMode(mode);
                if (mode == PlaylistMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }

            Playlist servicePlaylist = (audioService)
                    != null ? audioService.getPlaylist() : null;
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(mode);
                if (mode == PlaylistMode.SHUFFLE) {
                    // The service playlist is shuffled on its own only when hasSameOrder reports
                    // it differs from the local list; otherwise it is left as is.
                    boolean currentPlaylist =
                            (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                    if (currentPlaylist == false) {
                        servicePlaylist.shuffle();
                    }
                }
            }

            // The rows show the playlist's new order
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateShuffleIndicator(mode);

            SharedPreferences preferences = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE",
                            mode.name());
                    editor.commit();
                }
            }

            // Show a toast describing the mode to the user.
            if ((message != null) && (message.length() > 0)) {
                showToast(message);
            }
        }

        private RepeatMode getRepeatMode()
        {
            RepeatMode mode = null;

            SharedPreferences preferences = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
            if (preferences != null) {
                String repeatModeName = preferences.
                        getString("REPEAT_MODE",
                        RepeatMode.OFF.name());
                // The stored name wins; with no stored name the OFF default is used. Enum.valueOf
                // throws IllegalArgumentException for a name that is not a RepeatMode constant.
                mode = RepeatMode.valueOf(repeatModeName);
            }

            // These fallbacks are reached only when no preferences object is returned: playlist
            // first, then service, then OFF.
            if (mode == null) {
                if (playlist != null) {
                    mode = playlist.getRepeatMode();
                } else
                    if (audioService != null) {
                        mode = audioService.getRepeatMode();
                    } else {
                        mode = RepeatMode.OFF;
                    }
            }

            return mode;
        }

        private PlaylistMode getPlaylistMode()
        {
            PlaylistMode mode = null;

            SharedPreferences preferences = getSharedPreferences(
                "com.Priroro.NabilAlAwadi.AudioActivity", Context.MODE_PRIVATE);
            if (preferences != null) {
                String playlistModeName = preferences.
                        getString("PLAYLIST_MODE",
                        PlaylistMode.SEQUENTIAL.name());
                // Same rule as the repeat mode: the stored name, else SEQUENTIAL, and an unknown
                // stored name makes valueOf throw.
                mode = PlaylistMode.valueOf(playlistModeName);
            }

            if (mode == null) {
                if (playlist != null) {
                    mode = playlist.getPlaylistMode();
                } else
                    if (audioService != null) {
                        mode = audioService.getPlaylistMode();
                    } else {
                        mode = PlaylistMode.SEQUENTIAL;
                    }
            }

            return mode;
        }

        private void savePlaybackPosition()
        {
            // Stores the first visible row and its top offset in pixels; populateList passes both
            // to setSelectionFromTop. Example: row 7 scrolled 20 px above the top gives index 7,
            // top -20.
            int index = getListView().getFirstVisiblePosition();
            View view = getListView().getChildAt(0);
            int top = (view == null) ? 0 : view.getTop();
            SharedPreferences preferences =
                this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    editor.putInt(LIST_TOP, top);
                    if (playlist != null) {
                        // The playlist's state and current index are stored only when a playlist
                        // exists.
                        editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
                        editor.putInt(CURRENT_ITEM, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            MenuInflater inflater = getSupportMenuInflater();

            inflater.inflate(R.menu.audio_list_options_menu, menu);

            // The share provider gets its intent when the menu is built, so it describes what was
            // playing at that moment.
            if (shareOptionEnabled == true) {
                MenuItem shareMenuItem = menu.findItem(R.id.share);
                if (shareMenuItem != null) {
                    ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem
                            .getActionProvider();
                    if (shareProvider != null) {
                        shareProvider.setShareHistoryFileName("share_history.xml");
                        shareProvider.setShareIntent(createShareIntent());
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            // The second menu resource is inflated after the share item has been handled, so its
            // items are added to the same menu.
            inflater.inflate(R.menu.default_options_menu, menu);

            // The refresh item is kept only for expandable playlists; if showLoading ran before
            // the menu existed, progress is shown on it now.
            if (needRefreshAction == true) {
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (startProgressWhenReady == true) {
                    showLoading();
                }
            } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
            MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenuItem != null) {
                SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
                if (shuffleMenu != null) {
                    PlaylistMode playlistMode = getPlaylistMode();
                    // Any mode other than SEQUENTIAL checks the shuffle-on item.
                    int id = (playlistMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem shuffleItem = shuffleMenu.findItem(id);
                    if (shuffleItem != null) {
                        shuffleItem.setChecked(true);
                    }
                }
            }

            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu repeatMenu = repeatMenuItem.getSubMenu();
                if (repeatMenu != null) {
                    int id = R.id.repeat_mode_off;
                    RepeatMode repeatMode = getRepeatMode();
                    // OFF falls through to the default, so an unknown mode also checks the off
                    // item.
                    switch (repeatMode)
                    {
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;

                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;

                        case OFF:

                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem repeatItem = repeatMenu.findItem(id);
                    if (repeatItem != null) {
                        repeatItem.setChecked(true);
                    }
                }
            }

            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // Handled items return true at once. Items whose flag is cleared still go on to
            // ThemeHelper and the superclass, and the method returns false only when none of them
            // handles the item.
            boolean itemSelected = true;
            switch (item.getItemId())
            {
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.refresh:

                    // The scroll position is saved before the playlist is rebuilt, so populateList
                    // can restore it after the expansion.
                    savePlaybackPosition();

                    expandPlaylist();
                    break;

                case R.id.share:

                    startActivity(createShareIntent());
                    break;

                case R.id.shuffle_mode_on:

                    // The mode is applied here, but itemSelected is cleared so ThemeHelper and the
                    // superclass also see the item.
                    setPlaylistMode(PlaylistMode.SHUFFLE, null);
                    itemSelected = false;
                    break;

                case R.id.shuffle_mode_off:

                    setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                    itemSelected = false;
                    break;

                case R.id.repeat_mode_off:

                    // Repeat changes are applied only when a playlist exists; without one the item
                    // is passed on.
                    if (playlist != null) {
                        setRepeatMode(RepeatMode.OFF, null);
                    } else {
                        itemSelected = false;
                    }
                    break;

                case R.id.repeat_mode_single:

                    if (playlist != null) {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                null);
                    } else {
                        itemSelected = false;
                    }
                    break;

                case R.id.repeat_mode_all:

                    if (playlist != null) {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                null);
                    } else {
                        itemSelected = false;
                    }
                    break;

                case R.id.goto_current_track:

                    // This item only shows a toast; the list is not scrolled.
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    break;

                default:

                    itemSelected = false;
                    break;
            }

            if ((itemSelected == true) ||
                    (ThemeHelper.handleMenuItem(this, item) == true) ||
                    (super.onOptionsItemSelected(item) == true))
            {
            } else {
                return false;
            }
            return true;
        }

        private boolean isPlayingCurrentPlaylist()
        {
            boolean result = false;

            // True only when the service is bound, a playlist exists and the service's playlist is
            // the same playlist; most playback UI updates are gated on it.
            if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) == true))
            {
                result = true;
            }
            return result;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo)
        {
            super.onCreateContextMenu(menu, view, menuInfo);

            // The group id encodes the action and the item id carries the raw adapter position;
            // onContextItemSelected adds listOffset back.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
                    menuInfo;
            int position = info.position + listOffset;
            if (playlist != null) {
                // Nothing is added for an invalid index, so the menu then has no entries.
                if (playlist.isValidIndex(position) == true) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        menu.setHeaderTitle(item.getTitle());
                        menu.add(6, info.position, 0,
                                R.string.audio_context_menu_track_info);
                    } else {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }

                    // The ringtone entry is offered only on devices with telephony; notification
                    // and alarm entries need only their flags.
                    if ((ringtoneMenuEnabled == true) && (hasTelephony() == true)) {
                        menu.add(1, info.position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                    if (notificationMenuEnabled == true) {
                        menu.add(2, info.position, 0,
                                R.string.audio_context_menu_notification_sound);
                    }
                    if (alarmMenuEnabled == true) {
                        menu.add(3, info.position, 0,
                                R.string.audio_context_menu_alarm_sound);
                    }
                    if (shareMenuEnabled == true) {
                        menu.add(4, info.position, 0,
                                R.string.audio_context_menu_share);
                    }
                }
            }
        }

        @Override
        public boolean onContextItemSelected(android.view.MenuItem menuItem)
        {
            boolean result = true;

            // The item id is the adapter position stored by onCreateContextMenu; -1 goes to the
            // superclass. Example: long-press row 2 and choose notification sound gives group 2,
            // id 2, index 2 + listOffset.
            int listIndex = menuItem.getItemId();
            if (listIndex != -1) {
                listIndex += listOffset;

                int groupId = menuItem.getGroupId();
                switch (groupId)
                {
                    case 1:

                        if (ringtoneMenuEnabled == true) {
                            setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                        }
                        break;

                    case 2:

                        if (notificationMenuEnabled == true) {
                            setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;

                    case 3:

                        if (alarmMenuEnabled == true) {
                            setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                        }
                        break;

                    case 4:

                        if (shareMenuEnabled == true) {
                            String shareBody = "";
                            Intent intent = null;

                            if (playlist != null) {
                                // The share text is built from the row's item; a missing item or
                                // playlist shows an error toast instead and nothing is started.
                                AudioItem item = playlist.getItem(listIndex);
                                if (item != null) {
                                    shareBody = describeTrack(item);

                                    if (shareBody.length() == 0) {
                                        shareBody = getString(R.string.listening_to,
                                                ThemeHelper.getAppName(this, themeResId));
                                    }

                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                            shareBody);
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
                        break;

                    case 6:

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(listIndex);
                            if (item != null) {
                            item.getSource().isLiveStream();

                                // Storing the item before showDialog matters: onPrepareDialog
                                // reads gettingTrackItem to start the lookup.
                                gettingTrackItem = item;
                                showDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                        break;

                    case 11:

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(listIndex);
                            // Downloads are requested only for downloadable, non-live items;
                            // through the bound cache service when there is one, otherwise through
                            // a start intent. Group 11 asks for autoplay and group 12 does not.
                            if ((item != null) && (item.isDownloadable() == true) &&
                                    (item.getSource().isLiveStream() == false))
                            {
                                if (cacheService != null) {
                                    cacheService.download(item
                                            .getUri(), false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.Priroro.NabilAlAwadi.extra.FROM_URI",
                                            item.getUri());
                                    intent.putExtra(
                                            "com.Priroro.NabilAlAwadi.extra.AUTOPLAY",
                            true);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 12:

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(listIndex);
                            if ((item != null) && (item.isDownloadable() == true) &&
                                    (item.getSource().isLiveStream() == false))
                            {
                                if (cacheService != null) {
                                    cacheService.download(item
                                            .getUri(), false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.Priroro.NabilAlAwadi.extra.FROM_URI",
                                            item.getUri());
                                    intent.putExtra(
                                            "com.Priroro.NabilAlAwadi.extra.AUTOPLAY",
                            false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 13:

                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem item = playlist.getItem(listIndex);
                            if (item != null) {
                                cacheService.cancelDownload(item
                                        .getUri());
                            }
                        }
                        break;

                    case 14:

                        playTrack(listIndex);
                        break;

                    case 15:

                        playTrack(listIndex);
                        break;

                    case 16:

                        if ((audioService != null) && (playlist != null)) {
                            boolean currentPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            // Pause is sent only when the row is the service's current track in
                            // this playlist.
                            if ((currentPlaylist == true) && (playlist.isCurrentIndex(
                                    listIndex) == true))
                            {
                                audioService.updatePlaylist();
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService
                                        .getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 17:

                        if ((audioService != null) && (playlist != null)) {
                            boolean currentPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            // Stop uses the same guard as pause: this playlist and the current row
                            // only.
                            if ((currentPlaylist == true) && (playlist.isCurrentIndex(listIndex) == true)) {
                                audioService.updatePlaylist();
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService
                                        .getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 18:

                        if ((audioService != null) && (playlist != null)) {
                            boolean currentPlaylist =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean changed = false;
                            // For the current track, playback seeks to 0 and cached progress is
                            // reset; for other rows only the cached progress is reset, and only
                            // when the cache service is bound.
                            if ((currentPlaylist == true) &&
                                    (playlist.isCurrentIndex(listIndex) == true))
                            {
                                audioService.updatePlaylist();
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                changed = true;
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(listIndex),
                                    0);
                                }
                            } else
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(listIndex),
                                            0);
                                changed = true;
                                }
                            if (changed == true) {
                                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(listIndex);
                            if (item != null) {
                                // Deletion goes through the bound cache service when available,
                                // otherwise through a start intent.
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(item
                                            .getUri());
                                } else {
                                    Intent intent = new Intent(
                                            "com.Priroro.NabilAlAwadi.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.Priroro.NabilAlAwadi.extra.FROM_URI",
                                            item.getUri());
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    default:

                        result = super.onContextItemSelected(menuItem);
                        break;
                }
            } else {
                result = super.onContextItemSelected(menuItem);
            }

            return result;
        }

        @Override
        protected Dialog onCreateDialog(int id)
        {
            Dialog dialog = null;
            switch (id)
            {
                case PROGRESS_DIALOG:

                    // Dialog ids are only created here; onPrepareDialog fills them in each time
                    // they are shown.
                    dialog = DialogFactory.create(this);
                    break;

                case TRACK_INFO_DIALOG:

                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept in a field because onPrepareDialog fills it and
                    // onSaveInstanceState reads its scroll position.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info,
                            null);

                    dialog = new AlertDialog.Builder(this).setTitle(
                            R.string.track_info_dialog_title).
                            setView(trackInfoView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                            public final void onClick(DialogInterface dialog, int id)
                        {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // re-shown after a restart.
                            showingTrackInfo = false;
                        }
                    }
                    ).
                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                            public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                    ).
                            create();
                    break;

                case GETTING_TRACK_INFO_DIALOG:

                    ProgressDialog progressDialog = new ProgressDialog(this);
                    String dialogMessage = getString(R.string.getting_track_info);
                    progressDialog.setMessage(dialogMessage);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                            public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling tears down only when a task exists; removeDialog drops
                            // the cached dialog so the next showDialog builds a new one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                gettingTrackItem = null;

                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                    );

                    dialog = progressDialog;
                    break;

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

            if (id == TRACK_INFO_DIALOG) {
                // Each optional field hides its heading, divider line and text together when
                // empty, and shows all three with the text otherwise. Example: a null or empty
                // artist sets all three artist views to GONE.
                if ((showingTrackInfo == true) && (trackInfoView != null))
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle == null) ||
                                (trackInfoTitle.length() == 0))
                        {
                            // An empty title shows a placeholder instead of leaving the field
                            // blank.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) ||
                            (trackInfoAlbum.length() == 0))
                    {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) ||
                            (trackInfoYear.length() == 0))
                    {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) ||
                            (trackInfoShoutcast.length() == 0))
                    {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) ||
                            (trackInfoDescription.length() == 0))
                    {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; it is only restored when a description is shown.
                                scrollView.post(new Runnable() {
                            @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                            );
                            }
                        }
                    }
                }
            } else if (id == GETTING_TRACK_INFO_DIALOG) {
                // Each time the progress dialog is prepared, a lookup task starts for the pending
                // item. Results arrive through the listener, which swaps the progress dialog for
                // the info dialog; an error toast is posted only when no item is pending.
                final AudioItem item = gettingTrackItem;
                // Live streams use the stream stats lookup; assets are opened from the playlist
                // folder; anything else goes to the file lookup. The task reference is kept so
                // cancel and onDestroy can stop it.
                if (item != null) {
                if (item.getSource().isLiveStream()) {
                    gettingTrackItem = item;

                    Audio59876_StreamStatsLoadedListener listener = new Audio59876_StreamStatsLoadedListener(this, item);

                    LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] {item.getUri() });
                    } else {
                        gettingTrackItem = item;

                        TrackInfoCallback listener = new Audio59876_TrackInfoLoadedListener(this, item);

                        if (item.isAsset() == true) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String fullPath = item.getUri();

                                // Asset paths are relative to the playlist's folder. Example:
                                // folder "a" and uri "b.mp3" open "a/b.mp3"; a null or empty
                                // folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.getFolder() : null;
                                if ((folder != null) && (folder.equals("") == false)) {
                                    fullPath = folder + "/" + fullPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fullPath);

                                task.execute(new AssetFileDescriptor[] {afd });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the info runnable is posted for the same item instead of
                                // starting a task.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio59876_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.getUri() });
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted instead of a task.
                    if (handler != null) {
                        handler.post(new Audio59876_TrackInfoErrorRunnable(this));
                    }
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode,
        Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);

        }

        private boolean hasTelephony()
        {
            // Counts the device as having telephony unless the manager reports PHONE_TYPE_NONE; a
            // null manager also counts as telephony.
            boolean result = true;

            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if ((telephonyManager != null) && (telephonyManager
                    .getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
                result = false;
            }
            return result;
        }

        private void setAsRingtone(int index, int type)
        {
            // Checks run in order: external storage mounted, playlist present, valid index, not a
            // live stream, and telephony for the ringtone type. The first failure shows its toast;
            // if all pass the ringtone service is started.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ==
                    true)
            {
                if (playlist != null) {
                    AudioItem audioItem = null;

                    if (playlist.isValidIndex(index) == true) {
                        audioItem = playlist.getItem(index);
                    }
                    if (audioItem != null) {
                        if (audioItem.getSource().isLiveStream()) {
                            String errorMessage = getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type));

                            Toast.makeText(this, errorMessage,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // The item, the playlist folder and the RingtoneManager type are
                                // sent so the service can find the audio; its result comes back on
                                // SetRingtoneReceiver's actions.
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", audioItem);
                                intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_FOLDER", playlist
                                        .getFolder());
                                intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                        show();
                }
            } else {
                String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));

                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }

        }

        private String ringtoneTypeName(int type)
        {
            String typeName = null;

            // Only the three RingtoneManager types have names; any other value throws
            // IllegalArgumentException.
            switch (type)
            {
                case RingtoneManager.TYPE_ALARM:

                    typeName = getString(R.string.alarm_sound);
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:

                    typeName = getString(R.string.notification_sound);
                    break;

                case RingtoneManager.TYPE_RINGTONE:

                    typeName = getString(R.string.ringtone);
                    break;

                default:

                    throw new IllegalArgumentException("Invalid type: " + type);
            }

            return typeName;
        }

        private Intent createShareIntent()
        {
            String shareBody = "";
            // With a track loaded in the service, the text is its now-playing title, ignoring the
            // "no track" text, followed by the uri when it may be shared. Example: title "Song"
            // and shareable uri "u" give the listening_to text for "Song", then " u".
            if ((audioService != null) && (audioService.hasTrack() == true)) {
                String titleString = audioService.getNowPlayingText();
                if ((titleString != null) && (titleString.length() > 0) &&
                        (titleString.equals(getString(R.string.no_track)) ==
                        false))
                {
                    shareBody = getString(
                        R.string.listening_to,
                        titleString);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isUriShareable() == true) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += audioItem.getUri();
                    }
                }
            } else if (playlist != null) {
                // Without a service track, the playlist's current item is described instead; index
                // -1 leaves the text empty.
                if (playlist.getCurrentIndex() != -1) {
                    shareBody = describeTrack(playlist.getCurrentItem());
                }
            }

            // An empty result falls back to the listening_to text with the app name.
            if (shareBody.length() == 0) {
                shareBody = getString(R.string.listening_to,
                        ThemeHelper.getAppName(this, themeResId));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

            return shareIntent;
        }

        private String describeTrack(AudioItem audioItem)
        {
            String trackDescription = "";

            if (audioItem != null) {
                String title = audioItem.getTitle();
                if ((title != null) && (title.length() > 0)) {
                    String titleString = title;

                    String album = audioItem.getAlbum();
                    String artist = audioItem.getArtist();
                    String year = audioItem.getYear();

                    // Album, artist and year are each used only when non-empty.
                    boolean haveAlbum = ((album != null) &&
                            (album.length() > 0)) ? true : false;
                    boolean haveArtist = ((artist != null) &&
                            (artist.length() > 0)) ? true : false;
                    boolean haveYear = ((year != null) &&
                            (year.length() > 0)) ? true : false;

                    String detailString = "";
                    // Details are joined in album, artist, year order inside parentheses. Example:
                    // no album, artist "A", year "1999" gives "Title (A, 1999)"; with none present
                    // nothing is appended.
                    if (haveAlbum || haveArtist || haveYear) {
                        detailString += " (";
                        if (haveAlbum == true) {
                            detailString += album;
                            if (haveArtist == true) {
                                detailString += ", " + artist;
                            }
                            if (haveYear == true) {
                                detailString += ", " + year;
                            }
                        } else
                            if (haveArtist == true) {
                                detailString += artist;
                                if (haveYear == true) {
                                    detailString += ", " + year;
                                }
                            } else
                                if (haveYear == true) {
                                    detailString += year;
                                }

                        detailString += ")";
                    }

                    titleString += detailString;

                    // The uri is appended after a space only when the item marks it shareable.
                    if (audioItem.isUriShareable() == true) {
                        if (titleString.length() > 0) {
                            titleString += " ";
                        }
                        titleString += audioItem.getUri();
                    }

                    trackDescription = titleString;
                } else {
                    // With no title, the uri alone describes the track; with neither, the
                    // description stays empty.
                    String sourceString = audioItem.getUri();
                    if ((sourceString != null) && (sourceString
                            .length() > 0))
                {
                    trackDescription = audioItem.getUri();
                }
                }
            }

            // Every result, even an empty description, is wrapped in the listening_to string.
            String listeningString = getString(R.string.listening_to,
                    trackDescription);
            return listeningString;
        }

        @Override
        public void onClick(View view)
        {
            if (view != null) {
                int id = view.getId();

                if (id == R.id.play) {
                    if (audioService != null) {
                        // Play hands over the local playlist and starts at its current index, or 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);

                        audioService.updatePlaylist();
                        Intent intent = new Intent(audioService
                                .getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);

                        startService(intent);
                    }
                } else if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } else if (id == R.id.prev) {
                    // On this playlist, previous and next are sent to the service; otherwise only
                    // the local index moves and the rows are redrawn.
                    boolean isPlayingCurrent = isPlayingCurrentPlaylist();
                    if (isPlayingCurrent == true) {
                        Intent intent = new Intent(audioService.getRewindAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Move the current track without starting playback.
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    boolean isPlayingCurrent = isPlayingCurrentPlaylist();
                    if (isPlayingCurrent == true) {
                        Intent intent = new Intent(audioService.getSkipAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Move the current track without starting playback.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle_box) {
                    PlaylistMode playlistMode = getPlaylistMode();

                    // Any mode other than SEQUENTIAL counts as shuffle on, so a tap switches back
                    // to SEQUENTIAL.
                    if (playlistMode == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat_box) {
                    RepeatMode repeatMode = getRepeatMode();

                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each new mode.
                    switch (repeatMode)
                    {
                        case OFF:

                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:

                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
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

        private void showLoading()
        {
            // When the refresh item exists, it shows the progress view now; otherwise the request
            // is kept in startProgressWhenReady for onCreateOptionsMenu.
            if (refreshMenuItem != null) {
                refreshMenuItem
                        .setActionView(R.layout.actionbar_indeterminate_progress);

                startProgressWhenReady = false;
            } else {
                startProgressWhenReady = true;
            }
        }

        private void hideLoading()
        {
            // The pending request is cleared too, so a menu created later does not show a stale
            // spinner.
            if (refreshMenuItem != null) {
                refreshMenuItem.setActionView(null);
            }

            startProgressWhenReady = false;
        }

        private void refreshPlaybackUi()
        {
            // Looked up on every call because onStop nulls seekBar.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) {
                // The bar is enabled only when the service is on this playlist; otherwise it is
                // disabled and left unchanged.
                if ((audioService != null) && (isPlayingCurrentPlaylist() == true)) {
                    seekBar.setEnabled(true);

                    if (audioService.hasTrack() == true) {
                        int duration = audioService.getDuration();

                        // The bar's maximum is the service duration, so progress values and seek
                        // positions use the same units.
                        seekBar.setMax(duration);

                        // The title is set from the service only when the title view field is
                        // null, as after playTrack or onStop.
                        if (trackTitleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);

                            setCurrentTime(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        duration = audioService.getDuration();
                        // A duration of -1 shows "0:00" as the total time.
                        if (duration != -1) {
                            setTotalTime(TimeFormatter.format(duration));
                        } else {
                            setTotalTime("0:00");
                        }
                        // The progress loop is posted only while playing; it stops reposting
                        // itself on pause or stop.
                        if (audioService.isPlaying() == true) {
                            seekBar.postDelayed(progressUpdater, 1000); // 1 second
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // A new listener is set on each refresh; only changes made by the user seek,
                    // and only while the service is on this playlist.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onProgressChanged(SeekBar bar,
                            int progress,
                            boolean fromUser)
                        {
                            if ((fromUser) &&
                                (audioService != null))
                            {
                                if (isPlayingCurrentPlaylist() == true) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    });

                    // Play and pause visibility follow the service's current playing flag.
                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                }
            }
        }

        private void loadPlaylist(long maxAgeInMillis)
        {
            Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.action.LOAD", null, this,
                    Audio59876_PlaylistManager.class);
            // The max age limits how old a saved playlist may be; onCreate passes one day or 0 and
            // onRestart passes one day.
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
                    DEFAULT_PLAYLIST_FILENAME);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeInMillis);
            startService(intent);
        }

        private void savePlaylist()
        {
            Intent intent = new Intent("com.Priroro.NabilAlAwadi.Audio59876.PlaylistManager.action.SAVE", null, this,
                    Audio59876_PlaylistManager.class);
            intent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME",
                    DEFAULT_PLAYLIST_FILENAME);
            // The playlist is put in the manager's static slot before the service starts, because
            // the save request carries only the file name.
            Audio59876_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }

        private void updatePlayPauseButtons(boolean playing)
        {
            // A playing flag is turned off when the service is on another playlist, so this screen
            // never shows pause for someone else's track.
            if (playing == true) {
                if (isPlayingCurrentPlaylist() == false) {
                    playing = false;
                }
            }

            // Exactly one of the two buttons is visible: pause while playing, play otherwise.
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                if (playing == true) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (playing == true) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }

        private void updateShuffleIndicator(PlaylistMode playlistMode)
        {
            ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
            if (indicatorView != null) {
                // Any mode other than SHUFFLE shows the off icon.
                switch (playlistMode)
                {
                    case SEQUENTIAL:
                        indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_off));
                        break;

                    case SHUFFLE:
                        indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_on));
                        break;

                    default:
                        indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_shuffle_off));
                        break;
                }
            }
        }

        private void updateRepeatIndicator(RepeatMode repeatMode)
        {
            ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
            if (indicatorView != null) {
                // Unlisted modes fall back to the repeat-off icon.
                switch (repeatMode)
                {
                    case OFF:
                        indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_off));
                        break;

                    case ONE_TRACK:
                        indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_one));
                        break;

                    case ALL_TRACKS:
                        indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_all));
                        break;

                    default:
                        indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_indicator_repeat_off));
                        break;
                }
            }
        }

        private void showToast(String message)
        {
            if ((message != null) && (message.length() > 0)) {
                // The toast is created once and its text replaced, so a new message cuts the shown
                // one short.
                if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

        private void setTotalTime(String timeString)
        {
            // The total time view is looked up on first use and then cached; onStop does not clear
            // it.
            if (totalTimeView == null) {
                totalTimeView = (TextView)findViewById(R.id.time_total);
            }

            if (totalTimeView != null) {
                totalTimeView.setText(timeString);
            }
        }

        private void setCurrentTime(String timeString)
        {
            // Cached after the first lookup; the blinker also uses this view.
            if (currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
            }

            if (currentTimeView != null) {
                currentTimeView.setText(timeString);
            }
        }

        private void setTrackTitle(String titleString)
        {
            // statusText is updated even when the view is not found, so the saved state still
            // records the latest title.
            statusText = titleString;

            if (trackTitleView == null) {
                trackTitleView = (TextView)findViewById(R.id.track_title);
            }

            if (trackTitleView != null) {
                trackTitleView.setText(titleString);
            }
        }

    }
