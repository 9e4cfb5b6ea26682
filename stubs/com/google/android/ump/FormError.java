package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's FormError: why a consent step failed.
 */
public class FormError {

    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
