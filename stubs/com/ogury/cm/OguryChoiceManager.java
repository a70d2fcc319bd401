/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package com.ogury.cm;

import android.content.Context;

/** The stand-in keeps no choice-manager state: ConsentManager asks and edits. */
public class OguryChoiceManager {
    public static void initialize(Context context, String assetKey, OguryCmConfig config) {
    }
}
