package com.Priroro.NabilAlAwadi;

/**
 * Fallback that shows only the title and URL when no details are available.
 */
final class Audio59700$8 implements Runnable {
    final Audio59700 owner;
    final AudioItem val$item;

    Audio59700$8(Audio59700 audioActivity, AudioItem audioItem) {
      this.owner = audioActivity;
      this.val$item = audioItem;
    }

    @Override
    public final void run() {
      this.owner.removeDialog(3);
      Audio59700.access$4400(this.owner);
      Audio59700.access$5100(this.owner);
      this.owner.trackInfoTitle = this.val$item.getTitle();
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoUrl = this.val$item.getUrl();
      Audio59700.access$4800(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
    }
  }
