/*
 * Stand-in for com.google.android.ump.ConsentForm of Google's User Messaging Platform (consent), which can't be had
 * here: the form MainActivity shows when consent is required. The stand-in service never has one to give.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
