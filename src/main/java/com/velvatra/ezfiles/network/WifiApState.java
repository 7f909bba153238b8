/*
 * Hotspot states, in the ordinal order that WifiApManager indexes by raw value.
 */
package com.velvatra.ezfiles.network;

/**
 * WiFi 接入点状态
 */
public enum WifiApState {

    WIFI_AP_STATE_DISABLING,

    WIFI_AP_STATE_DISABLED,

    WIFI_AP_STATE_ENABLING,

    WIFI_AP_STATE_ENABLED,

    WIFI_AP_STATE_FAILED
}
