package com.microsoft.graph.http;

import com.microsoft.graph.options.HeaderOption;

import java.net.URL;
import java.util.List;

/**
 * Replacement for the Microsoft Graph SDK http layer (msgraph-sdk-android 1.x is not served):
 * only the members the app implements or calls.
 */
public interface IHttpRequest {
    URL getRequestUrl();

    List<HeaderOption> getHeaders();

    boolean getUseCaches();

    HttpMethod getHttpMethod();
}
