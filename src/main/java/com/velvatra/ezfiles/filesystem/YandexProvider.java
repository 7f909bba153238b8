/*
 * Connects to Yandex Disk as a WebDAV location authorised by a per-account OAuth token, reusing
 * WebDavFile for the file operations. A shared YandexStore keeps the signed-in accounts and their
 * tokens. connect either runs the sign-in flow first or goes straight to WebDavFile's connect, and
 * the connect task probes the server with the token before installing the client and base path.
 * Once a client is set, getRootItem asks it for disk space and readAccountName reads the account
 * login.
 */
package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.telralix.utilsone.gson.YandexAccountInfo;
import com.telralix.utilsone.gson.YandexDisk;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.DeviceInfo;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.listener.ConnectionCallback;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.io.InputStreamReader;
import java.util.List;

import core.modules.webdav.exception.WebDavException;
import core.modules.webdav.model.ResourceEntry;
import webdav.WebDavClient;

/**
 * Yandex Disk: the WebDAV provider with an OAuth token instead of a password. The WebDAV server
 * and the JSON API (disk space, account login) come from the YANDEX server settings
 * ("yandexdisk_url" for WebDAV, "yandexdisk_api_url" for the API), defaulting to the real
 * service.
 */
public class YandexProvider extends WebDavFile {

    static final String DEFAULT_WEBDAV_URL = "https://webdav.yandex.ru";
    static final String DEFAULT_API_URL = "https://cloud-api.yandex.net";

    /**
     * Process-wide store, created lazily by getInstance.
     */
    private static YandexStore yandexStore;

    /**
     * The Yandex accounts. It stands where WebDavFile's server store stands, but keeps signed-in
     * accounts (CloudAccountStore) instead of server profiles.
     */
    public static class YandexStore extends WebDavStore {
        /**
         * The overridden and added methods all read or change accounts through this store.
         */
        final CloudAccountStore accounts;

        YandexStore(Context context) {
            super(context);
            accounts = new CloudAccountStore(context, StorageLocation.YANDEX, "YandexPrefs");
        }

        @Override
        public List<HistoryEntry> getRoots() {
            return accounts.getRoots();
        }

        @Override
        public HistoryEntry getItem(int accountId) {
            return accounts.getItem(accountId);
        }

        @Override
        public void removeAccount(int accountId) {
            accounts.removeAccount(accountId);
        }

        @Override
        public void renameItem(int accountId, String alias) {
            accounts.renameItem(accountId, alias);
        }

        @Override
        public DeviceInfo createLoader(int accountId) {
            // Packs the account's stored name, login and token into the category, summary and icon
            // URI slots of a DeviceInfo.
            DeviceInfo info = new DeviceInfo();
            info.setCategory(accounts.getItem(accountId).getName());
            info.setSummary(accounts.getAccountName(accountId));
            info.setIconUri(accounts.getToken(accountId));
            return info;
        }

        @Override
        public void startLoad(int accountId, DeviceInfo entry, ConnectionCallback callback, boolean force) {
            // No server is contacted: a new name, when given, is stored and success is reported at
            // once.
            if (entry.getCategory() != null) {
                accounts.renameItem(accountId, entry.getCategory());
            }
            callback.onSuccess(StorageLocation.YANDEX, accountId);
        }

        public int addAccount(int index, String accountName, String token) {
            return accounts.addAccount(index, accountName, token);
        }

        public String getToken(int accountId) {
            return accounts.getToken(accountId);
        }

        public void signIn(Activity activity, int index, ConnectionCallback callback) {
            accounts.signIn(activity, index, callback);
        }
    }

    public static YandexStore getInstance(Context context) {
        if (yandexStore == null) {
            // Holds the application context, so the shared store does not keep the first caller's
            // Activity alive.
            yandexStore = new YandexStore(context.getApplicationContext());
        }
        return yandexStore;
    }

    static String getWebDavUrl(Context context) {
        return CloudAccountStore.getServerUrl(context, StorageLocation.YANDEX, DEFAULT_WEBDAV_URL);
    }

    static String getApiUrl(Context context) {
        // Read from the "CloudServers" preferences under the location code plus "_api_url"; only a
        // missing key falls back to DEFAULT_API_URL.
        String url = context.getSharedPreferences("CloudServers", 0).getString(StorageLocation.YANDEX.getCode() + "_api_url", null);
        return url != null ? url : DEFAULT_API_URL;
    }

    /** Connects with the account's token: a depth-0 listing of the WebDAV root is the test. */
    private static class YandexConnectTask extends PriorityAsyncTask<Object, Void, Boolean> {
        final YandexProvider owner;
        final ItemSource.Listener callback;
        Exception error;

        YandexConnectTask(YandexProvider owner, ItemSource.Listener callback) {
            super(Priority.HIGHER);
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) callback.onRetain();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Context context = owner.getContext();
            // The token belongs to the account this provider was opened on, found by its root
            // index.
            String token = getInstance(context).getToken(owner.getRootIndex());
            if (token == null) {
                error = new FileException("Not signed in : yandex");
                return Boolean.FALSE;
            }
            String baseUrl = getWebDavUrl(context);
            // One trailing slash is dropped so that appending "/" below does not double it.
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            WebDavClient client = new ResourceEntry(null, token, getApiUrl(context), false, 12000L);
            try {
                // The client and base path are installed only after the probe succeeds, so a
                // failed connect leaves any previous client in place.
                client.listChildren(baseUrl + "/", 0);
                owner.setBasePaths(baseUrl, null);
                owner.setClient(client);
                return Boolean.TRUE;
            } catch (WebDavException e) {
                error = e;
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // error is null on success, a FileException when no token is stored, or the
            // WebDavException from the probe.
            if (callback != null) callback.onComplete(result, error);
        }
    }

    @Override
    protected PriorityAsyncTask createConnectTask(Activity activity, Fragment frag, WebDavFile fs, int id,
                                                  ItemSource.Listener callback) {
        // The activity, fragment, WebDavFile and id arguments go unused: the task takes everything
        // from this provider and its account.
        return new YandexConnectTask(this, callback);
    }

    @Override
    public void connect(final Activity activity, final Fragment frag, final ItemSource.Listener callback) {
        // With a stored token the normal WebDAV connect runs; without one the account's sign-in
        // flow runs first, and connecting continues only when it succeeds.
        if (getInstance(getContext()).getToken(getRootIndex()) != null) {
            super.connect(activity, frag, callback);
            return;
        }
        getInstance(getContext()).signIn(activity, getRootIndex(), new ConnectionCallback() {
            @Override
            public void onConnecting(StorageLocation location) {
            }

            @Override
            public void onError(StorageLocation location, String host, int port, String path, String message) {
                if (callback != null) {
                    // onRetain is called here too, so the listener sees the same
                    // retain-then-complete pair as after a connect task.
                    callback.onRetain();
                    callback.onComplete(false, message);
                }
            }

            @Override
            public void onSuccess(StorageLocation location, int key) {
                YandexProvider.super.connect(activity, frag, callback);
            }
        });
    }

    @Override
    public FileStats getRootItem() throws FileException {
        // When no client is set there is no disk information, and null is returned.
        WebDavClient client = getClient();
        if (client == null) {
            return null;
        }
        try {
            YandexDisk disk = client.getDiskInfo();
            // FileStats is built from the disk's total and used figures; a WebDavException is
            // wrapped in a FileException.
            return new FileStats(disk.getTotal(), disk.getUsed());
        } catch (WebDavException e) {
            throw new FileException("yandex disk info", e);
        }
    }

    /** The login of the signed-in account ("?userinfo" of the WebDAV server), or null. */
    public String readAccountName() {
        WebDavClient client = getClient();
        if (client == null) {
            return null;
        }
        try {
            // The reply is read whole into a string with a 256-char buffer before its format is
            // decided.
            InputStreamReader reader = new InputStreamReader(client.openStream(baseUrl + "/?userinfo"), "UTF-8");
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[256];
                int count;
                while ((count = reader.read(buffer)) > 0) {
                    text.append(buffer, 0, count);
                }
                String body = text.toString().trim();
                // A reply starting with "{" is parsed as JSON into YandexAccountInfo; anything
                // else is treated as plain text.
                if (body.startsWith("{")) {
                    YandexAccountInfo info = new com.google.gson.Gson().fromJson(body, YandexAccountInfo.class);
                    return info != null ? info.getAccountName() : null;
                }
                // Plain reply: "login:<name>"
                int colon = body.indexOf(':');
                // With no colon the trimmed body itself is the name, so "abc" gives "abc" and
                // "login: abc" also gives "abc".
                return colon >= 0 ? body.substring(colon + 1).trim() : body;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Any failure, from opening the stream to parsing, gives null instead of an exception.
            return null;
        }
    }
}
