/*
 * Abstract FileListFragment base for local storage locations; it reacts when storage becomes
 * unavailable and when a connection fails. onAttach registers a local broadcast receiver for
 * storage status changes, which onDestroy removes. Each broadcast asks LocalManager whether the
 * folder is still available. If it is not, the fragment ends action mode and tells the
 * BrowserCallback activity. A failed connection shows a tappable message and goes through
 * retryOrFail, where retryCount allows five tries before a storage error is shown and the fragment
 * finishes.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.activity.BrowserCallback;
import com.velvatra.ezfiles.activity.ExplorerActivity;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.filesystem.SafUtils;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;

@TargetApi(23)
public abstract class LocalStorageFragment extends FileListFragment {

    /**
     * Increased in retryLoad; only tapping the message sets it back to zero.
     */
    private int retryCount;
    BroadcastReceiver storageReceiver;

    private void handleStorageStatus() {
        // The receiver stays registered until onDestroy, so a broadcast can arrive after the
        // fragment is detached.
        if (!isAdded())
            return;

        if (!isStorageAvailable()) {
            finishActionMode();
            BrowserCallback activity = (BrowserCallback) getActivity();
            activity.onLocationUnavailable(getFileLocation(), getLocationType(), getFileLocation().name());
        }
    }

    private boolean isStorageAvailable() {
        LocalManager manager = LocalManager.getInstance();
        return manager.isLocationAvailable(getFolderInfo());
    }

    /**
     * The attempt counts even when it returns early afterwards. Nothing more happens if the folder
     * has no status or this fragment is not the current one. Otherwise SAF access is requested
     * when the root is not accessible.
     */
    private void retryLoad() {
        ExplorerActivity activity = (ExplorerActivity) getActivity();
        if (activity.isClosing())
            return;

        retryCount++;
        if (LocalManager.getInstance().getStatus(getFolderInfo()) == null)
            return;


        if (getMainActivity().getCurrentFragment() != this)
            return;

        if (!SafUtils.isRootAccessible(getAppContext(), getFolderInfo())) {
            requestAccess(getFolderInfo(), false);
        }

    }

    // Gives up after five attempts
    private void retryOrFail() {
        // With a count of 0 to 4 it retries. Once five attempts have been counted, the next
        // failure shows the storage error and finishes the fragment.
        if (retryCount < 5) {
            retryLoad();
        } else {
            ExplorerActivity activity = (ExplorerActivity) getActivity();
            activity.showStorageError();
            finishSelf("etc");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        storageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleStorageStatus();
            }

        };
        LocalBroadcastHelper.getInstance().registerAction("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", storageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (storageReceiver != null) {
            LocalBroadcastHelper.getInstance().unregister(storageReceiver);
            storageReceiver = null;
        }
    }

    @Override
    protected void onConnectionChanged(boolean successful, Object connectionSetting) {
        // A successful connection reloads the list and removes the message tap handler.
        if (successful) {
            refreshList();
            setMessageClickListener(null);
        } else {
            setMessage(R.string.gp, 0);
            setMessageClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Setting the count back to zero gives the user a fresh set of five attempts.
                    retryCount = 0;
                    retryOrFail();
                }
            });
            retryOrFail();
        }
    }

    @Override
    protected String getRootLabel() {
        return null;
    }
}
