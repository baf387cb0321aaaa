package com.Priroro.NabilAlAwadi;

/**
 * Shows the dialog with only title and description when no track info is available.
 */
final class TrackInfoFallback implements Runnable {
    final Audio76415 owner;
    final AudioItem item;
    TrackInfoFallback(Audio76415 owner, AudioItem item) {
         this.owner = owner;
         this.item = item;
    }

    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The pending item is cleared before the fields are set.
        owner.pendingTrackInfoItem = null;

        owner.trackTitle = item.getTitle();
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.getDescription();

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
