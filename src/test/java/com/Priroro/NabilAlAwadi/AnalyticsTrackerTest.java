/*
 * Drives AnalyticsTracker against stub networks that reflection places into FallbackAdManager's
 * static fields, with each stub recording its calls in a shared list. The test builds an activity
 * on the audio_list layout and adds a view with a fresh id inside contentLayout. It then expects
 * the picked network to load there, the fallback chain to follow as each stub fails, and onPause
 * to reach AdMob. The After method clears the static fields and the list, so one test's stubs and
 * calls do not carry into the next.
 */
package com.Priroro.NabilAlAwadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest
{
    /**
     * Static so the stubs can record calls without a reference to the test; cleared after each
     * test.
     */
    static final List<String> calls = new ArrayList<String>();
    /**
     * Both stubs return this from getAdViewId, and loadAd records whether the view it received
     * carries it.
     */
    static int adViewId;

    // Banner networks whose ad view sits in the banner under adViewId; each load fails the way a
    // network reports it, by handing the banner (the view's parent) to its fallback listener.
    static class FailingAdMob extends AdMobNetwork
    {
        int getAdViewId()
        {
            return adViewId;
        }

        void loadAd(Activity activity, View adView)
        {
            calls.add("AdMob " + (adView.getId() == adViewId));
            fallbackListener.loadNextFallback(activity, (View) adView.getParent());
        }

        void onPause(Activity activity)
        {
            calls.add("AdMob paused");
        }
    }

    static class FailingStartApp extends StartAppNetwork
    {
        FailingStartApp()
        {
            super(null, null);
        }

        int getAdViewId()
        {
            return adViewId;
        }

        void loadAd(Activity activity, View adView)
        {
            calls.add("StartApp " + (adView.getId() == adViewId));
            fallbackListener.loadNextFallback(activity, (View) adView.getParent());
        }
    }

    /**
     * Passing null as the target works only because the fields are static.
     */
    private static void setNetwork(String field, Object network) throws Exception
    {
        Field f = FallbackAdManager.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, network);
    }

    @After
    public void dropNetworks() throws Exception
    {
        setNetwork("adMobNetwork", null);
        setNetwork("startAppNetwork", null);
        calls.clear();
    }

    @Test
    public void bannerLoadsInsideContentLayoutAndAFailureWalksTheFallbackChain() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_list);
        LinearLayout contentLayout = (LinearLayout) activity.findViewById(R.id.contentLayout);
        View adView = new View(activity);
        // A generated id cannot clash with any id declared in the layout.
        adViewId = View.generateViewId();
        adView.setId(adViewId);
        contentLayout.addView(adView);
        setNetwork("adMobNetwork", new FailingAdMob());
        setNetwork("startAppNetwork", new FailingStartApp());

        AnalyticsTracker.onCreate(activity, contentLayout);

        // The picked network (either) loads first; its failure goes to AdMob (index 1), then to
        // StartApp (index 8), and the chain ends there.
        assertEquals(3, calls.size());
        // The first call may come from either network, so the check is only that its view was the
        // one under adViewId.
        assertTrue(calls.get(0).endsWith(" true"));
        assertEquals("[AdMob true, StartApp true]", calls.subList(1, 3).toString());

        AnalyticsTracker.onPause(activity);
        // Only the AdMob stub records a pause, so this entry shows onPause reached it.
        assertEquals("AdMob paused", calls.get(3));
    }
}
