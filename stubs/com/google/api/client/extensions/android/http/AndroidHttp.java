// Stand-in for google-http-client-android's AndroidHttp: gives the transport Drive.Builder takes.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

public class AndroidHttp {
    public static HttpTransport newCompatibleTransport() {
        return new HttpTransport() {
        };
    }
}
