/*
 * Checks both random ad pickers over many draws. FallbackAdManager.pickNetwork must return only
 * AdMob or StartApp banner networks that report back to the same manager, split roughly evenly
 * between them. InterstitialPicker.pickInterstitial must return interstitials, and both networks
 * must come up within 200 draws.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPickersTest
{
    @Test
    public void bannerPickSplitsEquallyBetweenAdMobAndStartApp()
    {
        FallbackAdManager manager = new FallbackAdManager();
        int adMob = 0;
        for (int i = 0; i < 2000; i++)
        {
            AdNetwork network = manager.pickNetwork();
            // LeadBolt is disabled: only AdMob or StartApp, hooked to the manager as banners
            assertTrue(network instanceof AdMobNetwork || network instanceof StartAppNetwork);
            // assertSame checks identity: each picked network must report its failures to this
            // very manager.
            assertSame(manager, network.fallbackListener);
            assertTrue(!network.isInterstitial);
            adMob += network instanceof AdMobNetwork ? 1 : 0;
        }
        // With 2000 draws, an even split gives 1000 AdMob picks. The window from 800 to 1200
        // leaves room for chance.
        assertTrue("AdMob " + adMob, adMob > 800 && adMob < 1200);
    }

    @Test
    public void interstitialPickGivesBothNetworks()
    {
        boolean adMob = false;
        boolean startApp = false;
        for (int i = 0; i < 200; i++)
        {
            InterstitialHelperBase network = InterstitialPicker.pickInterstitial();
            assertTrue(network.isInterstitial);
            adMob |= network instanceof AdMobInterstitial;
            startApp |= network instanceof StartAppInterstitial;
        }
        // Each network must have come up at least once in the 200 draws.
        assertTrue(adMob && startApp);
    }
}
