/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package io.presage.common;

public class AdConfig {
    private final String adUnitId;

    public AdConfig(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
