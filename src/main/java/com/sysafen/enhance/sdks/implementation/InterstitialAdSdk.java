/*
 * Records, for one interstitial SDK, whether an ad is ready and how the last show went, using
 * callbacks the concrete SDK makes as its ad loads, shows and closes. The loading and unavailable
 * callbacks clear the ready flag, and the ready callback sets it. The showing, completed and
 * failed callbacks overwrite the last show result, and every change is logged under the SDK's
 * name. The static metadata helpers read the app manifest through Enhance, so Enhance.initialize
 * must have set the application context before they are called.
 */
package com.sysafen.enhance.sdks.implementation;

import android.app.Activity;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

/**
 * The framework's side of an interstitial SDK: it records what the SDK reports, so that the app
 * can tell whether an interstitial is ready and how the last show ended.
 */
public abstract class InterstitialAdSdk {
    public enum ShowResult { SHOWING, COMPLETED, FAILED_TO_SHOW }

    private boolean interstitialReady;
    /**
     * Null until the first show callback and never reset afterwards, so it keeps the last outcome
     * until the next show callback.
     */
    private ShowResult lastShowResult;

    public static boolean getBooleanMetadata(String key) {
        // A key that is absent or holds no boolean reads as false, since Bundle.getBoolean
        // defaults to false.
        return Enhance.getMetadata().getBoolean(key);
    }

    public static String getStringMetadata(String key) {
        return Enhance.getStringMetadata(key);
    }

    public abstract String getSdkName();
    public abstract String getSdkVersion();
    public abstract String getSdkId();
    public abstract boolean showInterstitialAd();
    public abstract boolean showInterstitialAd(String placement);
    public abstract void forceHide();
    public abstract void networkIsConnected();

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    public ShowResult getLastShowResult() {
        return lastShowResult;
    }

    /**
     * Enhance calls this for each activity pause, and this base version only logs it.
     */
    public void activityOnPause(Activity activity) {
        logDebug("activityOnPause");
    }

    /**
     * Enhance calls this for each activity resume, after it has recorded that activity as the
     * foreground one.
     */
    public void activityOnResume(Activity activity) {
        logDebug("activityOnResume");
    }

    /**
     * Loading counts as not ready, so isInterstitialReady is false from the start of a load until
     * onInterstitialReady.
     */
    protected void onInterstitialLoading() {
        setReady(false, "loading");
    }

    protected void onInterstitialReady() {
        setReady(true, "ready");
    }

    protected void onInterstitialUnavailable() {
        setReady(false, "unavailable");
    }

    /**
     * SHOWING stays in place until the SDK reports completed or failed.
     */
    protected void onInterstitialShowing() {
        setShowResult(ShowResult.SHOWING);
    }

    protected void onInterstitialCompleted() {
        setShowResult(ShowResult.COMPLETED);
    }

    protected void onInterstitialFailedToShow() {
        setShowResult(ShowResult.FAILED_TO_SHOW);
    }

    /**
     * The state word only shapes the log line; the readiness comes from the flag alone.
     */
    private void setReady(boolean ready, String state) {
        interstitialReady = ready;
        logDebug("interstitial " + state);
    }

    private void setShowResult(ShowResult result) {
        lastShowResult = result;
        logDebug("interstitial show: " + result);
    }

    protected void logDebug(String message) {
        Log.d(Enhance.TAG, "[" + getSdkName() + "] " + message);
    }

    protected void logError(String message, Throwable throwable) {
        Log.e(Enhance.TAG, "[" + getSdkName() + "] " + message, throwable);
    }
}
