package com.microsoft.graph.http;

/**
 * Replacement for the Microsoft Graph SDK http layer (msgraph-sdk-android 1.x is not served):
 * only the members the app implements or calls.
 */
public enum HttpMethod {
    GET, POST, PATCH, DELETE, PUT
}
