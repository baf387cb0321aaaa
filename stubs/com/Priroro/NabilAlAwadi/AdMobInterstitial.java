package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the AdMob interstitial ad network, whose SDK is not part of this build: it shows no ad.
 */
public class AdMobInterstitial extends InterstitialHelperBase
{

    /**
     * The ad unit id is ignored here; no ad is requested.
     */
    public AdMobInterstitial(final String adUnitId)
    {
    }
}
