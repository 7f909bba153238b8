/*
 * Gson model of one response entry with href, status, description, an untyped error and a propstat
 * list; two getters stand in for missing values.
 */
package com.telralix.utilsone.gson;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Keep
public class Response {
    private Object error;

    private String href;

    private String responsedescription;

    private String status;

    @SerializedName("propstat")
    private List<Propstat> propstats;

    public Object getError() {
        return error;
    }

    public String getHref() {
        // Returns "" rather than null when the JSON had no href.
        return href == null ? "" : href;
    }

    public List<Propstat> getPropstat() {
        // Creates and stores an empty list on the first call, so callers need no null check and
        // later calls return the same list.
        if (propstats == null) {
            propstats = new ArrayList<>();
        }
        return propstats;
    }

    public String getResponsedescription() {
        return responsedescription;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
