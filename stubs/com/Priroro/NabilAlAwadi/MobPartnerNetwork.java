package com.Priroro.NabilAlAwadi;

/**
 * Stand-in for the MobPartner banner ad network, whose SDK is not part of this build: it shows no ad.
 */
public class MobPartnerNetwork extends AdNetwork
{
}
