package com.Priroro.NabilAlAwadi;

import android.content.Context;

/**
 * Stand-in for the StartApp banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class StartAppNetwork extends AdNetwork
{

    /**
     * Both ids are ignored in this stub; no banner loads.
     */
    public StartAppNetwork(final String developerId, final String appId)
    {
    }

    /**
     * Empty in this stub: no SDK is initialised.
     */
    static void init(final Context context, final String developerId, final String appId)
    {
    }
}
