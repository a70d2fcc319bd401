/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package com.ogury.consent.manager;

import com.ogury.consent.manager.util.consent.ConsentException;

public interface ConsentListener {
    void onComplete(ConsentManager.Answer answer);
    void onError(ConsentException exception);
}
