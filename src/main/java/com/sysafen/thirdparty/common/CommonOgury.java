/*
 * Starts the Ogury ad SDK once per process and lets the interstitial, rewarded and overlay
 * adapters know when it is ready. The first constructed instance becomes the shared singleton. Its
 * constructor reads manifest metadata and may run the Ogury consent dialog. It then starts Presage
 * whether consent was given, refused or failed. A successful start runs initialize(), which sets
 * the initialized flag and notifies each registered AdListener, so adapters that register later
 * must check isInitialized() themselves. The nested ReloadAdScheduler is a main-looper retry timer
 * that ad adapters use to reload after failed loads.
 */
package com.sysafen.thirdparty.common;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.sdks.implementation.CommonSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryCmConfig;
import com.ogury.consent.manager.ConsentListener;
import com.ogury.consent.manager.ConsentManager;
import com.ogury.consent.manager.util.consent.ConsentException;

import io.presage.Presage;

/**
 * Extends CommonSdk so the ad framework can query configuration state and drive data consent
 * through the overrides below.
 */
public class CommonOgury extends CommonSdk {
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///   SDK INSTANCE   ////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final String SDK_NAME    = "Ogury";
	public static final String SDK_VERSION = "4.7.2";
    public static final String SDK_ID      = "ogury";
	
    /**
     * Lets adapters learn that the shared SDK has started; initialize() calls it once for each
     * listener that is set at that moment.
     */
    public static interface AdListener {
        void onInitialize();
    }

	/**
	 * Holds only the first constructed instance and stays null until a constructor runs, so
	 * adapters must null-check getInstance() before use.
	 */
	private static CommonOgury m_instance = null;
	public static CommonOgury getInstance() { return m_instance; }
	
	
	/**
	 * One slot per ad format, and setting a listener replaces the previous one. A listener set
	 * after initialize() has already run is never called, which is why adapters also poll
	 * isInitialized().
	 */
	private AdListener    interstitialListener;
	private AdListener    rewardedListener;
	private AdListener    overlayListener;
	/**
	 * m_isInitialized turns true only after Presage.start returns. m_configured can turn true
	 * earlier, while the consent dialog is still open.
	 */
	private boolean       m_isInitialized = false;
	private boolean       m_configured = false;

	/**
	 * Read from metadata. It decides whether consent goes through the Ogury choice manager, both
	 * at startup and in onDataConsentStatusChange.
	 */
	private boolean 	  useOguryChoiceManager;
	private String        assetKey;
	
	
	public CommonOgury() {
		// Later instances skip all setup, so their flags stay false and their key stays null;
		// isConfigured() on such an instance returns false.
		if (m_instance == null) {
			m_instance = this;

            useOguryChoiceManager = InterstitialAdSdk.getBooleanMetadata("enhance.ogury.use_choice_manager");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                logDebug("Ogury SDK requires at least Android API v14, but device has API v" + Build.VERSION.SDK_INT);
            } else {
                assetKey = Enhance.getStringMetadata("enhance.ogury.api_key");
                // Setup needs a key plus at least one of the interstitial or rewarded formats
                // enabled; otherwise the SDK stays unconfigured and never starts.
                if (assetKey != null && (InterstitialAdSdk.getBooleanMetadata("fgl.ogury.interstitial.enabled")
                        || RewardedAdSdk.getBooleanMetadata("fgl.ogury.rewarded.enabled")))
                {
                    // Trimmed once here so the consent calls and Presage.start all receive the
                    // same key without surrounding whitespace.
                    assetKey = assetKey.trim();

                    try {
                        if (useOguryChoiceManager) {
                            // The choice manager is initialized before ConsentManager.ask. The ask
                            // callback, not this constructor, decides when Presage is started.
                            OguryChoiceManager.initialize(Enhance.getForegroundActivity(), assetKey, new OguryCmConfig(2));
                            ConsentManager.ask(Enhance.getForegroundActivity(), assetKey, new ConsentListener() {
                                @Override
                                public void onComplete(ConsentManager.Answer answer) {
                                    // The result is moved to the UI thread before the consent
                                    // status changes and the SDK starts.
                                    Enhance.getForegroundActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("Ogury", "ConsentManager onComplete");
                                            // Full or partial approval both map to opted in, and
                                            // any other answer maps to opted out; Presage starts
                                            // in either case.
                                            if (answer == ConsentManager.Answer.FULL_APPROVAL || answer == ConsentManager.Answer.PARTIAL_APPROVAL) {
                                                setDataConsentStatus(DataConsent.Status.OPTED_IN);
                                            } else {
                                                setDataConsentStatus(DataConsent.Status.OPTED_OUT);
                                            }
                                            initOgurySdkAfterConsentResult();
                                        }
                                    });
                                }

                                @Override
                                public void onError(ConsentException e) {
                                    Enhance.getForegroundActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("Ogury", "ConsentManager onError", e);
                                            // A consent error leaves the status unknown but still
                                            // starts the SDK, so a dialog failure does not stop
                                            // ads from initializing.
                                            setDataConsentStatus(DataConsent.Status.UNKNOWN);
                                            initOgurySdkAfterConsentResult();
                                        }
                                    });
                                }
                            });
                        } else {
                            // Without the choice manager, the SDK starts synchronously inside this
                            // constructor.
                            initOgurySdkAfterConsentResult();
                        }

                        logDebug("initialize SDK");
                        // Set once startup was requested, even though consent may not be answered
                        // yet, so configured does not imply initialized.
                        m_configured = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {
                        er.printStackTrace();
                    }

                } else {
                    logDebug("not configured");
                }
            }
		}
	}

	/**
	 * If Presage.start throws, initialize() is skipped, m_isInitialized stays false and no adapter
	 * is ever notified.
	 */
	private void initOgurySdkAfterConsentResult() {
        try {
            Presage.getInstance().start(assetKey, Enhance.getForegroundActivity());
            initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	private void initialize() {
		logDebug("[Common] Initialize");
		
		m_isInitialized = true;
		
        if (interstitialListener != null) interstitialListener.onInitialize();
        if (rewardedListener != null) rewardedListener.onInitialize();
        if (overlayListener != null) overlayListener.onInitialize();
	}


/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///   Data Consent Handler   /////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        // Consent is never assumed; the framework must obtain an explicit choice.
        return false;
    }

    @Override
    public boolean requiresDataConsent() {
        return true;
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.SDK_DIALOG;
    }

    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus) {
        logDebug("onDataConsentStatusChange [oldConsentStatus: " + oldConsentStatus + ", newConsentStatus: " + newConsentStatus + "]");

        try {
            // Final opted-in or opted-out statuses need no action here. A request for the SDK
            // dialog reopens the Ogury consent editor, but only when the choice manager is in use,
            // and the answer is reported back through setDataConsentStatus followed by
            // onSdkDialogDataConsentClose.
            if (newConsentStatus != DataConsent.Status.OPTED_IN && newConsentStatus != DataConsent.Status.OPTED_OUT) {
                if (useOguryChoiceManager  && newConsentStatus == DataConsent.Status.SDK_DIALOG_WAITING) {
                    ConsentManager.edit(Enhance.getForegroundActivity(), assetKey, new ConsentListener() {
                        @Override
                        public void onComplete(ConsentManager.Answer answer) {
                            // Uses the same answer mapping as startup, but these callbacks are not
                            // posted to the UI thread first.
                            if (answer == ConsentManager.Answer.FULL_APPROVAL || answer == ConsentManager.Answer.PARTIAL_APPROVAL) {
                                setDataConsentStatus(DataConsent.Status.OPTED_IN);
                            } else {
                                setDataConsentStatus(DataConsent.Status.OPTED_OUT);
                            }

                            onSdkDialogDataConsentClose();
                        }

                        @Override
                        public void onError(ConsentException exception) {
                            setDataConsentStatus(DataConsent.Status.UNKNOWN);
                            onSdkDialogDataConsentClose();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	
	
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///   HELPER FUNCTIONS   /////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override public boolean isConfigured() { return m_configured; }
	@Override public String getSdkName() { return SDK_NAME; }
	@Override public String getSdkVersion() { return SDK_VERSION; }
    @Override public String getSdkId() { return SDK_ID; }
	
	public boolean isInitialized() { return m_isInitialized; }
	public void setInterstitialListener(AdListener listener) {
		interstitialListener = listener;
	}
	public void setRewardedListener(AdListener listener) {
		rewardedListener = listener;
	}
	public void setOverlayListener(AdListener listener) { overlayListener = listener; }
	
	
	
	
	
	/**
	 * Counts failed load attempts and keeps at most one delayed reload queued on the main looper.
	 * Once the count exceeds maxReloads, it calls onMaxReloadAttemptsReached instead of
	 * scheduling.
	 */
	public static class ReloadAdScheduler {
        private final String TAG = "[Ogury] ReloadAdScheduler";
        public static class Builder {
            private ReloadAdScheduler instance;
            /**
             * Each setter writes straight into one instance, and build() hands that instance out
             * and drops its own reference, so one builder yields exactly one scheduler.
             */
            public Builder() { instance = new ReloadAdScheduler(); }

            public Builder setMaxReloads(int maxReloads) {
                instance.maxReloads = maxReloads;
                return this;
            }
            public Builder setStartReloadDelay(int delayAfterFailureAdLoad) {
                instance.startReloadDelay = delayAfterFailureAdLoad;
                return this;
            }
            public Builder setReloadDelay(int reloadDelay) {
                instance.reloadDelay = reloadDelay;
                return this;
            }
            public Builder setNextDelayMultiplier(int nextDelayMultiplier) {
                instance.nextDelayMultiplier = nextDelayMultiplier;
                return this;
            }
            public Builder setListener(ReloadAdSchedulerListener listener) {
                instance.listener = listener;
                return this;
            }

            public ReloadAdScheduler build() {
                ReloadAdScheduler tmpInstance = instance;
                instance = null;
                return tmpInstance;
            }
        }


        public static interface ReloadAdSchedulerListener {
            void onReloadAd();
            void onMaxReloadAttemptsReached();
        }


        private long startReloadDelay;					// in millis
        private long reloadDelay;						// in millis
        private long lastStartedAttemptTimestamp;		// in millis

        private int maxReloads;
        /**
         * Scales the part of each later delay that lies above startReloadDelay.
         */
        private int nextDelayMultiplier;

        /**
         * Number of scheduleNextAttempt calls since the last reset. A nonzero value means a retry
         * cycle is in progress, as reported by isActive().
         */
        private int currentAttempts = 0;

        private long nextAttemptDelay = 0;
        private ReloadAdSchedulerListener listener;
        private Runnable scheduledRunnable = null;
        /**
         * Bound to the main looper, so onReloadAd always runs on the main thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper());


        public ReloadAdScheduler () {
            // Runs before the builder sets any field, so nextAttemptDelay starts at 0. The first
            // attempt does not read it anyway.
            reset();
        }


        /**
         * Ends the retry cycle: clears the count, restores the base delay and cancels any pending
         * reload so it cannot fire later.
         */
        public void reset() {
            currentAttempts = 0;
            nextAttemptDelay = startReloadDelay;

            try {
                if (scheduledRunnable != null) {
                    handler.removeCallbacks(scheduledRunnable);
                    scheduledRunnable = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void scheduleNextAttempt() {
            currentAttempts++;
            lastStartedAttemptTimestamp = System.currentTimeMillis();

            if (currentAttempts <= maxReloads) {
                // The first attempt waits startReloadDelay plus reloadDelay, and each later one
                // multiplies the previous excess over startReloadDelay. With start 1000, reload
                // 2000 and multiplier 2, the delays are 3000, then 1000 + 2000*2 = 5000, then 1000
                // + 4000*2 = 9000 ms. With multiplier 1 the delay stays constant.
                nextAttemptDelay = startReloadDelay + (currentAttempts == 1 ? reloadDelay : (nextAttemptDelay - startReloadDelay) * nextDelayMultiplier);

                try {
                    Log.d(TAG, "scheduleNextAttempt [delay: " + nextAttemptDelay + "]");
                    // Any reload still pending is cancelled, so only the newest one is queued.
                    if (scheduledRunnable != null) {
                        handler.removeCallbacks(scheduledRunnable);
                        scheduledRunnable = null;
                    }

                    scheduledRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the listener runs, so a scheduleNextAttempt made from
                            // onReloadAd does not try to remove the runnable that is currently
                            // running.
                            scheduledRunnable = null;
                            listener.onReloadAd();
                        }
                    };

                    handler.postDelayed(scheduledRunnable, nextAttemptDelay);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Fires on every call past the limit, because the count keeps rising until
                // reset().
                listener.onMaxReloadAttemptsReached();
            }
        }

        public boolean isActive() {
            return currentAttempts > 0;
        }

        /**
         * Measured from the last scheduleNextAttempt call. Before any call the timestamp is 0, so
         * the result is the current epoch time.
         */
        public long getMillisFromStartedLastAttempt() {
            return System.currentTimeMillis() - lastStartedAttemptTimestamp;
        }

        public long getReloadDelay() {
            return reloadDelay;
        }
    }
}
