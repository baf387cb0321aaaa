package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the Millennial Media banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class MillennialMediaNetwork extends AdNetwork
{
}
