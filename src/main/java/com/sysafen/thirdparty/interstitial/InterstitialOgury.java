/*
 * Manages one Ogury interstitial slot for the ad framework. It loads an ad once the shared
 * CommonOgury SDK reports initialization, reports ready, unavailable, showing and completed states
 * upward, and shows the ad on request. Three flags describe the slot: m_isStateKnown is false
 * while a load is pending, m_isLoaded reflects the last load result, and m_isInterstitialReady
 * says whether the framework may show. Failed loads hand off to a ReloadAdScheduler that retries
 * every 90 seconds. A closed ad triggers a reload after one second and an 11-second hold before
 * the new ad is offered. Pausing stops the retry cycle, and resuming restarts it with the
 * remaining delay.
 */
package com.sysafen.thirdparty.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.thirdparty.common.CommonOgury;

import io.presage.common.AdConfig;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;

import java.util.Timer;
import java.util.TimerTask;

public class InterstitialOgury extends InterstitialAdSdk {
    private boolean           m_isConfigured;
	private boolean           m_isInitialized;
	private boolean           m_isLoaded;
    /**
     * Starts true so the first fetch is allowed. Later it is false from the moment a load is
     * requested until the SDK reports its outcome.
     */
    private boolean 		  m_isStateKnown = true;
	private boolean           m_isInterstitialReady;
    private boolean           m_showing;
	
	private String 		   adUnitId;
	private PresageInterstitial adUnit;
    private PresageInterstitialCallback adUnitListener;

    /**
     * Non-null while the hold after a close is running; onAdLoaded checks it to keep a fresh ad
     * from being offered too early.
     */
    private Timer             m_delayCompletionTimer;
    private final Handler     mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Used both as the minimum gap between two shows and as the length of the hold after a close.
     */
    private final long        MIN_DELAY_BETWEEN_ADS  = 11000;
    private long 		      lastAdShowTimestamp = 0;
    private CommonOgury.ReloadAdScheduler reloadAdScheduler;
    /**
     * Saved by activityOnPause and used by activityOnResume to continue an interrupted retry
     * cycle.
     */
    private boolean           restartAdSchedulerWhenResume;
    private long              adLoadDelayWhenResume;
	
	
	public InterstitialOgury() {
		super();

        adUnitListener = new PresageInterstitialCallback() {
            @Override
            public void onAdAvailable() {
                logDebug("[Interstitial] onAdAvailable");
            }

            @Override
            public void onAdNotAvailable() {
                logDebug("[Interstitial] onAdNotAvailable");
                // Both no-fill callbacks clear the load flags, mark the state known so a new fetch
                // is accepted, and start or extend the retry cycle.
                m_isLoaded = false;
                m_isStateKnown = true;
                m_isInterstitialReady = false;
                onInterstitialUnavailable();
                reloadAdScheduler.scheduleNextAttempt();
            }

            @Override
            public void onAdLoaded() {
                logDebug("[Interstitial] onAdLoaded");
                // Flag changes are posted to the main thread, where the timer callbacks and
                // fetches also run.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_isLoaded = true;
                        m_isStateKnown = true;
                        // During the hold, a loaded ad is kept but reported unavailable until
                        // detectShowDelayCompletion promotes it. Only a load that is offered
                        // immediately ends the retry cycle.
                        if (m_delayCompletionTimer == null) {
                            m_isInterstitialReady = true;
                            onInterstitialReady();
                            reloadAdScheduler.reset();
                        } else {
                            m_isInterstitialReady = false;
                            onInterstitialUnavailable();
                        }
                    }
                });
            }

            @Override
            public void onAdNotLoaded() {
                logDebug("[Interstitial] onAdNotLoaded");
                m_isLoaded = false;
                m_isStateKnown = true;
                m_isInterstitialReady = false;
                onInterstitialUnavailable();
                reloadAdScheduler.scheduleNextAttempt();
            }

            @Override
            public void onAdClosed() {
                logDebug("[Interstitial] onAdClosed");
                // A close starts the 11-second hold and requests a load after one second, so the
                // next ad is usually fetched while the hold runs.
                m_showing = false;
                onInterstitialCompleted();
                detectShowDelayCompletion();
                fetchAd(1000);
            }

            @Override
            public void onAdError(int errorCode) {
                logDebug("[Interstitial] onAdError [errorCode: " + errorCode + "]");
                // A load or show error clears every flag, including showing, and falls back to the
                // retry cycle.
                m_isInterstitialReady = false;
                m_isLoaded = false;
                m_isStateKnown = true;
                m_showing = false;
                onInterstitialUnavailable();
                reloadAdScheduler.scheduleNextAttempt();
            }

            @Override
            public void onAdDisplayed() {
                logDebug("[Interstitial] onAdDisplayed");
            }
        };

        adUnitId = getStringMetadata("fgl.ogury.interstitial.ad_unit_id");
		// Needs an ad unit id, the interstitial format enabled, and a shared SDK that is
		// configured; otherwise the slot stays unconfigured.
		if (adUnitId != null && getBooleanMetadata("fgl.ogury.interstitial.enabled") && CommonOgury.getInstance() != null && CommonOgury.getInstance().isConfigured()) {
			try {
                // Retries without a practical limit at a fixed 90-second spacing: start 0 and
                // multiplier 1 give 0 + 90000 for the first attempt and 0 + 90000 * 1 for every
                // later one.
                reloadAdScheduler = new CommonOgury.ReloadAdScheduler.Builder()
                        .setMaxReloads(Integer.MAX_VALUE)
                        .setStartReloadDelay(0)
                        .setReloadDelay(90 * 1000)          // 90sec
                        .setNextDelayMultiplier(1)
                        .setListener(new CommonOgury.ReloadAdScheduler.ReloadAdSchedulerListener() {
                            @Override
                            public void onReloadAd() {
                                logDebug("[Interstitial] ReloadAdScheduler -> reloadAd");
                                fetchAd();
                            }

                            @Override
                            public void onMaxReloadAttemptsReached() {
                                logDebug("[Interstitial] ReloadAdScheduler -> maxReloadAttemptsReached");
                            }
                        }).build();

                AdConfig adConfig = new AdConfig(adUnitId);
                adUnit = new PresageInterstitial(Enhance.getForegroundActivity(), adConfig);
                adUnit.setInterstitialCallback(adUnitListener);

                logDebug("configured");
				m_isConfigured = true;
				
				// Covers both startup orders: if the shared SDK already started, initialize now;
				// otherwise the listener below does it. initialize() ignores a second call.
				if (CommonOgury.getInstance().isInitialized()) {
					initialize();
				}
				
				CommonOgury.getInstance().setInterstitialListener(new CommonOgury.AdListener() {
					@Override public void onInitialize() {
						initialize();
					}
				});
			}
			catch(Exception ex) { logError("exception configuring Ogury", ex); }
			catch(Error er) { logError("error configuring Ogury", er); }
		}
		else {
			logDebug("interstitials not configured");
		}
	}


    /**
     * Marks a load as pending immediately, so other fetch requests are refused during the wait.
     * After delay ms it fetches on the main thread with forceStateKnown, so its own pending mark
     * does not block it. For example, fetchAd(1000) after a close refuses other fetches for one
     * second and then loads.
     */
    private void fetchAd(long delay) {
        if (!m_isStateKnown) {
            logDebug("[Interstitial] loading in progress...");
            return;
        }

        m_isStateKnown = false;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchAd(true);
                    }
                });
            }
        }, delay);
    }
	private void fetchAd() {
		fetchAd(false);
	}
	/**
	 * Refuses when not initialized, when an ad is already loaded or ready, or when a load is
	 * pending and not forced. Otherwise it marks the load pending and posts load() to the main
	 * thread.
	 */
	private void fetchAd(boolean forceStateKnown) {
		if (!m_isInitialized) {
			logDebug("[Interstitial] Ogury must be initialized before fetching ad.");
		} else if (m_isInterstitialReady || m_isLoaded) {
			logDebug("[Interstitial] already loaded");
		} else if (!forceStateKnown && !m_isStateKnown) {
            logDebug("[Interstitial] loading in progress...");
        } else {
			try {
                m_isStateKnown = false;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							onInterstitialLoading();
							adUnit.load();
						} catch (Exception ex) {
							logError("exception in Ogury: "+ex.toString(), ex);
						} catch (Error er) {
							logError("error in Ogury "+er.toString(), er);
						}
					}
				});
			}
			catch(Exception ex) { logError("exception in Ogury: ", ex); }
			catch(Error er) { logError("error in Ogury: ", er); }
		}
	}
	
	private void initialize() {
		if (!m_isInitialized) {
			m_isInitialized = true;
			fetchAd();
		}
	}

    /**
     * Started on each close. After MIN_DELAY_BETWEEN_ADS it clears the timer and offers an ad that
     * finished loading during the hold. If none has loaded yet, onAdLoaded reports readiness
     * itself, because the timer is then null.
     */
    private void detectShowDelayCompletion() {
        logDebug("Start show delay detection");
        m_delayCompletionTimer = new Timer();
        m_delayCompletionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("On detection complete [isLoaded: " + m_isLoaded + "]");
                        m_delayCompletionTimer = null;
                        if (m_isLoaded) {
                            m_isInterstitialReady = true;
                            onInterstitialReady();
                        }
                    }
                });
            }
        }, MIN_DELAY_BETWEEN_ADS);
    }
	
	@Override
	public boolean showInterstitialAd() {
		return showInterstitialAd(null);
	}
	@Override
	public boolean showInterstitialAd(final String placement) {
		boolean result = false;
		
		logDebug("showInterstitialAd");

        if (m_isConfigured) {
			try {
                Activity adActivity = Enhance.getForegroundActivity();

                // The timestamp is recorded only when a ready ad passes the gap check. The first
                // show always passes because the timestamp starts at 0.
                if (m_isInterstitialReady) {
                    // enforce the minimum delay between two shown ads
                    long now = System.currentTimeMillis();
                    long delayDiff = (now - lastAdShowTimestamp);
                    if (delayDiff < MIN_DELAY_BETWEEN_ADS) {
                        logDebug("Ogury requires min 50sec delay between ads, but is: "+ delayDiff + "ms");
                        onInterstitialFailedToShow();
                        return result;
                    } else {
                        lastAdShowTimestamp = now;
                    }
                }
                if (m_isInterstitialReady && adUnit != null) {

                    // Checked against the SDK's own state. If the SDK reports no loaded ad, local
                    // flags are cleared and a retry is scheduled instead of showing.
                    boolean oguryInternalReadyFlag = adUnit.isLoaded();
                    if (oguryInternalReadyFlag) {
                        logDebug("show");
                        // Flags are cleared before the UI post, so a second call made before the
                        // show runs is refused.
                        m_isInterstitialReady = false;
                        m_isLoaded = false;
                        m_showing = true;

                        adActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onInterstitialShowing();
                                    // Reported right after showing, so the framework will not
                                    // offer this slot again until a new ad is ready.
                                    onInterstitialUnavailable();
                                    adUnit.show();
                                } catch (Exception ex) {
                                    logError("exception in Ogury: " + ex.toString(), ex);
                                } catch (Error er) {
                                    logError("error in Ogury " + er.toString(), er);
                                }
                            }
                        });

                        result = true;
                    } else {
                        logDebug("Ad was loaded but Ogury SDK returned \"false\" for \"adUnitInstance.canShow()\". Reject interstitial show and try to reload ad.");

                        m_isInterstitialReady = false;
                        m_isLoaded = false;
                        onInterstitialFailedToShow();
                        reloadAdScheduler.scheduleNextAttempt();
                    }
				}
				else {
					logDebug("no ad is currently ready");
					onInterstitialFailedToShow();
				}
			}
			catch(Exception ex) {
				logError("exception in Ogury: "+ex.toString(), ex);
				onInterstitialFailedToShow();
			}
			catch(Error er) {
				logError("error in Ogury: "+er.toString(), er);
				onInterstitialFailedToShow();
			}
		}
		else {
			logDebug("not configured");
			onInterstitialFailedToShow();
		}
		
		return result;
	}

	
	@Override public void forceHide() { }

    @Override
    public void networkIsConnected() {
        // Reloads only when the slot is idle: not showing, no pending load, no ad held and no
        // retry cycle running. It then resets the scheduler and fetches after one second.
        if (!m_showing && m_isInitialized && m_isConfigured && m_isStateKnown && !m_isInterstitialReady && !m_isLoaded && !reloadAdScheduler.isActive()) {
            logDebug("[Interstitial] networkIsConnected: load interstitial ad");
            reloadAdScheduler.reset();
            fetchAd(1000);
        }
    }

    @Override
    public void activityOnPause(Activity activity) {
        super.activityOnPause(activity);
        try {
            // Remaining wait is the reload delay minus the time since the last scheduled attempt,
            // for example 90000 - 30000 = 60000 ms. The cycle is then reset so no reload fires
            // while paused.
            restartAdSchedulerWhenResume = reloadAdScheduler.isActive();
            adLoadDelayWhenResume = restartAdSchedulerWhenResume ? (reloadAdScheduler.getReloadDelay() - reloadAdScheduler.getMillisFromStartedLastAttempt()) : 0;
            logDebug("[Interstitial] Should pause reloadAdScheduler and restart in onResume?: " + restartAdSchedulerWhenResume);
            reloadAdScheduler.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void activityOnResume(Activity activity) {
        super.activityOnResume(activity);
        try {
            // Adds one second to the stored delay, so 60000 becomes 61000 ms. The reload goes
            // through fetchAd(long) rather than the scheduler, which restarts only if that load
            // fails.
            if (m_isConfigured && m_isInitialized && !m_isInterstitialReady && !m_isLoaded && m_isStateKnown && restartAdSchedulerWhenResume) {
                logDebug("[Interstitial] Restart paused reloadAdScheduler [onResume] with stored delay: " + adLoadDelayWhenResume);
                fetchAd(adLoadDelayWhenResume + 1000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override public String getSdkName() { return CommonOgury.SDK_NAME; }
	@Override public String getSdkVersion() { return CommonOgury.SDK_VERSION; }
    @Override public String getSdkId() { return CommonOgury.SDK_ID; }
}
