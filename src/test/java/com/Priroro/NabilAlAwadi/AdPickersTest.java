package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPickersTest
{
    private static void set(Class<?> type, String field, Object value) throws Exception
    {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void restoreShares() throws Exception
    {
        set(FallbackAdManager.class, "adMobPercentage", -1);
        set(FallbackAdManager.class, "startAppPercentage", -1);
        set(FallbackAdManager.class, "admobDisabled", false);
        set(InterstitialPicker.class, "adMobPercentage", -1);
    }

    private static int adMobPicks(FallbackAdManager manager, int picks)
    {
        int adMob = 0;
        for (int i = 0; i < picks; i++)
        {
            AdNetwork network = manager.pickNetwork();
            // LeadBolt is disabled: only AdMob or StartApp, hooked to the manager as banners
            assertTrue(network instanceof AdMobNetwork || network instanceof StartAppNetwork);
            assertSame(manager, network.fallbackListener);
            assertTrue(!network.isInterstitial);
            adMob += network instanceof AdMobNetwork ? 1 : 0;
        }
        return adMob;
    }

    @Test
    public void bannerPickFollowsPercentagesAndCutOffs() throws Exception
    {
        FallbackAdManager manager = new FallbackAdManager();
        // unset shares: equal halves
        int adMob = adMobPicks(manager, 2000);
        assertTrue("AdMob " + adMob, adMob > 800 && adMob < 1200);

        // shares summing to 100 are kept: cut-offs 20 and 100
        set(FallbackAdManager.class, "adMobPercentage", 20);
        set(FallbackAdManager.class, "startAppPercentage", 80);
        adMob = adMobPicks(manager, 2000);
        assertTrue("AdMob " + adMob, adMob > 280 && adMob < 520);

        // AdMob disabled: never picked, until resetCutOffs enables it again
        set(FallbackAdManager.class, "admobDisabled", true);
        assertTrue(adMobPicks(manager, 200) == 0);
        FallbackAdManager.resetCutOffs();
        assertTrue(adMobPicks(manager, 200) > 0);
    }

    @Test
    public void interstitialPickSkipsANetworkWithoutWeight() throws Exception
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
        assertTrue(adMob && startApp);

        set(InterstitialPicker.class, "adMobPercentage", 0);
        for (int i = 0; i < 200; i++)
        {
            assertTrue(InterstitialPicker.pickInterstitial() instanceof StartAppInterstitial);
        }
    }
}
