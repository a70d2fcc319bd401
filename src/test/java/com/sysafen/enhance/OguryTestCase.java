/*
 * Base for the Robolectric tests. Before each test it clears CommonOgury's shared instance;
 * start() builds an activity, passes it to Enhance.initialize and idles. It also gives access to
 * the application's mutable meta-data, the connectivity shadow and the log text. idle runs
 * whatever is queued on the main looper, and waitFor alternates real sleeps with idle until a
 * condition holds.
 */
package com.sysafen.enhance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sysafen.thirdparty.common.CommonOgury;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the SDK as an app does, from its activity, with the example manifest's meta-data. */
public abstract class OguryTestCase {
    protected ActivityController<Activity> activity;
    private NetworkInfo onlineNetwork;

    @Before
    public void resetSharedOgury() throws Exception {
        // Robolectric keeps static fields from one test to the next; the app starts only once.
        Field instance = CommonOgury.class.getDeclaredField("m_instance");
        // The private static m_instance is set to null by reflection, so if CommonOgury renames
        // that field, every test fails here with NoSuchFieldException.
        instance.setAccessible(true);
        instance.set(null, null);
        // Saves the network that is active at the start, so setOnline(true) can restore it after
        // setOnline(false) has cleared it.
        onlineNetwork = connectivity().getActiveNetworkInfo();
    }

    protected void start() {
        activity = Robolectric.buildActivity(Activity.class).setup();
        // Robolectric gives each test a new application, so Enhance's application-context check
        // lets initialize run its full set-up again.
        Enhance.initialize(activity.get());
        // Idling delivers the callbacks that start-up posted to the main looper before the test
        // asserts anything.
        idle();
    }

    protected Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        // Returns the live meta-data bundle of the shadow package info, so puts and removes made
        // before start are what Enhance.getMetadata then reads.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    protected ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    protected void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? onlineNetwork : null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time passes for the adapter's Timers; the main looper runs what they post. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is checked before each sleep, so a condition that already holds returns at
        // once, and a false one fails with "timed out" after about timeoutMillis. Each 50 ms sleep
        // is followed by idle so work posted from other threads gets run.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    protected static String log() {
        StringBuilder text = new StringBuilder();
        // Joins every logged message, one per line, so tests can search it with contains or a
        // regular expression. Tags are not included.
        ShadowLog.getLogs().forEach(item -> text.append(item.msg).append('\n'));
        return text.toString();
    }
}
