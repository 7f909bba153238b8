package com.es.explorer.model;

/**
 * One ad source of a slot in the remote "fas" config: the network type and the ad unit id.
 */
public class InfoAds {
    private String type;
    private String id;

    public InfoAds(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
