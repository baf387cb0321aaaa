package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the Airpush 360 banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class Airpush360Network extends AdNetwork
{
}
