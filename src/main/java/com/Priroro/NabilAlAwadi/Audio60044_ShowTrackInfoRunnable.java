/*
 * Shows dialog 2 for one item using only its title and description, after removing dialog 3 and
 * dropping the owner's task reference. Artist, album, year and the statistics text are set empty,
 * and the scroll offset is reset to 0 before the dialog opens.
 */
package com.Priroro.NabilAlAwadi;

final class Audio60044_ShowTrackInfoRunnable implements Runnable {

    final Audio60044 owner;
    final AudioItem item;

    Audio60044_ShowTrackInfoRunnable(Audio60044 audio60044, AudioItem audioitem)
    {
        owner = audio60044;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, unlike in the callbacks.
        owner.pendingTrackInfo = null;
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
