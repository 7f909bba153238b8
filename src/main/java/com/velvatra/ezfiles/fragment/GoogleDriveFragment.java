/*
 * Lists a Google Drive location, allowing connections only after the accounts permission is
 * settled and passing authentication screens to the system through activity results. accessAllowed
 * starts false. requestPermission sets it when the permission is held or not needed, and
 * onPermissionGranted sets it after a grant. A failed connection that carries an Intent or an
 * AuthResult launches a screen with request code 11 or 12, and onActivityResult then reconnects or
 * reports failure. Permission and connection outcomes are sent as analytics events.
 */
package com.velvatra.ezfiles.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.filesystem.GoogleDriveProvider;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.util.PermissionUtils;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.AnalyticsTracker;

public class GoogleDriveFragment extends FileListFragment {
    /**
     * Set by refreshView when no activity is attached; onAttach clears it and runs the deferred
     * refresh.
     */
    boolean pendingRefresh = false;

    private boolean accessAllowed;
    private Snackbar snackbar;
    private Handler handler = new Handler();
    /**
     * The analytics count is sent before the increment, so the first permission event carries 0.
     */
    private int deniedCount;

    /**
     * Past the SDK gate and without the permission, this asks with code 22 and leaves
     * accessAllowed false until onRequestPermissionsResult. Otherwise it allows access at once but
     * does not connect.
     */
    private void requestPermission() {
        if (SdkVersions.isSdkAtLeast23Gate5() &&
                !PermissionUtils.hasAccountsPermission(getAppContext())) {
            PermissionUtils.requestAccountsPermission(this, 22);
        } else {
            accessAllowed = true;
        }
    }

    private void onPermissionGranted() {
        accessAllowed = true;
        // The spinner shows immediately. The connect runs 3000 ms later on the handler and is
        // skipped if the fragment is no longer added by then.
        if (isAdded())
            setRefreshing(true);

        // connect a few seconds after the permission was granted
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                connect();
            }
        }, 3000);
    }

    /**
     * blocked picks the button action: false asks again with code 22, true opens app settings with
     * code 33. The snackbar is kept so onDetach and onHiddenChanged can dismiss it.
     */
    private void showPermissionSnackbar(final boolean blocked) {
        snackbar = PermissionUtils.showSnackbar(getActivity().findViewById(android.R.id.content),
                R.string.s_, new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        if (!blocked) {
                            PermissionUtils.requestAccountsPermission(GoogleDriveFragment.this,
                                    22);
                        } else {
                            PermissionUtils.openAppSettings(GoogleDriveFragment.this,
                                    33);
                        }
                    }
                });
    }

    @Override
    protected String getRootLabel() {
        return GoogleDriveProvider.getInstance(getAppContext()).getItem(getLocationType()).getName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestPermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 11 comes from the Intent launched in onConnectionChanged. On success the state goes
        // back to NOT_CONNECTED before connect so a new attempt starts.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                setConnectionState(ConnectionState.NOT_CONNECTED);
                connect();
            } else {
                onDisconnected();
                onComplete(false, null);
            }
        } else if (requestCode == 12) {
            // Code 12 is the account chooser. A chosen name is stored for this location type
            // before reconnecting. Missing extras, a missing name or a cancel all end with the
            // same failure message.
            if (resultCode == Activity.RESULT_OK && data != null &&
                    data.getExtras() != null) {
                String accountName =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    GoogleDriveProvider.getInstance(getAppContext())
                            .setAccountName(getLocationType(), accountName);
                    setConnectionState(ConnectionState.NOT_CONNECTED);

                    connect();
                } else {
                    String failed = getAppContext().getString(R.string.di);
                    onDisconnected();
                    onComplete(false, failed);
                }
            } else {
                String failed = getAppContext().getString(R.string.di);
                onDisconnected();
                onComplete(false, failed);
            }
        } else if (requestCode == 33) {
            // On return from app settings, resultCode is not used; the permission is checked again
            // directly.
            String name = null;
            if (PermissionUtils.hasAccountsPermission(getAppContext())) {
                onPermissionGranted();
                name = "details_granted";
            } else {
                showPermissionSnackbar(true);
                name = "details_denied";
            }

            AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                    .createEvent("permission", "account_permission_app_details");
            event.putString("result", name);
            event.send();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingRefresh) {
            pendingRefresh = false;
            MainESFileActivity mainActivity = (MainESFileActivity) activity;
            mainActivity.refreshLocation(getFileLocation(), getLocationType());
        }
    }

    /**
     * The path bar title updates now. The location refresh runs now if an activity is present, or
     * else on the next onAttach.
     */
    public void refreshView() {
        pathBar.setRootTitle(getRootLabel());
        if (getActivity() != null) {
            MainESFileActivity mainActivity = (MainESFileActivity) getActivity();
            mainActivity.refreshLocation(getFileLocation(), getLocationType());
        } else {
            pendingRefresh = true;
        }
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.GOOGLEDRIVE;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing the fragment checks the permission again, which can bring up the system dialog.
        // Hiding it removes the snackbar.
        if (!hidden) {
            requestPermission();
        } else if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        String name = null;
        if (requestCode == 22) {
            // Stored results are 1 for a grant, 2 for a refusal while
            // fragmentHasAccountsPermission is true, and 3 otherwise. The "blocked" event is sent
            // only when 3 is first recorded, so later refusals show the snackbar without an event.
            if (PermissionUtils.allGranted(grantResults)) {
                name = "granted";
                UserSettings.setAccountPermissionResult(getContext(), 1);
                onPermissionGranted();
            } else {
                if (PermissionUtils.fragmentHasAccountsPermission(this)) {
                    name = "denied";
                    UserSettings.setAccountPermissionResult(getContext(), 2);
                    showPermissionSnackbar(false);
                } else {
                    int last = UserSettings.getAccountPermissionResult(getContext());
                    if (last != 3) {
                        name = "blocked";
                        UserSettings.setAccountPermissionResult(getContext(), 3);
                    }
                    showPermissionSnackbar(true);
                }
            }

            if (name != null) {
                AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                        .createEvent("permission", "account_permission");
                event.putString("result", name);
                event.putLong("count", deniedCount++);
                event.send();
            }
        }
    }

    /**
     * Every connect is ignored until accessAllowed is true, including the delayed connect and
     * those from onActivityResult.
     */
    @Override
    protected void connect() {
        if (accessAllowed) {
            super.connect();
        }
    }

    // GoogleDrive may require authentication.
    @Override
    protected void onConnectionChanged(boolean success, Object result) {
        if (!isAdded()) {
            return;
        }
        // status stays null while an auth screen is launched, so connect_cloud is sent only on
        // success or final failure.
        String status = null;
        if (success) {
            status = "success";
            refreshList();
        } else if (result instanceof Intent) {
            // If no activity handles the Intent, an error toast shows and the fragment closes
            // itself.
            try {
                setConnectionState(ConnectionState.CONNECTING);
                startActivityForResult((Intent) result, 11);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.go, Toast.LENGTH_LONG).show();
                finishSelf("on_connect_result");
                status = "failure";
            }
        } else if (result instanceof GoogleDriveProvider.AuthResult) {
            try {
                GoogleDriveProvider.AuthResult ach = (GoogleDriveProvider.AuthResult) result;
                setConnectionState(ConnectionState.CONNECTING);
                Intent intent =
                        GoogleDriveProvider.getInstance(getAppContext())
                                .newChooseAccountIntent(ach.account);
                startActivityForResult(intent, 12);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.go, Toast.LENGTH_LONG).show();
                finishSelf("on_connect_result");
                status = "failure";
            }
        } else {
            // A String result is shown as it is. A Throwable adds its message only in debug mode.
            // Anything else, including null, gets the generic text with the Drive label.
            String str;
            if (result instanceof String) {
                str = (String) result;
            } else if (result instanceof Throwable && AppPrefs.isDebugMode(getAppContext())) {
                Throwable th = (Throwable) result;
                str = getString(R.string.o7, StorageLocation.GOOGLEDRIVE.getLabel(getAppContext())) + " : " + th.getMessage();
            } else {
                str = getString(R.string.o7, StorageLocation.GOOGLEDRIVE.getLabel(getAppContext()));
            }
            Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
            finishSelf("on_connect_result");
            status = "failure";
        }

        if (status != null) {
            AnalyticsTracker.EventBuilder event =
                    AnalyticsTracker.getInstance().createEvent("network", "connect_cloud");
            event.putString("loc", getFileLocation().getCode());
            event.putString("result", status);
            event.send();
        }
    }
}
