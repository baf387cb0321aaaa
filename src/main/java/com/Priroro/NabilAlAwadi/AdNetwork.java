package com.Priroro.NabilAlAwadi;

import android.app.Activity;
import android.view.View;

/**
 * One ad network. FallbackAdManager and InterstitialPicker set the listener and the interstitial
 * flag; the defaults show no ad.
 */
public abstract class AdNetwork
{

    // Told when this network's ad fails, to move to the next fallback network.
    FallbackListener fallbackListener;
    // True for an interstitial helper, false for a banner network.
    boolean isInterstitial;

    /**
     * Id of the view inside the banner that this network loads its ad into; View.NO_ID when it
     * has none.
     */
    int getAdViewId()
    {
        // By default a network has no ad view, so its banner is handed to the fallback chain.
        return View.NO_ID;
    }

    /**
     * Does nothing by default. A network that loads no ad need not override it.
     */
    void loadAd(final Activity activity, final View adView)
    {
    }

    /**
     * The lifecycle hooks are empty by default, so a network overrides only the ones it uses.
     */
    void onResume(final Activity activity)
    {
    }

    void onPause(final Activity activity)
    {
    }

    void onDestroy(final Activity activity)
    {
    }
}
