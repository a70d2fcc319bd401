/* Stand-in for Ogury's SDK, which no registry serves; see README.md. */
package io.presage;

import android.content.Context;

public class Presage {
    private static final Presage instance = new Presage();

    private Context startedFor;

    public static Presage getInstance() {
        return instance;
    }

    public void start(String apiKey, Context context) {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Ogury needs an api key to start");
        }
        startedFor = context.getApplicationContext();
    }

    /** Whether start ran for this context's application. */
    public boolean isStarted(Context context) {
        return startedFor == context.getApplicationContext();
    }
}
