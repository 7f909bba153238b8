package http;

import okhttp3.HttpUrl;

/**
 * Parses http and https URLs. parse gives null for text that is no valid URL.
 */
public final class UrlParser {

    private UrlParser() {
    }

    public static HttpUrl parse(String url) {
        if (url == null) {
            return null;
        }
        return HttpUrl.parse(url);
    }
}
