/*
 * Gson model of a multistatus reply: a list of responses read from the singular "response" key, a
 * description, and a token read from "sync-token".
 */
package com.telralix.utilsone.gson;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class Multistatus {
    @SerializedName("response")
    protected List<Response> responses;

    protected String responsedescription;

    @SerializedName("sync-token")
    protected String syncToken;

    public List<Response> getResponse() {
        return responses;
    }

    public String getResponseDescription() {
        return responsedescription;
    }
}
