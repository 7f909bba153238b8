/*
 * Checks a token's shape, then its header algorithm, then its RSA signature, and decodes and
 * returns the payload only after all three pass. Every failure along the way surfaces as
 * TokenVerificationException, which LicenseParser relies on to refuse a token before parsing it.
 */
package billing.verify;

import android.util.Base64;

import billing.service.TokenVerificationException;

import com.telralix.utilsone.inapppurchase.security.verification.LicenseVerifier;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * Verifies license tokens in JWS compact form (header.payload.signature, each base64url) signed
 * with RS256 against the given RSA public key, and returns the payload text.
 */
public class JwsVerifier implements LicenseVerifier {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    private final PublicKey publicKey;

    public JwsVerifier(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    private static byte[] decode(String part) throws TokenVerificationException {
        try {
            // URL-safe alphabet without padding or line breaks, as JWS parts are written.
            // Malformed input throws IllegalArgumentException, which is wrapped so callers see one
            // exception type.
            return Base64.decode(part, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (IllegalArgumentException e) {
            throw new TokenVerificationException(e);
        }
    }

    @Override
    public String verify(String signedToken) throws TokenVerificationException {
        if (signedToken == null) {
            throw new TokenVerificationException("No token");
        }
        // A limit of -1 keeps trailing empty pieces, so "h.p.s." splits into four parts and is
        // refused. A plain split would drop the last empty piece and accept three.
        String[] parts = signedToken.trim().split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new TokenVerificationException("Not a JWS compact token");
        }
        try {
            JSONObject header = new JSONObject(new String(decode(parts[0]), UTF_8));
            // Only RS256 is accepted, so a header naming another algorithm is refused before any
            // signature work.
            if (!"RS256".equals(header.optString("alg"))) {
                throw new TokenVerificationException("Unsupported alg: " + header.optString("alg"));
            }
        } catch (JSONException e) {
            throw new TokenVerificationException(e);
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // The signed input is the still-encoded header and payload joined by a dot, exactly as
            // received.
            signature.update((parts[0] + "." + parts[1]).getBytes(US_ASCII));
            if (!signature.verify(decode(parts[2]))) {
                throw new TokenVerificationException("Bad token signature");
            }
        } catch (GeneralSecurityException e) {
            throw new TokenVerificationException(e);
        }
        return new String(decode(parts[1]), UTF_8);
    }
}
