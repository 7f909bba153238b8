/*
 * Runs an OAuth sign-in inside a full-window dialog: a WebView loads the authorization URL, and
 * each navigation is checked against the redirect URI. A redirect with an error ends in
 * onCancelled or onError. One with a code starts TokenRequestTask, which posts the code to the
 * token URL off the main thread and hands the parsed tokens to onSuccess, and one with neither
 * passes its own parameters to onSuccess. The WebView is built in the constructor but only
 * configured and loaded in onCreate, and one shared ProgressDialog is shown while pages or the
 * token request load. The codeReceived flag links the title watcher, onPageFinished and the token
 * task.
 */
package com.velvatra.ezfiles.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.FileManagerLog;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class OAuthDialog extends Dialog {
    private static final Logger LOGGER = FileManagerLog.getLogger(OAuthDialog.class);

    private OAuthCallback callback;
    private WebView webView;
    private LinearLayout container;
    private FrameLayout root;

    private String url;
    private String redirectUri;
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private int verticalPadding;
    private int horizontalPadding;
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Set when a page title contains "code=" and cleared in onPostExecute; while it is set,
     * onPageFinished leaves the progress dialog showing.
     */
    private boolean codeReceived;

    public OAuthDialog(Activity context, String url, String tokenUrl, String clientId, String clientSecret, String redirectUri, OAuthCallback listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Sets up the process-wide CookieSyncManager before the WebView below is created.
        CookieSyncManager.createInstance(context);
        this.callback = listener;
        this.url = url;
        codeReceived = false;
        activity = context;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenUrl = tokenUrl;
        // The WebView is created here but only gets its clients, settings and URL in
        // configureWebView, which onCreate calls.
        webView = new WebView(getContext()) {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                // Swallow a NullPointerException thrown by the superclass.
                try {
                    super.onWindowFocusChanged(hasFocus);
                } catch (NullPointerException e) {
                    // ignore
                }
            }
        };
    }

    /**
     * Sizes the window from the screen in pixels: the smaller screen side is scaled with the
     * 480/800 dp thresholds and used as the width, the larger side is scaled with 800/1280 and
     * used as the height, and each result is capped at the real screen width or height.
     */
    public static void setDialogSize(Context context, Window window) {
        final Display display = ((WindowManager)context.getSystemService(Context.
                WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int smallerDimension = width < height ? width : height;
        int largerDimension = width < height ? height : width;
        int largeDimension = scaleDimension(largerDimension, metrics.density,
                800, 1280);
        int smallDimension = scaleDimension(smallerDimension, metrics.density,
                480, 800);
        window.setLayout(Math.min(smallDimension, metrics.widthPixels), Math.min(largeDimension, metrics.heightPixels));
    }

    /**
     * Wires cancelling, for example with the back key, to listener.onCancelled; the dismiss()
     * calls made by the flow itself do not fire this listener.
     */
    public static OAuthDialog create(Activity context, String url, String tokenUrl, final String clientId, final String clientSecret, String redirectUri, final OAuthCallback listener) {
        OAuthDialog dialog = new OAuthDialog(context, url, tokenUrl, clientId, clientSecret, redirectUri, listener);
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancelled();
            }
        });
        return dialog;
    }

    /**
     * Must run after root and container exist and after the padding fields are set, as onCreate
     * arranges. The WebView starts invisible and is only shown by onPageFinished. A
     * SecurityException from loadUrl is ignored, which leaves the page blank.
     */
    private void configureWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.setWebChromeClient(new OAuthChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        try {
            webView.loadUrl(url);
        } catch (SecurityException e) {
            // ignore
        }
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.INVISIBLE);
        container.addView(webView);

        container.setBackgroundColor(Color.WHITE);
        root.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // 0x88000000 is black at about half alpha, so the padding band around the container dims
        // what lies behind the translucent dialog.
        root.setBackgroundColor(0x88000000);
        root.addView(container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ProgressDialog must exist before configureWebView starts loading, because
        // onPageStarted shows it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getContext().getString(R.string.kx));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new FrameLayout(getContext());
        getWindow().setGravity(Gravity.CENTER);
        setDialogSize(getContext(), getWindow());
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Padding is 16 dp top and bottom and 8 dp left and right, converted to pixels; at density
        // 2.0 that is 32 px and 16 px.
        verticalPadding = (int) (16 * scale);
        horizontalPadding = (int) (8 * scale);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        // configureWebView reads root, container and both padding fields, so this call must stay
        // after their setup.
        configureWebView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(root);
    }

    /**
     * Scales a pixel dimension: full size up to dim1 dp, half size from dim2 dp,
     * linearly in between.
     */
    public static int scaleDimension(int dimension, float density, int dim1, int dim2) {
        // Works in dp by dividing by density and truncating, and the scale stays between 0.5 and
        // 1. Example: 1080 px at density 2.0 is 540 dp; with dim1 480 and dim2 800 the scale is
        // 0.5 + 0.5 * 260 / 320 = 0.90625, giving (int) 978.75 = 978 px.
        int dimensionDp = (int) (dimension / density);
        double scale = 0.5;
        if (dimensionDp <= dim1) {
            scale = 1;
        }
        else if (dimensionDp < dim2) {
            scale += 0.5 * (dim2 - dimensionDp) / (dim2 - dim1);
        }
        return (int) (dimension * scale);
    }

    /**
     * Routes every navigation through shouldOverrideUrlLoading and drives the shared progress
     * dialog from page start and finish events.
     */
    private class OAuthWebViewClient extends WebViewClient {
        /**
         * Parse the query string and the fragment of a URL into one Bundle;
         * fragment values override query values.
         *
         * @param encodedUrl The url to parse.
         * @return the resulting Bundle.
         */
        public Bundle parseUrlParams(String encodedUrl) {
            int hashIndex = encodedUrl.indexOf('#');
            String queryEncodedStr = null;
            String fragment = hashIndex < 0 ? null : encodedUrl.substring(hashIndex + 1);
            Bundle parameters;
            if (hashIndex >= 0) {
                encodedUrl = encodedUrl.substring(0, hashIndex);
            }
            int queryIndex = encodedUrl.lastIndexOf('?');
            if (queryIndex >= 0) {
                queryEncodedStr = encodedUrl.substring(queryIndex + 1);
            }
            parameters = parseParams(queryEncodedStr);
            parameters.putAll(parseParams(fragment));
            return parameters;
        }

        /**
         * Parse a query string of the form a=b&c=d to produce a Bundle with the
         * attributes {a,b}, {c,d}.
         *
         * @param encodedQueryStr The query string to parse.
         * @return the resulting Bundle.
         */
        public Bundle parseParams(String encodedQueryStr) {
            Bundle parameters = new Bundle();
            if (encodedQueryStr != null) {
                for (String param : encodedQueryStr.split("&")) {
                    // The limit of 2 keeps any further '=' inside the value; a pair with no '='
                    // maps its key to an empty string, and a repeated key keeps its last value.
                    String[] parts = param.split("=", 2);
                    parameters.putString(URLDecoder.decode(parts[0]), parts.length > 1 ? URLDecoder.decode(parts[1]) : "");
                }
            }
            return parameters;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // While codeReceived is set, the blank page loaded by the title watcher finishing does
            // not close the progress dialog.
            webView.setVisibility(View.VISIBLE);
            if (!activity.isFinishing() && !codeReceived && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Showing is skipped while the activity is finishing.
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error ends the flow: the callback gets the description, error code and
            // failing URL, and the dialog closes.
            callback.onError(new OAuthException(description, errorCode, failingUrl));
            dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOGGER.fine("Redirect URL: " + url);
            // A prefix match, so the redirect's query and fragment may follow. "error" is checked
            // first, then "error_type"; "access_denied" or "OAuthAccessDeniedException" counts as
            // a cancel, and any other value counts as an error.
            if (url.startsWith(redirectUri)) {
                Bundle values = parseUrlParams(url);
                String error = values.getString("error");
                if (error == null) {
                    error = values.getString("error_type");
                }
                if (error == null) {
                    if (values.containsKey("code")) {
                        // The code is traded for tokens on a background task; the dialog is
                        // dismissed just below, and the callback fires later from onPostExecute.
                        new TokenRequestTask().execute(values.getString("code"));
                    }
                    else
                    {
                        // With no code, the redirect's parsed parameters themselves go to
                        // onSuccess.
                        callback.onSuccess(values);
                    }
                } else if (error.equals("access_denied") ||
                        error.equals("OAuthAccessDeniedException")) {
                    callback.onCancelled();
                } else {
                    callback.onError(new OAuthException(error));
                }
                dismiss();
                return true;
            } else {
                // Other URLs load in this same WebView and true is returned, so no other app takes
                // over the navigation.
                webView.loadUrl(url);
                return true;
            }
        }
    }

    private class OAuthChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            LOGGER.fine("Receive Title: " + title);
            if (title == null) {
                return;
            }
            // A title containing "code=" blanks the page with empty HTML and sets codeReceived;
            // one containing "error=" counts as a cancel and closes the dialog. "code=" is tested
            // first, so a title holding both counts as a code.
            if (title.contains("code=")) {
                String parts[] = title.split("=");
                // Clear the page once the title carries the code.
                webView.loadData("", "text/html", "utf-8");
                codeReceived = true;
            } else if (title.contains("error=")) {
                callback.onCancelled();
                dismiss();
            }
        }
    }

    /**
     * Takes the authorization code as its single parameter and yields the raw token response body,
     * or null on an I/O failure or an unsuccessful reply.
     */
    private class TokenRequestTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String code = params[0];
            String response = null;
            try {
                response = requestAccessToken(tokenUrl, clientId, clientSecret, code, redirectUri);
            } catch (IOException e) {
                // the null result is reported in onPostExecute
            }
            return response;
        }

        /**
         * Posts the OAuth 2.0 authorization-code grant: client_id, client_secret, code,
         * redirect_uri and grant_type=authorization_code. Returns null when the status is not
         * successful or response.body() is null.
         */
        String requestAccessToken(String url, String clientId, String clientSecret, String code, String redirectUrl) throws IOException {
            // A new client with a 10-second connect timeout is built on each call, and the grant
            // is sent as a multipart form in a POST.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
            MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);
            formBuilder.addFormDataPart("client_id", clientId);
            formBuilder.addFormDataPart("client_secret", clientSecret);
            formBuilder.addFormDataPart("code", code);
            formBuilder.addFormDataPart("redirect_uri", redirectUrl);
            formBuilder.addFormDataPart("grant_type", "authorization_code");

            MultipartBody formBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("POST", formBody);
            Request request1 = requestBuilder.build();

            // execute() blocks until the reply arrives, which is why this runs only from
            // doInBackground.
            Response response = clientBuilder.build().newCall(request1).execute();

            if (!response.isSuccessful() || response.body() == null) {
                return null;
            } else {
                return response.body().string();
            }

        }

        /**
         * Returns null for a null body or for text Gson cannot read as a JSON object, so
         * onPostExecute reports both cases the same way.
         */
        private JsonObject parseTokenJson(String result) {
            if (result == null) {
                return null;
            }
            try {
                return new com.google.gson.GsonBuilder().create().fromJson(result, JsonObject.class);
            } catch (com.google.gson.JsonParseException | ClassCastException e) {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            if (!activity.isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // codeReceived is cleared and the progress dialog dismissed before the result is
            // examined, so both outcomes close the spinner.
            codeReceived = false;
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
            }
            JsonObject json = parseTokenJson(result);
            if (json != null) {
                LOGGER.severe("RESULT received");
                Bundle values = new Bundle();
                // Only access_token, refresh_token and expires_in are copied, each as a string; a
                // missing field is left out of the Bundle, and a numeric expires_in of 3600 is
                // stored as "3600".
                JsonPrimitive access_token = json.getAsJsonPrimitive("access_token");
                if (access_token != null) {
                    values.putString("access_token", access_token.getAsString());
                }
                JsonPrimitive refresh_token = json.getAsJsonPrimitive("refresh_token");
                if (refresh_token != null) {
                    values.putString("refresh_token", refresh_token.getAsString());
                }
                JsonPrimitive expires_in = json.getAsJsonPrimitive("expires_in");
                if (expires_in != null) {
                    values.putString("expires_in", expires_in.getAsString());
                }
                callback.onSuccess(values);
            } else
            {
                callback.onError(new OAuthException("retrieve token error"));
            }
            // Dismissing is skipped while the activity is finishing.
            if (!activity.isFinishing()) {
                dismiss();
            }
        }
    }

    /**
     * Receives the outcome of the flow; the Bundle passed to onSuccess holds either the redirect's
     * parameters or the token fields copied in onPostExecute.
     */
    public interface OAuthCallback {
        public void onCancelled();
        public void onSuccess(Bundle data);
        public void onError(OAuthException exception);
    }
}
