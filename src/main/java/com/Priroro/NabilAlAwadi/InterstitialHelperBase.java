package com.Priroro.NabilAlAwadi;

/**
 * An ad network that shows interstitial screens; InterstitialPicker sets its isInterstitial flag.
 */
public abstract class InterstitialHelperBase extends AdNetwork
{
}
