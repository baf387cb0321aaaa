package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the LeadBolt banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class LeadBoltNetwork extends AdNetwork
{
}
