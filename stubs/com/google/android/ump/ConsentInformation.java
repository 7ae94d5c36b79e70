/*
 * Stand-in for com.google.android.ump.ConsentInformation of Google's User Messaging Platform (consent), which can't
 * be had here. No consent service is reachable, so an update finds that no consent is required and that no form is
 * available; reset forgets that answer.
 */
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {
    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private int consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        consentStatus = ConsentStatus.NOT_REQUIRED;
        successListener.onConsentInfoUpdateSuccess();
    }

    public void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    /** No consent form exists here. */
    public boolean isConsentFormAvailable() {
        return false;
    }
}
