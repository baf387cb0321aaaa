/*
 * Shows the info dialog for an item at once with its title and description, blanking every other
 * field after closing dialog 3.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59481_ShowTrackInfoRunnable implements Runnable {
    final Audio59481 outer;
    final AudioItem item;

    Audio59481_ShowTrackInfoRunnable(Audio59481 audio59481, AudioItem audioitem)
    {
        outer = audio59481;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // The pending item is cleared before the fields are set here, while the loaded listeners
        // clear it just before showDialog.
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.getTitle();
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.getDescription();
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
