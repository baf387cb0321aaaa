package com.Priroro.NabilAlAwadi;

final class Audio59696$8 implements Runnable {
    
    final Audio59696 owner;
    final AudioItem audioItem;

    Audio59696$8(Audio59696 audio, AudioItem item) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio59696.dismissProgress(owner);
        Audio59696.clearCurrentTrack(owner);
        owner.trackInfoTitle = audioItem.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackUrl = audioItem.getUrl();
        Audio59696.applyTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
