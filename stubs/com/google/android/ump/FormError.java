/*
 * Stand-in for com.google.android.ump.FormError of Google's User Messaging Platform (consent), which can't be had
 * here: the error the consent callbacks hand over; MainActivity logs its message.
 */
package com.google.android.ump;

public final class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
