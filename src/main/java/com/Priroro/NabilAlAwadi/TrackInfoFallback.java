package com.Priroro.NabilAlAwadi;

/**
 * Shows the dialog with only title and duration when no track info is available.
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
        Audio76415.resetTrackInfo(owner);
        // State is saved before the fields are set, so what is stored is the reset state, not this
        // title and duration.
        Audio76415.saveTrackInfoState(owner);

        owner.trackTitle = item.getTitle();
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDuration = item.getDuration();

        Audio76415.updateTrackDisplay(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
