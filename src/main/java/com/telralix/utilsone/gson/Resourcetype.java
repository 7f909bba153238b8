/*
 * Gson model holding two untyped values, collection and principal, each with a plain getter and
 * setter.
 */
package com.telralix.utilsone.gson;

import androidx.annotation.Keep;

@Keep
public class Resourcetype {
    /**
     * Typed as Object, so it takes whatever Gson parses for the key, or stays null when the key is
     * absent.
     */
    private Object collection;

    private Object principal;

    public Object getCollection() {
        return collection;
    }

    public Object getPrincipal() {
        return principal;
    }

    public void setCollection(Object collection) {
        this.collection = collection;
    }

    public void setPrincipal(Object principal) {
        this.principal = principal;
    }
}
