/*
 * Checks the interstitial's life cycle under Robolectric: the first load at start, the effect of a
 * missing or blank api key, a show and the reload gap after it, and retries after a failed load.
 * It also covers the growth of the reload delay and how activity pause, resume and network
 * callbacks affect a pending reload. Tests that depend on Timers sleep in real time through
 * waitFor, while tests about main-looper delays advance the looper's clock with idleFor.
 */
package com.sysafen.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk.ShowResult;
import com.sysafen.thirdparty.common.CommonOgury;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class InterstitialJobsTest extends OguryTestCase {

    @Test
    public void startLoadsTheFirstInterstitial() {
        start();
        // With the test meta-data, a single start is enough to start Ogury and finish the first
        // load.
        assertTrue(CommonOgury.getInstance().isInitialized());
        assertTrue(Enhance.isInterstitialReady());
    }

    @Test
    public void startWithoutApiKeyConfiguresNothingAndShowFails() {
        metaData().remove("enhance.ogury.api_key");
        start();
        assertFalse(CommonOgury.getInstance().isConfigured());
        // A failed show still records FAILED_TO_SHOW, so the last result is set even though no ad
        // was ever shown.
        assertFalse(Enhance.showInterstitialAd());
        assertEquals(ShowResult.FAILED_TO_SHOW, Enhance.getLastInterstitialShowResult());
    }

    @Test
    public void blankApiKeyDoesNotStartOguryAndLoadsNothing() {
        metaData().putString("enhance.ogury.api_key", "  ");
        start();
        assertFalse(CommonOgury.getInstance().isInitialized());
        // No "interstitial loading" line means onInterstitialLoading never ran, so no load began
        // at all, rather than a load failing.
        assertFalse(log().contains("interstitial loading"));
        assertFalse(Enhance.isInterstitialReady());
    }

    @Test
    public void readyAdShowsCompletesAndIsReadyAgainAfterTheGap() throws Exception {
        start();
        assertTrue(Enhance.showInterstitialAd("level_end"));
        // Idling runs the posted display and close callbacks, so the show has completed before the
        // result is read.
        idle();
        assertEquals(ShowResult.COMPLETED, Enhance.getLastInterstitialShowResult());

        // Right after the close no ad is loaded, so a second show fails and overwrites COMPLETED.
        assertFalse(Enhance.showInterstitialAd());
        assertEquals(ShowResult.FAILED_TO_SHOW, Enhance.getLastInterstitialShowResult());

        long closed = System.currentTimeMillis();
        // waitFor sleeps in real time, so elapsed wall time measures the gap: the test expects at
        // least 10.5 seconds between the close and the next ready ad, within a 20-second limit.
        waitFor(Enhance::isInterstitialReady, 20000);
        assertTrue(System.currentTimeMillis() - closed >= 10500);
        assertTrue(Enhance.showInterstitialAd());
    }

    @Test
    public void closedAdReloadsAndIsReadyAgainWhileNoActivityIsInTheForeground() throws Exception {
        start();
        assertTrue(Enhance.showInterstitialAd());
        idle();
        // Destroying the activity clears Enhance's foreground activity, so the reload has to
        // finish with no activity in front.
        activity.pause().stop().destroy();
        waitFor(Enhance::isInterstitialReady, 20000);
    }

    @Test
    public void failedLoadIsRetriedAfterNinetySeconds() {
        // While offline, the first load fails because the device has no connected network.
        setOnline(false);
        start();
        assertFalse(Enhance.isInterstitialReady());

        setOnline(true);
        // The ad is still not ready 89 seconds after the failure, and one more second makes it
        // ready, which pins the retry to 90 seconds on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertFalse(Enhance.isInterstitialReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Enhance.isInterstitialReady());
    }

    @Test
    public void reloadDelayGrowsUntilTheMaximum() {
        // reloads[0] counts reload callbacks, and reloads[1] counts how often the maximum was
        // reached.
        int[] reloads = {0, 0};
        CommonOgury.ReloadAdScheduler scheduler = new CommonOgury.ReloadAdScheduler.Builder()
                .setMaxReloads(3).setStartReloadDelay(5000).setReloadDelay(10000).setNextDelayMultiplier(2)
                .setListener(new CommonOgury.ReloadAdScheduler.ReloadAdSchedulerListener() {
                    @Override public void onReloadAd() { reloads[0]++; }
                    @Override public void onMaxReloadAttemptsReached() { reloads[1]++; }
                }).build();

        // The expected waits fit the start delay plus a reload delay that doubles each attempt:
        // 5000 + 10000 = 15000, 5000 + 20000 = 25000 and 5000 + 40000 = 45000.
        int[] delays = {15000, 25000, 45000};
        for (int attempt = 0; attempt < delays.length; attempt++) {
            scheduler.scheduleNextAttempt();
            // Idling one millisecond short of the wait must leave the count unchanged, and the
            // last millisecond must add exactly one reload, so each wait is checked to the
            // millisecond.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays[attempt] - 1));
            assertEquals(attempt, reloads[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(attempt + 1, reloads[0]);
        }
        // A fourth call, past the three allowed reloads, reports the maximum at once without any
        // idling, and the scheduler stays active until reset.
        scheduler.scheduleNextAttempt();
        assertEquals(1, reloads[1]);
        assertTrue(scheduler.isActive());
        scheduler.reset();
        assertFalse(scheduler.isActive());
    }

    @Test
    public void pauseCancelsTheRetryAndResumeLoadsWithTheRemainingDelay() {
        setOnline(false);
        start();
        // Pausing before the network returns stops the pending retry from firing: 91 seconds
        // passes the 90-second retry and the ad is still not ready.
        activity.pause();
        setOnline(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertFalse(Enhance.isInterstitialReady());

        activity.resume();
        // Resuming logs the remaining delay. It must lie above 80000 and at most 90000
        // milliseconds, close to the full retry delay despite the 91 seconds idled while paused.
        // The optional minus sign lets a negative value parse, so the range check rejects it
        // instead of the regex missing it.
        Matcher delay = Pattern.compile("with stored delay: (-?\\d+)").matcher(log());
        assertTrue(delay.find());
        long stored = Long.parseLong(delay.group(1));
        assertTrue(stored > 80000 && stored <= 90000);
    }

    @Test
    public void networkBackStartsALoad() throws Exception {
        setOnline(false);
        start();
        activity.pause();
        setOnline(true);
        // Every registered callback, including the one Enhance.initialize registered, is invoked
        // by hand with a new network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Enhance posts networkIsConnected to the main looper, and waitFor idles it so the load
        // started there can finish while the activity is still paused.
        waitFor(Enhance::isInterstitialReady, 5000);
    }
}
