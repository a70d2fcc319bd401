/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package io.presage.interstitial;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import io.presage.Presage;
import io.presage.common.AdConfig;

/** Loads an ad once Ogury started and the device is online; a shown ad closes at once. */
public class PresageInterstitial {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PresageInterstitialCallback callback;
    private boolean loaded;

    public PresageInterstitial(Context context, AdConfig adConfig) {
        this.context = context;
    }

    public void setInterstitialCallback(PresageInterstitialCallback callback) {
        this.callback = callback;
    }

    public void load() {
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        boolean available = Presage.getInstance().isStarted(context) && network != null && network.isConnected();
        mainHandler.post(() -> {
            loaded = available;
            if (available) {
                callback.onAdLoaded();
            } else {
                callback.onAdNotLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            mainHandler.post(() -> {
                callback.onAdDisplayed();
                callback.onAdClosed();
            });
        }
    }
}
