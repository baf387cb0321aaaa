/*
 * Opens dialog 2 for an item using only its title and description, with every other detail blank.
 * Before that it drops dialog 3, the running task and the pending item.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59696_ShowTrackInfoRunnable implements Runnable {
    
    final Audio59696 owner;
    final AudioItem audioItem;

    Audio59696_ShowTrackInfoRunnable(Audio59696 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = audioItem.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
