/*
 * Chooses which banner ad network fills a banner view: first by a weighted random draw, then,
 * after a failure, by walking a fixed chain of fallback slots. pickNetwork splits the draw range
 * 0–99 into cumulative cut-offs built from per-network percentages, using equal shares when the
 * enabled percentages do not add up to 100, and it sets the fallback index back to 0.
 * loadNextFallback advances that index to the next enabled slot, finds that network's view inside
 * the banner and loads the ad into it. All state is static and shared by every instance of the
 * manager: the lazily created network objects, the percentages, the cut-offs, the AdMob-disabled
 * flag and the fallback index. The static onActivity methods pass activity lifecycle events on to
 * whichever network objects exist, and resetCutOffs forces the cut-offs to be rebuilt after AdMob
 * has been disabled.
 */
package com.Priroro.NabilAlAwadi;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Random;

public final class FallbackAdManager implements FallbackListener
{

    /**
     * Slot of the last network tried in the fallback chain. 0 means none yet, 1 is AdMob, 5 is
     * LeadBolt and 8 is StartApp. pickNetwork and resetFallbackIndex set it to 0, and
     * loadNextFallback advances it. It can end up past maxFallbackIndex, and after that no slot is
     * found until it is reset.
     */
    private static int currentFallbackIndex;
    // When true, AdMob is skipped when picking a network.
    private static boolean admobDisabled = false;

    /**
     * This is a compile-time false, so LeadBolt is left out of countEnabledNetworks, the
     * percentage sum, the cut-offs and fallback slot 5. Turning it on changes all four together.
     */
    private final static boolean leadBoltEnabled = false;
    /**
     * Enables/disables ad networks.
     */
    private final static boolean adsEnabled = true;

    /**
     * The network objects are static and are created lazily by the get...Network methods. So every
     * FallbackAdManager shares one object per network, and the lifecycle forwarders reach the same
     * object that loaded the ad.
     */
    private static StartAppNetwork startAppNetwork;
    private static AdMobNetwork adMobNetwork;
    private static LeadBoltNetwork leadBoltNetwork;
    private static FacebookNetwork facebookNetwork;
    private static MillennialMediaNetwork millennialMediaNetwork;
    private static MobPartnerNetwork mobPartnerNetwork;
    private static AdZerkNetwork adZerkNetwork;
    private static JavascriptAdNetwork javascriptAdNetwork;
    private static AdIQuityNetwork adIQuityNetwork;
    private static AmazonNetwork amazonNetwork;
    private static SamsungAdHubNetwork samsungAdHubNetwork;
    private static AppLovinNetwork appLovinNetwork;
    private static AirpushNetwork airpushNetwork;
    private static Airpush360Network airpush360Network;
    private static StaticAdNetwork staticAdNetwork;

    /**
     * Ad network percentage distribution.
     */
    private static int adMobPercentage = -1;
    private static int facebookPercentage = -1;
    private static int millennialMediaPercentage = -1;
    private static int mobPartnerPercentage = -1;
    private static int adZerkPercentage = -1;
    private static int javascriptAdPercentage = -1;
    private static int leadBoltPercentage = -1;
    private static int adIQuityPercentage = -1;
    private static int amazonPercentage = -1;
    private static int samsungAdHubPercentage = -1;
    private static int appLovinPercentage = -1;
    private static int startAppPercentage = -1;
    private static int airpushPercentage = -1;
    private static int airpush360Percentage = -1;
    private static int staticAdPercentage = -1;

    /**
     * Cut-offs are cumulative, exclusive upper bounds on the 0–99 draw in pickNetwork, laid out in
     * the order AdMob, LeadBolt, StartApp. With AdMob and StartApp at 50 each, they are 50 and
     * 100. -1 means not yet computed, and since every draw is at least 0, a cut-off of -1 matches
     * nothing.
     */
    private static int adMobCutOff = -1;
    private static int facebookCutOff = -1;
    private static int millennialMediaCutOff = -1;
    private static int mobPartnerCutOff = -1;
    private static int adZerkCutOff = -1;
    private static int javascriptAdCutOff = -1;
    private static int leadBoltCutOff = -1;
    private static int adIQuityCutOff = -1;
    private static int amazonCutOff = -1;
    private static int samsungAdHubCutOff = -1;
    private static int appLovinCutOff = -1;
    private static int startAppCutOff = -1;
    private static int airpushCutOff = -1;
    private static int airpush360CutOff = -1;
    private static int staticAdCutOff = -1;

    /**
     * While this is false, pickNetwork rebuilds the cut-offs from the current percentages.
     * resetCutOffs sets it back to false.
     */
    private static boolean percentagesInitialized = false;

    /**
     * Computed once, during class initialization, after admobDisabled has been set. AdMob and
     * StartApp are enabled, so this is max(2, 9) = 9, and it does not change if admobDisabled
     * changes later. A bound of 9 keeps slot 8 (StartApp) reachable.
     */
    private static final int maxFallbackIndex = Math.max(countEnabledNetworks() * 1, 9);

    /**
     * Resets the cut-off values if AdMob was disabled, then enables AdMob again.
     */
    static void resetCutOffs()
    {
        // Cut-offs are cleared only when AdMob had been disabled, because cut-offs computed during
        // that time have no AdMob range. Percentages are kept, and the sum check in pickNetwork
        // evens them out again: for example, AdMob 50 plus StartApp 100 gives 150, so both go back
        // to 50.
        if (admobDisabled)
        {
            percentagesInitialized = false;

            adMobCutOff = -1;
            facebookCutOff = -1;
            millennialMediaCutOff = -1;
            mobPartnerCutOff = -1;
            adZerkCutOff = -1;
            javascriptAdCutOff = -1;
            leadBoltCutOff = -1;
            adIQuityCutOff = -1;
            amazonCutOff = -1;
            samsungAdHubCutOff = -1;
            appLovinCutOff = -1;
            startAppCutOff = -1;
            airpushCutOff = -1;
            airpush360CutOff = -1;
            staticAdCutOff = -1;
        }

        // AdMob is enabled again whether or not anything was cleared.
        admobDisabled = false;
    }

    @Override
    public void resetFallbackIndex()
    {
        final String message = "resetting mCurrentFallbackIndex from " + currentFallbackIndex + " to 0";
        // The next loadNextFallback pre-increments this to 1, so its scan starts again at the
        // AdMob slot.
        currentFallbackIndex = 0;
    }

    @Override
    public void loadNextFallback(final Activity activity, final View adBannerView)
    {
        // A missing banner returns before the index is touched, so no slot is skipped.
        if (adBannerView == null)
        {
            return;
        }

        final String message3 = "getNextFallbackNetwork - mCurrentFallbackIndex is: " + currentFallbackIndex;

        AdNetwork nextFallback = null;

        final String message4 = "getNextFallbackNetwork starting from: " + (currentFallbackIndex + 1);

        // find the next enabled network after the current fallback index
        for (int i = ++currentFallbackIndex; i <= maxFallbackIndex; i++)
        {
            // Slots are fixed positions: 1 is AdMob unless it is disabled, 5 is LeadBolt when it
            // is enabled, and 8 is StartApp. Because the loop pre-increments currentFallbackIndex,
            // the index moves on even when no slot matches. Trace from 0: i=1 picks AdMob and the
            // index becomes 1. The next call scans 2 to 8 and picks StartApp, making it 8. The
            // next call leaves it at 9, and the one after makes it 10, where the loop does not run
            // at all.
            if (!admobDisabled && i == 1)
            {
                currentFallbackIndex = i;
                nextFallback = getAdMobNetwork();

                final String message2 = "chose AdMob, index: " + i;
                break;
            }
            else if (leadBoltEnabled && i == 5)
            {
                currentFallbackIndex = i;
                nextFallback = getLeadBoltNetwork();

                final String message2 = "chose LeadBolt, index: " + i;
                break;
            }
            else if (i == 8)
            {
                currentFallbackIndex = i;
                nextFallback = getStartAppNetwork();

                final String message2 = "chose StartApp, index: " + i;
                break;
            }
        }

        if (nextFallback != null)
        {
            // Registers this manager as the chosen network's fallbackListener and marks the
            // network as a banner rather than an interstitial before anything is loaded.
            nextFallback.fallbackListener = this;
            nextFallback.isInterstitial = false;
        }

        // Load the chosen network into its view inside the banner.
        if (nextFallback != null)
        {
            // The network's view is looked up by the network's own id inside the banner. If the
            // banner has no such view, nothing loads, but the index has already advanced, so the
            // next call continues from a later slot.
            View adView = ViewUtils.findView(adBannerView, nextFallback.getAdViewId());
            if (adView != null)
            {
                nextFallback.loadAd(activity, adView);
            }
        }
    }

    /**
     * Randomly chooses an ad network according to the network percentages.
     */
    public final AdNetwork pickNetwork()
    {
        AdNetwork adNetwork = null;

        if (adsEnabled)
        {
            // A new Random is created on every call to draw the value that is compared against the
            // cut-offs.
            final int randomNumber = new Random().nextInt(100); // 0 - 99
            final int enabledAdNetworks = countEnabledNetworks();

            // check that percentage sum is 100, otherwise count automatic (average/equal) percentages
            int totalPercentage = 0;

            // Only enabled networks' percentages are summed. At first every percentage is -1, so
            // AdMob plus StartApp gives -2, and the automatic split runs.
            if (!admobDisabled)
            {
                totalPercentage += adMobPercentage;
            }
            if (leadBoltEnabled)
            {
                totalPercentage += leadBoltPercentage;
            }
            totalPercentage += startAppPercentage;

            if (totalPercentage != 100)
            {
                // countEnabledNetworks always counts StartApp, so this is at least 1 and the
                // divisions below never see zero.
                if (enabledAdNetworks > 0)
                {
                    // the first enabled network takes the remainder
                    int remainder = 100 % enabledAdNetworks;
                    // Each enabled network gets 100 / n, and the first enabled one also gets 100 %
                    // n, so the shares always add up to 100. With three networks that is 34, 33
                    // and 33; with two it is 50 and 50; with StartApp alone it is 100. Once the
                    // shares add up to 100, later calls skip this split.
                    final int automaticPercentage = enabledAdNetworks != 1 ? 100 / enabledAdNetworks : 100;

                    if (!admobDisabled)
                    {
                        adMobPercentage = automaticPercentage + remainder;
                        remainder = 0;
                    }
                    if (leadBoltEnabled)
                    {
                        leadBoltPercentage = automaticPercentage + remainder;
                        remainder = 0;
                    }
                    // StartApp receives the remainder only when no earlier network is enabled,
                    // because each enabled network sets remainder to 0 after taking it.
                    startAppPercentage = automaticPercentage + remainder;
                }
            }

            // count percentage cut offs
            if (!percentagesInitialized)
            {
                // Each cut-off is the network's own percentage plus the sum of the ranges before
                // it, so the ranges cover 0–99 with no gaps. AdMob 50 and StartApp 50 give
                // cut-offs of 50 and 100.
                int lastPercentage = 0;

                if (!admobDisabled)
                {
                    adMobCutOff = adMobPercentage + lastPercentage;
                    lastPercentage += adMobPercentage;
                }

                if (leadBoltEnabled)
                {
                    leadBoltCutOff = leadBoltPercentage + lastPercentage;
                    lastPercentage += leadBoltPercentage;
                }

                startAppCutOff = startAppPercentage + lastPercentage;
                lastPercentage += startAppPercentage;

                // These strings cover every network's percentage and cut-off, including networks
                // this method never assigns, which still show -1.
                final String message1 = "initAdPercentages mAdMobPercentage: " + adMobPercentage;
                final String message2 = "initAdPercentages mFacebookPercentage: " + facebookPercentage;
                final String message3 = "initAdPercentages mMillennialMediaPercentage: " + millennialMediaPercentage;
                final String message4 = "initAdPercentages mMobPartnerPercentage: " + mobPartnerPercentage;
                final String message5 = "initAdPercentages mAdZerkPercentage: " + adZerkPercentage;
                final String message6 = "initAdPercentages mJavascriptAdPercentage: " + javascriptAdPercentage;
                final String message7 = "initAdPercentages mLeadBoltPercentage: " + leadBoltPercentage;
                final String message8 = "initAdPercentages mAdIQuityPercentage: " + adIQuityPercentage;
                final String message9 = "initAdPercentages mAmazonPercentage: " + amazonPercentage;
                final String message10 = "initAdPercentages mSamsungAdHubPercentage: " + samsungAdHubPercentage;
                final String message11 = "initAdPercentages mAppLovinPercentage: " + appLovinPercentage;
                final String message12 = "initAdPercentages mStartAppPercentage: " + startAppPercentage;
                final String message13 = "initAdPercentages mAirpushPercentage: " + airpushPercentage;
                final String message14 = "initAdPercentages mAirpush360Percentage: " + airpush360Percentage;
                final String message15 = "initAdPercentages mStaticAdPercentage: " + staticAdPercentage;

                final String message16 = "initAdPercentages mAdMobCutOff: " + adMobCutOff;
                final String message17 = "initAdPercentages mFacebookCutOff: " + facebookCutOff;
                final String message18 = "initAdPercentages mMillennialMediaCutOff: " + millennialMediaCutOff;
                final String message19 = "initAdPercentages mMobPartnerCutOff: " + mobPartnerCutOff;
                final String message20 = "initAdPercentages mAdZerkCutOff: " + adZerkCutOff;
                final String message21 = "initAdPercentages mJavascriptAdCutOff: " + javascriptAdCutOff;
                final String message22 = "initAdPercentages mLeadBoltCutOff: " + leadBoltCutOff;
                final String message23 = "initAdPercentages mAdIQuityCutOff: " + adIQuityCutOff;
                final String message24 = "initAdPercentages mAmazonCutOff: " + amazonCutOff;
                final String message25 = "initAdPercentages mSamsungAdHubCutOff: " + samsungAdHubCutOff;
                final String message26 = "initAdPercentages mAppLovinCutOff: " + appLovinCutOff;
                final String message27 = "initAdPercentages mStartAppCutOff: " + startAppCutOff;
                final String message28 = "initAdPercentages mAirpushCutOff: " + airpushCutOff;
                final String message29 = "initAdPercentages mAirpush360CutOff: " + airpush360CutOff;
                final String message30 = "initAdPercentages mStaticAdCutOff: " + staticAdCutOff;
            }

            // The first cut-off above the draw wins, checked in the same order in which the ranges
            // were laid out. With cut-offs 50 and 100, a draw of 37 picks AdMob and a draw of 72
            // picks StartApp. The flag checks make a disabled network's old cut-off irrelevant.
            if (!admobDisabled && randomNumber < adMobCutOff)
            {

                adNetwork = getAdMobNetwork();

            }
            else if (leadBoltEnabled && randomNumber < leadBoltCutOff)
            {

                adNetwork = getLeadBoltNetwork();

            }
            else if (randomNumber < startAppCutOff)
            {

                adNetwork = getStartAppNetwork();

            }

            if (adNetwork != null)
            {
                adNetwork.fallbackListener = this;
                adNetwork.isInterstitial = false;
                // After a fresh pick, the fallback scan in loadNextFallback starts again from slot
                // 1.
                currentFallbackIndex = 0;
            }

        }

        // This is null when no cut-off is above the draw, or when adsEnabled is false.
        return adNetwork;
    }

    /**
     * Return how many ad networks are enabled/running.
     */
    private static int countEnabledNetworks()
    {

        // Counts AdMob unless it is disabled, LeadBolt when it is enabled, and StartApp always,
        // which gives 2 with the current flags. The same conditions gate the percentage sum, the
        // split and the cut-offs in pickNetwork, so they have to stay in step.
        int enabledNetworks = 0;

        if (!admobDisabled)
        {
            enabledNetworks++;
        }

        if (leadBoltEnabled)
        {
            enabledNetworks++;
        }

        enabledNetworks++; // at least StartApp enabled
        return enabledNetworks;
    }

    static void checkInstances()
    {
        if (adMobNetwork != null)
        {
        }
        if (facebookNetwork != null)
        {
        }
        if (millennialMediaNetwork != null)
        {
        }
        if (mobPartnerNetwork != null)
        {
        }
        if (adZerkNetwork != null)
        {
        }
        if (javascriptAdNetwork != null)
        {
        }
        if (leadBoltNetwork != null)
        {
        }
        if (adIQuityNetwork != null)
        {
        }
        if (amazonNetwork != null)
        {
        }
        if (samsungAdHubNetwork != null)
        {
        }
        if (appLovinNetwork != null)
        {
        }
        if (startAppNetwork != null)
        {
        }
        if (airpushNetwork != null)
        {
        }
        if (airpush360Network != null)
        {
        }
        if (staticAdNetwork != null)
        {
        }
    }

    static void recheckInstances()
    {
        if (adMobNetwork != null)
        {
        }
        if (facebookNetwork != null)
        {
        }
        if (millennialMediaNetwork != null)
        {
        }
        if (mobPartnerNetwork != null)
        {
        }
        if (adZerkNetwork != null)
        {
        }
        if (javascriptAdNetwork != null)
        {
        }
        if (leadBoltNetwork != null)
        {
        }
        if (adIQuityNetwork != null)
        {
        }
        if (amazonNetwork != null)
        {
        }
        if (samsungAdHubNetwork != null)
        {
        }
        if (appLovinNetwork != null)
        {
        }
        if (startAppNetwork != null)
        {
        }
        if (airpushNetwork != null)
        {
        }
        if (airpush360Network != null)
        {
        }
        if (staticAdNetwork != null)
        {
        }
    }

    /**
     * Passes resume on to each network object that exists. In this class only adMobNetwork,
     * leadBoltNetwork and startAppNetwork are ever assigned, so the other fields stay null and are
     * skipped.
     */
    static void onActivityResume(final Activity activity)
    {
        if (adMobNetwork != null)
        {
            adMobNetwork.onResume(activity);
        }
        if (facebookNetwork != null)
        {
            facebookNetwork.onResume(activity);
        }
        if (millennialMediaNetwork != null)
        {
            millennialMediaNetwork.onResume(activity);
        }
        if (mobPartnerNetwork != null)
        {
            mobPartnerNetwork.onResume(activity);
        }
        if (adZerkNetwork != null)
        {
            adZerkNetwork.onResume(activity);
        }
        if (javascriptAdNetwork != null)
        {
            javascriptAdNetwork.onResume(activity);
        }
        if (leadBoltNetwork != null)
        {
            leadBoltNetwork.onResume(activity);
        }
        if (adIQuityNetwork != null)
        {
            adIQuityNetwork.onResume(activity);
        }
        if (amazonNetwork != null)
        {
            amazonNetwork.onResume(activity);
        }
        if (samsungAdHubNetwork != null)
        {
            samsungAdHubNetwork.onResume(activity);
        }
        if (appLovinNetwork != null)
        {
            appLovinNetwork.onResume(activity);
        }
        if (startAppNetwork != null)
        {
            startAppNetwork.onResume(activity);
        }
        if (airpushNetwork != null)
        {
            airpushNetwork.onResume(activity);
        }
        if (airpush360Network != null)
        {
            airpush360Network.onResume(activity);
        }
        if (staticAdNetwork != null)
        {
            staticAdNetwork.onResume(activity);
        }
    }

    /**
     * Passes pause on with the same null checks and in the same order as onActivityResume.
     */
    static void onActivityPause(final Activity activity)
    {
        if (adMobNetwork != null)
        {
            adMobNetwork.onPause(activity);
        }
        if (facebookNetwork != null)
        {
            facebookNetwork.onPause(activity);
        }
        if (millennialMediaNetwork != null)
        {
            millennialMediaNetwork.onPause(activity);
        }
        if (mobPartnerNetwork != null)
        {
            mobPartnerNetwork.onPause(activity);
        }
        if (adZerkNetwork != null)
        {
            adZerkNetwork.onPause(activity);
        }
        if (javascriptAdNetwork != null)
        {
            javascriptAdNetwork.onPause(activity);
        }
        if (leadBoltNetwork != null)
        {
            leadBoltNetwork.onPause(activity);
        }
        if (adIQuityNetwork != null)
        {
            adIQuityNetwork.onPause(activity);
        }
        if (amazonNetwork != null)
        {
            amazonNetwork.onPause(activity);
        }
        if (samsungAdHubNetwork != null)
        {
            samsungAdHubNetwork.onPause(activity);
        }
        if (appLovinNetwork != null)
        {
            appLovinNetwork.onPause(activity);
        }
        if (startAppNetwork != null)
        {
            startAppNetwork.onPause(activity);
        }
        if (airpushNetwork != null)
        {
            airpushNetwork.onPause(activity);
        }
        if (airpush360Network != null)
        {
            airpush360Network.onPause(activity);
        }
        if (staticAdNetwork != null)
        {
            staticAdNetwork.onPause(activity);
        }
    }

    /**
     * Networks receive onDestroy, but the fields keep their objects, so the getters hand out those
     * same objects again afterwards rather than new ones.
     */
    static void onActivityDestroy(final Activity activity)
    {
        if (adMobNetwork != null)
        {
            adMobNetwork.onDestroy(activity);
        }
        if (facebookNetwork != null)
        {
            facebookNetwork.onDestroy(activity);
        }
        if (millennialMediaNetwork != null)
        {
            millennialMediaNetwork.onDestroy(activity);
        }
        if (mobPartnerNetwork != null)
        {
            mobPartnerNetwork.onDestroy(activity);
        }
        if (adZerkNetwork != null)
        {
            adZerkNetwork.onDestroy(activity);
        }
        if (javascriptAdNetwork != null)
        {
            javascriptAdNetwork.onDestroy(activity);
        }
        if (leadBoltNetwork != null)
        {
            leadBoltNetwork.onDestroy(activity);
        }
        if (adIQuityNetwork != null)
        {
            adIQuityNetwork.onDestroy(activity);
        }
        if (amazonNetwork != null)
        {
            amazonNetwork.onDestroy(activity);
        }
        if (samsungAdHubNetwork != null)
        {
            samsungAdHubNetwork.onDestroy(activity);
        }
        if (appLovinNetwork != null)
        {
            appLovinNetwork.onDestroy(activity);
        }
        if (startAppNetwork != null)
        {
            startAppNetwork.onDestroy(activity);
        }
        if (airpushNetwork != null)
        {
            airpushNetwork.onDestroy(activity);
        }
        if (airpush360Network != null)
        {
            airpush360Network.onDestroy(activity);
        }
        if (staticAdNetwork != null)
        {
            staticAdNetwork.onDestroy(activity);
        }
    }

    /**
     * Initializes the StartApp network with its ids.
     *
     * @param context
     */
    static void initAds(final Context context)
    {
        // Registers the StartApp ids with the context. getStartAppNetwork creates its object with
        // the same two strings, so they have to be changed together.
        StartAppNetwork.init(context, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
    }

    /**
     * The object is created on the first call and returned by every later call.
     */
    private static AdNetwork getAdMobNetwork()
    {
        if (adMobNetwork == null)
        {
            adMobNetwork = new AdMobNetwork();
        }
        return adMobNetwork;
    }

    /**
     * The LeadBolt object is created lazily in the same way; with leadBoltEnabled false, nothing
     * in this class calls this getter.
     */
    private static AdNetwork getLeadBoltNetwork()
    {
        if (leadBoltNetwork == null)
        {
            leadBoltNetwork = new LeadBoltNetwork();
        }
        return leadBoltNetwork;
    }

    /**
     * The StartApp banner object is created on first use with the same ids that initAds registers.
     */
    private static AdNetwork getStartAppNetwork()
    {
        if (startAppNetwork == null)
        {
            startAppNetwork = new StartAppNetwork("YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
        }
        return startAppNetwork;
    }
}
