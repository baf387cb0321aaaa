/*
 * Takes a tag lookup result for an item and opens dialog 2: the title and description come from
 * the item, artist, album and year from the result, and the stream text is emptied.
 */
package com.Priroro.NabilAlAwadi;

final class Audio76417_TrackInfoLoadedListener implements TrackInfoCallback
{
	Audio76417_TrackInfoLoadedListener(Audio76417 audio, AudioItem ai) {
		this.audio = audio;
		this.ai = ai;
	}

	final Audio76417 audio;
	final AudioItem ai;

	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		audio.removeDialog(3);

		audio.trackInfoTask = null;

		audio.titleText = ai.getTitle();

		// A null result leaves the three tag fields as empty strings instead of failing.
		if (metadata != null)
		{
			audio.artistText = metadata.getArtist();
			audio.albumText = metadata.getAlbum();
			audio.yearText = metadata.getYear();
		}
		else
		{
			audio.artistText = "";
			audio.albumText = "";
			audio.yearText = "";
		}

		audio.streamText = "";
		audio.trackPath = ai.getDescription();

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;

		audio.showDialog(2);
	}
}
