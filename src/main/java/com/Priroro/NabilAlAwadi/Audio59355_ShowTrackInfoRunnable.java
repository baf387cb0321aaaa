package com.Priroro.NabilAlAwadi;

// Replace the loading track info dialog with a track info dialog showing only the item's own data.
final class Audio59355_ShowTrackInfoRunnable implements Runnable {
    final Audio59355 owner;
    final AudioItem item;

    Audio59355_ShowTrackInfoRunnable(final Audio59355 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The loading dialog 3 is closed before the track info dialog 2 is opened.
        owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, unlike the other callbacks.
        this.owner.trackInfoItem = null;
        owner.trackTitle = this.item.getTitle();
        // Every detail field is reset so nothing from the previously shown track remains.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.getDescription();
        // The scroll offset is reset so the new text opens at the top.
        this.owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Every field is set before the dialog opens.
        owner.showDialog(2);
    }
}
