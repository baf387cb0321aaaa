package com.Priroro.NabilAlAwadi;

/** 
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoTask implements Runnable {
    
    final Audio59698 activity;
    final AudioItem item;
    
    ShowTrackInfoTask(Audio59698 anActivity, AudioItem anItem) {
        activity = anActivity;
        item = anItem;
    }
    
    @Override
    public final void run() {
        // 3: progress dialog
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The pending item is cleared here before the fields are set, while the other handlers
        // clear it after the scroll offset is reset.
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        // Only the title and description are known here. The other fields are cleared so nothing
        // from an earlier item remains.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // 2: track info dialog
        activity.showDialog(2);
    }
}
