package com.velvatra.ezfiles.listener;

/**
 * Told by AppInitializer when a package was added, replaced or removed; the argument is the
 * broadcast's action.
 */
public interface ItemSelectionListener {

    void refreshAppItem(String action);
}
