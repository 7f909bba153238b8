/*
 * Holds the property values of one resource as read from JSON, keeping every value as text except
 * the resource type, and exposes each through a getter; only the resource type can be replaced
 * after reading, through its setter.
 */
package com.telralix.utilsone.gson;

import androidx.annotation.Keep;

/**
 * The DAV properties of one resource; each field is named as its JSON key, and an absent key
 * leaves the field null.
 */
@Keep
public class Prop {
    private String creationdate;

    private String displayname;

    private String getcontentlanguage;

    /**
     * Kept as the text the server sent, so a caller needing a byte count must parse it itself and
     * handle null.
     */
    private String getcontentlength;

    private String getcontenttype;

    private String getetag;

    /**
     * Raw date text; DavUtil.parseDate can turn the known forms into a Date and gives null for any
     * other.
     */
    private String getlastmodified;

    private Resourcetype resourcetype;

    private String readonly;

    private String visible;

    private String hasthumbnail;

    public String getCreationdate() {
        return creationdate;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getGetcontentlanguage() {
        return getcontentlanguage;
    }

    public String getGetcontentlength() {
        return getcontentlength;
    }

    public String getGetcontenttype() {
        return getcontenttype;
    }

    public String getGetetag() {
        return getetag;
    }

    public String getGetlastmodified() {
        return getlastmodified;
    }

    public Resourcetype getResourcetype() {
        return resourcetype;
    }

    public String getReadonly() {
        return readonly;
    }

    public String getVisible() {
        return visible;
    }

    public String getHasthumbnail() {
        return hasthumbnail;
    }

    public void setResourcetype(Resourcetype resourcetype) {
        this.resourcetype = resourcetype;
    }
}
