// Stand-in for google-api-client's MediaHttpDownloader: copies a Drive file's content in chunks of
// the chunk size and tells the progress listener after each chunk (MEDIA_IN_PROGRESS) and at the
// end (MEDIA_COMPLETE).
package com.google.api.client.googleapis.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaHttpDownloader {
    public enum DownloadState {NOT_STARTED, MEDIA_IN_PROGRESS, MEDIA_COMPLETE}

    private static final int MAXIMUM_CHUNK_SIZE = 32 * 1024 * 1024;

    private int chunkSize = MAXIMUM_CHUNK_SIZE;
    private MediaHttpDownloaderProgressListener progressListener;
    private DownloadState downloadState = DownloadState.NOT_STARTED;
    private long bytesDownloaded;
    private long length;

    public MediaHttpDownloader setChunkSize(int chunkSize) {
        if (chunkSize <= 0 || chunkSize > MAXIMUM_CHUNK_SIZE)
            throw new IllegalArgumentException("chunkSize " + chunkSize);
        this.chunkSize = chunkSize;
        return this;
    }

    public MediaHttpDownloader setProgressListener(MediaHttpDownloaderProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    /** Fraction of the content downloaded so far, from 0 to 1. */
    public double getProgress() {
        return length == 0 ? 0 : (double) bytesDownloaded / length;
    }

    /** Stand-in only: copies length bytes of in to out, as the Drive stand-in's Files.Get asks. */
    public void download(InputStream in, long length, OutputStream out) throws IOException {
        this.length = length;
        bytesDownloaded = 0;
        byte[] buffer = new byte[(int) Math.min(chunkSize, Math.max(length, 1))];
        while (bytesDownloaded < length) {
            int chunk = (int) Math.min(chunkSize, length - bytesDownloaded);
            for (int done = 0, n; done < chunk; done += n) {
                n = in.read(buffer, 0, Math.min(buffer.length, chunk - done));
                if (n < 0)
                    throw new IOException("content ended after " + (bytesDownloaded + done) + " of " + length + " bytes");
                out.write(buffer, 0, n);
            }
            bytesDownloaded += chunk;
            if (bytesDownloaded < length)
                updateState(DownloadState.MEDIA_IN_PROGRESS);
        }
        updateState(DownloadState.MEDIA_COMPLETE);
    }

    private void updateState(DownloadState state) throws IOException {
        downloadState = state;
        if (progressListener != null)
            progressListener.progressChanged(this);
    }
}
