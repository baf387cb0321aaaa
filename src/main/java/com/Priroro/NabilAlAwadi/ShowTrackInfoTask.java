package com.Priroro.NabilAlAwadi;

/** 
 * Shows the track info dialog with only the item's title and path.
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
        activity.finishTrackInfoTask();
        // prepareTrackInfoDialog runs here before the fields are set, while the other handlers
        // call it after updateTrackInfo.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.getTitle();
        // Only the title and path are known here. The other fields are cleared so nothing from an
        // earlier item remains.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = item.getPath();
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        // 2: track info dialog
        activity.showDialog(2);
    }
}
