/*
 * Serves stored files over HTTP on top of NanoHTTPD. Each request URI, minus its query, is parsed
 * from the form "/scheme/number/path" into a FileUri. The matching FileSession comes from the
 * ServiceLocator, and the item at that path is sent whole or as a byte range, with ETag-based
 * conditional replies. buildPath produces that same path form for an item, and findShared turns
 * such a path back into a SharedFile. A ConnectionTracker runner reports the number of running
 * client handlers to the ServiceLocator each time a connection starts or closes.
 */
package com.velvatra.ezfiles.service;

import android.net.Uri;
import android.text.TextUtils;

import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.FileUri;
import com.velvatra.ezfiles.data.SharedFile;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

public class FileHttpServer extends NanoHTTPD {

    private static final Logger logger = FileManagerLog.getLogger(FileHttpServer.class);
    /**
     * Used for two jobs: receiving connection counts from the tracker, and looking up the
     * FileSession for a request's scheme and id.
     */
    private ServiceLocator connectionStats;

    // Reports the number of open client connections whenever one opens or closes
    class ConnectionTracker extends DefaultAsyncRunner {
        @Override
        public void closed(ClientHandler c) {
            // The superclass call comes first, so the size reported afterwards already excludes
            // the handler that just closed.
            super.closed(c);
            connectionStats.updateConnectionCount(getRunning().size());
        }

        @Override
        public void exec(ClientHandler c) {
            // As in closed, the superclass registers the handler before the count is read, so the
            // new connection is included.
            super.exec(c);
            connectionStats.updateConnectionCount(getRunning().size());
        }
    }

    public FileHttpServer(ServiceLocator connectionStats, int port) {
        super(port);
        this.setAsyncRunner(new ConnectionTracker());
        this.connectionStats = connectionStats;
    }

    public static String buildPath(FileItem item) {
        // With location code "sd", key 2 and path "/Music/a.mp3", this gives "/sd/2/Music/a.mp3".
        // parseLocation reads the path back only when the key is an integer.
        return "/"+ item.getLocation().getCode() +"/"+item.getLocationKey() +item.getPath();
    }

    private FileSession resolveVolume(StorageLocation volume, int fileSystemId) {
        return connectionStats.getSession(volume, fileSystemId);
    }

    private Response serveUri(Map<String, String> headers, final IHTTPSession session, String uri) {
        Response response;

        // The query is dropped, so "/sd/2/a.txt?x=1" resolves the same file as "/sd/2/a.txt".
        uri = uri.trim();
        int qpos = uri.indexOf('?');
        if (qpos >= 0)
            uri = uri.substring(0, qpos);
        FileUri fileUri = parseLocation(uri);

        if (fileUri == null) {
            return this.notFoundResponse();
        } else {
            FileSession currentSession = resolveVolume(fileUri.getScheme(), fileUri.getId());
            // A scheme and id with no session is treated as a server-side error (500), not a
            // missing file (404).
            if (currentSession == null) {
                return internalErrorResponse("Internal Error : Invalid Location");
            }

            String filePath = fileUri.getPath();
            // A URI such as "/sd/2" parses but carries no usable path, so it is reported and
            // answered with 404.
            if(TextUtils.isEmpty(filePath)){
                ReportBuilder builder = Reporter.create();
                builder.begin();
                builder.setName("HTTP SERVER EMPTY PATH");
                builder.setData("uri:"+uri);
                builder.send();
                return this.notFoundResponse();
            }


            // Real file paths are looked up as given, and every other path is first mapped through
            // resolveVirtualPath.
            if (PathUtils.isFilePath(filePath)) {
                // get item by file path
            } else {
                // get item by virtual path
                filePath = PathUtils.resolveVirtualPath(filePath);
            }

            FileItem currentItem = null;
            try {
                currentItem = currentSession.getItem(filePath);
            }catch(FileException e){
                return internalErrorResponse("Internal Error : " + e.getMessage());
            }

            // Missing items give 404, and directories give 403 because no listing is produced.
            // Only regular files reach serveFileContent.
            if (currentItem == null || !currentItem.exists()) {
                response = this.notFoundResponse();
            } else {
                if (currentItem.isDirectory()) {
                    response = forbiddenResponse("No directory listing.");
                } else {
                    response = serveFileContent(currentSession, uri, headers, currentItem, currentItem.getMimeType());
                    if (response == null) {
                        response = this.notFoundResponse();
                    }
                }
            }
        }
        return response;
    }

    /**
     * Adds Accept-Ranges to fixed-length text replies, so clients still learn that byte ranges are
     * accepted on 304 and 416 replies.
     */
    public static Response createBytesResponse(Response.IStatus stats, String mimeType, String message) {
        Response response = newFixedLengthResponse(stats, mimeType, message);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Turns "sd/2/Music/a.mp3" into a Uri with scheme "sd", authority "2" and path "/Music/a.mp3".
     * Input with no slash, or with an authority that does not parse as an int (for example "x" or
     * "99999999999"), gives null.
     */
    public static String parsePathUri(String src){
        if(src == null){
            return null;
        }

        String authority = null;
        String path = "/";

        int pos1 = src.indexOf("/");
        if(pos1 < 0) return null;
        String scheme = src.substring(0, pos1);
        int pos2 = pos1+1;
        pos1 = src.indexOf("/", pos2);
        // With no second slash, as in "sd/2", the whole rest becomes the authority and the path
        // stays "/".
        if(pos1 < 0){
            authority = src.substring(pos2);
        }else{
            authority = src.substring(pos2, pos1);
            path = src.substring(pos1);
        }

        try{
            Integer.parseInt(authority);
        }catch(NumberFormatException e){
            return null;
        }

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(scheme);
        uriBuilder.authority(authority);
        uriBuilder.path(path);
        Uri uri = uriBuilder.build();

        return uri.toString();
    }
    /**
     * Expects the leading slash that server paths carry. That slash is stripped before
     * parsePathUri sees the string.
     */
    public static FileUri parseLocation(String uriString) {
        try {
            // A missing leading slash is reported before returning null, whereas a null result
            // from parsePathUri below is returned silently.
            if(TextUtils.isEmpty(uriString) || uriString.length() <= 0 || !uriString.startsWith("/")) {
                ReportBuilder builder = Reporter.create();
                builder.begin();
                builder.error("INVALID URI 2");
                builder.setData(uriString+"");
                builder.send();
                return null;
            }

            String src = parsePathUri(uriString.substring(1));
            if(src == null){
                return null;
            }

            Uri uri = Uri.parse(src);
            return FileUri.fromUri(uri);
        }catch(IllegalArgumentException e){
            ReportBuilder builder = Reporter.create();
            builder.begin();
            builder.error("INVALID URI 3");
            builder.setData(uriString+"");
            builder.send();
            return null;
        }
    }

    /**
     * The file a server path "/scheme/index/path" names, or null when the path is not one the
     * server serves (e.g. a plain file path).
     */
    public static SharedFile findShared(String path) {
        // The pre-check runs parsePathUri first, so ordinary file paths return null without
        // parseLocation sending an error report.
        if (path == null || !path.startsWith("/") || parsePathUri(path.substring(1)) == null) {
            return null;
        }
        FileUri fileUri = parseLocation(path);
        if (fileUri == null) {
            return null;
        }
        return new SharedFile(fileUri.getScheme(), fileUri.getId(), fileUri.getPath());
    }

    protected Response forbiddenResponse(String s) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + s);
    }

    protected Response internalErrorResponse(String message) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "INTERNAL ERROR: " + message);
    }

    protected Response notFoundResponse() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }

    /**
     * Builds the reply from the headers Range, If-Range and If-None-Match. It also computes an
     * ETag from the item's path, last-modified value and size, so a change to any of them gives a
     * new tag. Any FileException becomes a 403.
     */
    Response serveFileContent(FileSession session, String uri, Map<String, String> header, FileItem currentItem, String mimeType) {
        Response res;
        long startFrom = 0;
        long endAt = -1;
        long fileLen = 0;
        InputStream is = null;

        String eTag = null;
        try{
            eTag = Integer
                    .toHexString((currentItem.getPath() + currentItem.getLastModified() + currentItem.getSize()).hashCode());
            // NanoHTTPD stores header names in lower case, which is why lower-case keys are used.
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    // "bytes=100-" sets startFrom to 100. The empty end then throws, leaving endAt
                    // at -1, which means "to the end". "bytes=-500" has the dash at index 0, so it
                    // is not parsed, and the range runs from 0 to the end.
                    if (minus > 0) {
                        try {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

            boolean rangeVaild = true;
            String hRangeValid = header.get("if-range");
            // An If-Range value that is not exactly the current ETag cancels the range request,
            // and the full file is sent instead.
            if(hRangeValid != null && !eTag.equals(hRangeValid)){
                rangeVaild = false;
            }

            boolean ifNoneMatch = false;
            String hNoneMatch = header.get("if-none-match");
            // Tags are compared verbatim, with no quote stripping; "*" matches any file.
            if(hNoneMatch != null && ("*".equals(hNoneMatch) || hNoneMatch.equals(eTag))){
                ifNoneMatch = true;
            }

            fileLen = currentItem.getSize();

            // Change return code and add Content-Range header when skipping is
            // requested
            if (rangeVaild && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (ifNoneMatch) {
                    res = createBytesResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                    res.addHeader("ETag", eTag);
                } else {
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // An end before the start, for example "bytes=500-100", leaves a negative
                    // length, which is clamped to 0.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    is = session.openInputStream(currentItem, startFrom);

                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, is, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", eTag);
                }
            }else if(rangeVaild && range != null && startFrom >= fileLen){
                res = createBytesResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                res.addHeader("Content-Range", "bytes */" + fileLen);
                res.addHeader("ETag", eTag);
                logger.fine("HTTP response : Range not satisfiable");
            }else if(range == null && ifNoneMatch){
                res = createBytesResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                res.addHeader("ETag", eTag);
                logger.fine("HTTP response : Not modified");
            }else if(!rangeVaild && ifNoneMatch){
                res = createBytesResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                res.addHeader("ETag", eTag);
                logger.fine("HTTP response : Not modified");
            }else{
                // return the file...
                is = session.openInputStream(currentItem, 0);
                res = newFixedLengthResponse(Response.Status.OK, mimeType, is, currentItem.getSize());
                res.addHeader("Accept-Ranges", "bytes");
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", eTag);
            }
        }catch(FileException e){
            res = forbiddenResponse("Reading file failed : " + e.getMessage());
        }

        return res;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> header = session.getHeaders();
        session.getMethod();
        String uri = session.getUri();
        // The headers are passed on wrapped read-only, so the serving code cannot change the
        // session's header map.
        return serveUri(Collections.unmodifiableMap(header), session, uri);
    }
}
