/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package io.presage.interstitial;

public interface PresageInterstitialCallback {
    void onAdAvailable();
    void onAdNotAvailable();
    void onAdLoaded();
    void onAdNotLoaded();
    void onAdClosed();
    void onAdError(int errorCode);
    void onAdDisplayed();
}
