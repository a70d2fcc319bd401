/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package com.ogury.consent.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.ogury.consent.manager.util.consent.ConsentException;

/** Asks the user for consent in a plain dialog; a blank key is an error. */
public class ConsentManager {
    public enum Answer { FULL_APPROVAL, PARTIAL_APPROVAL, REFUSAL }

    public static void ask(Activity activity, String assetKey, ConsentListener listener) {
        showDialog(activity, assetKey, listener);
    }

    public static void edit(Activity activity, String assetKey, ConsentListener listener) {
        showDialog(activity, assetKey, listener);
    }

    private static void showDialog(Activity activity, String assetKey, ConsentListener listener) {
        if (assetKey == null || assetKey.trim().isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(new ConsentException("Ogury consent needs an api key")));
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Ogury")
                .setMessage("May Ogury use your data to personalise ads?")
                .setPositiveButton("Accept all", (dialog, which) -> listener.onComplete(Answer.FULL_APPROVAL))
                .setNeutralButton("Accept some", (dialog, which) -> listener.onComplete(Answer.PARTIAL_APPROVAL))
                .setNegativeButton("Refuse", (dialog, which) -> listener.onComplete(Answer.REFUSAL))
                .setCancelable(false)
                .show();
    }
}
