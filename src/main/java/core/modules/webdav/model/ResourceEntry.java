/*
 * Implements the WebDAV client calls over one OkHttp client. Each call builds its request with
 * newRequest, which adds the stored Authorization header, and runs it through execute, which turns
 * network errors and non-2xx replies into WebDavException. Copy, move, delete, folder creation and
 * upload close the reply at once, while openStream and downloadWithHeaders hand the open body
 * stream to the caller. Listings send a PROPFIND, convert the multistatus XML reply into a Gson
 * tree with toJson, map it onto Multistatus and build one WebDavResource per response entry. Disk
 * info comes from a separate JSON API when a base URL was given.
 */
package core.modules.webdav.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telralix.utilsone.gson.Multistatus;
import com.telralix.utilsone.gson.Response;
import com.telralix.utilsone.gson.YandexDisk;

import core.modules.webdav.exception.WebDavException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;
import webdav.WebDavClient;
import webdav.WebDavResource;

/**
 * The WebDAV client (webdav.WebDavClient) over OkHttp. Requests carry Basic credentials, or an
 * OAuth token when there is no user name. Multistatus replies (XML) are read into the
 * com.telralix.utilsone.gson models and turned into WebDavResource entries.
 */
public class ResourceEntry implements WebDavClient {

    private static final Logger LOG = Logger.getLogger("FileManager.WebDav");

    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");

    /**
     * Asks for all properties through allprop instead of naming them one by one.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:allprop/></d:propfind>";

    /** XML elements that may occur several times below their parent. */
    private static final List<String> LIST_ELEMENTS = Arrays.asList("response", "propstat");

    /** Empty marker elements (resourcetype values); other empty elements read as absent. */
    private static final List<String> MARKER_ELEMENTS = Arrays.asList("collection", "principal");

    /**
     * Built once in the constructor, so the timeouts and certificate settings hold for the life of
     * this object.
     */
    private final OkHttpClient httpClient;
    /**
     * The complete header value, or null when neither user nor password was given; requests then
     * go without an Authorization header.
     */
    private final String authorization;
    /**
     * May be null; getDiskInfo then fails with status 501 without sending a request.
     */
    private final String apiUrl;
    /**
     * Only switches the fine-level request log in execute.
     */
    private boolean verbose;

    /**
     * @param user         the user name; null or empty with a password sends the password as an
     *                     OAuth token
     * @param password     the password or token
     * @param apiUrl       base URL of the account's JSON API (disk info), or null
     * @param ignoreCert   accept any server certificate and host name
     * @param timeoutMillis connect and read timeout
     */
    public ResourceEntry(String user, String password, String apiUrl, boolean ignoreCert, long timeoutMillis) {
        this.apiUrl = apiUrl;
        // Example: user "u" with a null password gives Basic credentials for "u" with an empty
        // password; user null or "" with password "abc" gives "OAuth abc".
        if (user != null && user.length() > 0) {
            authorization = Credentials.basic(user, password != null ? password : "");
        } else if (password != null && password.length() > 0) {
            authorization = "OAuth " + password;
        } else {
            authorization = null;
        }

        // One timeout bounds connecting, reading and writing; redirects are followed, so a request
        // may end at another URL than the one given.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .followRedirects(true);
        // With ignoreCert, certificate chains and host names are accepted without checks; if this
        // setup throws, the error is only logged and the client keeps OkHttp's default checks.
        if (ignoreCert) {
            try {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                builder.sslSocketFactory(context.getSocketFactory(), trustAll);
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (Exception e) {
                LOG.warning("ignore certificate setup failed: " + e);
            }
        }
        httpClient = builder.build();
    }

    public ResourceEntry(String user, String password, long timeoutMillis) {
        this(user, password, null, false, timeoutMillis);
    }

    /**
     * Every request starts here, so each carries the same Authorization header; OkHttp rejects a
     * malformed or non-http URL with IllegalArgumentException, which becomes a WebDavException
     * with status 0.
     */
    private Request.Builder newRequest(String url) throws WebDavException {
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            throw new WebDavException("Bad URL " + url, e);
        }
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    /** Runs the request; a reply outside 2xx is closed and thrown with its status. */
    private okhttp3.Response execute(Request request) throws WebDavException {
        if (verbose) {
            LOG.fine(request.method() + " " + request.url());
        }
        okhttp3.Response response;
        try {
            // An IOException such as a connect failure or timeout is wrapped with status 0, so
            // callers can tell it apart from an HTTP status.
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            throw new WebDavException(e);
        }
        if (verbose) {
            LOG.fine(request.method() + " " + request.url() + " -> " + response.code());
        }
        // isSuccessful covers statuses 200 to 299; any other reply is closed here to release the
        // connection, and its status, such as 404, reaches the caller through getStatusCode.
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = "HTTP " + code + " " + response.message();
            response.close();
            throw new WebDavException(message, code);
        }
        // The caller owns the open response and must close it or its body stream.
        return response;
    }

    /**
     * For calls whose reply body is not needed; closing releases the connection.
     */
    private void executeAndClose(Request request) throws WebDavException {
        execute(request).close();
    }

    @Override
    public InputStream openStream(String resourceURL) throws WebDavException {
        // The stream belongs to the caller, and closing it closes the response.
        return execute(newRequest(resourceURL).get().build()).body().byteStream();
    }

    @Override
    public InputStream downloadWithHeaders(String url, Map<String, String> httpHeaders) throws WebDavException {
        Request.Builder builder = newRequest(url).get();
        // Null adds nothing; header replaces a value of the same name, so an Authorization entry
        // in the map overrides the stored one.
        if (httpHeaders != null) {
            for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return execute(builder.build()).body().byteStream();
    }

    @Override
    public void copy(String source, String dest, boolean overwrite) throws WebDavException {
        // Overwrite "T" lets the server replace an existing destination, "F" asks it to refuse.
        executeAndClose(newRequest(source).method("COPY", null)
                .header("Destination", dest)
                .header("Overwrite", overwrite ? "T" : "F")
                .build());
    }

    @Override
    public void move(String source, String dest, boolean overwrite) throws WebDavException {
        executeAndClose(newRequest(source).method("MOVE", null)
                .header("Destination", dest)
                .header("Overwrite", overwrite ? "T" : "F")
                .build());
    }

    @Override
    public String getHomePath() {
        return "/";
    }

    @Override
    public List<WebDavResource> listDirectory(String srcURL, int depth) throws WebDavException {
        // Same request and result as listChildren, with the depth passed through unchanged.
        return listChildren(srcURL, depth);
    }

    @Override
    public List<WebDavResource> listChildren(String srcURL, int depth) throws WebDavException {
        // The Depth header limits how far the server descends, for example 0 for the resource
        // alone and 1 for it and its direct members.
        Request request = newRequest(srcURL)
                .method("PROPFIND", RequestBody.create(XML, PROPFIND_BODY))
                .header("Depth", String.valueOf(depth))
                .build();
        okhttp3.Response response = execute(request);
        Multistatus multistatus;
        try {
            // The response is closed in finally even when parsing throws, so a bad reply does not
            // hold the connection.
            multistatus = parseMultistatus(response.body().byteStream());
        } finally {
            response.close();
        }

        List<WebDavResource> resources = new ArrayList<>();
        // An empty or unmapped reply gives an empty list, never null.
        if (multistatus == null || multistatus.getResponse() == null) {
            return resources;
        }
        // One resource per response element in reply order; an entry the WebDavResource
        // constructor rejects with URISyntaxException is logged and skipped, so the list can be
        // shorter than the reply.
        for (Response entry : multistatus.getResponse()) {
            try {
                resources.add(new WebDavResource(entry));
            } catch (URISyntaxException e) {
                LOG.warning("skipped resource " + entry.getHref() + ": " + e);
            }
        }
        return resources;
    }

    /**
     * With condition set, resources the server marks as not visible are left out.
     */
    @Override
    public List<WebDavResource> listFiltered(String pSource, int depth, boolean condition) throws WebDavException {
        List<WebDavResource> all = listChildren(pSource, depth);
        if (!condition) {
            return all;
        }
        List<WebDavResource> visible = new ArrayList<>();
        for (WebDavResource resource : all) {
            // A null flag keeps the resource; only "false" in any case, or "0", hides it, so
            // "FALSE" is dropped while "no" is kept.
            String flag = resource.getVisible2();
            if (!"false".equalsIgnoreCase(flag) && !"0".equals(flag)) {
                visible.add(resource);
            }
        }
        return visible;
    }

    @Override
    public void deleteResource(String srcURL) throws WebDavException {
        executeAndClose(newRequest(srcURL).delete().build());
    }

    @Override
    public void createFolder(String srcURL) throws WebDavException {
        executeAndClose(newRequest(srcURL).method("MKCOL", null).build());
    }

    @Override
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Reads the account's disk information from the JSON API ("v1/disk/" below apiUrl).
     */
    @Override
    public YandexDisk getDiskInfo() throws WebDavException {
        if (apiUrl == null) {
            // The 501 is set here, not returned by a server, since no request is sent.
            throw new WebDavException("No account API for this server", 501);
        }
        // Avoids a doubled or missing slash: a base ending in "api" and one ending in "api/" both
        // give "api/v1/disk/".
        String url = apiUrl.endsWith("/") ? apiUrl + "v1/disk/" : apiUrl + "/v1/disk/";
        okhttp3.Response response = execute(newRequest(url).get().build());
        try {
            // A malformed body throws a runtime exception that becomes a WebDavException with
            // status 0, and Gson gives null for an empty body; the response is closed in every
            // case.
            return new Gson().fromJson(response.body().charStream(), YandexDisk.class);
        } catch (RuntimeException e) {
            throw new WebDavException("Bad disk info", e);
        } finally {
            response.close();
        }
    }

    /**
     * PUTs the stream. The third to fifth arguments are the content type, whether to ask for
     * "Expect: 100-continue", and the length (-1 or less when unknown).
     */
    @Override
    public void upload(String url, final InputStream inputStream, String filename, boolean append, final long lastModified)
            throws WebDavException {
        // The filename argument is read as the media type string; null falls back to
        // application/octet-stream.
        final MediaType contentType = MediaType.parse(filename != null ? filename : "application/octet-stream");
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // The lastModified argument is used as the body length; -1 tells OkHttp the length
                // is unknown, so any negative value, such as -5, sends no Content-Length.
                return lastModified >= 0 ? lastModified : -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Copies the whole stream into the request and then closes it, also on failure, so
                // the upload closes the stream passed in.
                Source source = Okio.source(inputStream);
                try {
                    sink.writeAll(source);
                } finally {
                    source.close();
                }
            }
        };
        Request.Builder builder = newRequest(url).put(body);
        // The append flag only adds "Expect: 100-continue", letting the server answer before the
        // body is sent.
        if (append) {
            builder.header("Expect", "100-continue");
        }
        executeAndClose(builder.build());
    }

    /**
     * The multistatus XML is turned into the JSON shape of the models (element local names as
     * keys, "response" and "propstat" as arrays, text elements as strings, empty elements as
     * empty objects) and read with Gson.
     */
    static Multistatus parseMultistatus(InputStream in) throws WebDavException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives each element a local name, so d:response and D:response
            // both read as response.
            factory.setNamespaceAware(true);
            // External entities and the external DTD are switched off; a feature the parser lacks
            // is skipped with a log line.
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            Document document = documentBuilder.parse(in);
            Element root = document.getDocumentElement();
            // A document without a root element gives null, which listChildren treats as an empty
            // listing.
            if (root == null) {
                return null;
            }
            JsonElement json = toJson(root);
            // A root that is empty or holds only text converts to null or a primitive, which
            // cannot map onto Multistatus, so it also gives null.
            if (!json.isJsonObject()) {
                return null;
            }
            return new Gson().fromJson(json, Multistatus.class);
        } catch (Exception e) {
            // Parser, I/O and Gson failures all become one WebDavException with status 0.
            throw new WebDavException("Bad multistatus reply", e);
        }
    }

    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            LOG.fine("parser feature not supported: " + feature);
        }
    }

    /**
     * Example: a node named "d:href" with no local name yields "href"; a name without a colon is
     * returned whole.
     */
    private static String localName(Node node) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    private static JsonElement toJson(Element element) {
        NodeList children = element.getChildNodes();
        JsonObject object = new JsonObject();
        StringBuilder text = new StringBuilder();
        boolean hasElements = false;
        // Example: a propstat holding prop with getcontentlength "12" and status "ok" becomes
        // {prop:{getcontentlength:"12"},status:"ok"}, added to the parent's propstat array.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                String name = localName(child);
                JsonElement value = toJson((Element) child);
                // "response" and "propstat" always become arrays, even with one member, so Gson
                // can map them to lists; later siblings go into the same array.
                if (LIST_ELEMENTS.contains(name)) {
                    JsonElement existing = object.get(name);
                    JsonArray array;
                    if (existing != null && existing.isJsonArray()) {
                        array = existing.getAsJsonArray();
                    } else {
                        array = new JsonArray();
                        object.add(name, array);
                    }
                    array.add(value);
                } else if (!object.has(name)) {
                    object.add(name, value);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text and CDATA are collected but only used when the element has no child
                // elements, so whitespace between tags is ignored.
                text.append(child.getNodeValue());
            }
        }
        if (hasElements) {
            return object;
        }
        String value = text.toString().trim();
        if (value.length() == 0) {
            // An empty "collection" becomes {}, so a collection differs from a resource with an
            // empty resourcetype; other empty elements become JSON null and leave their model
            // field unset.
            return MARKER_ELEMENTS.contains(localName(element)) ? object : JsonNull.INSTANCE;
        }
        // Text is trimmed, so " 12 " gives "12".
        return new JsonPrimitive(value);
    }
}
