// Stand-in for google-api-client's GoogleJsonResponseException: a Drive call answered with an
// HTTP error status and a JSON error body.
package com.google.api.client.googleapis.json;

import java.io.IOException;

public class GoogleJsonResponseException extends IOException {
    private final int statusCode;
    private final GoogleJsonError details;

    public GoogleJsonResponseException(int statusCode, String reason, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
        this.details = new GoogleJsonError(statusCode, reason, message);
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final GoogleJsonError getDetails() {
        return details;
    }
}
