package com.sysafen.enhance;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.thirdparty.common.CommonOgury;
import com.sysafen.thirdparty.interstitial.InterstitialOgury;

/** The SDK layer's entry point: the app starts it from its activity and asks it for ads. */
public class Enhance {
    /**
     * Shared log tag; both SDK base classes prefix each message with their SDK name.
     */
    public static final String TAG = "Enhance";

    /** Learns that an SDK's own consent dialog closed, and the status it left. */
    public interface DataConsentListener {
        void onSdkDialogClosed(String sdkId, DataConsent.Status status);
    }

    private static Context appContext;
    private static Activity foregroundActivity;
    private static CommonSdk commonSdk;
    private static InterstitialAdSdk interstitialSdk;

    /** Starts the SDKs once for the activity's application; later calls only note the activity. */
    public static void initialize(Activity activity) {
        foregroundActivity = activity;
        // Same application means the SDKs and callbacks already exist, so only the foreground
        // activity changes; another application context starts everything again.
        if (appContext == activity.getApplicationContext()) {
            return;
        }
        appContext = activity.getApplicationContext();
        // These callbacks use interstitialSdk, which is set below in this same call; this relies
        // on initialize running on the main thread, before any lifecycle event.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) {
                foregroundActivity = a;
                interstitialSdk.activityOnResume(a);
            }
            @Override public void onActivityPaused(Activity a) { interstitialSdk.activityOnPause(a); }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) {
                // Clears the activity only when it is still the foreground one, so an activity
                // resumed later is kept.
                if (a == foregroundActivity) {
                    foregroundActivity = null;
                }
            }
        });

        // The interstitial finds the shared Ogury set-up through CommonOgury.getInstance().
        commonSdk = new CommonOgury();
        interstitialSdk = new InterstitialOgury();

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Network callbacks arrive off the main thread; the handler moves the reload onto the main
        // looper.
        appContext.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> interstitialSdk.networkIsConnected());
            }
        });
    }

    public static Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /** The app's manifest meta-data; empty where it has none. */
    public static Bundle getMetadata() {
        // Callers always get a Bundle, never null, even when the lookup fails.
        try {
            Bundle metaData = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException ex) {
            return Bundle.EMPTY;
        }
    }

    public static String getStringMetadata(String key) {
        // Null when the key is missing or its value is not a string.
        return getMetadata().getString(key);
    }

    /**
     * Only valid after initialize; before it interstitialSdk is null.
     */
    public static boolean isInterstitialReady() {
        return interstitialSdk.isInterstitialReady();
    }

    public static boolean showInterstitialAd() {
        return interstitialSdk.showInterstitialAd();
    }

    public static boolean showInterstitialAd(String placement) {
        return interstitialSdk.showInterstitialAd(placement);
    }

    /** How the last show ended: COMPLETED or FAILED_TO_SHOW, SHOWING while it runs, else null. */
    public static InterstitialAdSdk.ShowResult getLastInterstitialShowResult() {
        return interstitialSdk.getLastShowResult();
    }

    /** Asks the SDKs for the user's data consent; the listener learns when an SDK dialog closes. */
    public static void requestDataConsent(DataConsentListener listener) {
        // Each request replaces the listener that the previous request gave.
        commonSdk.requestDataConsent(listener);
    }

    public static DataConsent.Status getDataConsentStatus() {
        return commonSdk.getDataConsentStatus();
    }
}
