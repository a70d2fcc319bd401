/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package io.presage.common;

public class AdConfig {
    public AdConfig(String adUnitId) {
    }
}
