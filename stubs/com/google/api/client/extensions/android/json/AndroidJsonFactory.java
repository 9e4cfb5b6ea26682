// Stand-in for google-http-client-android's AndroidJsonFactory, only handed to Drive.Builder.
package com.google.api.client.extensions.android.json;

import com.google.api.client.json.JsonFactory;

public class AndroidJsonFactory extends JsonFactory {
}
