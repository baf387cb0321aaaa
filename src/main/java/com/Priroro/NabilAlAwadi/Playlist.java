package com.Priroro.NabilAlAwadi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

/**
 * The tracks of one screen's playlist, with its current index and modes. Built by
 * PlaylistExpander from the screen's four resource arrays, saved and loaded as JSON by
 * PlaylistLoader.
 */
public class Playlist
{
    /**
     * The only mode; PlaylistLoader stores and restores it by name.
     */
    public enum LoadMode
    {
        AUTOMATIC
    }

    public enum PlaylistMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** MANUAL: the user skipped; AUTOMATIC: the previous track completed. */
    public enum AdvanceReason
    {
        MANUAL, AUTOMATIC
    }

    /**
     * The owning screen's class name; isSamePlaylist compares playlists by it alone.
     */
    private final String                id;
    private final String                name;
    private final String                folder;
    private final LoadMode              loadMode;
    private PlaylistMode                playlistMode;
    private RepeatMode                  repeatMode;
    /**
     * -1 means no current track. setCurrentIndex keeps it in range or -1, and previous() on an
     * empty list also gives -1.
     */
    private int                         currentIndex = -1;
    private AudioService.PlaybackState  playerState = AudioService.PlaybackState.Stopped;
    /**
     * The list is owned here. PlaylistExpander.build passes a copy, so later expansion does not
     * change a built playlist.
     */
    private final List<AudioItem>       items;
    // When the items were built or expanded; kept through save and load so an expansion ages.
    private final long                  timestamp;

    private Playlist(String id, String name, String folder, LoadMode loadMode, PlaylistMode playlistMode,
            RepeatMode repeatMode, List<AudioItem> items, long timestamp)
    {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.loadMode = loadMode;
        this.playlistMode = playlistMode;
        this.repeatMode = repeatMode;
        this.items = items;
        this.timestamp = timestamp;
    }

    /**
     * @return true when an entry of the arrays names a remote playlist or feed, which the
     *         playlist manager has to expand
     */
    public static boolean isExpandable(Context c, int typesRes, int filesRes)
    {
        // The arrays are parallel by index. A shorter types array treats the missing entries as
        // DOWNLOADABLE.
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++)
        {
            if (isExpandable(typeOf(entry(types, i)), files[i]))
                return true;
        }
        return false;
    }

    private static boolean isExpandable(TrackType type, String file)
    {
        String lower = file.toLowerCase();
        // Any type but ASSET whose file ends in .m3u or .pls, in any case such as "List.PLS", is
        // expandable; an ASSET entry is expandable only when its type says so.
        return type.isExpandable() || (type != TrackType.ASSET && (lower.endsWith(".m3u") || lower.endsWith(".pls")));
    }

    // An unknown type name is taken for a downloadable file.
    private static TrackType typeOf(String name)
    {
        // The match is exact and case-sensitive, so "asset" is taken as DOWNLOADABLE.
        for (TrackType t : TrackType.values())
        {
            if (t.name().equals(name))
                return t;
        }
        return TrackType.DOWNLOADABLE;
    }

    // A shorter array gives "" for the missing entries.
    private static String entry(String[] a, int i)
    {
        // A null array also gives "".
        return (a != null && i < a.length) ? a[i] : "";
    }

    /**
     * Called before a playlist is compared with the service's; the playlist keeps no state that
     * needs resetting for that.
     */
    public static void prepare()
    {
    }

    public String getId()
    {
        return id;
    }

    /**
     * @return the class name of the screen that owns the playlist
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the assets folder that asset items are relative to
     */
    public String getFolder()
    {
        return folder;
    }

    public LoadMode getLoadMode()
    {
        return loadMode;
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int i)
    {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i)
    {
        return i >= 0 && i < items.size();
    }

    public String getUri(int i)
    {
        // An index outside the playlist gives "" rather than null.
        return isValidIndex(i) ? items.get(i).getUri() : "";
    }

    /**
     * @return the index of that same item object, or -1
     */
    public int indexOf(AudioItem a)
    {
        // Compares object identity, so two items with the same location are told apart.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i) == a)
                return i;
        }
        return -1;
    }

    /**
     * @return the first index whose location equals uri, ignoring case, or -1
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // With duplicate locations, only the first is ever found.
            if (items.get(i).getUri().equalsIgnoreCase(uri))
                return i;
        }
        return -1;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the playlist sets -1 (no current track).
     */
    public void setCurrentIndex(int i)
    {
        // For example 5 in a five-item playlist sets -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i)
    {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public PlaylistMode getPlaylistMode()
    {
        return playlistMode;
    }

    /**
     * Only stores the mode; shuffle() reorders the items.
     */
    public void setPlaylistMode(PlaylistMode mode)
    {
        playlistMode = mode;
    }

    public RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode)
    {
        repeatMode = mode;
    }

    /**
     * Reorders the items at random; the current item stays current at its new index.
     */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        // The current item is found again by identity, so duplicate locations do not confuse it.
        // With no current item the index stays -1.
        Collections.shuffle(items);
        currentIndex = indexOf(current);
    }

    /**
     * Moves to the next track. A completed track is repeated under ONE_TRACK; past the last track
     * the playlist starts over when skipping or under ALL_TRACKS, and otherwise stays on the last.
     *
     * @return false when there is nothing more to play
     */
    public boolean next(AdvanceReason r)
    {
        if (items.isEmpty())
            return false;
        // The index is left unchanged, so the same track plays again.
        if (r == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // From -1 this moves to the first track.
        if (currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        // Three items at index 2 with repeat OFF: a skip goes to 0, but a completed track returns
        // false and stays on 2.
        if (r == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; before the first comes the last.
     */
    public void previous()
    {
        // From 0 or -1 this goes to the last track; on an empty list it sets -1.
        currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * @return the playback service's state as last copied here; shown by the list rows
     */
    public AudioService.PlaybackState getPlayerState()
    {
        return playerState;
    }

    public void setPlaybackState(AudioService.PlaybackState state)
    {
        playerState = state;
    }

    /**
     * @return true when o is this screen's playlist, whatever its version
     */
    public boolean isSamePlaylist(Playlist o)
    {
        // Null is never the same playlist.
        return o != null && id.equals(o.id);
    }

    /**
     * @return true when o is this very playlist object
     */
    public boolean isEqualTo(Playlist o)
    {
        return o == this;
    }

    /**
     * @return true when o holds the same locations in the same order
     */
    public boolean hasSameOrder(Playlist o)
    {
        // Locations are compared case-sensitively here, unlike indexOfUri.
        if (o == this)
            return true;
        if (o == null || o.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).getUri().equals(o.items.get(i).getUri()))
                return false;
        }
        return true;
    }

    /**
     * Builds a playlist: on a screen from its resource arrays, in a playlist manager by expanding
     * the entries that name a remote M3U or PLS playlist or an RSS podcast feed into the entries
     * listed there. An entry that cannot be fetched or read is kept as it is.
     */
    public static class PlaylistExpander
    {
        private final String                     id;
        private String                           name = "";
        private String                           folder = "";
        private LoadMode                         loadMode = LoadMode.AUTOMATIC;
        private PlaylistMode                     playlistMode = PlaylistMode.SEQUENTIAL;
        private RepeatMode                       repeatMode = RepeatMode.OFF;
        private final List<AudioItem>            items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() may be called from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Set only while fetch runs, so that cancel() can disconnect it.
         */
        private volatile HttpURLConnection       connection;

        public PlaylistExpander(Context c)
        {
            // The screen's class name becomes the id, which isSamePlaylist matches on.
            this(c.getClass().getName(), "");
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setFolder(String folder)
        {
            this.folder = folder;
            return this;
        }

        /**
         * Sets the same field as the name passed to the constructor.
         */
        public PlaylistExpander setOwner(String owner)
        {
            this.name = owner;
            return this;
        }

        public PlaylistExpander setLoadMode(LoadMode mode)
        {
            this.loadMode = mode;
            return this;
        }

        public PlaylistExpander setPlaylistMode(PlaylistMode mode)
        {
            this.playlistMode = mode;
            return this;
        }

        public PlaylistExpander setRepeatMode(RepeatMode mode)
        {
            this.repeatMode = mode;
            return this;
        }

        public PlaylistExpander setResources(Context c, int files, int titles, int descriptions, int types)
        {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types));
        }

        /**
         * Adds an item for each entry of the parallel arrays, expanding remote playlists and feeds;
         * runs on the caller's thread and stops between entries once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Once cancelled an expander never runs again. Otherwise addTracks may be called
            // repeatedly and appends each time.
            if (state == PlaylistLoader.LoaderState.CANCELLED)
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            // Cancel is checked only between entries; a fetch already running is cut short by
            // cancel()'s disconnect.
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++)
            {
                TrackType type = typeOf(entry(types, i));
                String title = entry(titles, i);
                String description = entry(descriptions, i);
                // An entry that cannot be expanded, or that lists nothing, is kept as a single
                // item.
                if (!isExpandable(type, files[i]) || !expand(files[i], title, description, type))
                    items.add(new AudioItem(files[i], title, description, type, "", "", ""));
            }
            // Items added before a cancel remain, and the state stays CANCELLED.
            if (state != PlaylistLoader.LoaderState.CANCELLED)
                state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        // Fetches the entry and adds what it lists; false when nothing could be read.
        private boolean expand(String url, String title, String description, TrackType type)
        {
            // The entries of a feed are files to download; those of a stream's playlist are streams.
            TrackType itemType = type.isExpandable() ? TrackType.DOWNLOADABLE : type;
            List<AudioItem> found = new ArrayList<AudioItem>();
            try
            {
                String text = fetch(url);
                // A "[playlist]" header means PLS and "<rss" anywhere means RSS. Any other text is
                // read as M3U.
                if (text.trim().toLowerCase().startsWith("[playlist]"))
                    readPls(text, title, description, itemType, found);
                else if (text.contains("<rss"))
                    readRss(text, title, description, itemType, found);
                else
                    readM3u(text, title, description, itemType, found);
            }
            catch (IOException | XmlPullParserException | RuntimeException e)
            {
                // Unreachable, unreadable, or cut short by cancel() from another thread.
                return false;
            }
            // Items are added only after the whole read succeeded, so a failed read adds none of
            // its entries.
            items.addAll(found);
            // An empty result keeps the entry itself in the playlist.
            return !found.isEmpty();
        }

        private String fetch(String url) throws IOException
        {
            // A URL that is not http or https fails the cast with a ClassCastException, which
            // expand() catches as a RuntimeException.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try
            {
                // Throws IOException for an HTTP error status, so an error page is never parsed.
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;)
                    out.write(buffer, 0, n);
                // Always decoded as UTF-8, whatever charset the server declares.
                return out.toString("UTF-8");
            }
            finally
            {
                // The field is cleared after disconnecting, so a later cancel() cannot reach a
                // finished connection.
                c.disconnect();
                connection = null;
            }
        }

        // PLS: FileN= and TitleN= lines, in the order of N.
        private static void readPls(String text, String title, String description, TrackType type, List<AudioItem> found)
        {
            // The map orders entries by number, so File10 comes after File2.
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : text.split("\r?\n"))
            {
                int eq = line.indexOf('=');
                String key = (eq > 0) ? line.substring(0, eq).trim().toLowerCase() : "";
                if (key.matches("(file|title)\\d+"))
                {
                    // A number too long for an int throws, and the whole expansion fails.
                    int n = Integer.parseInt(key.replaceAll("\\D", ""));
                    (key.startsWith("file") ? files : titles).put(n, line.substring(eq + 1).trim());
                }
            }
            for (Map.Entry<Integer, String> f : files.entrySet())
            {
                // A TitleN with no matching FileN is ignored; a missing or empty title falls back
                // to the entry's title.
                String t = titles.get(f.getKey());
                found.add(new AudioItem(f.getValue(), (t == null || t.isEmpty()) ? title : t, description, type, "", "", ""));
            }
        }

        // M3U: every line not starting with # is an entry; #EXTINF:<secs>,<title> titles the next one.
        private static void readM3u(String text, String title, String description, TrackType type, List<AudioItem> found)
        {
            String extTitle = "";
            for (String line : text.split("\r?\n"))
            {
                line = line.trim();
                // "#EXTINF:123,Song" titles the next entry "Song".
                if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
                    extTitle = line.substring(line.indexOf(',') + 1).trim();
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    found.add(new AudioItem(line, extTitle.isEmpty() ? title : extTitle, description, type, "", "", ""));
                    // A title applies only to the entry right after it.
                    extTitle = "";
                }
            }
        }

        // RSS 2.0 podcast: each <item>'s enclosure, title and description; author as artist and
        // the channel's title as album.
        private static void readRss(String text, String title, String description, TrackType type, List<AudioItem> found)
                throws XmlPullParserException, IOException
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String channel = "";
            // url is null outside an item and "" inside one until an enclosure sets it.
            String url = null, itemTitle = "", itemDescription = "", author = "";
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                // Null for text events, which none of the tests below match.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag))
                {
                    url = "";
                    itemTitle = itemDescription = author = "";
                }
                else if (event == XmlPullParser.START_TAG && "title".equals(tag))
                {
                    // A title outside any item is taken as the channel name. The latest one read
                    // before an item is the one that item gets.
                    if (url == null)
                        channel = XmlHelper.readText(parser);
                    else
                        itemTitle = XmlHelper.readText(parser);
                }
                else if (event == XmlPullParser.START_TAG && url != null && "description".equals(tag))
                    itemDescription = XmlHelper.readText(parser);
                else if (event == XmlPullParser.START_TAG && url != null && "author".equals(tag))
                    author = XmlHelper.readText(parser);
                else if (event == XmlPullParser.START_TAG && url != null && "enclosure".equals(tag))
                    url = XmlHelper.readAttribute(parser, "url");
                else if (event == XmlPullParser.END_TAG && "item".equals(tag))
                {
                    // An item without an enclosure is skipped.
                    if (!url.isEmpty())
                        found.add(new AudioItem(url, itemTitle.isEmpty() ? title : itemTitle,
                                itemDescription.isEmpty() ? description : itemDescription, type, author, channel, ""));
                    url = null;
                }
            }
        }

        public Playlist build()
        {
            // Copies the items, so further addTracks calls do not change this playlist. The
            // timestamp is the time of the build.
            return new Playlist(id, name, folder, loadMode, playlistMode, repeatMode, new ArrayList<AudioItem>(items),
                    System.currentTimeMillis());
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Stops an expansion between entries and cuts a fetch short; may be called from another
         * thread.
         */
        public void cancel()
        {
            // The state is set first, so the loop stops even when the disconnect fails the running
            // fetch.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once, because fetch may clear the field at the same moment.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private files.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that another thread can check or set the state while a load or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The playlist's timestamp: when its items were built or expanded. */
        public long                 timestamp;
        private Playlist            playlist;

        public PlaylistLoader()
        {
        }

        /**
         * Keeps the playlist's own timestamp, so a save does not make an old expansion look new.
         */
        public PlaylistLoader(Playlist p)
        {
            this.playlist = p;
            this.timestamp = p.timestamp;
        }

        public void load(Context c, String file) throws IOException
        {
            // A cancelled loader never loads.
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            try
            {
                InputStream in = c.openFileInput(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1;)
                        out.write(buffer, 0, n);
                }
                finally
                {
                    in.close();
                }
                // Every key is required; a missing one raises JSONException, which sets FAILED and
                // is rethrown as IOException.
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);
                    items.add(new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"),
                            TrackType.valueOf(o.getString("type")), o.getString("artist"), o.getString("album"),
                            o.getString("year")));
                }
                timestamp = json.getLong("timestamp");
                // Items come back in their saved order, so a shuffled order survives a save and
                // load.
                playlist = new Playlist(json.getString("id"), json.getString("name"), json.getString("folder"),
                        LoadMode.valueOf(json.getString("loadMode")), PlaylistMode.valueOf(json.getString("playlistMode")),
                        RepeatMode.valueOf(json.getString("repeatMode")), items, timestamp);
                // A stored index outside the loaded items becomes -1.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel that arrives during the load leaves CANCELLED, although the playlist has
            // already been read.
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        public void save(Context c, String file) throws IOException
        {
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            try
            {
                JSONArray array = new JSONArray();
                // Requires the playlist given to the constructor; playerState is not saved, so a
                // loaded playlist starts Stopped.
                for (AudioItem a : playlist.items)
                {
                    array.put(new JSONObject().put("uri", a.getUri()).put("title", a.getTitle())
                            .put("description", a.getDescription()).put("type", a.getSource().name())
                            .put("artist", a.getArtist()).put("album", a.getAlbum()).put("year", a.getYear()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder).put("loadMode", playlist.loadMode.name())
                        .put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        /**
         * @return the playlist read by load
         */
        public Playlist getPlaylist(Context c)
        {
            // Null until load succeeds, unless a playlist was given to the constructor.
            return playlist;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }
}
