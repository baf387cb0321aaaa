/*
 * Receives the result of a track-info lookup for one AudioItem on behalf of Audio60044. It closes
 * dialog 3, clears the owner's task and pending item, and fills the owner's track-info fields. The
 * title and description come from the item, and artist, album and year come from the result. It
 * then marks the info as showing, with scroll reset to the top, and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio60044_TrackInfoLoadedListener implements TrackInfoCallback {

    final Audio60044 owner;
    final AudioItem item;

    Audio60044_TrackInfoLoadedListener(Audio60044 audio60044, AudioItem audioitem)
    {
        owner = audio60044;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with blank artist, album and year, so values from
        // an earlier track are overwritten.
        if(trackinfo != null)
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
        owner.trackInfoDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfo = null;
        owner.showDialog(2);
    }
}
