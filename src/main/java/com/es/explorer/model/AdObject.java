package com.es.explorer.model;

/**
 * One interstitial slot of the remote "fas" config. param is the placement key (start_app, ...),
 * first and next are the show counters as strings, count is how often the slot was checked.
 */
public class AdObject {
    private String param;
    private String first;
    private String next;
    private InfoAds infoAds;
    private int count;

    public AdObject(String param, String first, String next, InfoAds infoAds, int count) {
        this.param = param;
        this.first = first;
        this.next = next;
        this.infoAds = infoAds;
        this.count = count;
    }

    public String getParam() {
        return param;
    }

    public String getFirst() {
        return first;
    }

    public String getNext() {
        return next;
    }

    public InfoAds getInfoAds() {
        return infoAds;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
