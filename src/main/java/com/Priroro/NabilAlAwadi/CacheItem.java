package com.Priroro.NabilAlAwadi;

/**
 * One entry of the download cache. Items never change: AudioCacheMap puts a new item in place of
 * the old one, so an item read on another thread stays whole and empty() can be shared.
 */
public final class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Shared by every uri without an entry; this is safe because all its fields are final.
	 */
	private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "", 0);

	final CacheState state;
	final boolean cached;
	final String path;
	final int progress;

	CacheItem(CacheState state, boolean cached, String path, int progress)
	{
		this.state = state;
		this.cached = cached;
		this.path = path;
		this.progress = progress;
	}

	/**
	 * The item of a uri without an entry: NONE, not cached, path "", progress 0.
	 */
	public static CacheItem empty()
	{
		// Always the same instance; a missing entry and one that was read both arrive as CacheItem
		// objects.
		return EMPTY;
	}

	public CacheState getState()
	{
		return state;
	}

	/**
	 * @return true when a local copy of the file was downloaded
	 */
	public boolean isCached()
	{
		return cached;
	}
}
