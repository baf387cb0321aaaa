package com.Priroro.NabilAlAwadi;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by uri. The methods are synchronized because the screens' sync
 * tasks call them from worker threads and the saver writes the map out on its own thread.
 * Neither a parcel nor a saved file carries the listener.
 */
public final class AudioCacheMap implements CacheTask, Parcelable
{
	/**
	 * Stands for "no map"; nothing writes to it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			// Reads fields in the order writeToParcel writes them; the cached flag comes as an
			// int, nonzero meaning true.
			for(int count = in.readInt(); count > 0; count--)
				map.items.put(in.readString(), new CacheItem(CacheItem.CacheState.valueOf(in.readString()), in.readInt() != 0, in.readString(), in.readInt()));
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	/**
	 * Insertion order is kept, so files and parcels list entries as they were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * The app's own music folder on external storage, the one Context.getExternalFilesDir(
	 * Environment.DIRECTORY_MUSIC) names, built without a Context.
	 */
	@Override
	public String getAudioDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Priroro.NabilAlAwadi/files/Music").getPath();
	}

	@Override
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// Unknown uris fall back to CacheItem.empty() and are not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri)
	{
		return getItem(uri).cached;
	}

	@Override
	public synchronized void setLocal(String uri, boolean local)
	{
		// Items are replaced, not changed; an unknown uri gets a new entry built on
		// CacheItem.empty().
		CacheItem item = getItem(uri);
		items.put(uri, new CacheItem(item.state, local, item.path, item.progress));
	}

	@Override
	public synchronized void setProgress(String uri, int percent)
	{
		CacheItem item = getItem(uri);
		items.put(uri, new CacheItem(item.state, item.cached, item.path, percent));
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String uri)
	{
		return getItem(uri).state;
	}

	@Override
	public synchronized void setStatus(String uri, CacheItem.CacheState status)
	{
		// Goes through setProgressStatus so the listener hears of state changes; progress is kept.
		setProgressStatus(uri, getItem(uri).progress, status);
	}

	@Override
	public synchronized void setProgressStatus(String uri, int percent, CacheItem.CacheState status)
	{
		// The raw lookup tells a new uri from one already present, so a first status always counts
		// as a change.
		CacheItem old = items.get(uri);
		CacheItem item = old != null ? old : CacheItem.empty();
		items.put(uri, new CacheItem(status, item.cached, item.path, percent));
		// A new entry or another state is a change
		if(listener != null && (old == null || old.state != status))
			listener.onStatusChanged(uri, status);
	}

	@Override
	public synchronized void setPath(String uri, String path)
	{
		CacheItem item = getItem(uri);
		items.put(uri, new CacheItem(item.state, item.cached, path, item.progress));
	}

	@Override
	public synchronized String getPath(String uri)
	{
		return getItem(uri).path;
	}

	@Override
	public synchronized String getFileName(String uri)
	{
		String path = getItem(uri).path;
		return path.length() > 0 ? new File(path).getName() : "";
	}

	/**
	 * The file is named after the uri; a counter before the extension keeps it apart from files
	 * on disk and from the paths of other entries.
	 */
	@Override
	public synchronized String createPath(String uri)
	{
		String name = URLUtil.guessFileName(uri, null, null);
		// If "song.mp3" is taken, "song-1.mp3" and then "song-2.mp3" are tried; a name whose only
		// dot is first gets the counter at the end.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getAudioDirectory(), name);
		for(int count = 1; file.exists() || isPathTaken(uri, file.getPath()); count++)
			file = new File(getAudioDirectory(), base + "-" + count + extension);
		return file.getPath();
	}

	private boolean isPathTaken(String uri, String path)
	{
		// Only other uris' paths count; this uri's own recorded path does not.
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
			if(entry.getValue().path.equals(path) && !entry.getKey().equals(uri))
				return true;
		return false;
	}

	@Override
	public synchronized void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Writes the entries for AudioCacheSaver; readFrom reads them back.
	 */
	synchronized void writeTo(OutputStream out) throws IOException
	{
		DataOutputStream data = new DataOutputStream(out);
		// Order: count, then uri, state name, cached, path and progress for each entry; readFrom
		// reads the same.
		data.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.state.name());
			data.writeBoolean(item.cached);
			data.writeUTF(item.path);
			data.writeInt(item.progress);
		}
		// Flushed but not closed; the caller owns out.
		data.flush();
	}

	synchronized void readFrom(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		// Entries are added to what the map holds; an unknown state name makes valueOf throw.
		for(int count = data.readInt(); count > 0; count--)
			items.put(data.readUTF(), new CacheItem(CacheItem.CacheState.valueOf(data.readUTF()), data.readBoolean(), data.readUTF(), data.readInt()));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.progress);
		}
	}
}
