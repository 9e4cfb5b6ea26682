// Stand-in for google-api-client's GoogleJsonError: the "error" object of a failed Drive call, as
// a map ("code", "message") with its list of ErrorInfo maps ("reason", "message").
package com.google.api.client.googleapis.json;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GoogleJsonError extends HashMap<String, Object> {
    private final List<ErrorInfo> errors;

    public GoogleJsonError(int code, String reason, String message) {
        put("code", code);
        put("message", message);
        ErrorInfo info = new ErrorInfo();
        info.put("reason", reason);
        info.put("message", message);
        errors = Collections.singletonList(info);
    }

    public final List<ErrorInfo> getErrors() {
        return errors;
    }

    public static class ErrorInfo extends HashMap<String, Object> {
    }
}
