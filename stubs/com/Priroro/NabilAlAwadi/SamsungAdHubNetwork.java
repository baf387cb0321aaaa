package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the Samsung AdHub banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class SamsungAdHubNetwork extends AdNetwork
{
}
