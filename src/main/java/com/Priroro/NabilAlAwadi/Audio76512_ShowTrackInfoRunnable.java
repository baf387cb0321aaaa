package com.Priroro.NabilAlAwadi;

final class Audio76512_ShowTrackInfoRunnable implements Runnable {
        final Audio76512 audio;
        final AudioItem item;

        Audio76512_ShowTrackInfoRunnable(Audio76512 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        // Shows the track info dialog with only the item's own title and description.
        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            // Unlike the other callbacks, this clears the pending item before the fields are assigned.
            audio.pendingTrack = null;
            audio.trackInfoTitle = item.getTitle();
            // The chained assignment sets artist, album, year and stream text to the same empty
            // string.
            audio.trackInfoArtist =
            audio.trackInfoAlbum =
            audio.trackInfoYear =
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.getDescription();
            // Scroll is reset so the dialog opens at the top.
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
