package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the StaticAd banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class StaticAdNetwork extends AdNetwork
{
}
