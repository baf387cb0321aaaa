package com.Priroro.NabilAlAwadi;

/**
 * Tags of a track: artist, album, year and genre. A tag the track does not have is an empty
 * String, never null.
 */
final class TrackInfo
{

    private final String artist;
    private final String album;
    private final String year;
    private final String genre;

    /**
     * Nulls become empty strings, so callers can use the getters, e.g. length(), without a null
     * check.
     */
    TrackInfo(String artist, String album, String year, String genre)
    {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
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

    public String getGenre()
    {
        return genre;
    }

}
