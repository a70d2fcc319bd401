/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package com.ogury.cm;

public class OguryCmConfig {
    public OguryCmConfig(int version) {
    }
}
