/*
 * Runs the example app's flow once, with log output printed to standard output. It starts Enhance
 * from an activity, waits for an interstitial, shows it at the placement named example, and waits
 * until the show is no longer SHOWING. It then waits up to 20 seconds for the next ad to become
 * ready.
 */
package com.sysafen.example;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.OguryTestCase;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk.ShowResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: an app's part, run under Robolectric. Its manifest with the SDK's
 * meta-data is src/example/AndroidManifest.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp extends OguryTestCase {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log lines to System.out, so the SDK's log appears beside the
        // example's own lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unlike start(), this builds the activity itself and does not idle, leaving all looper
        // work to waitFor.
        Enhance.initialize(activity);

        waitFor(Enhance::isInterstitialReady, 5000);
        System.out.println("example: interstitial ready");
        System.out.println("example: show -> " + Enhance.showInterstitialAd("example"));
        waitFor(() -> Enhance.getLastInterstitialShowResult() != ShowResult.SHOWING, 5000);
        System.out.println("example: show ended -> " + Enhance.getLastInterstitialShowResult());

        // The 20-second limit leaves room for the reload gap after a closed ad, which
        // InterstitialJobsTest expects to be at least 10.5 seconds.
        waitFor(Enhance::isInterstitialReady, 20000);
        System.out.println("example: interstitial ready again");
    }
}
