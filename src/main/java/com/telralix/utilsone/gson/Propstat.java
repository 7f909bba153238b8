/*
 * Pairs one resource's properties with the status text that applies to them, plus an optional
 * error and description; prop and status can be set after reading, while error and description can
 * only be read.
 */
package com.telralix.utilsone.gson;

import androidx.annotation.Keep;

@Keep
public class Propstat {
    /**
     * The properties this propstat reports, under the status below.
     */
    private Prop prop;

    private String status;

    private Object error;

    private String responsedescription;

    public Prop getProp() {
        return prop;
    }

    public String getStatus() {
        return status;
    }

    public Object getError() {
        return error;
    }

    public String getResponsedescription() {
        return responsedescription;
    }

    public void setProp(Prop prop) {
        this.prop = prop;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
