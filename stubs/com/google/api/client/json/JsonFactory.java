// Stand-in for google-http-client's JsonFactory, only handed to Drive.Builder.
package com.google.api.client.json;

public abstract class JsonFactory {
}
