package com.Priroro.NabilAlAwadi;

import android.app.Activity;
import android.view.View;

/**
 * Told by a banner network when its ad failed, so that the next network in the fallback chain is
 * tried in the same banner.
 */
public interface FallbackListener
{

    /**
     * Starts the chain again from its first network.
     */
    void resetFallbackIndex();

    /**
     * Tries the next network of the chain in adBannerView.
     */
    void loadNextFallback(Activity activity, View adBannerView);
}
