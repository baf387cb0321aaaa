/*
 * Shows one playlist of audio tracks as a list screen with play, pause, skip, seek, shuffle and
 * repeat controls, and drives playback through a bound audio service. The playlist is either built
 * at once from bundled resource arrays or, when it is expandable, loaded from a saved file or
 * expanded by a separate playlist manager service. That service's broadcasts hand the finished
 * playlist back through a static holder. onStart binds the audio service and registers three
 * broadcast receivers, and onStop saves the expandable playlist, unbinds and unregisters them, so
 * service callbacks reach this screen only between those two calls. Shuffle and repeat choices
 * live in shared preferences and are pushed to both the local playlist and the service's playlist,
 * while long-press menus offer track info, sharing, setting a track as a phone sound and cache
 * actions.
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
 * One listener serves every control button, and onClick tells them apart by view id, so a new
 * control needs both a setOnClickListener(this) call in onCreate and a branch in onClick.
 */
public class Audio59479 extends SherlockListActivity implements View.OnClickListener
{

	/**
	 * Builds the screen in a fixed order. Controls are inflated before their buttons are looked
	 * up, and saved state is read before the playlist path is chosen, because a showing or pending
	 * track info dialog changes the allowed age of the saved playlist. The playlist is then set up
	 * either directly or through the playlist manager, and service binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the music controls into their stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is optional in the layout; when it is absent, the button lookups below find
		// nothing and are skipped.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				// Tint the now-playing text.
				TextView tv = (TextView) inflated.findViewById(R.id.track_title);
				if (tv != null)
				{
					try
					{
						// A parse failure throws IllegalArgumentException, which is caught so the
						// title just keeps the layout's color.
						tv.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						// Ignore an invalid color.
					}
				}
			}
		}

		// Play/Pause/Previous/Next
		if (playButton == null)
		{
			// playButton and pauseButton are cached fields that updatePlayPauseButtons also fills
			// lazily, so the lookup only runs while they are still null.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		// Shuffle and Repeat indicators
		View shuffleView = findViewById(R.id.indicator_shuffle_box);
		if (shuffleView != null)
		{
			shuffleView.setOnClickListener(this);
		}
		View repeatView = findViewById(R.id.indicator_repeat_box);
		if (repeatView != null)
		{
			repeatView.setOnClickListener(this);
		}

		// Apply the selected theme to the action bar.
		if (themeId == -1)
		{
			// themeId starts at -1 as a "not read yet" marker; it is looked up once and reused by
			// onStart and by the share fallbacks for the app name.
			themeId = ThemeHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// themeTracker is static, so its "list" setting is shared by every instance of this
			// activity.
			ThemeHelper.setupActionBar(actionBar, false, themeTracker.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Registering the list is what makes long-presses on rows call onCreateContextMenu.
		registerForContextMenu(listView);

		// Start loading the background image into the view.
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio59479_background_image);
		}

		boolean queuedTrackInfoTask = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Records that a track info request was running when the state was saved; this line
			// can only turn the flag on.
			queuedTrackInfoTask = (pendingTrackInfoItem != null) ? true : queuedTrackInfoTask;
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
				// The last title is shown right away so the controls are not blank while the
				// service reconnects.
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// On recreation these flags come from the bundle; the branches below may overwrite
			// playlistExpandable and needRefreshAction again.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play after start, unless the app was already started and this
		// activity has been recreated.
		autoPlayPending = (savedInstanceState == null);

		// Set up the playlist unless the playlist manager is already working on it
		if (!Audio59479_PlaylistManager.isLoadingOrExpanding(this))
		{
			// This branch runs only when the playlist manager is neither loading nor expanding;
			// otherwise its coming broadcast delivers the playlist, and a second request would
			// race with it.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio59479_track_types, R.array.Audio59479_track_files);

			// An expandable playlist is loaded from its saved file if that is
			// less than 24 hours old, and can be refreshed by the user.
			if (playlistExpandable)
			{
				// The refresh action lets the user force a new expansion through
				// onOptionsItemSelected.
				needRefreshAction = true;

				// Use a maximum age of zero while track info is showing or
				// pending.
				long timeSpan = 60 * 60 * 24 * 1000;
				if ((showingTrackInfo) || (queuedTrackInfoTask))
				{
					timeSpan = 0;
				}
				// timeSpan is 60 × 60 × 24 × 1000 = 86,400,000 ms, which still fits in an int
				// before widening to long, or 0 when track info is involved;
				// PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// answer.
				loadPlaylist(timeSpan);
			}
			else
			{
				// Build the playlist from the bundled resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The chain fills the playlist synchronously from the four parallel resource
				// arrays under the given asset folder, takes shuffle and repeat from preferences
				// and sets the owner to this class name.
				playlist = expander.setFolder("Audio59479/playlist_455231_378700_59479").setResources(this, R.array.Audio59479_track_files, R.array.Audio59479_track_titles, R.array.Audio59479_track_descriptions, R.array.Audio59479_track_types)
						.setLoadMode(Playlist.LoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();

				// With the playlist in hand, the adapter is attached and the saved scroll position
				// applied; if the service is already connected, auto-play can also fire here.
				restoreListView(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these flags here; a recreated activity keeps the
				// values restored from the bundle above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio59479_track_types, R.array.Audio59479_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio59479_PlaylistManager.isExpanding(this))
			{
				// If the options menu does not exist yet, this only sets startProgressPending, and
				// onCreateOptionsMenu shows the wheel later.
				showRefreshProgress();
			}
		}

		// Configure the volume buttons to control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AnalyticsTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.apply(this);

		// get the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Stored once per creation; displayRotation stays -1 if no default display is
			// returned.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Binding and receiver registration happen here and are undone in onStop, so each visible
	 * period gets one binding and one set of receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		AnalyticsTracker.onStart(this);

		// Apply the current theme to the action bar.
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.updateActionBar(actionBar, themeId);

		// Read the default play mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding covers the gap between bindService and onServiceConnected, so a
			// second onStart in that gap does not bind twice.
			serviceBinding = true;
			Intent someIntent = new Intent("com.Priroro.NabilAlAwadi.audio.action.START", null, this, AudioService.class);
			someIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// then fills audioService.
			bindService(someIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create a receiver for handling broadcast intents from the Audio
		// service
		if (audioServiceReceiver == null)
		{
			// onStop sets the receivers to null, so a fresh receiver and filter are built on every
			// start.
			IntentFilter someFilter = new IntentFilter("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED");
			someFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			someFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED");
			someFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED");
			someFilter.addAction("com.Priroro.NabilAlAwadi.broadcast.ERROR");
			someFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, someFilter);
			}
		}

		// Also for the SetRingtoneService
		if (setRingtoneReceiver == null)
		{
			IntentFilter someFilter = new IntentFilter("com.Priroro.NabilAlAwadi.SetRingtoneService.RINGTONE_SET");
			someFilter.addAction("com.Priroro.NabilAlAwadi.SetRingtoneService.ERROR");
			someFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, someFilter);
			}
		}

		// And the PlaylistManagerService
		if (playlistManagerReceiver == null)
		{
			IntentFilter someFilter = new IntentFilter("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_LOADED");
			someFilter.addAction("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			someFilter.addAction("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_SAVED");
			someFilter.addAction("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			someFilter.addAction("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.ERROR");
			someFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, someFilter);
			}
		}

		// If the service is not connected yet, this only disables the seek bar; onServiceConnected
		// calls it again once audioService is set.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Receivers are unregistered while stopped, so an expansion or save that finished during
		// that time was never heard; asking the manager's status here picks up the result.
		if (playlistExpandable)
		{
			AnalyticsTracker.onRestart();

			// Pick up a playlist that was expanded or saved while stopped.
			PlaylistStatus plStatus = Audio59479_PlaylistManager.getStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (plStatus == PlaylistStatus.SAVED)
			{
				long timeSpan = 60 * 60 * 24 * 1000;
				// A saved playlist is reloaded with the same one-day limit of 86,400,000 ms that
				// onCreate uses.
				loadPlaylist(timeSpan);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// savedListState comes from onRestoreInstanceState or onSaveInstanceState; it is applied
		// once and cleared so later resumes keep whatever scroll the user has now.
		if (savedListState != null)
		{
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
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

		// Saves the scroll position on every pause so restoreListView can put the list back, even
		// after the process has been ended.
		saveListPosition();
		// retainingInstance is set in onRetainNonConfigurationInstance, which runs after onPause
		// during a configuration change, so it is true only from that call until the next pause.
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}

	/**
	 * Undoes onStart: saves the expandable playlist, stops the cache check, unbinds and
	 * unregisters the three receivers, and drops view references so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the expanded playlist unless the playlist manager is busy
		// with it.
		if ((playlistExpandable) && (!Audio59479_PlaylistManager.isSavingOrExpanding(this)))
		{
			// Skipped while the manager is saving or expanding, so two writes of the same file are
			// not started at once.
			savePlaylist();
		}

		// Stop checking the status of the cached files.
		if (cacheSyncTask != null)
		{
			// cancel(true) also makes the task's loop stop at its next isCancelled check and keeps
			// onPostExecute from redrawing the list.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Unbinding happens only when the connection completed; both flags are cleared so
			// onStart binds again next time.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// A null trackTitleView makes the next updateSeekBar write the service's now-playing text
		// again.
		trackTitleView = null;
		seekBar = null;

		// The wheel is cleared because the PLAYLIST_EXPANDED broadcast that would hide it cannot
		// arrive while the receiver is unregistered.
		hideRefreshProgress();

		AnalyticsTracker.onStop(this);
	}

	/**
	 * Cancels the track info task, clears the pending item and the service reference, and releases
	 * the background image's drawables so its bitmap can be freed with the activity.
	 */
	@Override
	protected void onDestroy()
	{
		AnalyticsTracker.onDestroy(this);

		super.onDestroy();
		// A blinker left running for a paused service would tick on after the screen is gone.
		blinker.stop();

		AudioService audioService = this.audioService;

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		this.audioService = null;

		// Release the background image.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears it again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate, except "listState", which
	 * onRestoreInstanceState reads; renaming a key on only one side loses that value on
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The list state is also kept in savedListState so onResume applies it even when the
		// activity was only paused and not recreated.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		// The pending item is written only while a request is running; onCreate treats its
		// presence as "track info was being fetched".
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				// The scroll offset is read from the dialog's scroll view only while the dialog is
				// showing; otherwise the last stored value is written unchanged.
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// onResume applies this value, since onRestoreInstanceState runs between onStart and
		// onResume.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Runs off the main thread to bring the cache service's per-file flags in line with the
	 * playlist and with what the audio service is doing. Its Boolean result says whether any flag
	 * changed, so onPostExecute redraws the list only when needed. It reads host's playlist,
	 * audioCacheService and audioService directly, so host must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean>
	{
		Audio59479 host;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean updateList = false;
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// result is false.
			if ((host.playlist != null) && (host.audioCacheService != null))
			{
				// Both settings are read once per run, so a change during the loop only takes
				// effect on the next run.
				boolean keepCachedFiles = CachePreferences.isCachingEnabled();
				boolean cacheQueuedFiles = CachePreferences.isAutoDownloadEnabled();

				if (host.audioService != null)
				{
					// When another playlist is playing, AudioItem.empty() is compared instead of a
					// real item, so isSameAs matches no row and no row is treated as current.
					boolean playlistIsCurrent = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem currentTrackItem = (playlistIsCurrent) ? host.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						// Checked on each track so a cancel(true) from onStop ends the loop early.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = host.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String fromUri = item.getUri();
						boolean currentTrack = item.isSameAs(currentTrackItem);

						if (host.audioCacheService.contains(fromUri))
						{
							CacheItem cacheItem = host.audioCacheService.getItem(fromUri);

							// Unmark cached files that are no longer kept or
							// no longer exist.
							if ((cacheItem.isCached()) && (!keepCachedFiles || !host.isCachedFileAvailable(fromUri)))
							{
								// A cached flag is cleared when caching is off or the file at the
								// cache path is gone; for example, with caching on but the file
								// deleted, isCachedFileAvailable returns false and the entry is
								// unmarked.
								host.audioCacheService.setLocal(fromUri, false);
								updateList = true;
							}

							CacheItem.CacheState cacheState = cacheItem.getState();

							// Queued files start downloading only when auto-download is on and the
							// item is downloadable and not a live stream.
							if ((cacheQueuedFiles) && (cacheState == CacheItem.CacheState.QUEUED))
							{
								if ((item.isDownloadable()) && !item.getSource().isLiveStream())
								{
									host.audioCacheService.download(item.getUri(), false, false);
								}
							}
							else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playlistIsCurrent) || (!currentTrack)))
							{
								// A file marked as playing that is not the
								// current track is marked as stopped.
								host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								// This branch is reached only for entries that did not take the
								// queued-download path above.
								updateList = true;
							}
						}

						// Reflect the current track's playing status.
						if ((playlistIsCurrent) && (currentTrack))
						{
							// The current track's flag follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and untouched when neither
							// applies, even for a URI the cache service does not list.
							if (host.audioService.isPlaying())
							{
								if (host.audioService.isStreaming())
								{
									host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									updateList = true;
								}
								else
								{
									host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									updateList = true;
								}
							}
							else
							{
								if (host.audioService.isPaused())
								{
									host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service no track can be current, so only stale cached
					// flags are cleared.
					int trackCount = host.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = host.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String fromUri = item.getUri();

						if ((host.audioCacheService.contains(fromUri)) && (host.audioCacheService.getItem(fromUri).isCached()) && (!keepCachedFiles || !host.isCachedFileAvailable(fromUri)))
						{
							host.audioCacheService.setLocal(fromUri, false);
							updateList = true;
						}
					}
				}
			}
			else
			{
				if (host.playlist != null)
				{
					AudioCacheService service = host.audioCacheService;
				}
			}

			return (new Boolean(updateList));
		}

		@Override
		protected void onPostExecute(Boolean updateList)
		{
			// Skipped after cancellation so a stopped screen's adapter is not redrawn.
			if ((!isCancelled()) && (updateList))
			{
				BaseAdapter adapter = (BaseAdapter) host.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Expands the playlist in the background using the playlist manager.
	 */
	private void expandPlaylist()
	{
		// Builds a playlist holding only the folder and modes, parks it with the manager through a
		// static setter and starts the expansion. The intent carries only resource ids, a file
		// name and a flag, so the playlist object itself travels through that setter.
		Intent someIntent = new Intent("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59479_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		Playlist playlist = expander.setFolder("Audio59479/playlist_455231_378700_59479").setLoadMode(Playlist.LoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();

		if (playlist != null)
		{
			Audio59479_PlaylistManager.setCurrentPlaylist(playlist);

			// Tell the expander which resources to use to fill and
			// initialize the playlist
			someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59479_track_files);
			someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59479_track_titles);
			someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59479_track_descriptions);
			someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59479_track_types);

			// Tell the expander the name of the file used to save the
			// playlist
			someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59479_playlist.json");

			// Save the playlist after expanding it
			someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			// A started service keeps working after this screen stops; the result returns as
			// PLAYLIST_EXPANDED, or through onRestart's status check if it finished while the
			// screen was stopped.
			startService(someIntent);

			// The wheel stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
			// hideRefreshProgress.
			showRefreshProgress();
		}
		else
		{
			// If the builder returns null, the user gets a toast and the list shows the playlist
			// already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreListView(getListView());
		}
	}

	/**
	 * Restores scrolling to the previously saved position. Also plays the first track, when the activity is first started.
	 * 
	 * @param listView
	 */
	private void restoreListView(ListView listView)
	{
		if (listView != null)
		{
			// The adapter is created once; later calls, after a load or expansion, only swap the
			// playlist into it so the list keeps its state.
			if (getListAdapter() == null)
			{
				PlaylistAdapter listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio59479);

				// There was no adapter until now, so use this one.
				setListAdapter(listAdapter);
			}
			else
			{
				// Give the existing adapter the current playlist.
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Both values come from saveListPosition and default to 0, the top of the list, on
				// a first run.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Auto-play the first track on first start.
			if ((autoPlayPending) && (playlist != null) && (audioService != null))
			{
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts track 0 only when the service is stopped, or paused on a
				// different playlist; a service paused on this same playlist is left paused.
				boolean autoPlay = (audioService.isStopped() || ((audioService.isPaused()) && (!currentPlaylist)));
				if (autoPlay)
				{
					playTrackAt(0);
				}

				// Cleared whether or not playback started, so auto-play is tried at most once per
				// fresh creation; onServiceConnected applies the same flag and rule.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Starts playing the track at the given index.
	 * 
	 * @param index
	 */
	private void playTrackAt(int index)
	{
		// Recording the index first lets the playlist report the right current track to the list
		// and to saveListPosition, even if no service is bound.
		if (playlist != null)
		{
			// Save which track is selected in the playlist
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter at the same index, so adapter rows and playlist
		// indices must line up.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if ((item != null) && (audioService != null))
		{
			// The service gets this playlist before the play intent so TRACK_INDEX refers to this
			// playlist's order.
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setAutoPlay(false);
			Intent someIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			someIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", index);
			startService(someIntent);

			// Forces the next updateSeekBar to write the new now-playing text.
			trackTitleView = null;

			// When not bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(someIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
	{
		// listOffset maps a visible row to a playlist index; with an offset of 0, row 3 plays
		// track 3, and a negative result is ignored.
		int i = position + listOffset;

		if (i >= 0)
		{
			playTrackAt(i);
		}

		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Applies the repeat mode to the current playlist and saves it for future reference. If a non-empty string of text is provided then a message stating what was selected will be shown.
	 * 
	 * @param repeatMode
	 *            Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS or Playlist.RepeatMode.ONE_TRACK
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, the local playlist and the indicator, then is saved by
		// enum name under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// getRepeatMode reads this back with valueOf, which throws
				// IllegalArgumentException for an unknown name, so renaming a RepeatMode constant
				// breaks values saved earlier.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and stay silent; taps on the indicator boxes pass a message and
		// get a toast.
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Applies the shuffle mode to the current playlist and saves it for future reference. If a non-empty string of text is provided then a message stating what was selected will be shown.
	 * 
	 * @param shuffleMode
	 *            Playlist.PlaylistMode.SEQUENTIAL or Playlist.PlaylistMode.SHUFFLE
	 */
	private void setPlaylistMode(Playlist.PlaylistMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(shuffleMode);
			// Shuffling happens at once, so the list shows the new order after
			// notifyDataSetChanged below.
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist tempPlaylist = null;
		if (audioService != null)
		{
			tempPlaylist = audioService.getPlaylist();
		}
		if (tempPlaylist != null)
		{
			tempPlaylist.setPlaylistMode(shuffleMode);
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// The service's playlist is shuffled only when there is no local playlist or
				// hasSameOrder reports an order different from the freshly shuffled local one;
				// when they already match, it is left as it is.
				if ((playlist == null) || (!tempPlaylist.hasSameOrder(playlist)))
				{
					tempPlaylist.shuffle();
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

		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by name under PLAYLIST_MODE and read back with valueOf in
				// getPlaylistMode, with the same renaming rule as REPEAT_MODE.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Gets the repeat mode that was last saved to app preferences, or if nothing was saved then OFF.
	 * 
	 * @return Playlist.RepeatMode object
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// Enum valueOf never returns null, so the fallbacks below run only when
			// getSharedPreferences yields null; a missing key gives OFF.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return (repeatMode);
	}

	/**
	 * Gets the shuffle mode that was last saved to app preferences, or if nothing was saved then SEQUENTIAL.
	 * 
	 * @return Playlist.PlaylistMode object
	 */
	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.Priroro.NabilAlAwadi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// A missing key gives SEQUENTIAL; as in getRepeatMode, the playlist and service
			// fallbacks apply only without preferences.
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getPlaylistMode();
			}
			else
			{
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return (shuffleMode);
	}

	private void saveListPosition()
	{
		// The first visible row and its pixel offset restore the exact scroll: for example, row 5
		// scrolled 40 px off the top saves index 5 and top -40, and setSelectionFromTop(5, -40) in
		// restoreListView reproduces it.
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = (topView == null) ? 0 : topView.getTop();

		// Save the position of the list and which track was selected
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					// The player state and current index are stored only when a playlist exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity can
				// be killed after onPause.
				editor.commit();
			}
		}
	}

	/**
	 * Inflates the list menu and then the default menu into the same Menu; the share item is
	 * configured or removed, and the refresh item is kept only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			// Configuring the Share action
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null)
				{
					// The provider keeps its history of chosen targets in this file and uses it to
					// order share targets.
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction)
		{
			// refreshMenuItem is held so showRefreshProgress and hideRefreshProgress can swap its
			// action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A wheel requested before the menu existed, recorded in startProgressPending, is
			// shown now.
			if (startProgressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			// With no refresh item, showRefreshProgress only records the pending flag.
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select the current playlist mode (shuffle on/off)
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistMode shuffleMode = getPlaylistMode();
				int resId = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL counts as shuffle on.
				if (shuffleMode != Playlist.PlaylistMode.SEQUENTIAL)
				{
					resId = R.id.shuffle_mode_on;
				}

				// Select the current item
				item = subMenu.findItem(resId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Select the current repeat mode (off/all/repeat_one)
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int resId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The checked item reflects the saved preference, since getRepeatMode reads
				// preferences before the playlist or the service.
				switch (repeatMode)
				{
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					resId = R.id.repeat_mode_off;
					break;
				}

				// Select the current item
				item = subMenu.findItem(resId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only cases that set handled skip ThemeHelper and super; the shuffle cases leave it
		// false, so those items are then also offered to handleMenuItem and super.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				// The scroll position is saved first so restoreListView can put it back when the
				// expanded playlist arrives.
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			// The repeat items act only when a playlist exists; otherwise they fall through to
			// ThemeHelper and super.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService audioService = this.audioService;
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			if (ThemeHelper.handleMenuItem(this, item))
			{
				handled = true;
			}
			else if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}

		return (handled);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is bound, a playlist is loaded and isSamePlaylist matches the
		// service's playlist; audio broadcasts, seeking and the prev/next forwarding all depend on
		// it.
		boolean isPlayingCurrentPlaylist = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
		return (isPlayingCurrentPlaylist);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Each added item's group id names the action, and its item id carries the row position,
		// which onContextItemSelected turns back into a playlist index. For example, long-pressing
		// row 2 and picking the alarm entry gives group 3 and id 2, so with an offset of 0
		// setAsSound(2, TYPE_ALARM) runs.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int i = info.position + listOffset;

		// Rows whose index is not valid in the playlist get no menu items.
		if ((playlist != null) && (playlist.isValidIndex(i)))
		{
			AudioItem item = playlist.getItem(i);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneMenuEnabled) && (hasTelephony()))
			{
				// Ringtones are only offered on devices with telephony.
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;

		int selectedIndex = item.getItemId();
		// An item id of -1 cannot be a row position, so such items go straight to super.
		if (selectedIndex == -1)
		{
			handled = super.onContextItemSelected(item);
		}
		else
		{
			selectedIndex += listOffset;
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneMenuEnabled)
					{
						setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (notificationMenuEnabled)
					{
						setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (alarmMenuEnabled)
					{
						setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (shareMenuEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(selectedIndex);
							if (audioItem != null)
							{
								String audioItemDescription = describeTrack(audioItem);
								// When describeTrack returns an empty string, the app name is
								// shared instead.
								if (audioItemDescription.length() == 0)
								{
									String appName = ThemeHelper.getAppName(this, themeId);
									audioItemDescription = this.getString(R.string.listening_to, appName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, audioItemDescription);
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
						{
							this.startActivity(intent);
						}
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null)
						{
							audioItem.getSource().isLiveStream();
							pendingTrackInfoItem = audioItem;
							// Dialog id 3 is GETTING_TRACK_INFO_DIALOG_ID; its onPrepareDialog
							// reads pendingTrackInfoItem and starts the fetch, so the item must be
							// set before this call.
							showDialog(3);
						}
					}
					break;

				// Groups 11 and 12 both download a downloadable, non-live item; they differ only
				// in the autoplay flag, true here and false in 12, passed either to the bound
				// cache service or in the DOWNLOAD intent.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.getSource().isLiveStream()))
						{
							if (audioCacheService != null)
							{
								// The AudioCacheService is already bound, so
								// ask it directly.
								audioCacheService.download(audioItem.getUri(), false, true);
							}
							else
							{
								// Ask the cache service to download the file.
								Intent cacheIntent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.getSource().isLiveStream()))
						{
							if (audioCacheService != null)
							{
								// The AudioCacheService is already bound, so
								// ask it directly.
								audioCacheService.download(audioItem.getUri(), false, false);
							}
							else
							{
								// Ask the cache service to download the file.
								Intent cacheIntent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("com.Priroro.NabilAlAwadi.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case 13:
					// Cancel the download of the selected file.
					if ((playlist != null) && (audioCacheService != null))
					{
						// Unlike the download and delete cases, cancelling needs a bound cache
						// service; without one the choice does nothing.
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;

				case 14:
				case 15:
					// Play the selected track
					playTrackAt(selectedIndex);
					break;

				case 16:
					// Pause current track
					if ((audioService != null) && (playlist != null))
					{
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only when the selected row is the current track of
						// the playlist the service is playing.
						boolean trackIsCurrent = (playlist.isCurrentIndex(selectedIndex));
						if ((playlistIsCurrent) && (trackIsCurrent))
						{
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 17:
					// Stop current track
					if ((audioService != null) && (playlist != null))
					{
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean trackIsCurrent = (playlist.isCurrentIndex(selectedIndex));
						if ((playlistIsCurrent) && (trackIsCurrent))
						{
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 18:
					// Reset current track
					if ((audioService != null) && (playlist != null))
					{
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean trackIsCurrent = (playlist.isCurrentIndex(selectedIndex));

						boolean needListRefresh = false;
						// For the current track the service seeks to 0 and the stored progress is
						// reset; for any other track only the stored progress is reset, and only
						// while the cache service is bound. The list is redrawn only when one of
						// these happened.
						if ((playlistIsCurrent) && (trackIsCurrent))
						{
							audioService.updatePlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							needListRefresh = true;

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
							}
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
							needListRefresh = true;
						}

						if (needListRefresh)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case 19:
					// Remove cached file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else
							{
								// Let the cache service delete the file.
								Intent cacheIntent = new Intent("com.Priroro.NabilAlAwadi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.Priroro.NabilAlAwadi.extra.FROM_URI", audioItem.getUri());
								startService(cacheIntent);
							}
						}
					}
					break;

				// Unknown groups go to super, whose result becomes the return value.
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		return (handled);
	}

	/**
	 * The platform calls onCreateDialog once per id until removeDialog is called, and
	 * onPrepareDialog before every show, so contents are filled there.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case AUDIO_STATUS_DIALOG_ID:
				dialog = DialogFactory.create(this);
				break;

			case TRACK_INFO_DIALOG_ID:
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogIfc, int whichButton)
						{
							// Both OK and cancel clear showingTrackInfo, so the state saved on a
							// later rotation no longer says the dialog is showing.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogIfc)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// removeDialog discards the cached progress dialog so the next
							// showDialog builds a new one; nothing happens when no task is
							// running.
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID)
		{
			// The fields are filled from the trackInfo strings, which survive recreation through
			// the saved state.
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				View line;
				View heading;
				TextView text;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					// The title row is always visible, with a placeholder when empty; the artist,
					// album, year, shoutcast and description rows are each hidden as a heading,
					// line and text group when their value is null or empty.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						text.setText(trackInfoTitle);
					}
					else
					{
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until the new text has been laid out,
							// since scrolling at once could be clamped to the old content;
							// trackInfoScrollY is the value saved in onSaveInstanceState, or 0 on
							// a first show.
							scrollView.post(new Runnable()
							{
								@Override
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
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID)
		{
			// See if we're still waiting to get the track info for a
			// particular track.
			AudioItem item = pendingTrackInfoItem;
			// Each time the progress dialog is prepared, one fetch starts for the pending item,
			// kept in trackInfoTask so cancelling the dialog and onDestroy can stop it.
			if (item != null)
			{
				if (item.getSource().isLiveStream())
				{
					pendingTrackInfoItem = item;
					// Live streams are queried by URI through their own task and listener.
					LocalTrackInfoTask streamTask = new LocalTrackInfoTask(new Audio59479_StreamStatsLoadedListener(this, item));
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { item.getUri() });
				}
				else
				{
					// Remember which item the info was requested for, in case
					// the activity is recreated while it is being retrieved.
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new Audio59479_TrackInfoLoadedListener(this, item);

					if (item.isAsset())
					{
						// Retrieve the track info from the asset
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);

						trackInfoTask = assetTask;
						try
						{
							String fileToPlay = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if ((folder != null) && (!"".equals(folder)))
							{
								fileToPlay = folder + "/" + fileToPlay;
							}
							// openFd throws IOException when the asset is missing or stored
							// compressed; with folder "f" and URI "a.mp3" the asset path is
							// "f/a.mp3", and with no folder the URI is used alone.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileToPlay) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On failure the task state is cleared and the info runnable is posted
							// through handler, so it runs after this prepare call returns.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Audio59479_ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(listener);

						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.getUri() });
					}
				}
			}
			else
			{
				// Without a pending item, an error runnable is posted and no task is started.
				if (handler != null)
				{
					handler.post(new Audio59479_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * @return True if the device is capable of sending or receiving phone calls, or False if it is Wifi-only
	 */
	private boolean hasTelephony()
	{
		boolean telephonySupported = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only a reported PHONE_TYPE_NONE counts as no telephony; if no TelephonyManager is
		// returned, telephony is assumed.
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
		{
			telephonySupported = false;
		}
		return (telephonySupported);
	}

	/**
	 * Fires an intent to set the sound indicated by position and ringtoneType.
	 * 
	 * @param position
	 *            Index of the selected track in the playlist
	 * @param ringtoneType
	 *            Can be RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Sounds are set only with external storage mounted; any other state gives the no-storage
		// toast naming the sound type.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					if (audioItem.getSource().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// A ringtone cannot be set without telephony, while notification and alarm
						// sounds still can.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist's asset folder and
						// the sound type; its RINGTONE_SET or ERROR broadcasts go to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Priroro.NabilAlAwadi.SetRingtoneService.AUDIO_ITEM", audioItem);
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
		else
		{
			// No external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the localized name for the type of sound addressed by ringtoneType.
	 * 
	 * @param ringtoneType
	 *            Can be RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
	 * @return The name of the sound type, e.g. "ringtone". Throws an IllegalArgumentException if the type isn't supported.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int id;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				// Every caller in this class passes one of the three constants above, from the
				// ringtone, notification and alarm context entries.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return (getString(id));
	}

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
	 * Builds an intent for sharing what the user is listening to now, or if nothing is playing, the current track of the playlist.
	 * 
	 * @return An ACTION_SEND intent of MediaType text/plain, with Extra text that describes what the user is listening to.
	 */
	private Intent buildShareIntent()
	{
		String shareIntro = "";

		// The text comes from the service's track first, then the playlist's current item, then
		// the app name. With the service on "Song A" and a shareable URI u, the text is
		// listening_to("Song A") followed by a space and u.
		if ((audioService != null) && (audioService.hasTrack()))
		{
			// Mention what the user is listening to.
			String nowPlayingText = audioService.getNowPlayingText();
			// The service's no_track text is not shared as a title.
			if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !(nowPlayingText.equals(getString(R.string.no_track))))
			{
				shareIntro = getString(R.string.listening_to, nowPlayingText);
			}

			// Append the URI for the current playing item
			AudioItem playingItem = audioService.getCurrentItem();
			if ((playingItem != null) && (playingItem.isUriShareable()))
			{
				if (shareIntro.length() > 0)
				{
					shareIntro = shareIntro + " ";
				}
				shareIntro = shareIntro + playingItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			// Not listening to anything, but since we have a current item,
			// share that
			AudioItem audioItem = playlist.getCurrentItem();
			// describeTrack already wraps the text in listening_to, so nothing more is added here.
			shareIntro = describeTrack(audioItem);
		}

		// Reached when nothing is playing and there is no current item, or the now-playing text
		// was unusable and the URI not shareable.
		if (shareIntro.length() == 0)
		{
			// Nothing to share, so state the app name
			String appName = ThemeHelper.getAppName(this, themeId);
			shareIntro = this.getString(R.string.listening_to, appName);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareIntro);
		return (intent);
	}

	/**
	 * Builds a descriptive string for the given audio item to be used by the share intent.
	 * 
	 * @param audioItem
	 *            The item to describe
	 * @return The item's title with its artist, description and year in parentheses, optionally followed by its URI.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String audioItemDescription = "";
		if (audioItem != null)
		{
			audioItemDescription = audioItem.getTitle();
			// With a title, details go in parentheses in the order artist, description, year:
			// title "T" with artist "A" and year "Y" gives "T (A, Y)", description "D" alone gives
			// "T (D)", and no details gives just "T".
			if ((audioItemDescription != null) && (audioItemDescription.length() > 0))
			{
				String artist = audioItem.getArtist();
				String description = audioItem.getDescription();
				String year = audioItem.getYear();

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasDescription = ((description != null) && (description.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if ((hasArtist) || (hasDescription) || (hasYear))
				{
					audioItemDescription += " (";

					if (hasArtist)
					{
						audioItemDescription += artist;

						if (hasDescription)
						{
							audioItemDescription += ", " + description;
						}
						if (hasYear)
						{
							audioItemDescription += ", " + year;
						}
					}
					else if (hasDescription)
					{
						audioItemDescription += description;

						if (hasYear)
						{
							audioItemDescription += ", " + year;
						}
					}
					else if (hasYear)
					{
						audioItemDescription += year;
					}

					audioItemDescription += ")";
				}

				// A shareable URI is appended after a space, only on the titled path.
				if (audioItem.isUriShareable())
				{
					if (audioItemDescription.length() > 0)
					{
						audioItemDescription = audioItemDescription + " ";
					}
					audioItemDescription += audioItem.getUri();
				}
			}
			else
			{
				// Without a title, the URI alone is used, or an empty string when the URI is null
				// or empty.
				audioItemDescription = audioItem.getUri();
				if ((audioItemDescription == null) || (audioItemDescription.length() <= 0))
				{
					audioItemDescription = "";
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when the description is
		// empty.
		return (getString(R.string.listening_to, audioItemDescription));
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands the playlist to the service and starts its current index, or 0 when there
			// is no playlist; without a bound service the tap does nothing.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent someIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					someIntent.putExtra("com.Priroro.NabilAlAwadi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					someIntent.putExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					startService(someIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent someIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(someIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent someIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(someIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next go to it as rewind and skip;
				// otherwise only the playlist's own cursor moves and the list is redrawn to
				// highlight it, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent someIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(someIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					// Refresh the list to highlight the current track
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent someIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(someIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Refresh the list to highlight the current track
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE, starting from the saved
				// mode.
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					// Turn shuffle on
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Turn shuffle off
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
				// naming each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						// Repeat the current song
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						// Repeat all songs
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						// Repeat off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Shows an indeterminate progress wheel in the action bar, if available. If the action bar is not yet drawn, then the wheel is shown when onCreateOptionsMenu() runs.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		}
		else
		{
			// Without the menu item the request is remembered and replayed by onCreateOptionsMenu.
			startProgressPending = true;
		}
	}

	/**
	 * Hides the indeterminate progress wheel in the action bar, if it is currently shown.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// Clearing the flag also cancels a wheel still waiting for the menu.
		startProgressPending = false;
	}

	/**
	 * Updates the seek bar, times and title from the audio service.
	 */
	private void updateSeekBar()
	{
		// The seek bar is looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist; otherwise it is
			// disabled and the play and pause buttons are left as they are.
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Max and progress both come from the service, so they share units; a value of
					// -1 from getPosition or getDuration means unknown and shows 0:00.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// While playing, progressRunnable is scheduled on the bar one second ahead and
					// keeps rescheduling itself.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is set on each call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// fromUser excludes changes made by code, such as progressRunnable's
						// updates, so only drags reach seekTo; a drag while another playlist plays
						// only moves the time label.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// audioService is non-null here because of the check above.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist if it is not older than the given age.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent someIntent = new Intent("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.action.LOAD", null, this, Audio59479_PlaylistManager.class);
		someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59479_playlist.json");
		// maxAge is in milliseconds, 86,400,000 for one day or 0 from onCreate;
		// PLAYLIST_NOT_LOADED in reply starts a new expansion.
		someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(someIntent);
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		Intent someIntent = new Intent("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.action.SAVE", null, this, Audio59479_PlaylistManager.class);
		someIntent.putExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.FILENAME", "Audio59479_playlist.json");
		// The intent carries only the file name, so the playlist is parked with the manager
		// through this static setter before the service starts.
		Audio59479_PlaylistManager.setCurrentPlaylist(playlist);
		startService(someIntent);
	}

	/**
	 * Shows the pause button while this playlist is playing, otherwise the play button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while this playlist is playing; for example, while the
		// service plays another playlist, the play button stays visible even though something is
		// playing.
		boolean showPause = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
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
			if (showPause)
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
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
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
	 * Modes without their own case show the repeat-off icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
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

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// A single Toast is reused, so quick successive taps replace its text instead of
			// queueing one toast per tap.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the last title for onSaveInstanceState and for the no_track comparisons
		// in AudioServiceReceiver.
		this.statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track of the service's playlist selected.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Both callers pass the playlist field itself, so newPlaylist and playlist are the same
		// object here. When the service already holds a playlist, the new one takes over the
		// service's current track and playback state before being handed over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playlist with different tracks is kept, and the new playlist is
					// not handed to the service at all.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service reports as current; otherwise that item is looked up in the new
					// playlist with indexOf and, if that gives -1, with indexOfUri. For example, a
					// service on index 4 whose item there matches selects index 4 in the new
					// playlist.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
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

					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the two playlists were equal.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Without a service playlist, the new one is handed over with no index or state
			// adjustment.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * @return True if the cached file for the given URI exists.
	 */
	private boolean isCachedFileAvailable(String fromUri)
	{
		// False when the cache service is unbound or the URI is null or empty; otherwise true only
		// if the file at the cache path exists.
		return ((audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0) && new File(audioCacheService.getPath(fromUri)).exists());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Audio59479 host;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Audio59479 activity = host;
		}
	}

	/**
	 * Receives the playlist manager's results; a loaded or expanded playlist is taken from the
	 * manager's static holder and replaces the current one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service is bound
				// and has either no playlist or one with the same tracks as the old playlist.
				boolean currentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				// Keep the repeat and shuffle modes saved in SharedPreferences.
				Playlist.RepeatMode serializedRepeatMode = getRepeatMode();
				// Modes are read from preferences first, so values stored in the loaded file give
				// way to the user's saved choices.
				Playlist.PlaylistMode serializedShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio59479_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.setRepeatMode(serializedRepeatMode);
					playlist.setPlaylistMode(serializedShuffleMode);

					// Apply this playlist to the service
					syncPlaylistWithService(playlist);

					// restoreListView swaps the new playlist into the adapter, restores the scroll
					// and may auto-play.
					restoreListView(getListView());

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// Hands the playlist over again when the service was on the old one, even if
					// syncPlaylistWithService kept the service's own.
					if (currentPlaylist)
					{
						// The service plays this playlist, so give it the
						// loaded one.
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}

					updateSeekBar();
					// A paused service starts the blinking time again.
					if ((audioService != null) && (isPlayingCurrentPlaylist()))
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so expand it again.
				expandPlaylist();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case but without savePlaylist, since expandPlaylist
				// already asked the manager to save after expanding.
				boolean currentPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode serializedRepeatMode = getRepeatMode();
				Playlist.PlaylistMode serializedShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio59479_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.setRepeatMode(serializedRepeatMode);
					playlist.setPlaylistMode(serializedShuffleMode);

					syncPlaylistWithService(playlist);

					restoreListView(getListView());

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}
				}

				// The wheel is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Priroro.NabilAlAwadi.Audio59479.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.Priroro.NabilAlAwadi.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// STATUS must be a PlaylistStatus name, since valueOf throws on any other;
					// only ERROR_EXPANDING changes the screen, by hiding the wheel.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this playlist, so events for
			// another playlist never change these controls.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.Priroro.NabilAlAwadi.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.STATE");
					intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState name; valueOf throws on an unknown
					// or missing value.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							// The blinker may have left the time INVISIBLE, so stopping it also
							// makes the time visible again.
							if ((blinker != null) && (timeCurrentView != null))
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The title is blanked unless it already reads no_track.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitle("");
							}
							break;

						case Playing:
							// updateSeekBar refreshes the duration and restarts the one-second
							// progress updates.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((blinker != null) && (timeCurrentView != null))
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							// Pausing shows the play button and starts blinking the time.
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;

						// Preparing shows the new title and the pause button and resets the bar
						// and time to 0:00.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinker != null) && (timeCurrentView != null))
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						default:
							break;
					}

					// The list is redrawn after every state change so rows reflect the new
					// playback state.
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are dropped until updateSeekBar has found the bar.
					if (seekBar != null)
					{
						int progress = intent.getIntExtra("com.Priroro.NabilAlAwadi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty or missing text shows no_track; a non-empty text is blanked while
					// the service is stopped unless the title already reads no_track.
					String str = getString(R.string.no_track);
					String nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
					{
						str = nowPlayingText;

						// While stopped, blank the title unless it already
						// says there is no track.
						if (audioService != null)
						{
							if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								str = "";
							}
						}
					}
					setTrackTitle(str);
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.Priroro.NabilAlAwadi.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a missing message leaves it unchanged.
					String nowPlayingText = intent.getStringExtra("com.Priroro.NabilAlAwadi.extra.ERROR_MESSAGE");
					if (nowPlayingText != null)
					{
						setTrackTitle(nowPlayingText);
					}
				}
			}
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once connected, the cache service is told which cache file to use before anything
			// reads from it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;

			// Select the cache file.
			audioCacheService.selectFile("Audio59479_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clears the bound flag and the pending cache task; the audioCacheService reference
			// itself is kept.
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Sets audioService, refreshes the controls, then reconciles the two playlists and may
			// auto-play.
			audioService = (AudioService) ((ServiceBinder) binder).getService();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist tempPlaylist = audioService.getPlaylist();
				// A non-empty service playlist with the same tracks is adopted as this screen's
				// playlist, so its current index and order win; an empty or missing one is
				// replaced with ours; a non-empty one with different tracks is left alone.
				if ((tempPlaylist != null) && (tempPlaylist.size() != 0))
				{
					// The service already has a playlist; adopt it if it has
					// the same tracks.
					if (playlist.isSamePlaylist(tempPlaylist))
					{
						playlist = tempPlaylist;
						audioService.updatePlaylist();

						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(tempPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					audioService.setAutoPlay(false);
				}

				if ((autoPlayPending))
				{
					boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Same auto-play rule as restoreListView; whichever of the two first sees both
					// a playlist and the service uses up autoPlayPending.
					if (audioService.isStopped() || ((audioService.isPaused()) && (!currentPlaylist)))
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	// Blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the time label between visible and invisible, with blinkVisible holding
		// the next state; BlinkTimer sets the pace.
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * One progress tick copies the service position to the bar and time label, then reschedules
	 * itself one second later while the service keeps playing; the chain ends once playback stops
	 * or onStop clears seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Check with the service again in one second
						seekBar.postDelayed(Audio59479.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop; guards against binding twice.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	private Playlist playlist;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True only on a fresh creation, until the first auto-play attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * List state waiting for onResume, which applies and clears it.
	 */
	private Parcelable savedListState;
	private TextView trackTitleView;

	// Things in the Options Menu:
	private MenuItem refreshMenuItem;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheTask pendingCacheTask;
	/**
	 * These flags gate the matching context menu entries and are checked again when an entry is
	 * chosen.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Keeps or removes the action bar share item in onCreateOptionsMenu.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Decides whether the playlist manager is used at all; set in onCreate and restored on
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the wheel was requested before the refresh item existed.
	 */
	private boolean startProgressPending;
	private boolean retainingInstance;
	/**
	 * The running track info fetch, cancelled when its dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * onContextItemSelected shows this dialog by the literal 3, which must stay equal to this
	 * value.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	private static final int AUDIO_STATUS_DIALOG_ID = 0;
	/**
	 * The item whose info is being fetched; saved under "GettingTrackInfo" so a recreated activity
	 * can fetch it again.
	 */
	AudioItem pendingTrackInfoItem;
	private CacheSyncTask cacheSyncTask;

	// Track info dialog state
	boolean showingTrackInfo;
	/**
	 * The track info dialog's content view, created in onCreateDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved and restored across recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The last title shown, saved across recreation.
	 */
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private ImageView backgroundImage;

	/**
	 * Static, so shared by every instance of this activity.
	 */
	private static ThemeHelper.ActionBarHelper themeTracker = new ThemeHelper.ActionBarHelper();
	/**
	 * -1 means the theme has not been read yet.
	 */
	int themeId = -1;

	// Offset added to list positions to get playlist indices
	private int listOffset;

	// A reference to the Toast that we show for various reasons:
	private Toast toast = null;

	// The default play mode
	private PlayerType playerType = PlayerType.STREAM;

}
