package com.Priroro.NabilAlAwadi;

/**
 * The cache's two switches. The app has no settings screen for them and the callers have no
 * Context to read one, so both are on.
 */
public final class CachePreferences
{
	private CachePreferences()
	{
	}

	/**
	 * Caching is allowed: AudioCacheService downloads and deletes, and the screens keep an item's
	 * local flag while its file exists.
	 */
	public static boolean isCachingEnabled()
	{
		// Constant, so every caller's check always takes the enabled branch.
		return true;
	}

	/**
	 * The screens download QUEUED items again by themselves.
	 */
	public static boolean isAutoDownloadEnabled()
	{
		// Constant as well; QUEUED items are always picked up again.
		return true;
	}
}
