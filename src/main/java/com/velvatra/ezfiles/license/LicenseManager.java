/*
 * Keeps a single, process-wide store of signed license tokens, grouped by product category and
 * then by product id, and answers questions about them. The store is loaded lazily from the
 * private "license" SharedPreferences the first time a category is looked up. Each stored token is
 * parsed, its JWS signature is checked against an RSA public key read from a raw resource, and it
 * is kept only if its licensee id matches this device. saveLicense adds a token, writes the
 * category back to preferences and sends a local broadcast. The class also builds the license RPC
 * client and asks the billing client for SKU details.
 */
package com.velvatra.ezfiles.license;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import billing.error.BillingException;
import billing.service.ExtendedLicense;
import billing.service.License;
import billing.service.LicenseParsingException;
import billing.service.TokenVerificationException;
import com.telralix.utilsone.inapppurchase.security.verification.LicenseVerifier;
import billing.verify.JwsVerifier;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.filesystem.StreamUtils;
import com.velvatra.ezfiles.license.components.DataTypeSerializerGsonFactory;
import com.velvatra.ezfiles.license.components.GsonLicenseParser;
import com.velvatra.ezfiles.license.components.LicenseRpcClient;
import com.velvatra.ezfiles.license.datatypes.LicenseByCoupon;
import com.velvatra.ezfiles.license.datatypes.ProductCatalogImpl;
import com.velvatra.ezfiles.user.DeviceIdStore;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.google.gson.Gson;
import com.telralix.utilsone.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseState;
import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseToken;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuId;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuType;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class LicenseManager {
    private static final java.util.logging.Logger logger = FileManagerLog.getLogger(LicenseManager.class);

    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static LicenseManager instance;

    public static final String PREMIUM_CATEGORY = ProductCatalogImpl.CATEGORY_PREMIUM_BASIC;

    /**
     * Maps a category to a map from product id to token. Inner maps are created on demand by
     * getLicensesForCategory, filled by loadLicenses and saveLicense, and never cleared.
     */
    private Map<String, Map<String, LicenseToken<?>>> licenses = new HashMap<String, Map<String, LicenseToken<?>>>();

    /**
     * Set to true before loadLicenses runs, because loadLicenses itself calls
     * getLicensesForCategory; setting it afterwards would make that call start loading again,
     * without end.
     */
    private boolean licensesLoaded;

    /**
     * This field, licenseStore and signatureVerifier are caches that their getters create on first
     * use.
     */
    private LicenseRpcClient licenseVerifier;

    private GsonLicenseParser licenseStore;

    private LicenseVerifier signatureVerifier;

    private Context context;

    LicenseManager(Context context) {
        this.context = context;
    }

    private ArrayList<InAppPurchaseDataSigned> queryPurchases(BillingClient billingClient, String skuType)
            throws BillingException {
        ArrayList<InAppPurchaseDataSigned> result = new ArrayList<InAppPurchaseDataSigned>();
        billingClient.queryPurchases(skuType).getPurchasesList();
        throw null;
    }

    /**
     * Returns null if init has not been called yet.
     */
    public static LicenseManager getInstance() {
        return instance;
    }


    /**
     * A null token means nothing was bought, and a cancelled state wins over everything else. A
     * MANAGED (one-time) product never expires. Otherwise the expiry time decides: with expiry 10
     * days ago the status is PENDING, and with expiry 31 days ago it is EXPIRED. This status is
     * only used in the load log line.
     */
    private LicenseStatus getLicenseStatus(LicenseToken<?> token) {
        if (token == null) {
            return LicenseStatus.NOT_PURCHAED;
        } else if (token.getLicense().getLicenseState() == LicenseState.CANCEL) {
            return LicenseStatus.CANCELLED;
        } else if (SkuType.MANAGED == token.getLicense().getProductType()) {
            return LicenseStatus.VALID;
        }

        Date expiryDate = token.getLicense().getExpiryTime();
        long now = System.currentTimeMillis();
        if (expiryDate.getTime() < now) {
            // 30 days after expiry the license counts as expired, before that as pending
            if (expiryDate.getTime() + 2592000000L < now) {
                return LicenseStatus.EXPIRED;
            } else {
                return LicenseStatus.PENDING;
            }
        } else {
            return LicenseStatus.VALID;
        }
    }

    /**
     * A non-cancelled MANAGED token wins at once. Otherwise the loop keeps the non-cancelled token
     * with the latest expiry, and it replaces a cancelled pick. The first token is always taken,
     * so if every token is cancelled the result is a cancelled one; an empty category gives null.
     * Example: a cancelled token expiring in June seen first, then an active one expiring in May,
     * gives the May token. Because HashMap order is not defined, which MANAGED token wins when
     * there are several is arbitrary.
     */
    private LicenseToken<?> findActiveLicense(String category) {
        LicenseToken<?> selected = null;
        Map<String, LicenseToken<?>> licenses = getLicensesForCategory(category);
        for (LicenseToken<?> token : licenses.values()) {
            if (SkuType.MANAGED == token.getLicense().getProductType()
                    && LicenseState.CANCEL != token.getLicense().getLicenseState()) {
                selected = token;
                break;
            } else if (selected == null
                    || ((LicenseState.CANCEL == selected.getLicense().getLicenseState()
                    || token.getLicense().getExpiryTime().after(selected.getLicense().getExpiryTime()))
                    && LicenseState.CANCEL != token.getLicense().getLicenseState())) {
                selected = token;
            }
        }

        return selected;
    }

    /**
     * An unknown category gets an empty map that is also stored, so callers can put into the
     * returned map and the change stays in licenses.
     */
    private Map<String, LicenseToken<?>> getLicensesForCategory(String category) {
        if (!licensesLoaded) {
            licensesLoaded = true;
            loadLicenses();
        }

        Map<String, LicenseToken<?>> result = licenses.get(category);
        if (result == null) {
            result = new HashMap();
            licenses.put(category, result);
        }
        return result;
    }

    /**
     * Only the first call creates the instance; later calls, even with another context, are
     * ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context);
        }
    }

    /**
     * Stores the raw token strings as a string set under "license_token" plus the category. This
     * is the same prefix that loadLicenses scans for. An empty map removes the key. commit writes
     * synchronously.
     */
    private void saveLicenses(String category, Map<String, LicenseToken<?>> selected) {
        Set<String> licenses = new HashSet<String>();
        for (LicenseToken<?> token : selected.values()) {
            licenses.add(token.getRaw());
        }
        SharedPreferences preferences = context.getSharedPreferences("license", context.MODE_PRIVATE);
        if (licenses.size() > 0) {
            preferences.edit().putStringSet("license_token" + category, licenses).commit();
        } else {
            preferences.edit().remove("license_token" + category).commit();
        }
    }

    /**
     * Sends only the action; the category and force arguments are not put into the intent.
     */
    public void notifyLicenseChanged(String category, boolean force) {
        Intent intent = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
        LocalBroadcastHelper.getInstance().send(intent);
    }

    /**
     * An uncancelled subscription counts as subscribed, in either a paid or a FREE trial state.
     */
    public boolean isSubscribed(String category) {
        LicenseToken<?> token = findActiveLicense(category);
        License license = token.getLicense();
        if (license.getProductType() != SkuType.SUBSCRIPTION) {
            return false;
        }
        return license.getLicenseState() != LicenseState.CANCEL;
    }

    public ArrayList<InAppPurchaseDataSigned> queryInAppPurchases(BillingClient billingClient)
            throws BillingException {
        ArrayList<InAppPurchaseDataSigned> result = new ArrayList<InAppPurchaseDataSigned>();
        result = queryPurchases(billingClient, BillingClient.SkuType.INAPP);
        throw null;
    }

    public GsonLicenseParser getLicenseStore() {
        if (licenseStore == null) {
            Gson gson = DataTypeSerializerGsonFactory.create();
            licenseStore = new GsonLicenseParser(gson);
        }
        return licenseStore;
    }

    /**
     * An ASCII fingerprint is returned unchanged; any other is percent-encoded by Uri.encode.
     * loadLicenses accepts a licensee id in either form.
     */
    public String getEncodedDeviceId() {
        String id = getDeviceFingerprint();
        if (AndroidUtils.isAscii(id)) {
            return id;
        }
        return Uri.encode(id);
    }




    /**
     * Null when the category holds no token.
     */
    public Date getExpiryDate(String category) {
        LicenseToken<?> token = findActiveLicense(category);
        if (token == null) {
            return null;
        }
        return token.getLicense().getExpiryTime();
    }

    /**
     * An empty string when there is no expiry date; otherwise the date and time formatted by
     * AndroidUtils.
     */
    public String getExpiryDisplay(String category) {
        Date date = getExpiryDate(category);
        if (date == null) {
            return "";
        }
        return AndroidUtils.formatDateTimeLong(context, date.getTime());
    }

    /**
     * The client gets its own new parser instead of the cached licenseStore. It also gets whatever
     * getSignatureVerifier returns, which can be null.
     */
    public LicenseRpcClient getLicenseVerifier() {
        if (licenseVerifier == null) {
            Gson gson = DataTypeSerializerGsonFactory.create();
            GsonLicenseParser licenseStore = new GsonLicenseParser(gson);
            String encodedDeviceId = getInstance().getEncodedDeviceId();
            try {
                licenseVerifier = new LicenseRpcClient(getLicenseServerUrl(),
                    getSignatureVerifier(), gson, licenseStore, encodedDeviceId);
            } catch (IllegalArgumentException e) {
                // The configured base URL is not an http(s) URL, so there is no license server to
                // ask; callers treat a null client as a service error.
                logger.warning("No usable license server URL: " + e.getMessage());
                // The field stays null here, so the next call tries to build the client again.
                return null;
            }
        }
        return licenseVerifier;
    }

    /**
     * Base URL of the license server, from the "license_server_url" setting of the "license"
     * preferences; it defaults to the placeholder "XXXXXX".
     */
    public String getLicenseServerUrl() {
        SharedPreferences preferences = context.getSharedPreferences("license", context.MODE_PRIVATE);
        return preferences.getString("license_server_url", "XXXXXX");
    }

    /**
     * Builds "manufacturer:model:deviceId", for example "Maker:ModelX:abc123".
     */
    public String getDeviceFingerprint() {
        String deviceid = DeviceIdStore.getDeviceId(context);
        return android.os.Build.MANUFACTURER + ":"
                + android.os.Build.MODEL + ":" + deviceid;
    }

    /**
     * Before it returns null, a failed key load is sent as a report. Nothing is cached in that
     * case, so every later call tries to load the key again.
     */
    public LicenseVerifier getSignatureVerifier() {
        if (signatureVerifier == null) {
            PublicKey pubKey = null;
            try {
                pubKey = loadPublicKey();
            } catch (NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("PAYMENT INVALID PUBLIC KEY");
                report.setThrowable(e);
                report.send();
                return null;
            }
            signatureVerifier = new JwsVerifier(pubKey);
        }
        return signatureVerifier;
    }

    /**
     * Gives the product id of the active license only when that license is a subscription, and
     * null otherwise.
     */
    public String getSubscriptionProductId(String category) {
        LicenseToken<?> token = findActiveLicense(category);
        if (token.getLicense().getProductType() == SkuType.SUBSCRIPTION) {
            return token.getLicense().getProductId().id;
        }
        return null;
    }

    /**
     * A license counts as a coupon license when its object is an ExtendedLicense.
     */
    public boolean isCouponLicense(final String category) {
        LicenseToken<?> token = findActiveLicense(category);
        if (token.getLicense() instanceof ExtendedLicense) {
            return true;
        }
        return false;
    }

    /**
     * True only for a subscription that is in the FREE state.
     */
    public boolean isFreeTrial(final String category) {
        LicenseToken<?> token = findActiveLicense(category);
        License license = token.getLicense();
        if (license.getProductType() != SkuType.SUBSCRIPTION) {
            return false;
        }
        return license.getLicenseState() == LicenseState.FREE;
    }

    public boolean isLicensed(String category) {
        return false;
    }

    public boolean isPending(String category) {
        return false;
    }

    /**
     * Scans every preference whose key starts with "license_token". Such values must be string
     * sets, or the cast throws. A token that fails to parse or to verify is reported and skipped,
     * and the remaining tokens are still loaded. Existing entries are not cleared first, so a
     * token that is loaded again replaces the one with the same product id.
     */
    public void loadLicenses() {
        SharedPreferences preferences = context.getSharedPreferences("license", context.MODE_PRIVATE);
        Map<String, ?> licenseMap = preferences.getAll();
        for (String key : licenseMap.keySet()) {
            if (key.startsWith("license_token")) {
                Set<String> rawTokens = (Set<String>) licenseMap.get(key);
                if (rawTokens != null) {
                    for (String rawToken : rawTokens) {
                        try {
                            LicenseToken<?> token = LicenseToken.parse(getSignatureVerifier(), getLicenseStore(), rawToken);

                            // Both forms of the device id are accepted, because getEncodedDeviceId
                            // differs from the raw fingerprint only when the fingerprint has
                            // non-ASCII characters.
                            if (!getEncodedDeviceId().equals(token.getLicense().getLicenseeId())
                                    && !getDeviceFingerprint().equals(token.getLicense().getLicenseeId())) {
                                logger.severe("License device id does not match!!");

                                String msg = "id:" + token.getLicense().getProductId()
                                        + ",coupon:" + (token.getLicense() instanceof LicenseByCoupon);
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.error("LICENSE : LICENSEE ID DOES NOT MATCH!!!");
                                report.setData(msg);
                                report.send();
                                continue;
                            }

                            // The category comes from the token itself, not from the preference
                            // key it was read from.
                            Map<String, LicenseToken<?>> licenses = getLicensesForCategory(token.getLicense().getProductCategory());
                            licenses.put(token.getLicense().getProductId().id, token);

                            logger.fine("LICENSE TOKEN LOADED : STATUS = " + getLicenseStatus(token));
                        } catch (LicenseParsingException e) {
                            ReportBuilder report = Reporter.create();
                            report.setOnce();
                            report.error("LOAD LICENSE TOKEN ERROR 1");
                            report.setThrowable(e);
                            report.send();
                        } catch (TokenVerificationException e) {
                            ReportBuilder report = Reporter.create();
                            report.setOnce();
                            report.error("LOAD LICENSE TOKEN ERROR 2");
                            report.setThrowable(e);
                            report.send();
                        }
                    }

                }
            }
        }
    }

    /**
     * The raw resource must hold a DER-encoded X.509 SubjectPublicKeyInfo for an RSA key. The
     * finally block closes the stream even when reading or key generation throws.
     */
    PublicKey loadPublicKey() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        InputStream inputStream = context.getResources().openRawResource(R.raw.a);
        try {
            byte[] buffer = StreamUtils.readBytes(inputStream, 1024);
            X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(buffer);
            return keyFactory.generatePublic(encodedKeySpec);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Sorts the SKU ids into subscription and managed lists; ids of any other type are dropped. If
     * both lists are empty it throws IllegalArgumentException. It then starts two asynchronous
     * queries, SUBS for subscriptions and INAPP for managed products. Each callback adds
     * SkuDetails to result, keyed by SKU, only when the response is OK and the list is non-null.
     */
    public void queryProductDetails(BillingClient billingClient,
                                    Collection<SkuId> skuList, PurchaseListener listener) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<String> mangeds = new ArrayList<String>();
        List<String> subscribs = new ArrayList<String>();
            for (SkuId sku : skuList) {
                if (sku.type.equals(SkuType.SUBSCRIPTION)) {
                    subscribs.add(sku.id);
                } else if (sku.type.equals(SkuType.MANAGED)) {
                    mangeds.add(sku.id);
                }
            }
        if (mangeds.size() == 0 && subscribs.size() == 0) {
            throw new IllegalArgumentException();
        }
        // Counts one per non-empty group; each callback decrements it.
        final AtomicInteger remain = new AtomicInteger(0);
        if (mangeds.size() > 0 ) {
            remain.incrementAndGet();
        }
        if (subscribs.size() > 0) {
            remain.incrementAndGet();
        }
        SkuDetailsParams.Builder paramsBuilder =  SkuDetailsParams.newBuilder();
        paramsBuilder.setType(BillingClient.SkuType.SUBS);
        paramsBuilder.setSkusList(subscribs);
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && skuDetailsList != null) {
                    for (SkuDetails detail : skuDetailsList) {
                        result.put(detail.getSku(), detail);
                    }
                }

                remain.decrementAndGet();
            }
        });

        SkuDetailsParams.Builder managedParamsBuilder =  SkuDetailsParams.newBuilder();
        managedParamsBuilder.setType(BillingClient.SkuType.INAPP);
        managedParamsBuilder.setSkusList(mangeds);
        billingClient.querySkuDetailsAsync(managedParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && skuDetailsList != null) {
                    for (SkuDetails detail : skuDetailsList) {
                        result.put(detail.getSku(), detail);
                    }
                }

                remain.decrementAndGet();
            }
        });
    }

    /**
     * Replaces any earlier token with the same product id in its category. The whole category is
     * then written to preferences and a change broadcast is sent.
     */
    public void saveLicense(LicenseToken<?> token) {
        String category = token.getLicense().getProductCategory();
        Map<String, LicenseToken<?>> licenses = getLicensesForCategory(category);
        licenses.put(token.getLicense().getProductId().id, token);

        saveLicenses(category, licenses);
        notifyLicenseChanged(category, true);
    }

    /**
     * The values that getLicenseStatus can return.
     */
    private enum LicenseStatus {
        NOT_PURCHAED,
        VALID,
        PENDING,
        EXPIRED,
        CANCELLED
    }

    /**
     * Declares no methods; queryProductDetails takes it as a parameter.
     */
    public interface PurchaseListener  {

    }
}
