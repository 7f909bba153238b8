package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.listener.ConnectionCallback;

import java.util.ArrayList;
import java.util.List;

import cloud.signin.CloudSignIn;

/**
 * The signed-in accounts of one cloud, kept in its own preferences: "count" (one past the highest
 * slot ever used), and per slot name_, account_, token_ and created_. Removed slots stay empty,
 * so an account number is valid for the account's whole life. The API server of each cloud comes
 * from the "CloudServers" preferences ("<code>_url") and defaults to the real service.
 */
public class CloudAccountStore extends StorageProvider {
    final Context context;
    final StorageLocation location;
    final String prefsName;

    CloudAccountStore(Context context, StorageLocation location, String prefsName) {
        this.context = context.getApplicationContext();
        this.location = location;
        this.prefsName = prefsName;
    }

    /** The API base URL of a cloud; the setting "<code>_url" in "CloudServers", else defaultUrl. */
    public static String getServerUrl(Context context, StorageLocation location, String defaultUrl) {
        String url = context.getSharedPreferences("CloudServers", 0).getString(location.getCode() + "_url", null);
        return TextUtils.isEmpty(url) ? defaultUrl : url;
    }

    public static void setServerUrl(Context context, StorageLocation location, String url) {
        context.getSharedPreferences("CloudServers", 0).edit().putString(location.getCode() + "_url", url).commit();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences(prefsName, 0);
    }

    public List<HistoryEntry> getRoots() {
        List<HistoryEntry> list = new ArrayList<>();
        int count = prefs().getInt("count", 0);
        for (int i = 0; i < count; i++) {
            if (prefs().getString("account_" + i, null) != null) {
                list.add(getItem(i));
            }
        }
        return list;
    }

    @Override
    public HistoryEntry getItem(int accountId) {
        SharedPreferences prefs = prefs();
        String account = prefs.getString("account_" + accountId, null);
        String name = prefs.getString("name_" + accountId, null);
        return new HistoryEntry(location, accountId, TextUtils.isEmpty(name) ? account : name, account, null,
                prefs.getLong("created_" + accountId, 0));
    }

    @Override
    public void removeAccount(int accountId) {
        prefs().edit().remove("name_" + accountId).remove("account_" + accountId).remove("token_" + accountId)
                .remove("created_" + accountId).commit();
    }

    @Override
    public void renameItem(int accountId, String alias) {
        prefs().edit().putString("name_" + accountId, alias).commit();
    }

    /** Saves a signed-in account as account number index (the one its screen was opened with). */
    public int addAccount(int index, String accountName, String token) {
        int count = Math.max(prefs().getInt("count", 0), index + 1);
        prefs().edit().putString("account_" + index, accountName).putString("token_" + index, token)
                .putLong("created_" + index, System.currentTimeMillis()).putInt("count", count).commit();
        return index;
    }

    public String getAccountName(int accountId) {
        return prefs().getString("account_" + accountId, null);
    }

    public void setAccountName(int accountId, String accountName) {
        prefs().edit().putString("account_" + accountId, accountName).commit();
    }

    public String getToken(int accountId) {
        return prefs().getString("token_" + accountId, null);
    }

    public void setToken(int accountId, String token) {
        prefs().edit().putString("token_" + accountId, token).commit();
    }

    /**
     * Signs in an account through the sign-in service and saves it as account number index (the
     * volume index of the cloud location); the callback gets that number.
     */
    public void signIn(Activity activity, final int index, final ConnectionCallback callback) {
        callback.onConnecting(location);
        CloudSignIn.signIn(activity != null ? activity : context, location.getCode(), new CloudSignIn.Callback() {
            @Override
            public void onSignedIn(String accountName, String accessToken) {
                callback.onSuccess(location, addAccount(index, accountName, accessToken));
            }

            @Override
            public void onFailed(String message) {
                callback.onError(location, null, 0, null, message);
            }
        });
    }
}
