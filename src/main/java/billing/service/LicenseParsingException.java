package billing.service;

/**
 * License data that cannot be read: malformed JSON, an unknown type or a broken constraint.
 */
public class LicenseParsingException extends Exception {
    public LicenseParsingException(String message) {
        super(message);
    }

    public LicenseParsingException(Throwable cause) {
        super(cause);
    }
}
