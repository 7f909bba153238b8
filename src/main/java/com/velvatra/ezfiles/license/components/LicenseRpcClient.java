/*
 * Calls a licensing web service through Retrofit to list products, trade a coupon code for a
 * license, and trade a signed store purchase for a license. Each public call runs synchronously
 * with execute(), so it blocks its thread; it then logs the HTTP status and passes the response
 * through unwrapResponse, which turns failures into ServiceException. Both exchange calls send
 * deviceId as the X-DEVICE-ID header and receive a signed token string. SignedTokenParser verifies
 * that token with the LicenseVerifier and decodes it with the shared GsonLicenseParser. The Gson
 * given to the constructor encodes request bodies and decodes responses, while the parser handles
 * error bodies and tokens.
 */
package com.velvatra.ezfiles.license.components;

import billing.service.ExtendedLicense;
import billing.service.InvalidResponseException;
import billing.service.LicenseParsingException;
import billing.service.ServiceException;
import billing.service.TokenVerificationException;
import com.telralix.utilsone.inapppurchase.security.verification.LicenseVerifier;
import com.google.gson.Gson;

import com.velvatra.ezfiles.license.datatypes.LicenseByCoupon;
import com.velvatra.ezfiles.license.datatypes.ProductCatalogImpl;
import com.velvatra.ezfiles.product.ProductCatalog;
import com.telralix.utilsone.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseAPIError;
import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseToken;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class LicenseRpcClient {
    /**
     * With only the Gson converter registered, the String coupon body is encoded as a JSON string,
     * so a coupon ABC is sent as "ABC" with quotes.
     */
    interface LicenseApi {
        @GET("listProducts")
        Call<ProductCatalogImpl> listProducts();

        @POST("exchangeCouponForLicense")
        Call<String> exchangeCoupon(@Header("X-DEVICE-ID") String deviceId, @Body String couponCode);

        @POST("exchangeLicense")
        Call<String> exchangeLicense(@Header("X-DEVICE-ID") String deviceId, @Query("type") String licenseType, @Body InAppPurchaseDataSigned purchaseData);
    }

    private static final Logger logger = Logger.getLogger("FileManager.LicenseRPCImpl");

    private final String deviceId;
    private final LicenseApi api;
    private final GsonLicenseParser parser;
    private final SignedTokenParser tokenParser;

    public LicenseRpcClient(
            String baseUri, LicenseVerifier payloadVerifier, Gson gson, GsonLicenseParser parser, String deviceId) {
        this.parser = parser;
        this.deviceId = deviceId;

        // Uses a client with OkHttp's default settings, including its default timeouts.
        OkHttpClient client =
                new OkHttpClient.Builder()
                        .build();
        GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUri);
        builder.addConverterFactory(converterFactory);
        builder.client(client);
        Retrofit retrofit = builder.build();

        this.api = retrofit.create(LicenseApi.class);
        this.tokenParser = new SignedTokenParser(payloadVerifier, parser);
    }

    /**
     * Compares only type and subtype, ignoring case and parameters, so "application/json;
     * charset=utf-8" passes while "text/html" or "application/problem+json" throws IOException.
     */
    private void checkJsonResponse(ResponseBody body) throws IOException {
        MediaType mediaType = body.contentType();
        if (mediaType == null) throw new IOException("Unexpected response Content-Type: null");

        String type = mediaType.type();
        String subtype = mediaType.subtype();
        if (!"application".equals(type.toLowerCase()))
            throw new IOException("Unexpected response Content-Type: " + mediaType);

        if (!"json".equals(subtype.toLowerCase()))
            throw new IOException("Unexpected response Content-Type: " + mediaType);
    }

    /**
     * Returns null for a missing body, a declared length over 1 MiB (1048576 bytes), or JSON the
     * parser rejects, but a wrong Content-Type throws IOException; an unknown length (-1) passes
     * the size check.
     */
    private LicenseAPIError parseErrorBody(ResponseBody body) throws IOException {
        if (body == null) return null;

        checkJsonResponse(body);

        if (body.contentLength() > 1024*1024)
            return null;

        // Reads the whole body into memory; a ResponseBody can be read only once.
        String json = body.string();

        try {
            return this.parser.parseApiError(json);
        } catch(LicenseParsingException ex) {
            return null;
        }
    }

    private <T> T unwrapResponse(Response<T> response) throws IOException, ServiceException, InvalidResponseException {
        if (!response.isSuccessful()) { // Request not successful
            LicenseAPIError error = parseErrorBody(response.errorBody());
            // A parsed error body supplies the server's own error code.
            if (error != null)
              throw new ServiceException(error.code);
            // Without one, the HTTP status is multiplied by 100, so for example 404 becomes
            // ServiceException(40400).
            throw new ServiceException(response.code() * 100);
        }

        try {
            // A successful response can still have a null body, which each caller below rejects.
            return response.body();
        } catch (RuntimeException e) {
            throw new InvalidResponseException(e);
        }
    }

    public LicenseToken<LicenseByCoupon> exchangeCoupon(String couponCode)
            throws IOException, ServiceException, InvalidResponseException, TokenVerificationException {
        logger.log(Level.FINE, "exchangeCouponForLicense: couponCode={0}", couponCode);

        Response<String> response = api.exchangeCoupon(deviceId, couponCode).execute();
        logger.log(Level.FINE, "exchangeCouponForLicense: HTTP Status Code = {0}", response.code());

        // Non-2xx statuses leave through unwrapResponse as ServiceException before any token
        // parsing happens.
        String signedToken = unwrapResponse(response);

        if (signedToken == null) {
            throw new InvalidResponseException("Unexpected null signedToken");
        }

        // Token parse failures are reported as InvalidResponseException, the same as other
        // malformed replies.
        try {
            return tokenParser.parseCouponToken(signedToken);
        } catch (LicenseParsingException ex) {
            throw new InvalidResponseException(ex);
        }
    }

    public LicenseToken<ExtendedLicense> exchangeLicense(String type, InAppPurchaseDataSigned purchaseData)
            throws IOException, ServiceException, InvalidResponseException, TokenVerificationException {
        logger.log(Level.FINE, "exchangeLicense: type={0} purchaseData={1}", new Object[]{type, purchaseData.purchaseData});

        // type goes in the query string, and purchaseData is encoded as the JSON request body.
        Response<String> response = api.exchangeLicense(deviceId, type, purchaseData).execute();
        logger.log(Level.FINE, "exchangeLicense: HTTP Status Code = {0}", response.code());

        String signedToken = unwrapResponse(response);

        if (signedToken == null) {
            throw new InvalidResponseException("Unexpected null signedToken");
        }

        try {
            return tokenParser.parseLicenseToken(signedToken);
        } catch (LicenseParsingException ex) {
            throw new InvalidResponseException(ex);
        }
    }

    public ProductCatalog listProducts() throws IOException, ServiceException, InvalidResponseException {
        logger.log(Level.FINE, "listProducts:");

        // Sends no device header; the Gson converter decodes the catalog JSON directly into
        // ProductCatalogImpl.
        Response<ProductCatalogImpl> response = api.listProducts().execute();
        logger.log(Level.FINE, "listProducts: HTTP Status Code = {0}", response.code());

        ProductCatalogImpl productCatalog = unwrapResponse(response);

        if (productCatalog == null) {
            throw new InvalidResponseException("Unexpected null productCatalog");
        }

        return productCatalog;
    }
}
