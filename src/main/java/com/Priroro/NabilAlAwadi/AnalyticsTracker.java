package com.Priroro.NabilAlAwadi;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Gets the lifecycle calls of every screen and hands them on to the ad managers: the banner goes
 * into the screen's content layout, the interstitial is picked once per screen.
 */
public final class AnalyticsTracker
{

    /**
     * Static, so one banner manager and its state are shared by every screen for the life of the
     * process.
     */
    private static final FallbackAdManager BANNERS = new FallbackAdManager();
    private static boolean adsInitialized = false;

    // The interstitials picked in onCreate, by the screen they were picked for.
    private static final Map<Activity, InterstitialHelperBase> INTERSTITIALS = new HashMap<Activity, InterstitialHelperBase>();

    static void onCreate(final Activity activity, final LinearLayout contentLayout)
    {
        // Setup runs once, on the first screen created. It gets the application context, so it
        // holds no reference to that screen.
        if (!adsInitialized)
        {
            FallbackAdManager.initAds(activity.getApplicationContext());
            InterstitialPicker.initInterstitials(activity.getApplicationContext());
            adsInitialized = true;
        }
        // This runs on every onCreate, including after setup, so each new screen starts with fresh
        // cut-offs.
        FallbackAdManager.resetCutOffs();

        if (contentLayout != null)
        {
            // The content layout is the banner: the picked network loads into its ad view there,
            // and a network without one hands the banner to the fallback chain.
            final AdNetwork network = BANNERS.pickNetwork();
            // When no network is picked, or findView gives no view for its id, the fallback chain
            // gets the banner instead.
            final View adView = network == null ? null : ViewUtils.findView(contentLayout, network.getAdViewId());
            if (adView != null)
            {
                network.loadAd(activity, adView);
            }
            else
            {
                BANNERS.loadNextFallback(activity, contentLayout);
            }
        }

        // This runs even without a content layout. A null pick is stored as well, and the
        // lifecycle methods skip it.
        INTERSTITIALS.put(activity, InterstitialPicker.pickInterstitial());
    }

    static void onStart(final Activity activity)
    {
        FallbackAdManager.checkInstances();
    }

    static void onRestart()
    {
    }

    static void onResume(final Activity activity)
    {
        FallbackAdManager.onActivityResume(activity);
        final InterstitialHelperBase interstitial = INTERSTITIALS.get(activity);
        if (interstitial != null)
        {
            interstitial.onResume(activity);
        }
    }

    // No interstitial is shown on leaving the screen.
    static void onBackPressed(final Activity activity)
    {
    }

    static void onPause(final Activity activity)
    {
        FallbackAdManager.onActivityPause(activity);
        final InterstitialHelperBase interstitial = INTERSTITIALS.get(activity);
        if (interstitial != null)
        {
            interstitial.onPause(activity);
        }
    }

    static void onStop(final Activity activity)
    {
        FallbackAdManager.recheckInstances();
    }

    static void onDestroy(final Activity activity)
    {
        FallbackAdManager.onActivityDestroy(activity);
        // Removed rather than read, so the map stops holding the destroyed screen.
        final InterstitialHelperBase interstitial = INTERSTITIALS.remove(activity);
        if (interstitial != null)
        {
            interstitial.onDestroy(activity);
        }
    }
}
