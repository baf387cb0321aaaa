package com.Priroro.NabilAlAwadi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Gets the lifecycle calls of every screen and hands them on to the ad managers: the banner goes
 * into the screen's content layout, the interstitial is picked once per screen.
 */
public final class AnalyticsTracker
{

    private static final FallbackAdManager BANNERS = new FallbackAdManager();
    private static boolean adsInitialized = false;

    // The interstitial picked in onCreate and the activity it was picked for.
    private static InterstitialHelperBase interstitial;
    private static Activity interstitialActivity;

    static void onCreate(final Activity activity, final LinearLayout contentLayout)
    {
        if (!adsInitialized)
        {
            FallbackAdManager.initAds(activity.getApplicationContext());
            InterstitialPicker.initInterstitials(activity.getApplicationContext());
            adsInitialized = true;
        }
        FallbackAdManager.resetCutOffs();

        if (contentLayout != null)
        {
            // The content layout is the banner: the picked network loads into its ad view there,
            // and a network without one hands the banner to the fallback chain.
            final AdNetwork network = BANNERS.pickNetwork();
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

        interstitial = InterstitialPicker.pickInterstitial();
        interstitialActivity = activity;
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
        if (interstitial != null && interstitialActivity == activity)
        {
            interstitial.onDestroy(activity);
            interstitial = null;
            interstitialActivity = null;
        }
    }
}
