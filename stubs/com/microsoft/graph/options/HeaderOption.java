package com.microsoft.graph.options;

/**
 * Replacement for the Microsoft Graph SDK http layer (msgraph-sdk-android 1.x is not served):
 * only the members the app implements or calls.
 */
public class HeaderOption {
    private final String name;
    private final Object value;

    public HeaderOption(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
