/*
 * Fills the owner's track-info fields from a loaded TrackInfo and opens dialog 2 after removing
 * dialog 3. The title and description always come from the item, and the stats text is always
 * blank.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59695_TrackInfoLoadedListener implements TrackInfoCallback
{
    final Audio59695 owner;
    final AudioItem track;

    Audio59695_TrackInfoLoadedListener(Audio59695 audio59695, AudioItem audiofile)
    {
        owner = audio59695;
        track = audiofile;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = track.getTitle();
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.getArtist();
            owner.trackInfoAlbum = trackinfo.getAlbum();
            owner.trackInfoYear = trackinfo.getYear();
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackPath = track.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
