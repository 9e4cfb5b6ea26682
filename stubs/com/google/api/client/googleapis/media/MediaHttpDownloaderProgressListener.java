// Stand-in for google-api-client's MediaHttpDownloaderProgressListener: told after each chunk of
// a media download.
package com.google.api.client.googleapis.media;

import java.io.IOException;

public interface MediaHttpDownloaderProgressListener {
    void progressChanged(MediaHttpDownloader downloader) throws IOException;
}
