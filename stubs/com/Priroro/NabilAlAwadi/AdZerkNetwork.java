package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the AdZerk banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class AdZerkNetwork extends AdNetwork
{
}
