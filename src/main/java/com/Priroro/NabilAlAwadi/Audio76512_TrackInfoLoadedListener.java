/*
 * Callback for a tag lookup that closes dialog 3, clears the task field, fills the owner's shared
 * fields from the item and the tags, clears the pending track, and opens dialog 2.
 */
package com.Priroro.NabilAlAwadi;

final class Audio76512_TrackInfoLoadedListener implements TrackInfoCallback {
        final Audio76512 audio;
        final AudioItem item;

        Audio76512_TrackInfoLoadedListener(Audio76512 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        // Fills the track info dialog with the artist, album and year of a local track, when available.
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.trackInfoTitle = item.getTitle();
            // Null tags leave artist, album and year as empty strings; the title always comes from
            // the item.
            if (info != null) {
                audio.trackInfoArtist = info.getArtist();
                audio.trackInfoAlbum  = info.getAlbum();
                audio.trackInfoYear   = info.getYear();
            }
            else {
                audio.trackInfoArtist =
                audio.trackInfoAlbum  =
                audio.trackInfoYear   = "";
            }
            // The statistics text is emptied on every call, so values from an earlier stream
            // result do not carry over.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.getDescription();
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.pendingTrack = null;
            audio.showDialog(2);
        }
    }
