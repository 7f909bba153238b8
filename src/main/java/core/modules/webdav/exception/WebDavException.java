package core.modules.webdav.exception;

/**
 * Failure of a WebDAV request. The status code is the HTTP status of the reply, or 0 when no
 * reply came (network or protocol error, given as the cause).
 */
public class WebDavException extends Exception {

    private final int statusCode;

    public WebDavException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public WebDavException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }

    public WebDavException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
        this.statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
