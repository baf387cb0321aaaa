package com.Priroro.NabilAlAwadi;

/**
 * Holds the owner and the track; run() closes dialog 3 before opening dialog 2, so the two never
 * show together.
 */
final class Audio59695_ShowTrackInfoRunnable implements Runnable
{
    final Audio59695 owner;
    final AudioItem track;

    Audio59695_ShowTrackInfoRunnable(Audio59695 audio59695, AudioItem audiofile)
    {
        owner = audio59695;
        track = audiofile;
    }

    @Override
    public final void run()
    {
        // This is the fallback when no details are available: only the title and the description
        // are filled in.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = track.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackPath = track.getDescription();
        owner.trackInfoScrollY = 0;
        // Set before dialog 2 is shown, so the flag is already true when it opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
