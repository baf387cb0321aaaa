/*
 * Receives the result of a track-info lookup for one item and copies it into the activity's
 * display fields, then swaps progress dialog 3 for info dialog 2. A null result blanks artist,
 * album and year instead of failing. Title and description always come from the item itself. The
 * shoutcast text and scroll offset are reset so a previous track's values do not carry over.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59481_TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio59481 outer;
    final AudioItem item;

    Audio59481_TrackInfoLoadedListener(Audio59481 audio59481, AudioItem audioitem)
    {
        outer = audio59481;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.getTitle();
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.getArtist();
            outer.trackInfoAlbum = trackInfo.getAlbum();
            outer.trackInfoYear = trackInfo.getYear();
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.getDescription();
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
