package billing.service;

/**
 * The license server refused a request. code is the server's error code, or the HTTP status
 * times 100 when the server sent none (503 becomes 50300).
 */
public class ServiceException extends Exception {
    public final int code;

    public ServiceException(int code) {
        super("License service error " + code);
        this.code = code;
    }
}
