package com.Priroro.NabilAlAwadi;

import android.content.Context;

/**
 * Stand-in for the StartApp interstitial ad network, whose SDK is not part of this build: it shows no ad.
 */
public class StartAppInterstitial extends InterstitialHelperBase
{

    /**
     * Both ids are ignored in this stub; no ad is requested.
     */
    public StartAppInterstitial(final String developerId, final String appId)
    {
    }

    /**
     * Empty in this stub: no SDK is initialised.
     */
    static void init(final Context context, final String developerId, final String appId)
    {
    }
}
