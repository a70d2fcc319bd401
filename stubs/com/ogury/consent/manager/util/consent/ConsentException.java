/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package com.ogury.consent.manager.util.consent;

public class ConsentException extends Exception {
    public ConsentException(String message) {
        super(message);
    }
}
