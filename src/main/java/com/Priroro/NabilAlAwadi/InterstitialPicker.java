/*
 * Chooses one interstitial helper by a weighted random draw. Each call to pickInterstitial builds
 * a list of WeightedNetwork entries, each pairing a weight and a name with a factory method; a
 * negative weight means the network takes the automatic share of 100 / list size. totalWeight sums
 * the effective weights to set the bound for the random draw, and the pick loop adds them up again
 * in the same order until the draw falls inside a range. Only the winning entry's helper is
 * created, and it is marked as an interstitial. initInterstitials registers the StartApp ids with
 * the context.
 */
package com.Priroro.NabilAlAwadi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Picks one ad network from enabled ad networks to show interstitial screen.
 */
public final class InterstitialPicker
{

    /**
     * Ad network percentage distribution.
     */
    private static int amazonPercentage = -1;
    private static int samsungAdHubPercentage = -1;
    private static int appLovinPercentage = -1;
    /**
     * Only adMobPercentage and startAppPercentage feed pickInterstitial. A value of -1 means no
     * fixed weight, so the automatic share is used instead.
     */
    private static int adMobPercentage = -1;

    private static int airpushPercentage = -1;
    private static int airpush360Percentage = -1;
    private static int staticAdPercentage = -1;
    private static int leadBoltPercentage = -1;
    private static int startAppPercentage = -1;
    private static int facebookPercentage = -1;
    private static int mobPartnerPercentage = -1;
    private static int adZerkPercentage = -1;

    // Shared random source for picking a network
    private static Random random = new Random();

    /**
     * A null list gives 0, and each negative weight counts as defaultWeight. A total of 0 would
     * make random.nextInt throw IllegalArgumentException, so the list needs at least one positive
     * effective weight.
     */
    private static int totalWeight(List<WeightedNetwork> values, int defaultWeight)
    {

        if (values == null)
        {
            return 0;
        }

        int totalWeight = 0;

        for (WeightedNetwork network : values)
        {
            // if there is network with empty weight use automatic weight correction
            if (network.weight < 0)
            {
                totalWeight += defaultWeight;
                final String message = network.name + " range: " + (totalWeight - defaultWeight) + " - " + (totalWeight - 1) + ", percentage: " + defaultWeight + " (" + network.weight + ")";

            }
            else
            {

                totalWeight += network.weight;
                final String message = network.name + " range: " + (totalWeight - network.weight) + " - " + (totalWeight - 1) + ", percentage: " + network.weight + " (" + network.weight + ")";
            }
        }

        return totalWeight;
    }

    public static InterstitialHelperBase pickInterstitial()
    {
        final List<WeightedNetwork> weightedNetworks = new ArrayList<WeightedNetwork>();

        // The list is rebuilt on every call, and its entries only hold factory methods, so no
        // helper is constructed until one of them wins the draw.
        weightedNetworks.add(new WeightedNetwork(adMobPercentage, "AdMob")
        {

            @Override
            final InterstitialHelperBase createNetwork()
            {
                return new AdMobInterstitial("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
            }
        });

        final String adMobMessage = "AdMob enabled, percentage: " + adMobPercentage;

        weightedNetworks.add(new WeightedNetwork(startAppPercentage, "StartApp")
        {

            @Override
            final InterstitialHelperBase createNetwork()
            {
                return new StartAppInterstitial("YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
            }
        });

        final String startAppMessage = "StartApp enabled, percentage: " + startAppPercentage;

        InterstitialHelperBase bannerAdNetwork = null;

        if (weightedNetworks.size() > 1)
        {

            // ad network has not defined specific percentage? use automatic percentage
            final int automaticWeight = 100 / weightedNetworks.size();

            final String valueOfAutomaticWeight = "automaticWeight: " + automaticWeight;

            // randomly choose ad network according to it's weight
            int randomValue = random.nextInt(totalWeight(weightedNetworks, automaticWeight));

            final String randomValueInfo = "random value: " + randomValue;

            // This loop must use totalWeight's order and its rule for negative weights, so that
            // the running total reaches the same bound and every draw lands in some range. A draw
            // of 0–49 picks AdMob and 50–99 picks StartApp.
            int totalWeight = 0;
            for (WeightedNetwork network : weightedNetworks)
            {
                // if there is network with empty weight use automatic weight correction
                if (network.weight < 0)
                {
                    totalWeight += automaticWeight;

                }
                else
                {
                    totalWeight += network.weight;
                }

                if (randomValue < totalWeight)
                {
                    bannerAdNetwork = network.createNetwork();
                    break;
                }
            }

        }
        else if (weightedNetworks.size() == 1)
        {
            // With a single entry there is nothing to weigh, so no random value is drawn.
            final WeightedNetwork adNetwork = weightedNetworks.get(0);

            // only one interstitial network enabled, use that one
            bannerAdNetwork = adNetwork.createNetwork();

            final String message = "Only one network enabled: " + adNetwork.name;

        }

        if (bannerAdNetwork != null)
        {
            // The result is null only when the list is empty.
            bannerAdNetwork.isInterstitial = true;
        }

        return bannerAdNetwork;
    }

    /**
     * Holds a fixed weight and display name; each anonymous subclass in pickInterstitial supplies
     * createNetwork for its own helper.
     */
    static abstract class WeightedNetwork
    {

        final int weight;
        final String name;

        public WeightedNetwork(final int weight, final String name)
        {
            this.weight = weight;
            this.name = name;
        }

        abstract InterstitialHelperBase createNetwork();

    }

    static void initInterstitials(final Context context)
    {
        // Registers the same StartApp ids that the StartApp entry in pickInterstitial passes to
        // StartAppInterstitial, so the two must be changed together.
        StartAppInterstitial.init(context, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID");
    }

}
