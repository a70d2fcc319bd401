/*
 * Reads boolean manifest meta-data through InterstitialAdSdk's helper, so an absent key reads
 * false.
 */
package com.sysafen.enhance.sdks.implementation;

public abstract class RewardedAdSdk {
    public static boolean getBooleanMetadata(String key) {
        return InterstitialAdSdk.getBooleanMetadata(key);
    }
}
