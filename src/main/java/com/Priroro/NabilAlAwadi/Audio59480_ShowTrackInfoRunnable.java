/*
 * Opens the info dialog for an item straight away, using only its title and description. Dialog 3
 * and the task reference are dropped first, and every other field is blanked before dialog 2 is
 * shown.
 */
package com.Priroro.NabilAlAwadi;

final class Audio59480_ShowTrackInfoRunnable implements Runnable {
    final Audio59480 audio;
    final AudioItem item;

    Audio59480_ShowTrackInfoRunnable(Audio59480 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set, unlike the other callbacks.
        audio.gettingTrackInfoItem = null;

        audio.trackInfoTitle = item.getTitle();
        // Blanking these keeps values from an earlier track out of this dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.getDescription();

        // Scroll offset goes back to 0 for the new content.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
