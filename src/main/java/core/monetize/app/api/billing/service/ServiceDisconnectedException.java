package core.monetize.app.api.billing.service;

/**
 * The billing service connection was lost while a request was running.
 */
public class ServiceDisconnectedException extends IllegalStateException {
    public ServiceDisconnectedException(String message) {
        super(message);
    }
}
