package com.Priroro.NabilAlAwadi;

/** 
 * Shows the TrackInfo of an item in the track info dialog. 
 */
final class TrackInfoHandler implements TrackInfoCallback {
    
    final Audio59698 activity;
    final AudioItem item;
    
    TrackInfoHandler(Audio59698 anActivity, AudioItem anItem) {
        activity = anActivity;
        item = anItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3: progress dialog
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The title and description always come from the item, even when trackInfo is null.
        activity.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            // Null track info clears these fields, so values from the previous item do not show.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Only stream stats fill this field, so it is cleared for ordinary tracks.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        // 2: track info dialog
        activity.showDialog(2);
    }
    
}
