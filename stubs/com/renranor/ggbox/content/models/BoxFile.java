package com.renranor.ggbox.content.models;

import com.google.gson.JsonObject;

import java.util.Date;

/**
 * Replacement for the Box SDK's file model (the SDK is not served).
 */
public class BoxFile extends BoxItem {
    protected Date contentModifiedAt;

    @Override
    protected void read(JsonObject json) {
        super.read(json);
        contentModifiedAt = date(string(json, "content_modified_at"));
    }

    public Date getContentModifiedAt() {
        return contentModifiedAt;
    }
}
