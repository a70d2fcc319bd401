/*
 * Keeps one SDK's data-consent status, which starts at UNKNOWN, and leaves the SDK's name, id and
 * consent preferences to the concrete SDK. setDataConsentStatus stores the new value and calls
 * onDataConsentStatusChange only when the value differs. requestDataConsent picks a status from
 * the SDK's preferences and keeps the listener. onSdkDialogDataConsentClose later gives that
 * listener the SDK id and the current status.
 */
package com.sysafen.enhance.sdks.implementation;

import co.enhance.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;

/** The framework's side of an SDK's shared set-up and of its data consent. */
public abstract class CommonSdk {
    private DataConsent.Status dataConsentStatus = DataConsent.Status.UNKNOWN;
    /**
     * Stays null until requestDataConsent gets past its requiresDataConsent check, and each later
     * request replaces it.
     */
    private Enhance.DataConsentListener dataConsentListener;

    public abstract boolean isConfigured();
    public abstract String getSdkName();
    public abstract String getSdkVersion();
    public abstract String getSdkId();

    public abstract boolean autoConfirmDataConsentOptIn();
    public abstract boolean requiresDataConsent();
    public abstract DataConsent.Type getRecommendedDataConsentType();

    protected abstract void onDataConsentStatusChange(DataConsent.Status oldConsentStatus, DataConsent.Status newConsentStatus);

    public DataConsent.Status getDataConsentStatus() {
        return dataConsentStatus;
    }

    public void setDataConsentStatus(DataConsent.Status status) {
        // The field is written before the hook runs, so getDataConsentStatus called inside
        // onDataConsentStatusChange already returns the new status. Setting the same status twice
        // calls the hook only once.
        DataConsent.Status oldStatus = dataConsentStatus;
        dataConsentStatus = status;
        if (oldStatus != status) {
            onDataConsentStatusChange(oldStatus, status);
        }
    }

    /**
     * Opts in an SDK that confirms by itself; one that asks through its own dialog waits for it,
     * and the listener learns when that dialog closes.
     */
    public void requestDataConsent(Enhance.DataConsentListener listener) {
        // An SDK that needs no consent keeps its status and any earlier listener unchanged.
        if (!requiresDataConsent()) {
            return;
        }
        dataConsentListener = listener;
        if (autoConfirmDataConsentOptIn()) {
            setDataConsentStatus(DataConsent.Status.OPTED_IN);
        } else if (getRecommendedDataConsentType() == DataConsent.Type.SDK_DIALOG) {
            setDataConsentStatus(DataConsent.Status.SDK_DIALOG_WAITING);
        }
    }

    protected void onSdkDialogDataConsentClose() {
        logDebug("SDK data consent dialog closed [status: " + dataConsentStatus + "]");
        // Without an earlier requestDataConsent, a dialog close is only logged.
        if (dataConsentListener != null) {
            dataConsentListener.onSdkDialogClosed(getSdkId(), dataConsentStatus);
        }
    }

    protected void logDebug(String message) {
        Log.d(Enhance.TAG, "[" + getSdkName() + "] " + message);
    }
}
