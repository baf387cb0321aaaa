package com.Priroro.NabilAlAwadi;

/**
 * What the download cache keeps for each uri: its state, whether a local copy exists, the file's
 * full path and a progress value. AudioCacheMap holds the entries; AudioCacheService hands the
 * calls on to its current map.
 */
public interface CacheTask
{
	/**
	 * Receives every status change of an entry.
	 */
	public interface StatusListener
	{
		/**
		 * uri is the key the entry is stored under, and status is the new state.
		 */
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

	/** The folder that downloads go to. */
	String getAudioDirectory();

	/** The uri's item, or CacheItem.empty() when the uri has no entry. */
	CacheItem getItem(String uri);

	/**
	 * Tells whether the uri has an entry. getStatus cannot tell this, since both a missing entry
	 * and one set to NONE give NONE.
	 */
	boolean contains(String uri);

	/** True when the uri's item has a local copy. */
	boolean isCached(String uri);

	// The setters create a missing entry.

	void setLocal(String uri, boolean local);

	/**
	 * Changes only the progress and leaves the state as it is; setProgressStatus sets both.
	 */
	void setProgress(String uri, int percent);

	/** The uri's state, NONE when it has no entry. */
	CacheItem.CacheState getStatus(String uri);

	void setStatus(String uri, CacheItem.CacheState status);

	void setProgressStatus(String uri, int percent, CacheItem.CacheState status);

	/** Stores the full path of the uri's file. */
	void setPath(String uri, String path);

	/** The stored full path, "" when none. */
	String getPath(String uri);

	/** The name part of the stored path, "" when none. */
	String getFileName(String uri);

	/** A path inside getAudioDirectory() that no file and no other entry uses yet. */
	String createPath(String uri);

	/** Replaces the listener; null clears it. */
	void setListener(StatusListener listener);
}
