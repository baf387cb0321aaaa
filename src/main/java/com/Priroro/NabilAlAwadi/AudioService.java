package com.Priroro.NabilAlAwadi;

import java.io.IOException;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Plays the current item of the playlist handed over by a screen: an asset under the playlist's
 * folder, a file or a URL. Screens bind it for its state and send it play, pause, stop, skip and
 * rewind intents; it reports back through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState
    {
        Focused, NotFocused
    }

    /**
     * Prefix of every action, extra and broadcast name here; the screens must use the same
     * strings.
     */
    private static final String PREFIX = "com.Priroro.NabilAlAwadi.";
    private static final String CHANNEL_ID = "playback";
    /**
     * The shown id is this plus getPlayMode(), so a subclass with another play mode keeps a
     * separate notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Changed only through setPlaybackState, which also updates the playlist and broadcasts the
     * change.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    // Made for each item played, null until the first one and after a stop.
    AudioPlayer player;
    FocusState focusState = FocusState.NotFocused;
    AudioFocusHelper focusHelper;
    // Cleared by a pause the user asks for; a pause made for a passing loss of audio focus ends
    // when the focus comes back.
    boolean resumeOnFocusGain;

    private Playlist playlist;
    // The item loaded into the player, which the screens compare with their playlist's items.
    private AudioItem currentItem = AudioItem.empty();
    private boolean autoPlay;
    private String notificationText = "";
    private boolean notificationShown;

    // Every prepared player comes here: a subclass may replace onPrepared, and a player that
    // then counts as Playing is started in any case.
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        public void onPrepared(MediaPlayer mp)
        {
            ((AudioPlayer) mp).prepared = true;
            // Marked prepared first, so getPosition and getDuration already return real values
            // while onPrepared runs showPlaying.
            AudioService.this.onPrepared(mp);
            // onPrepared sets Playing unless a pause came in while preparing, so only an unpaused
            // track starts here. The isPlaying check keeps a player that already started from
            // being started twice.
            if (playbackState == PlaybackState.Playing && !mp.isPlaying())
                mp.start();
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
        // Notification channels exist only from API 26; buildNotification uses the plain builder
        // below that.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId)
    {
        // A restarted service can be handed a null intent, and in that case no action is taken.
        if (startIntent != null)
        {
            String action = startIntent.getAction();
            // The constant's equals is called, so a null action matches nothing and is ignored.
            if ((PREFIX + "audio.action.PLAY").equals(action))
                play(startIntent);
            else if ((PREFIX + "audio.action.PAUSE").equals(action))
                pause(true);
            else if ((PREFIX + "audio.action.SKIP").equals(action))
                skip();
            else if ((PREFIX + "audio.action.STOP").equals(action))
                stop();
            else if ((PREFIX + "audio.action.REWIND").equals(action))
                rewind();
            else if ((PREFIX + "audio.action.URL").equals(action))
                playUrl(startIntent);
            else if ((PREFIX + "audio.action.PAUSE_IF_PLAYING").equals(action))
                pauseIfPlaying();
            else if ((PREFIX + "audio.action.PLAY_IF_PAUSED").equals(action))
                playIfPaused(startIntent);
        }
        // 2 is START_NOT_STICKY: a killed service is not recreated with a null intent.
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Screens bind with the START or the PLAY action; both get the service itself.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy()
    {
        // Releasing the player also lets go of the wake lock it took through setWakeMode.
        releasePlayer();
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction()
    {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction()
    {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * @return the player type sent with STATE_CHANGED; the screens' audio service is type 0
     */
    int getPlayMode()
    {
        return 0;
    }

    /**
     * Nothing in this service reads it; subclasses give their own.
     */
    int getPauseMode()
    {
        return 0;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Holds the playlist; what is playing goes on, screens hand over new playlist objects while
     * the service plays.
     */
    public void setPlaylist(Playlist p)
    {
        playlist = p;
    }

    /**
     * Takes up the held playlist without touching the player: the playlist gets the service's
     * state, and with auto-play on a stopped service starts its current item.
     */
    public void updatePlaylist()
    {
        if (playlist != null)
            playlist.setPlaybackState(playbackState);
        // play(null) takes the playlist's current item, and the first one when no index is set.
        if (autoPlay && playbackState == PlaybackState.Stopped)
            play(null);
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState()
    {
        return playbackState;
    }

    public String getNowPlayingText()
    {
        String text = getCurrentTitle();
        // An empty title falls back to the uri, and an empty uri falls back to the no_track text.
        return (text == null || text.length() == 0) ? getString(R.string.no_track) : text;
    }

    String getCurrentTitle()
    {
        String title = currentItem.getTitle();
        return (title == null || title.length() == 0) ? currentItem.getUri() : title;
    }

    public boolean hasTrack()
    {
        // Preparing does not count as having a track.
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * @return position in milliseconds, -1 while no track is prepared
     */
    public int getPosition()
    {
        return (player != null && player.prepared) ? player.getCurrentPosition() : -1;
    }

    /**
     * @return duration in milliseconds, -1 while no track is prepared or for a live stream
     */
    public int getDuration()
    {
        return (player != null && player.prepared) ? player.getDuration() : -1;
    }

    /**
     * @return whether the loaded item plays from a network URL
     */
    public boolean isStreaming()
    {
        String uri = currentItem.getUri();
        return !currentItem.isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        return (playlist != null) ? playlist.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Sets the repeat mode of the held playlist, which the service follows when a track completes.
     */
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.setRepeatMode(mode);
    }

    public void seekTo(int ms)
    {
        // Dropped silently while preparing or for a track with no length, and then no position is
        // broadcast.
        if (player != null && player.supports(AudioPlayer.Operation.SEEK_TO))
        {
            player.seekTo(ms);
            // Broadcasts the requested position, not the one the player reaches after the seek.
            broadcastPosition(ms);
        }
    }

    /**
     * Plays the playlist's current item, or the one at the intent's TRACK_INDEX. The loaded item
     * resumes when paused and goes on when already playing.
     */
    void play(Intent playIntent)
    {
        // A refused focus request does not stop playback.
        updateFocus();
        // Any play request cancels a pending resume on focus gain.
        resumeOnFocusGain = false;
        if (playlist == null)
        {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // A missing extra gives -1, and like any negative index it keeps the playlist's current
        // index.
        int index = (playIntent != null) ? playIntent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1) : -1;
        if (index >= 0)
            playlist.setCurrentIndex(index);
        // With no current index (-1), play starts at item 0.
        if (playlist.getCurrentIndex() < 0)
            playlist.setCurrentIndex(0);
        AudioItem target = playlist.getCurrentItem();
        if (target == null)
        {
            fail(getString(R.string.no_track));
            return;
        }
        // The same location while Playing or Preparing does nothing, and while Paused it resumes.
        // When Stopped, the item is always loaded again.
        if (playbackState != PlaybackState.Stopped && target.isSameAs(currentItem))
        {
            if (playbackState == PlaybackState.Paused)
                resume();
            return;
        }
        load(target);
    }

    /**
     * Plays the intent's data URI on its own, outside any playlist.
     */
    void playUrl(Intent urlIntent)
    {
        String url = urlIntent.getDataString();
        updateFocus();
        resumeOnFocusGain = false;
        // With no playlist, a completion stops instead of advancing, and the notification opens no
        // screen.
        playlist = null;
        load(new AudioItem(url, url, "", TrackType.DOWNLOADABLE, "", "", ""));
    }

    void playIfPaused(Intent playIntent)
    {
        if (playbackState == PlaybackState.Paused)
            play(playIntent);
    }

    /**
     * @param keepPaused true when only a play request ends the pause (the user's pause); false
     *     when audio focus coming back resumes it
     */
    void pause(boolean keepPaused)
    {
        // A second pause, or a pause while stopped, does nothing.
        if (playbackState != PlaybackState.Playing && playbackState != PlaybackState.Preparing)
            return;
        // A track still preparing stays paused once prepared.
        if (playbackState == PlaybackState.Playing)
            player.pause();
        resumeOnFocusGain = !keepPaused;
        setPlaybackState(PlaybackState.Paused);
        // Leaves the foreground but keeps the notification, which the next line rewrites.
        stopForeground(false);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        onPlaybackPaused();
    }

    void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void stop()
    {
        // The player is gone before Stopped is broadcast, so listeners never see Stopped with a
        // live player.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        hideNotification();
        focusHelper.abandonFocus();
        focusState = FocusState.NotFocused;
        onPlaybackStopped();
        // currentItem is not cleared, so the text still names the last item loaded.
        broadcastNowPlayingText();
        // Bound screens keep it alive; it ends when the last one unbinds.
        stopSelf();
    }

    void skip()
    {
        // When next refuses, playback goes on unchanged.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            play(null);
    }

    void rewind()
    {
        // An empty playlist is left alone. Afterwards play(null) loads only a changed item; an
        // unchanged one resumes only if paused.
        if (playlist != null && playlist.size() > 0)
        {
            playlist.previous();
            play(null);
        }
    }

    /**
     * Requests audio focus unless it is held already; if refused, focusState stays as it was.
     */
    void updateFocus()
    {
        // focusHelper is null until onCreate has run.
        if (focusState != FocusState.Focused && focusHelper != null &&
                focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
        // Screens copy the service state into their playlists for the list rows.
        if (playlist != null)
            playlist.setPlaybackState(state);
        // Sent on every call, even when the state is unchanged.
        Intent broadcast = newBroadcast("broadcast.STATE_CHANGED");
        broadcast.putExtra(PREFIX + "extra.STATE", state.name());
        broadcast.putExtra(PREFIX + "extra.PLAYER_TYPE", getPlayMode());
        sendBroadcast(broadcast);
    }

    void updateNotification(String text)
    {
        notificationText = text;
        // Before showNotification the text is only stored; the next build picks it up.
        if (notificationShown)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID + getPlayMode(),
                    buildNotification());
    }

    /**
     * Shows the notification and keeps the service in the foreground, so playback goes on after
     * the screens are gone.
     */
    void showNotification()
    {
        // Uses the same id as updateNotification, so both work on one notification.
        startForeground(NOTIFICATION_ID + getPlayMode(), buildNotification());
        notificationShown = true;
    }

    private void hideNotification()
    {
        stopForeground(true);
        notificationShown = false;
    }

    private Notification buildNotification()
    {
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26) ?
                new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        // The notification opens the screen whose playlist is playing.
        if (playlist != null && playlist.getName() != null && playlist.getName().length() > 0)
        {
            // The playlist name is used as an activity class name in this app's package.
            Intent intent = new Intent().setClassName(this, playlist.getName());
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and points it at the
            // latest screen. Android 12 and later require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public void onPrepared(MediaPlayer mp)
    {
        // A pause asked for while preparing leaves the prepared track paused.
        if (playbackState != PlaybackState.Paused)
            showPlaying();
    }

    public void onCompletion(MediaPlayer mp)
    {
        // The hook runs before the next item is loaded or the service stops.
        onPlaybackCompleted();
        // The playlist's repeat mode decides: the same item again, the next one, or the end.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC) && playlist.getCurrentItem() != null)
            load(playlist.getCurrentItem());
        else
            stop();
    }

    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // fail releases the player and broadcasts ERROR with the title of the item that failed.
        fail(getString(R.string.error_cannot_play, getCurrentTitle()));
        // Handled: no completion follows.
        return true;
    }

    /**
     * Hooks for subclasses; the base does nothing on them.
     */
    protected void onStatusChanged(String status)
    {
    }

    protected void onProgressChanged(String status, long now)
    {
    }

    protected void onPlaybackStopped()
    {
    }

    protected void onPlaybackPaused()
    {
    }

    protected void onPlaybackReset()
    {
    }

    protected void onPlaybackCompleted()
    {
    }

    private void resume()
    {
        if (player != null && player.prepared)
        {
            showPlaying();
            player.start();
        }
        else
        {
            // Still preparing: it starts once prepared.
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    private void showPlaying()
    {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
        broadcastPosition(getPosition());
    }

    /**
     * Loads the item into a new player and prepares it; an asset is opened under the playlist's
     * folder, anything else is handed to the player as a path or URL.
     */
    private void load(AudioItem item)
    {
        // A player is never reused: each item gets a new one, and the old one is released first.
        releasePlayer();
        onPlaybackReset();
        // Set before opening, so an error message names the new item.
        currentItem = item;
        player = new AudioPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Keeps the CPU awake during playback; this requires the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try
        {
            if (item.isAsset())
            {
                String folder = (playlist != null) ? playlist.getFolder() : null;
                // Folder "lessons" and uri "a.mp3" give "lessons/a.mp3"; an empty or missing
                // folder gives "a.mp3".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.getUri() : item.getUri();
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own copy of the descriptor, so it can be closed once
                // setDataSource returns.
                fd.close();
            }
            else
            {
                player.setDataSource(item.getUri());
            }
            // Returns at once; preparedListener starts the track later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            fail(getString(R.string.error_cannot_play, getCurrentTitle()));
            return;
        }
        // The item is set first: screens read the now-playing text on Preparing.
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void fail(String message)
    {
        releasePlayer();
        // Unlike stop, fail keeps audio focus and does not call stopSelf.
        setPlaybackState(PlaybackState.Stopped);
        hideNotification();
        Intent broadcast = newBroadcast("broadcast.ERROR");
        broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }

    private void broadcastPosition(int ms)
    {
        Intent broadcast = newBroadcast("broadcast.POSITION_CHANGED");
        broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
        sendBroadcast(broadcast);
    }

    private void broadcastNowPlayingText()
    {
        Intent broadcast = newBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String name)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
