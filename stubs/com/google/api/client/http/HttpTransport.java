// Stand-in for google-http-client's HttpTransport. The Drive stand-in works on local files, so a
// transport only has to exist to be handed to Drive.Builder.
package com.google.api.client.http;

public abstract class HttpTransport {
}
