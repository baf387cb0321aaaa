package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the Facebook banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class FacebookNetwork extends AdNetwork
{
}
