/*
 * Adapts an HttpURLConnection to the Microsoft Graph SDK's IConnection interface. The constructor
 * opens the connection from the request URL and applies its headers, cache setting, optional SSL
 * socket factory and method. The remaining methods forward to the connection, and response headers
 * are read once and cached.
 */
package com.velvatra.ezfiles.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpConnection implements com.microsoft.graph.http.IConnection {
    /**
     * Filled on the first getHeaders call and reused afterwards.
     */
    private HashMap<String, String> headerCache;
    private final HttpURLConnection connection;

    public HttpConnection(com.microsoft.graph.http.IHttpRequest httpRequest, SSLContext sslContext) throws IOException {
        connection = (HttpURLConnection) httpRequest.getRequestUrl().openConnection();

        for (com.microsoft.graph.options.HeaderOption header : httpRequest.getHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue().toString());
        }

        connection.setUseCaches(httpRequest.getUseCaches());

        // A custom SSL socket factory applies only to HTTPS connections; plain HTTP ignores it.
        if (sslContext != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }

        try {
            connection.setRequestMethod(httpRequest.getHttpMethod().toString());
        } catch (ProtocolException e) {
            // Methods HttpURLConnection rejects are sent as POST with override headers
            connection.setRequestMethod(com.microsoft.graph.http.HttpMethod.POST.toString());
            // Both override header names are sent so that servers honoring either one see the
            // intended method.
            connection.addRequestProperty("X-HTTP-Method-Override", httpRequest.getHttpMethod().toString());
            connection.addRequestProperty("X-HTTP-Method", httpRequest.getHttpMethod().toString());
        }
    }

    /**
     * Walks header indexes until both key and value are null. The status line is stored under a
     * null key, which HashMap allows.
     */
    private static HashMap<String, String> readHeaders(HttpURLConnection connection) {
        HashMap<String, String> field = new HashMap<>();

        for (int i = 0; ; i++) {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);
            if (key == null && value == null) {
                break;
            }
            field.put(key, value);
        }
        return field;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Reading headers makes the connection send the request and wait for the response, so
        // request headers must be added before the first call.
        if (headerCache == null) {
            headerCache = readHeaders(connection);
        }
        return headerCache;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Output must be enabled before the stream is requested, or HttpURLConnection refuses it.
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Error responses at status 400 and above are read from the error stream, because
        // getInputStream throws for them.
        return connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void addRequestHeader(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public void setContentLength(int contentLength) {
        // Fixes the body length for streaming; it must be called before the connection is made.
        connection.setFixedLengthStreamingMode(contentLength);
    }
}
