/*
 * Holds the mutable state of a request from another app to pick content: whether it is active, its
 * intent action, a chosen uri, a ready flag and whether several items may be chosen.
 */
package com.velvatra.ezfiles;

import android.content.Intent;

public class PickerState {

    private boolean active;
    private String uri;
    private boolean ready;
    private String action;
    private boolean allowMultiple;

    public void ignoreIntent(String action) {

    }

    /**
     * Sets every field back to its default and leaves the state inactive with no action, so
     * isPickMode and isOpenDocumentAction both return false.
     */
    public void reset() {
        this.uri = null;
        this.action = null;
        this.active = false;
        this.ready = false;
        this.allowMultiple = false;
    }

    public String getUri() {
        return this.uri;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isOpenDocumentAction() {
        return Intent.ACTION_OPEN_DOCUMENT.equals(this.action);
    }

    public boolean isActive() {
        return this.active;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Picking files for another app (GET_CONTENT, OPEN_DOCUMENT, PICK). */
    public boolean isPickMode() {
        // Both conditions are needed, so an active state with any other action, or a matching
        // action while inactive, gives false. Calling equals on the constants keeps a null action
        // false instead of throwing.
        return this.active && (Intent.ACTION_GET_CONTENT.equals(this.action)
                || Intent.ACTION_OPEN_DOCUMENT.equals(this.action) || Intent.ACTION_PICK.equals(this.action));
    }

    /** The caller asked for several files (Intent.EXTRA_ALLOW_MULTIPLE). */
    public boolean allowsMultiple() {
        return this.allowMultiple;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        this.allowMultiple = allowMultiple;
    }
}
