package com.microsoft.graph.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Replacement for the Microsoft Graph SDK http layer (msgraph-sdk-android 1.x is not served):
 * only the members the app implements or calls.
 */
public interface IConnection {
    Map<String, String> getHeaders();

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    void close();

    int getResponseCode() throws IOException;

    String getRequestMethod();

    void addRequestHeader(String key, String value);

    String getResponseMessage() throws IOException;

    void setContentLength(int contentLength);
}
