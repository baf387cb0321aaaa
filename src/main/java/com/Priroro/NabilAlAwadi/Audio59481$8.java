package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio59481$8 implements Runnable {
    final Audio59481 outer;
    final AudioItem item;

    Audio59481$8(Audio59481 audio59481, AudioItem audioitem)
    {
        outer = audio59481;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Every field is reset here, so nothing from a previous track remains visible.
        outer.removeDialog(3);
        Audio59481.resetTrackInfo(outer);
        Audio59481.hideTrackInfoProgress(outer);
        outer.trackInfoTitle = item.getTitle();
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.getDescription();
        Audio59481.applyTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
