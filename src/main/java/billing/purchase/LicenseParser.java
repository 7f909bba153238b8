package billing.purchase;

import billing.service.License;
import billing.service.LicenseParsingException;
import billing.service.LicenseService;
import billing.service.TokenVerificationException;

import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseToken;
import com.telralix.utilsone.inapppurchase.security.verification.LicenseVerifier;

/**
 * Turns a signed license token into a LicenseToken: the verifier checks the signature and yields
 * the payload, the license service parses the payload. A token whose signature does not verify is
 * never parsed.
 */
public class LicenseParser {
    protected final LicenseVerifier verifier;
    protected final LicenseService licenseService;

    public LicenseParser(LicenseVerifier verifier, LicenseService licenseService) {
        this.verifier = verifier;
        this.licenseService = licenseService;
    }

    /**
     * Without a verifier nothing can be trusted, so the token is refused.
     */
    protected String verifiedPayload(String signedToken) throws TokenVerificationException {
        if (verifier == null) {
            throw new TokenVerificationException("No license verifier");
        }
        return verifier.verify(signedToken);
    }

    public LicenseToken<?> parseLicense(String signedToken)
            throws TokenVerificationException, LicenseParsingException {
        String payload = verifiedPayload(signedToken);
        License license = licenseService.getLicense(payload);
        if (license == null) {
            throw new LicenseParsingException("Empty license payload");
        }
        return new LicenseToken<License>(signedToken, license);
    }
}
