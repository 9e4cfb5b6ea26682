// Stand-in for google-http-client's FileContent: a local file and its MIME type, sent as the
// content of a Drive create or update.
package com.google.api.client.http;

import java.io.File;

public class FileContent {
    private final String type;
    private final File file;

    public FileContent(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
