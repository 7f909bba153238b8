/*
 * Lists a USB storage location and leaves it when the storage goes away. From onAttach to
 * onDetach, a receiver on the local LOCAL_STORAGE_STATUS_CHANGED broadcast checks LocalManager. If
 * the location is no longer available, it ends the action mode and asks the BrowserCallback host
 * to close the location. A failed connection shows a toast and closes the fragment.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.UsbStorageManager;
import com.velvatra.ezfiles.activity.BrowserCallback;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;

public class UsbStorageFragment extends FileListFragment {

    BroadcastReceiver usbReceiver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getRootLabel() {
        return getFolderInfo().getDisplayName(getContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new receiver is created and registered on each attach. onDetach unregisters it and
        // sets it to null, so each attach has exactly one receiver.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!LocalManager.getInstance()
                        .isLocationAvailable(getFolderInfo())) {
                    // the storage is no longer available, so leave this location
                    if (!isAdded()) return;
                    // The host activity must implement BrowserCallback for the cast below.
                    finishActionMode();
                    ((BrowserCallback) getActivity())
                            .closeLocation(getFileLocation(), getLocationType(),
                                            "usb_storage");
                }
            }
        };
        LocalBroadcastHelper.getInstance().
                registerAction("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", usbReceiver);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.USBSTORAGE;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (usbReceiver != null) {
            LocalBroadcastHelper.getInstance().unregister(usbReceiver);
            usbReceiver = null;
        }
    }

    @Override
    protected void updateSingleSelectMenu(FileItem pf) {
        super.updateSingleSelectMenu(pf);
        // Runs after the base update, so the bookmark item stays hidden for a single selection.
        getBottomMenu().setItemVisible(R.id.menu_bookmark, false);
    }

    @Override
    public void onResume() {
        // UsbStorageManager is released before the base resume runs.
        UsbStorageManager.getInstance().release();
        super.onResume();
    }

    @Override
    protected void onConnectionChanged(boolean success, Object result) {
        if (!isAdded()) return;
        if (success) {
            refreshList();
        } else {
            // A String result is shown as the message; any other result gives the generic text
            // with the location's display name.
            if (result instanceof String) {
                Toast.makeText(getActivity(), (String) result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.o7,
                        getFolderInfo().getDisplayName(getActivity())), Toast.LENGTH_LONG).show();
            }
            finishSelf("on_connect_result");
        }
    }
}
