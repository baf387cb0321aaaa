package com.Priroro.NabilAlAwadi;

import android.view.View;

public final class ViewUtils
{

    /**
     * Finds a network's ad view inside the banner; null when there is no banner or the network
     * has no ad view.
     */
    static View findView(final View adBannerView, final int adViewId)
    {
        // A network without an ad view reports View.NO_ID; it gets null before any lookup.
        if (adBannerView == null || adViewId == View.NO_ID)
        {
            return null;
        }
        return adBannerView.findViewById(adViewId);
    }
}
