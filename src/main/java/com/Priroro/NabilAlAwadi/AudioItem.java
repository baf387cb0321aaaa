/*
 * Unchanging record of one playlist track: location, display texts, source type and tag fields,
 * passed between components as a Parcelable. writeToParcel and CREATOR must keep the same order of
 * seven strings, with the type sent by its constant name. empty() hands out one shared placeholder
 * instead of a new object.
 */
package com.Priroro.NabilAlAwadi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are compared by identity (equals is not overridden); isSameAs
 * compares their locations.
 */
public final class AudioItem implements Parcelable
{
    // Shared sentinel: its empty location never matches a real track.
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, "", "", "");

    private final String    uri;
    private final String    title;
    private final String    description;
    private final TrackType type;
    private final String    artist;
    private final String    album;
    private final String    year;

    AudioItem(String uri, String title, String description, TrackType type, String artist, String album, String year)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // A null first argument gives false here, and a null second one gives false in isSameAs.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem o)
    {
        // Only locations count, so two items with one uri but different titles are the same.
        return o != null && uri.equals(o.uri);
    }

    /**
     * @return the URL, or for an asset the file name relative to the playlist's folder
     */
    public String getUri()
    {
        return uri;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getYear()
    {
        return year;
    }

    public TrackType getSource()
    {
        return type;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == TrackType.DOWNLOADABLE;
    }

    /**
     * @return true when the location is a web link worth sharing with the title
     */
    public boolean isUriShareable()
    {
        return type != TrackType.ASSET && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its constant name and is turned back with valueOf in
        // createFromParcel, so the reads must follow this order of writes.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so these reads take the strings in the order
            // writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
