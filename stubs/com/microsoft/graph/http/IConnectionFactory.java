package com.microsoft.graph.http;

import java.io.IOException;

/**
 * Replacement for the Microsoft Graph SDK http layer (msgraph-sdk-android 1.x is not served):
 * only the members the app implements or calls.
 */
public interface IConnectionFactory {
    IConnection createFromRequest(IHttpRequest request) throws IOException;
}
