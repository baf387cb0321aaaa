package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the AdMob banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class AdMobNetwork extends AdNetwork
{
}
