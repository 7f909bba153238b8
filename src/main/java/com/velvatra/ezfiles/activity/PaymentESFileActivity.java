/*
 * Runs the screen where a user buys a premium license by subscription or one-time purchase, starts
 * a free trial, or redeems a promo code. onCreate wires the views and buttons, then either calls
 * refreshUi for an expired trial or shows the offer cards with default prices. refreshUi shows a
 * status card when a trial or license is active; otherwise it starts FetchLicenseTask to load the
 * product catalog and query billing details, and queries existing purchases. Purchases start in
 * launchBillingFlow, HandlePurchaseTask exchanges them for a license token, and RedeemCouponTask
 * exchanges coupons. Every failure becomes an integer RESULT_ code that showError turns into a
 * snackbar or the retry panel, while skuPrices, the two discount flags, pendingPurchase and
 * signatureInvalid carry state between these steps.
 */
package com.velvatra.ezfiles.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.license.LicenseManager;
import com.velvatra.ezfiles.product.ProductCatalog;
import com.velvatra.ezfiles.dialog.PromoCodeDialog;
import com.velvatra.ezfiles.license.components.GsonLicenseParser;
import com.velvatra.ezfiles.license.components.LicenseRpcClient;
import com.velvatra.ezfiles.license.datatypes.LicenseByCoupon;
import com.velvatra.ezfiles.license.datatypes.ProductCatalogImpl;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.user.UserTrialState;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.RootShellUtils;
import com.telralix.utilsone.inapppurchase.billing.datatypes.InAppPurchaseDataSigned;
import com.telralix.utilsone.inapppurchase.billing.datatypes.LicenseToken;
import com.telralix.utilsone.inapppurchase.billing.datatypes.SkuId;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import billing.error.BillingException;
import billing.error.BillingResultException;
import billing.purchase.BillingResponse;
import billing.service.ExtendedLicense;
import billing.service.InvalidResponseException;
import core.monetize.app.api.billing.service.PurchaseVerificationException;
import core.monetize.app.api.billing.service.ServiceDisconnectedException;
import billing.service.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Activity to purchase a premium license.
 */
public class PaymentESFileActivity extends AppCompatActivity implements PromoCodeDialog.PromoSubmitListener {

    /**
     * Used for a warning when no billing client exists and a fine-level note when a purchase is
     * already owned.
     */
    private static final Logger LOG = FileManagerLog.getLogger(PaymentESFileActivity.class);

    /**
     * Compared against System.currentTimeMillis(), so it is an epoch-millisecond instant. Once the
     * clock passes it, showDiscount still sets the discount flags but skips the analytics event,
     * the report and unlockDiscountPrices.
     */
    private static final long DISCOUNT_DEADLINE = 1546257600000L;

    /**
     * Result codes that the error mappers return and showError switches on. RESULT_SUCCESS (0),
     * RESULT_HANDLE_PURCHASE_ERROR (60) and RESULT_HANDLE_COUPON_ERROR (80) are declared further
     * down. Only RESULT_HANDLE_PURCHASE_ERROR swaps the layout to the error panel instead of
     * showing a snackbar.
     */
    private static final int RESULT_INTERNAL_ERROR = 1;
    private static final int RESULT_CONNECTION_ERROR = 10;
    private static final int RESULT_PURCHASE_ERROR = 20;
    private static final int RESULT_HANDLE_VERIFY_ERROR = 30;
    private static final int RESULT_HANDLE_SERVICE_ERROR = 40;
    private static final int RESULT_HANDLE_NETWORK_ERROR = 50;
    private static final int RESULT_HANDLE_EXCHANGE_SERVICE_ERROR = 70;
    private static final int RESULT_PURCHASE_ALREADY_OWNED = 90;
    private static final int RESULT_BILLING_UNAVAILABLE = 100;

    /**
     * Null-checked in onDestroy, FetchLicenseTask.onPostExecute and endBillingConnection, but
     * launchBillingFlow calls it directly, so a purchase needs it to be set first.
     */
    private BillingClient billingClient;

    /**
     * Prices from the API.
     */
    private static class SkuPrices {

        /**
         * Billing details for the four products. buySubscription picks between the two
         * subscription entries and buyOneTime between the two one-time entries, according to the
         * discount flags.
         */
        SkuDetails subscriptionFull;
        SkuDetails subscriptionDiscount;
        SkuDetails onetimeFull;
        SkuDetails onetimeDiscount;

    }

    /**
     * View elements.
     */
    private Toolbar toolbar;
    private Button subscriptionBuyButton;
    private Button subscriptionPromoButton;
    private Button subscriptionTrialButton;
    private TextView subscriptionDescView;
    private Button onetimeBuyButton;
    private Button onetimePromoButton;
    private Button onetimeTrialButton;
    private TextView errorMessageView;
    private TextView errorSubmessageView;
    private View progressView;
    private TextView subscriptionPriceView;
    private TextView subscriptionOriginalPriceView;
    private TextView onetimePriceView;
    private TextView onetimeOriginalPriceView;
    private View paymentContainer;
    private View retryButton;
    private View errorContainer;
    private View subscriptionContainer;
    private View onetimeContainer;
    private View expireContainer;
    private TextView expireTitleView;
    private TextView expiredOnView;
    private View manageSubscriptionButton;

    /**
     * Cache for failed purchases.
     */
    private boolean signatureInvalid;
    /**
     * Last purchase given to handlePurchase; HandlePurchaseTask reads this field rather than its
     * execute arguments, and retryPurchase resends it. Once signatureInvalid becomes true, every
     * later HandlePurchaseTask in this activity instance returns null without calling the service.
     */
    private InAppPurchaseDataSigned pendingPurchase;

    /**
     * Null-checked in showDiscount but read directly by buyOneTime and buySubscription.
     */
    private SkuPrices skuPrices;

    /**
     * Selects the one-time SKU, and in onCreate whether the struck-through original one-time price
     * is shown.
     */
    private boolean useDiscountPrice;
    /**
     * Selects the subscription SKU; both flags start from the same remote-config value and
     * showDiscount sets both to true.
     */
    private boolean useDiscountPurchase;

    /**
     * Initialize view and components.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Initialize view components.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        subscriptionBuyButton = (Button) findViewById(R.id.subscription_buy);
        subscriptionPromoButton = (Button) findViewById(R.id.subscription_promo_code);
        subscriptionTrialButton = (Button) findViewById(R.id.subscription_free_trial);
        subscriptionDescView = (TextView) findViewById(R.id.subscription_desc);
        onetimeBuyButton = (Button) findViewById(R.id.onetime_buy);
        onetimePromoButton = (Button) findViewById(R.id.onetime_promo_code);
        onetimeTrialButton = (Button) findViewById(R.id.onetime_free_trial);
        errorMessageView = (TextView) findViewById(R.id.error_message);
        errorSubmessageView = (TextView) findViewById(R.id.error_submessage);
        progressView = findViewById(R.id.progress);
        subscriptionPriceView = (TextView) findViewById(R.id.subscription_price);
        subscriptionOriginalPriceView = (TextView) findViewById(R.id.subscription_original_price);
        onetimePriceView = (TextView) findViewById(R.id.onetime_price);
        onetimeOriginalPriceView = (TextView) findViewById(R.id.onetime_original_price);
        paymentContainer = findViewById(R.id.payment_container);
        retryButton = findViewById(R.id.retry_button);
        errorContainer = findViewById(R.id.error_container);
        subscriptionContainer = findViewById(R.id.subscription_container);
        onetimeContainer = findViewById(R.id.onetime_container);
        expireContainer = findViewById(R.id.payment_expire_container);
        expireTitleView = (TextView) findViewById(R.id.payment_expire_title);
        expiredOnView = (TextView) findViewById(R.id.payment_expired_on);
        manageSubscriptionButton = findViewById(R.id.manage_subscription);

        // Both discount flags are seeded from a single remote-config read.
        useDiscountPrice = useDiscountPurchase = RemoteConfig.getInstance().isPremiumDiscountEnabled();

        setSupportActionBar(toolbar);

        // The title depends on whether a trial or license is active; refreshUi sets it again on
        // each refresh.
        if (UserTrialState.isTrialActive()) {
            setTitle(R.string.ug);
        } else {
            setTitle(R.string.ul);
        }
        // The navigation icon closes the screen, after which onDestroy ends the billing
        // connection.
        toolbar.setNavigationIcon(R.drawable.ec);
        toolbar.setNavigationOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                finish();
            }
        });

        // Initialize view visibilities.
        paymentContainer.setVisibility(View.GONE);

        // Initialize button listeners.
        subscriptionBuyButton.setOnClickListener(new ViewClickListener(1000L) {
            @Override
            public void onViewClick(View v) {
                buySubscription();
            }
        });
        // Both promo buttons open the same dialog; this activity implements
        // PromoCodeDialog.PromoSubmitListener, and onPromoSubmitted handles submitted codes.
        subscriptionPromoButton.setOnClickListener(new ViewClickListener(1000L) {
            @Override
            public void onViewClick(View v) {
                showPromoDialog();
            }
        });
        // Both trial buttons start the same free trial through startFreeTrial.
        subscriptionTrialButton.setOnClickListener(new ViewClickListener(1000L) {
            @Override
            public void onViewClick(View v) {
                startFreeTrial();
            }
        });
        onetimeBuyButton.setOnClickListener(new ViewClickListener(1000L) {
            @Override
            public void onViewClick(View v) {
                buyOneTime();
            }
        });
        onetimePromoButton.setOnClickListener(new ViewClickListener(1000L) {
            @Override
            public void onViewClick(View v) {
                showPromoDialog();
            }
        });
        onetimeTrialButton.setOnClickListener(new ViewClickListener(1000L) {
            @Override
            public void onViewClick(View v) {
                startFreeTrial();
            }
        });
        // The retry button becomes visible only through showError's RESULT_HANDLE_PURCHASE_ERROR
        // branch, and it resends pendingPurchase.
        retryButton.setOnClickListener(new ViewClickListener(1000L) {
            @Override
            public void onViewClick(View v) {
                retryPurchase();
            }
        });
        // Opens the store's subscription management page, falling back to any app that can view
        // the URI.
        manageSubscriptionButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                openSubscriptionManagement();
            }
        });

        // Refresh UI if the trial has expired.
        if (UserTrialState.isTrialExpired()) {
            // An expired trial goes straight to refreshUi, which picks the layout from the license
            // state. The remote-config branch below runs only when the trial has not expired. If
            // the free trial is disabled there, the payment container stays hidden.
            refreshUi();
        } else
            if (RemoteConfig.getInstance().isFreeTrialEnabled()) {
                // Initialize view visibilities.
                if (UserTrialState.isReleaseMode()) {
                    // In release mode the trial buttons stay clickable while both buy buttons are
                    // disabled, so the trial is the only action on the cards.
                    subscriptionTrialButton.setVisibility(View.VISIBLE);
                    subscriptionPromoButton.setVisibility(View.GONE);
                    subscriptionBuyButton.setEnabled(false);
                    onetimeTrialButton.setVisibility(View.VISIBLE);
                    onetimePromoButton.setVisibility(View.GONE);
                    onetimeBuyButton.setEnabled(false);
                } else {
                    // Outside release mode the trial buttons are disabled as well, leaving nothing
                    // on either card clickable.
                    subscriptionTrialButton.setVisibility(View.VISIBLE);
                    subscriptionPromoButton.setVisibility(View.GONE);
                    subscriptionBuyButton.setEnabled(false);
                    subscriptionTrialButton.setEnabled(false);
                    onetimeTrialButton.setVisibility(View.VISIBLE);
                    onetimePromoButton.setVisibility(View.GONE);
                    onetimeBuyButton.setEnabled(false);
                    onetimeTrialButton.setEnabled(false);
                }
                // The offer cards are shown and the status card hidden; the one-time card also
                // depends on its own remote-config switch.
                paymentContainer.setVisibility(View.VISIBLE);
                expireContainer.setVisibility(View.GONE);
                subscriptionContainer.setVisibility(View.VISIBLE);
                // The one-time card is kept only when one-time purchases are enabled in remote
                // config; otherwise it is removed from the layout with GONE.
                if (RemoteConfig.getInstance().isOnetimePurchaseEnabled()) {
                    onetimeContainer.setVisibility(View.VISIBLE);
                } else {
                    onetimeContainer.setVisibility(View.GONE);
                }

                // Initialize prices based on default values.
                String fullPriceString = "$0.99";
                // These hard-coded defaults fill the cards until real prices arrive. The
                // subscription description formats the full price into its string. The price views
                // always show the discounted strings, and only the struck-through original
                // one-time price depends on useDiscountPrice.
                String discPriceString = "$0.99";

                String fullPriceString2 = "$4.99";
                String discPriceString2 = "$3.99";

                String description = getString(R.string.r7,  fullPriceString);
                subscriptionDescView.setText(description);
                subscriptionPriceView.setText(discPriceString);
                onetimePriceView.setText(discPriceString2);
                if (useDiscountPrice) {
                    // The strike-through flag is OR-ed onto the existing paint flags so other
                    // flags are kept; INVISIBLE in the other branch keeps the view's space in the
                    // layout.
                    onetimeOriginalPriceView.setPaintFlags(onetimeOriginalPriceView.getPaintFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);
                    onetimeOriginalPriceView.setText(fullPriceString2);
                    onetimeOriginalPriceView.setVisibility(View.VISIBLE);
                } else {
                    onetimeOriginalPriceView.setVisibility(View.INVISIBLE);
                }
            }
    }

    /**
     * Safely closes the billing client.
     */
    @Override
    protected void onDestroy() {
        // The null check covers a billing client that was never set before the activity is
        // destroyed.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /**
     * Opens the subscription page in Google Play Store.
     */
    void openSubscriptionManagement() {
        // When premium is active, the URI carries this app's package and the stored token as the
        // sku query parameter; otherwise it is the bare subscriptions URI.
        Uri uri;
        if (UserTrialState.isPremiumActive()) {
            uri = Uri.parse("https://play.google.com/store/account/subscriptions"
                + "?package=com.ezfilemanager.file.explorer&sku=" + UserTrialState.getStoredToken());
        } else {
            uri = Uri.parse("https://play.google.com/store/account/subscriptions");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The first attempt is limited to the Play Store package. If that app is missing,
        // ActivityNotFoundException leads to a second intent without a package so any handler for
        // the URI can open it. Only if that also fails does a toast appear.
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex2) {
                Toast.makeText(this, R.string.qb, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Initializes a free trial period.
     */
    void startFreeTrial() {
        // Resets the trial start time before refreshUi, so the refresh runs on the new trial
        // state. It then sends the license-status-changed action through LocalBroadcastHelper and
        // finally records the analytics event.
        UserTrialState.resetStartTime(this);
        refreshUi();
        Intent notif = new Intent("local.intent.action.LICENSE_STATUS_CHANGED");
        LocalBroadcastHelper.getInstance().send(notif);

        AnalyticsTracker.getInstance().createEvent("payment", "payment_free_trial").send();
    }

    /**
     * Buys a one-time license through In-App Purchase.
     */
    void buyOneTime() {
        // Picks the discounted one-time SKU when useDiscountPrice is set, otherwise the full one.
        // The one-time card follows useDiscountPrice, while the subscription card follows
        // useDiscountPurchase.
        SkuDetails skuDetails;
        if (useDiscountPrice) {
            skuDetails = skuPrices.onetimeDiscount;
        }else {
            skuDetails = skuPrices.onetimeFull;
        }
        launchBillingFlow(skuDetails);
    }

    /**
     * Buys a subscription license through In-App Purchase
     */
    void buySubscription() {
        // Same choice as buyOneTime, but driven by useDiscountPurchase over the two subscription
        // entries.
        SkuDetails skuDetails;
        if (useDiscountPurchase) {
            skuDetails = skuPrices.subscriptionDiscount;
        } else {
            skuDetails = skuPrices.subscriptionFull;
        }
        launchBillingFlow(skuDetails);
    }

    /**
     * Retries the purchase which failed.
     */
    void retryPurchase() {
        // Passes is_pending as true, so a successful retry also sends the payment_purchased
        // analytics event when a trial or license is then active.
        handlePurchase(pendingPurchase, true);
    }

    /**
     * Maps ServiceException codes from the product listing to result codes. 40001 and 40002 both
     * become RESULT_HANDLE_VERIFY_ERROR, each with its own non-fatal report. 50300 becomes
     * RESULT_HANDLE_NETWORK_ERROR without a report. Any other code is reported and becomes
     * RESULT_INTERNAL_ERROR. For example, code 40002 yields 30, which showError renders with
     * "40002" in its message when the exception is passed along.
     */
    int mapPurchaseError(ServiceException e) {
        switch (e.code) {
            case 40001:
                ReportBuilder rb = Reporter.create();
                rb.nonFatal();
                rb.error("PAYMENT BAD SIGNATURE");
                rb.setThrowable(e);
                rb.send();
                return RESULT_HANDLE_VERIFY_ERROR;
            case 40002:
                ReportBuilder rb2 = Reporter.create();
                rb2.nonFatal();
                rb2.error("PAYMENT ALREADY REVOKED");
                rb2.setThrowable(e);
                rb2.send();
                return RESULT_HANDLE_VERIFY_ERROR;
            case 50300:
                return RESULT_HANDLE_NETWORK_ERROR;
            default:
                ReportBuilder rb3 = Reporter.create();
                rb3.nonFatal();
                rb3.error("PAYMENT LIST EXCEPTION");
                rb3.setThrowable(e);
                rb3.send();
                return RESULT_INTERNAL_ERROR;
        }
    }

    /**
     * Maps coupon-exchange codes: 40401 becomes the coupon error (80), 50300 the network error
     * (50), and 40003 and 40004 the exchange-service error (70). Only unknown codes are reported,
     * with the numeric code attached as report data, and they become RESULT_INTERNAL_ERROR.
     */
    int mapCouponError(ServiceException e) {
        switch (e.code) {
            case 40401:
                return RESULT_HANDLE_COUPON_ERROR;
            case 50300:
                return RESULT_HANDLE_NETWORK_ERROR;
            case 40003:
            case 40004:
                return RESULT_HANDLE_EXCHANGE_SERVICE_ERROR;
            default:
                ReportBuilder rb = Reporter.create();
                rb.nonFatal();
                rb.error("COUPON LICENSE SERVICE EXCEPTION UNKNOWN");
                rb.setThrowable(e);
                rb.setData(e.code);
                rb.send();
                return RESULT_INTERNAL_ERROR;

        }
    }

    /**
     * Reads the subscription price from the discount entry when useDiscountPurchase is set,
     * otherwise from the full entry. showDiscount sets that flag to true and checks skuPrices for
     * null before calling here, so from there the discount branch is taken.
     */
    private void unlockDiscountPrices(SkuPrices prices) {
        if (useDiscountPurchase) {
            prices.subscriptionDiscount.getPrice();
            throw null;
        }
        prices.subscriptionFull.getPrice();
        throw null;
    }

    /**
     * Both flags are set before the guard, so a discount code switches the buy buttons to the
     * discount SKUs even after the deadline or before prices load. Only the analytics event, the
     * report and unlockDiscountPrices are gated. For example, with skuPrices still null, both
     * flags flip and the method returns at the check.
     */
    private void showDiscount() {
        useDiscountPrice = true;
        useDiscountPurchase = true;
        if (System.currentTimeMillis() > DISCOUNT_DEADLINE || skuPrices == null) {
            return;
        }

        AnalyticsTracker.getInstance().createEvent("general", "show_discount").send();

        ReportBuilder rb = Reporter.create();
        rb.nonFatal();
        rb.setName("showDiscount");
        rb.send();

        unlockDiscountPrices(skuPrices);
    }

    /**
     * An exact, case-sensitive match against one fixed code; a null code gives false because
     * equals is called on the literal.
     */
    private boolean isDiscountCode(String code) {
        return "XXXX-XXXX-XXXX-XXXX".equals(code);
    }

    void redeemCoupon(String code) {
        // A new RedeemCouponTask starts only if none exists or the previous one is not running. A
        // second code submitted during a redemption is dropped without a message, and a finished
        // task object is simply replaced.
        if (couponTask == null || couponTask.getStatus() != PriorityAsyncTask.Status2.RUNNING) {
            couponTask = new RedeemCouponTask(code);
            couponTask.executeParallel();
        }
    }

    /**
     * The fixed discount code only changes prices locally through showDiscount; every other code
     * goes to the license service through redeemCoupon.
     */
    @Override
    public void onPromoSubmitted(String code) {
        if (isDiscountCode(code)) {
            showDiscount();
        } else {
            redeemCoupon(code);
        }
    }

    /**
     * The latest coupon task, kept so redeemCoupon can tell whether one is still running.
     */
    private RedeemCouponTask couponTask;

    /**
     * Exchanges a coupon code for a license token. doInBackground sets errorCode whenever it
     * returns null, and onPostExecute either saves the token and refreshes the UI or shows that
     * code.
     */
    class RedeemCouponTask extends PriorityAsyncTask<Void, Integer, LicenseToken<LicenseByCoupon>> {

        String couponCode;
        int errorCode;

        RedeemCouponTask(String code) {
            super(Priority.HIGHER);
            couponCode = code;
        }

        @Override
        protected void onPreExecute() {
            // The progress view is hidden again in onPostExecute on both outcomes.
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected LicenseToken<LicenseByCoupon> doInBackground(Void... params) {
            LicenseRpcClient verifier = LicenseManager.getInstance().getLicenseVerifier();
            // Without a license verifier no request is made, and the failure is shown as a service
            // error.
            if (verifier == null) {
                errorCode = RESULT_HANDLE_SERVICE_ERROR;
                return null;
            }
            try {
                // Transport failures become RESULT_CONNECTION_ERROR, malformed responses and a
                // disconnected service become RESULT_INTERNAL_ERROR, and service errors are
                // translated by their code in mapCouponError.
                return verifier.exchangeCoupon(couponCode);
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = RESULT_CONNECTION_ERROR;
            } catch (InvalidResponseException e) {
                e.printStackTrace();
                errorCode = RESULT_INTERNAL_ERROR;
            } catch (ServiceDisconnectedException e) {
                e.printStackTrace();
                errorCode = RESULT_INTERNAL_ERROR;
            } catch (ServiceException e) {
                e.printStackTrace();
                errorCode = mapCouponError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(LicenseToken<LicenseByCoupon> result) {
            progressView.setVisibility(View.GONE);
            if (result != null) {
                // The save comes first; refreshUi then rebuilds the layout from the current trial
                // and license state.
                LicenseManager.getInstance().saveLicense(result);
                refreshUi();
            } else {
                // The error is passed as null, so even in debug mode no exception detail is
                // appended, and the short snackbar length is used.
                showError(errorCode, null, false);
            }
        }
    }

    /**
     * A fresh dialog is created on each click and shown under the tag "promo".
     */
    void showPromoDialog() {
        PromoCodeDialog dialog = new PromoCodeDialog();
        AndroidUtils.showFragmentDialog(getSupportFragmentManager(), dialog, "promo", true);
    }

    /**
     * Loads the product catalog from the license service, then collects its SKU ids and asks
     * LicenseManager for their billing details. errorCode and error carry a failure from
     * doInBackground to onPostExecute, where error supplies debug detail and the code for the
     * verify message.
     */
    private class FetchLicenseTask extends PriorityAsyncTask<Void, Integer, ProductCatalog> {

        int errorCode;
        Throwable error;

        FetchLicenseTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ProductCatalog doInBackground(Void[] params) {
            LicenseRpcClient verifier = LicenseManager.getInstance().getLicenseVerifier();
            // As in RedeemCouponTask, a missing verifier short-circuits to a service error.
            if (verifier == null) {
                errorCode = RESULT_HANDLE_SERVICE_ERROR;
                return null;
            }
            try {
                // ServiceException codes go through mapPurchaseError, which may send a non-fatal
                // report. The last catch turns any other Exception into RESULT_INTERNAL_ERROR.
                return verifier.listProducts();
            } catch (IOException e) {
                errorCode = RESULT_CONNECTION_ERROR;
                error = e;
            } catch (InvalidResponseException e) {
                errorCode = RESULT_INTERNAL_ERROR;
                error = e;
            } catch (ServiceException e) {
                errorCode = mapPurchaseError(e);
                error = e;
            } catch (Exception e) {
                errorCode = RESULT_INTERNAL_ERROR;
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ProductCatalog result) {
            progressView.setVisibility(View.GONE);
            // If a trial or license has become active meanwhile, the catalog result, including any
            // error, is dropped without a message.
            if (UserTrialState.isTrialActive()) {
                return;
            }
            // A failed fetch is shown with the long snackbar length.
            if (result == null) {
                // Failed to fetch products from the API.
                showError(errorCode, error, true);
                return;
            }

            // Ids are added in a fixed order (yearly, yearly discount, one-time, one-time
            // discount) and each null id is skipped, so the list holds zero to four entries. An
            // empty list still goes on to the details query.
            List<SkuId> skus = new ArrayList<>();

            SkuId sub1 = result.getPremiumBasicYearly();
            SkuId sub2 = result.getPremiumBasicYearlyDiscount();
            if (sub1 != null) {
                skus.add(sub1);
            }

            if (sub2 != null) {
                skus.add(sub2);
            }
            SkuId onetime1 = result.getPremiumBasicOnetime();
            SkuId onetime2 = result.getPremiumBasicOnetimeDiscount();

            if (onetime1 != null) {
                skus.add(onetime1);
            }

            if (onetime2 != null) {
                skus.add(onetime2);
            }

            // Request the product details.
            if (billingClient == null) {
                // Without a billing client, the SKU list is dropped after a warning and the
                // progress view stays hidden.
                LOG.warning("No BillingClient");
                return;
            }

            LicenseManager licenseManager = LicenseManager.getInstance();
            // The progress view is shown again for the product-details query made through
            // LicenseManager with this activity's billing client.
            progressView.setVisibility(View.VISIBLE);
            licenseManager.queryProductDetails(billingClient,
                skus,
                new LicenseManager.PurchaseListener() {
                });
        }
    }

    /**
     * Translates a BillingClient response code into a result code for showError; the method label
     * is used only in report data beside the debug message. Codes 0 (OK) and 1 (user cancelled)
     * both return RESULT_SUCCESS, so cancelling the purchase sheet shows nothing. Codes -2 and 3,
     * and any unlisted code, are reported non-fatally. For example, a response of 4 returns
     * RESULT_INTERNAL_ERROR, which shows the generic internal-error snackbar.
     */
    private int mapBillingResponse(BillingResult result, String method) {
        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        switch (responseCode) {
            case -3: // Service timeout
                return RESULT_CONNECTION_ERROR;
            case -2:
                ReportBuilder rb = Reporter.create();
                rb.nonFatal();
                rb.warning("PAYMENT FEATURE NOT SUPPORTED");
                rb.setData(method + " : " + debugMessage);
                rb.send();
                return RESULT_INTERNAL_ERROR;
            case -1: // Service is disconnected
                return RESULT_PURCHASE_ERROR;
            case 0: // Success
            case 1: // User cancelled the flow.
                return RESULT_SUCCESS;
            case 2: // Network connection is down.
                return RESULT_CONNECTION_ERROR;
            case 3:
                ReportBuilder rb2 = Reporter.create();
                rb2.nonFatal();
                rb2.warning("BILLING_UNAVAILABLE ERROR");
                rb2.setData(method + " : " + debugMessage);
                rb2.send();
                return RESULT_BILLING_UNAVAILABLE;
            case 4: // Requested product is not available for purchase.
                return RESULT_INTERNAL_ERROR;
            case 5: // Invalid arguments provided to the API.
                return RESULT_INTERNAL_ERROR;
            case 6: // Fatal error during the API action.
                return RESULT_PURCHASE_ERROR;
            case 7: // Failure to purchase since item is already owned.
                return RESULT_PURCHASE_ALREADY_OWNED;
            case 8: // Failure to consume since item is not owned.
                return RESULT_HANDLE_SERVICE_ERROR;
            default:
                ReportBuilder rb3 = Reporter.create();
                rb3.nonFatal();
                rb3.warning("UNKNOWN BILLING RESPONSE ERROR");
                rb3.setData(method + " : " + debugMessage);
                rb3.send();
                return RESULT_INTERNAL_ERROR;
        }
    }

    /**
     * Builds the billing parameters from the chosen SkuDetails and starts the purchase sheet on
     * this activity. Response 7 is handled before the general mapping: it shows the already-owned
     * message and calls endBillingConnection(true) to query the existing purchases. Every other
     * code goes through mapBillingResponse, and a RESULT_SUCCESS outcome shows nothing.
     */
    private void launchBillingFlow(final SkuDetails skuDetails) {
        final BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build();
        BillingResult result = billingClient.launchBillingFlow(PaymentESFileActivity.this, purchaseParams);
        if (result.getResponseCode() == 7) { // Item already owned.
            showError(RESULT_PURCHASE_ALREADY_OWNED, null, false);
            endBillingConnection(true);
        } else {
            int resultMsg =  mapBillingResponse(result, "proceedBuy");
            if (resultMsg != RESULT_SUCCESS){
                showError(resultMsg, null, false);
            }
        }
    }

    /**
     * The flag picks -2 over 0 as the length argument passed to AndroidUtils; the snackbar is
     * anchored to the activity's content root.
     */
    void showMessageResource(int msgId, boolean long_snackbar) {
        int length = long_snackbar ? -2 : 0;
        AndroidUtils.makeSnackbarFromResource(findViewById(android.R.id.content), msgId, length).show();
    }

    /**
     * Same length rule as showMessageResource, applied to a prebuilt string.
     */
    void showMessage(String msg, boolean long_snackbar) {
        int length = long_snackbar ? -2 : 0;
        AndroidUtils.makeSnackbar(findViewById(android.R.id.content), msg, length).show();
    }

    /**
     * Returned by mapBillingResponse for OK and user-cancel; showError treats it as nothing to
     * show.
     */
    static final int RESULT_SUCCESS = 0;

    /**
     * Turns a result code into feedback. Most codes show a snackbar, and in debug mode the
     * exception's simple class name and message are appended when an error is given.
     * RESULT_HANDLE_PURCHASE_ERROR instead switches to the error panel with a retry button. A code
     * with no matching case shows nothing.
     */
    void showError(int result, Throwable error, boolean long_snackbar) {
        switch (result) {
            case RESULT_SUCCESS:
                break;
            case RESULT_INTERNAL_ERROR: {
                String msg = getString(R.string.hn);
                // Detail is added only when the debug preference is on and an exception is
                // present; callers that pass null get the plain text.
                if (AppPrefs.isDebugMode(this) && error != null) {
                    msg += " : " + error.getClass().getSimpleName() + " : " + error.getMessage();

                }
                showMessage(msg, long_snackbar);
                break;
            }
            case RESULT_CONNECTION_ERROR: {
                String msg = getString(R.string.h6);
                if (AppPrefs.isDebugMode(this) && error != null) {
                    msg += " : " + error.getClass().getSimpleName() + " : " + error.getMessage();
                }
                showMessage(msg, long_snackbar);
                break;
            }
            case RESULT_HANDLE_SERVICE_ERROR:
            {
                String msg = getString(R.string.hb);
                if (AppPrefs.isDebugMode(this) && error != null) {
                    msg += " : " + error.getClass().getSimpleName() + " : " + error.getMessage();
                }
                showMessage(msg, long_snackbar);
                break;
            }
            case RESULT_HANDLE_NETWORK_ERROR:
                showMessageResource(R.string.hf, long_snackbar);
                break;
            case RESULT_BILLING_UNAVAILABLE:
                showMessageResource(R.string.gq, long_snackbar);
                break;
            case RESULT_HANDLE_VERIFY_ERROR: {
                // The service code is placed in the message, and a null or non-ServiceException
                // error gives 0. For example, a ServiceException with code 40001 from the catalog
                // fetch maps to this case and formats the string with "40001".
                int ex_code = 0;
                if (error instanceof ServiceException) {
                    ServiceException se = (ServiceException) error;
                    ex_code = se.code;
                }
                String msg = getString(R.string.he, String.valueOf(ex_code));
                if (AppPrefs.isDebugMode(this) && error != null) {
                    msg += " : " + error.getClass().getSimpleName() + " : " + error.getMessage();
                }
                showMessage(msg, long_snackbar);
                break;
            }
            case RESULT_HANDLE_EXCHANGE_SERVICE_ERROR:
                showMessageResource(R.string.hh, long_snackbar);
                break;
            case RESULT_PURCHASE_ALREADY_OWNED:
                showMessageResource(R.string.hc, long_snackbar);
                LOG.fine("payment already owned");
                break;
            case RESULT_PURCHASE_ERROR:
                showMessageResource(R.string.hb, long_snackbar);
                break;
            case RESULT_HANDLE_COUPON_ERROR:
                showMessageResource(R.string.hi, long_snackbar);
                break;
            case RESULT_HANDLE_PURCHASE_ERROR: {
                // Hides the offer cards and shows the error panel, whose retry button resends
                // pendingPurchase through retryPurchase.
                retryButton.setVisibility(View.VISIBLE);
                paymentContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);

                String msg = getString(R.string.hd);
                if (AppPrefs.isDebugMode(this) && error != null) {
                    // In this panel the debug detail goes on a new line rather than after a colon.
                    msg += "\n" + error.getClass().getSimpleName() + " : " + error.getMessage();
                }
                errorMessageView.setText(msg);

                // An IOException adds the connection hint and a ServiceException adds its code.
                // For any other error, the submessage view keeps whatever text and visibility it
                // already had.
                if (error instanceof IOException) {
                    errorSubmessageView.setText(R.string.h6);
                    errorSubmessageView.setVisibility(View.VISIBLE);
                } else if (error instanceof ServiceException) {
                    ServiceException se = (ServiceException) error;
                    String submsg = getString(R.string.he, String.valueOf(se.code));
                    errorSubmessageView.setText(submsg);
                    errorSubmessageView.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Refreshes the UI according to the current license status.
     */
    void refreshUi() {
        // With a trial or license active, only the status card is shown: the expire container is
        // visible, while both offer cards and the progress view are hidden. The manage button
        // appears only for a subscribed, non-limited state that has not expired.
        if (UserTrialState.isTrialActive()) {
            setTitle(R.string.ug);

            paymentContainer.setVisibility(View.VISIBLE);
            expireContainer.setVisibility(View.VISIBLE);
            expireTitleView.setText(R.string.ug);
            subscriptionContainer.setVisibility(View.GONE);
            onetimeContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            // Limited states hide the title and expiry lines; otherwise the expiry line is filled
            // with the user token from UserTrialState.
            if (UserTrialState.isLimited()) {
                expireTitleView.setVisibility(View.GONE);
                expiredOnView.setVisibility(View.GONE);
            } else {
                expiredOnView.setText(getString(R.string.rk, UserTrialState.getUserToken(this)));
            }
            // The expired check takes priority over the subscribed one; a restricted subscription
            // keeps the manage button but uses the same title text as the expired case.
            if (UserTrialState.isTrialExpired()) {
                setTitle(R.string.r2);

                expireTitleView.setText(R.string.r2);
                manageSubscriptionButton.setVisibility(View.GONE);
            } else if (UserTrialState.isSubscribed()) {
                if (UserTrialState.isLimited()) {
                    manageSubscriptionButton.setVisibility(View.GONE);
                } else {
                    if (UserTrialState.isRestricted()) {
                        expireTitleView.setText(R.string.r2);
                    }
                    manageSubscriptionButton.setVisibility(View.VISIBLE);
                }
            } else {
                manageSubscriptionButton.setVisibility(View.GONE);
            }
        } else {
            // Without an active trial or license, the catalog is fetched again and purchases are
            // queried through endBillingConnection(false). Each call starts a new
            // FetchLicenseTask, as no running fetch is tracked here.
            setTitle(R.string.ul);

            (new FetchLicenseTask()).executeParallel();
            endBillingConnection(false);
        }
    }


    /**
     * Returns early without a billing client; otherwise it queries existing in-app purchases
     * through LicenseManager. A BillingResultException carrying the billing-unavailable response
     * returns quietly, and any other BillingException is reported non-fatally before returning.
     */
    void endBillingConnection(boolean purchaseAlreadyOwned) {
        if (billingClient == null) {
            return;
        }
        try {
            LicenseManager.getInstance().queryInAppPurchases(billingClient);
        } catch (BillingException e) {
            if (e instanceof BillingResultException) {
                BillingResultException be = (BillingResultException) e;
                if (be.result == BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
                    return;
                }
            }
            ReportBuilder rb = Reporter.create();
            rb.nonFatal();
            rb.error("PAYMENT ALREADY PAYED : BILLING");
            rb.setThrowable(e);
            rb.send();
            return;
        }
        throw null;
    }

    /**
     * Exchanges an In-App Purchase token for a valid license token.
     */
    void handlePurchase(InAppPurchaseDataSigned purchased, final boolean is_pending) {
        // The purchase is stored first because HandlePurchaseTask is started with no arguments and
        // reads pendingPurchase; the same field lets retryPurchase resend it later.
        this.pendingPurchase = purchased;
        (new HandlePurchaseTask(is_pending)).executeParallel();
    }

    /**
     * Exchanges a store purchase for a license token on the license service. is_pending only
     * controls whether a success sends the purchase analytics event, and error holds the last
     * caught exception for showError.
     */
    class HandlePurchaseTask extends PriorityAsyncTask<InAppPurchaseDataSigned,
        Integer, LicenseToken<ExtendedLicense>> {

        boolean is_pending;
        Throwable error;

        HandlePurchaseTask(boolean show) {
            super(Priority.HIGHER);
            this.is_pending = show;
        }

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected LicenseToken<ExtendedLicense> doInBackground(InAppPurchaseDataSigned... params) {
            // A signature failure cached by an earlier run skips the request entirely, so
            // onPostExecute shows the service error at once.
            if (signatureInvalid) {
                return null;
            }
            LicenseRpcClient client = LicenseManager.getInstance().getLicenseVerifier();
            try {
                // The product id is read from the purchase data without verification and mapped to
                // a product type id through ProductCatalogImpl. That id is sent together with the
                // signed purchase to exchangeLicense.
                GsonLicenseParser licenseParser = LicenseManager.getInstance().getLicenseStore();
                return client.exchangeLicense(
                    ProductCatalogImpl.getProductTypeStatic(pendingPurchase.getUnverifiedPurchaseData(licenseParser).productId).id, pendingPurchase);
            } catch (IOException e) {
                // Each failure path sends a report under its own numbered label (1 to 6) with the
                // exception attached, and each stores the exception in error for showError.
                e.printStackTrace();
                error = e;
                ReportBuilder rb = Reporter.create();
                rb.error("HANDLE PURCHASE ERROR 1");
                rb.setThrowable(e);
                rb.send();
            } catch (InvalidResponseException e) {
                e.printStackTrace();
                error = e;
                ReportBuilder rb = Reporter.create();
                rb.error("HANDLE PURCHASE ERROR 2");
                rb.setThrowable(e);
                rb.send();
            } catch (ServiceDisconnectedException e) {
                e.printStackTrace();
                error = e;
                ReportBuilder rb = Reporter.create();
                rb.error("HANDLE PURCHASE ERROR 3");
                rb.setThrowable(e);
                rb.send();
            } catch (ServiceException e) {
                e.printStackTrace();
                error = e;
                // Signature Error.
                String rsapub = null;
                // For code 40001 the signature cache is set when the app signature matches, or
                // when it does not match but an su binary is found. Only a mismatch on a device
                // without su leaves it false and lets later attempts reach the service again.
                if (e.code == 40001){
                    Context context = getApplicationContext();
                    if (!AndroidUtils.hasMatchingSignature(context)){
                        if (RootShellUtils.hasSuBinary()){
                            signatureInvalid = true;
                        }
                    } else {
                        signatureInvalid = true;
                    }
                    String data = "";
                    // The report data is "rooted:<true|false>,sign:" followed by each signature
                    // hash and a ":::" separator. For hashes h1 and h2 without su, it becomes
                    // "rooted:false,sign:h1:::h2:::". If reading the package signatures throws,
                    // only the prefix is sent.
                    data = "rooted:" + RootShellUtils.hasSuBinary() + ",sign:";
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                        Signature[] signatures = packageInfo.signatures;
                        java.util.Set<String> signatureHashes = AndroidUtils.getSignatureHashes(signatures);
                        for (String item: signatureHashes) {
                            data = data + item + ":::";
                        }
                    } catch (Exception ignore){
                        // Report without the signature hashes.
                    }
                    rsapub = data;

                }
                ReportBuilder rb = Reporter.create();
                rb.error("HANDLE PURCHASE ERROR 4");
                rb.setThrowable(e);
                // rsapub stays null for every code except 40001, so other service errors are
                // reported without data.
                rb.setData(rsapub);
                rb.send();
            } catch (PurchaseVerificationException e) {
                error = e;
                e.printStackTrace();
                ReportBuilder rb = Reporter.create();
                rb.error("HANDLE PURCHASE ERROR 5");
                rb.setThrowable(e);
                rb.send();
            } catch (IllegalStateException e) {
                error = e;
                e.printStackTrace();
                ReportBuilder rb = Reporter.create();
                rb.error("HANDLE PURCHASE ERROR 6");
                rb.setThrowable(e);
                rb.send();
            }
            return null;
        }

        @Override
        protected void onPostExecute(LicenseToken<ExtendedLicense> result) {
            progressView.setVisibility(View.GONE);
            // On success the license is saved and the UI refreshed before the analytics type is
            // chosen.
            if (result != null) {
                LicenseManager.getInstance().saveLicense(result);
                refreshUi();
                if (is_pending && UserTrialState.isTrialActive()) {
                    String type;
                    // The type follows the state after saving: subscribed and limited gives
                    // "onetime", subscribed and not limited gives "subscription", and not
                    // subscribed gives "promocode". The trailing else belongs to the outer
                    // isSubscribed check.
                    if (UserTrialState.isSubscribed())
                        if (UserTrialState.isLimited()) {
                            type = "onetime";
                        } else {
                            type = "subscription";
                        } else
                        type = "promocode";

                    AnalyticsTracker.EventBuilder eb = AnalyticsTracker.getInstance()
                        .createEvent("payment", "payment_purchased");
                    eb.putString("type", type);
                    eb.send();
                }
            } else {
                // A cached signature failure shows the service-error snackbar; any other failure
                // opens the error panel with retry.
                if (signatureInvalid) {
                    showError(RESULT_HANDLE_SERVICE_ERROR, error, false);
                } else {
                    showError(RESULT_HANDLE_PURCHASE_ERROR, error, false);
                }
            }
        }
    }

    /**
     * These two values, 80 and 60, complete the set of result codes that showError switches on.
     */
    private static final int RESULT_HANDLE_COUPON_ERROR = 80;
    private static final int RESULT_HANDLE_PURCHASE_ERROR = 60;
}
