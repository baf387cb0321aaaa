package com.Priroro.NabilAlAwadi;

final class Audio76512$8 implements Runnable {
        final Audio76512 audio;
        final AudioItem item;

        Audio76512$8(Audio76512 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        // Shows the track info dialog with only the item's own title and path.
        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio76512.hideTrackInfoProgress(audio);
            // Unlike the other callbacks, this refreshes the list before the fields are assigned.
            Audio76512.refreshTrackInfoList(audio);
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoArtist =
            audio.trackInfoAlbum =
            audio.trackInfoYear =
            audio.trackInfoShoutcast = "";
            audio.trackInfoFile = item.getPath();
            Audio76512.prepareTrackInfoView(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
