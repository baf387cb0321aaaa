package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the AdIQuity banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class AdIQuityNetwork extends AdNetwork
{
}
