// Stand-in for the Drive API v3 client's model File: the metadata of one Drive file. Fields the
// request did not ask for (setFields) stay null, as Drive leaves them out of its answer.
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;
import java.util.Map;

/**
 * Holds only these nine fields. Unlike the library's model, which extends GenericJson, it carries
 * no other JSON keys.
 */
public final class File {
    private String id;
    private String name;
    private String description;
    private String mimeType;
    private List<String> parents;
    private Map<String, String> appProperties;
    private Long size;
    private DateTime modifiedTime;
    private String webViewLink;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public File setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public Map<String, String> getAppProperties() {
        return appProperties;
    }

    public File setAppProperties(Map<String, String> appProperties) {
        this.appProperties = appProperties;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public File setSize(Long size) {
        this.size = size;
        return this;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public File setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }

    public String getWebViewLink() {
        return webViewLink;
    }

    public File setWebViewLink(String webViewLink) {
        this.webViewLink = webViewLink;
        return this;
    }
}
