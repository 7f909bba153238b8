/*
 * Shows a removable or download storage location as a file list, with the location read lazily
 * from the fragment arguments. When the view is created it asks for access to a valid volume,
 * skipping the SD card once the user has cancelled three or more times. On attach, USB locations
 * register a local broadcast receiver, which detach removes. On a storage status change the
 * receiver reopens the location through the activity if the folder is no longer available, waiting
 * one second for USB mounts. Title visibility depends on the base location type, write access and
 * root access mode.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.BrowserCallback;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class UsbVolumeFragment extends FileListFragment {
    StorageLocation location;
    /**
     * Set only when a USB location registers the receiver, so detach unregisters only what was
     * registered.
     */
    boolean receiverRegistered = false;

    private void refreshIfMounted() {
        if (getFolderInfo().getPath() != null
                && DocumentFileSystem.isValidVolume(getAppContext(), getFolderInfo())) {
            // A cancel count of 3 or more on an SD card returns before any access request is made.
            if (getFileLocation() == StorageLocation.SDCARD && UserSettings.getSdcardCancelCount(getAppContext())>=3){
                return;
            }
            requestAccess(getFolderInfo(), true);

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshIfMounted();
    }

    @Override
    protected String getRootLabel() {
        return getFolderInfo().getDisplayName(getContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // check the first level dir
        if (getFileLocation() == StorageLocation.DOWNLOAD) {
            // A missing download folder item triggers an operator refresh called with true, and a
            // lookup failure is only printed.
            try {
                FileItem fileItem = getOperator().getItem(getFolderInfo().getPath());
                if (!fileItem.exists()) {
                    getOperator().refresh(fileItem, true);
                }
            } catch (FileException e) {
                e.printStackTrace();
            }
        }
        if (getFileLocation() == StorageLocation.USBVOLUME || getFileLocation() == StorageLocation.USBMOUNT) {
            LocalBroadcastHelper.getInstance().registerAction(
                    "local.intent.action.LOCAL_STORAGE_STATUS_CHANGED",
                    storageReceiver);
            receiverRegistered = true;
        }
    }

    BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A USB volume reacts at once, while a USB mount waits 1000 ms on the main looper.
            int delay = getFileLocation() == StorageLocation.USBVOLUME ? 0 : 1000;

            if (delay > 0) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        openUsbStorage();
                    }
                }, delay);
            } else
                openUsbStorage();
        }
    };

    void openUsbStorage() {
        // Acts only while the fragment is added and the folder's location has stopped being
        // available. It ends any action mode, then asks the activity, cast to BrowserCallback, to
        // reopen the location tagged "usb_storage".
        if (isAdded() && !LocalManager.getInstance().isLocationAvailable(
                getFolderInfo())) {
            finishActionMode();
            ((BrowserCallback)getActivity()).openLocation(getFileLocation(), getLocationType(), "usb_storage");
        }
    }

    @Override
    public StorageLocation getFileLocation() {
        if (location == null) {
            location = (StorageLocation) getArguments().getSerializable("location");
        }
        return location;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (receiverRegistered) {
            LocalBroadcastHelper.getInstance().unregister(storageReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public boolean isTitleVisible() {
        if (!super.isTitleVisible()) {
            return false;
        }
        // The current file is assumed to be a FileEntry. With no current file the title is
        // hidden.
        FileEntry currentFile = (FileEntry) getCurrentFile();
        if (currentFile == null)  return false;
        // A current file with no base location sends a critical report with its location key and
        // path, and hides the title.
        if (currentFile.getBaseLocation() == null) {
            ReportBuilder report = Reporter.create();
            report.critical("BASE LOCATION UNIT NULL");
            report.setData("loc:" + currentFile.getLocationKey() + ",path:" + currentFile.getAbsolutePath());
            report.send();
            return false;
        }
        // The title is shown outside system storage, for writable folders, or in root access mode when
        // the cached flag is set.
        return currentFile.getBaseLocation().getType() != StorageLocation.SYSTEM
                || currentFile.canWrite()
                || (AppPrefs.isRootAccessMode(getContext())
                && LocalManager.getInstance().getCachedFlag());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

}
