package com.velvatra.ezfiles.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.dialog.GuideDocumentTreeDialog;
import com.velvatra.ezfiles.dialog.PlaceholderDialog;
import com.velvatra.ezfiles.filesystem.SafUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.BaseFileFragment;

/**
 * The browser with storage access: the document-tree grant for volumes that can only be written
 * through the storage access framework (SD card, USB, other document volumes), the per-location
 * settings and the storage error.
 */
public abstract class ExplorerActivity extends BrowserCallback {

    static final int REQUEST_DOCUMENT_TREE = 42;
    static final String STATE_TREE_LOCATION = "tree_location";
    static final String STATE_TREE_KEY = "tree_location_key";

    /** The volume a document tree was asked for, until the picker answers. */
    private StorageVolume2 treeLocation;
    private boolean closing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_TREE_LOCATION) != null) {
            treeLocation = StorageVolume2.getOrCreate((StorageLocation) savedInstanceState.getSerializable(STATE_TREE_LOCATION),
                    savedInstanceState.getInt(STATE_TREE_KEY));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (treeLocation != null) {
            outState.putSerializable(STATE_TREE_LOCATION, treeLocation.getType());
            outState.putInt(STATE_TREE_KEY, treeLocation.getIndex());
        }
    }

    /**
     * Asks for access to the volume: the guide explains which folder to pick (errorCause 0 for a
     * first request, 1-3 for the reason an earlier pick failed), or with direct the system picker
     * opens at once.
     */
    @Override
    public void openLocation(int errorCause, StorageVolume2 location, boolean direct, boolean showCancel) {
        if (isClosing()) {
            return;
        }
        if (direct) {
            openDocumentTree(location);
            return;
        }
        GuideDocumentTreeDialog dialog = new GuideDocumentTreeDialog();
        Bundle args = new Bundle();
        args.putInt("ERROR_CAUSE", errorCause);
        args.putBoolean("SHOW_CANCEL", showCancel);
        args.putSerializable("LOCATION", location.getType());
        args.putInt("LOCATION_KEY", location.getIndex());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "document_tree");
    }

    /**
     * Opens the system picker of document trees; the answer comes to onActivityResult.
     */
    public void openDocumentTree(StorageVolume2 location) {
        treeLocation = location;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_DOCUMENT_TREE);
        } catch (ActivityNotFoundException e) {
            treeLocation = null;
            Toast.makeText(this, R.string.gv, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picked tree is kept (a persisted permission is what SafUtils reads back). When the tree
     * is not the root of the volume, the guide comes again with the reason.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_DOCUMENT_TREE) {
            return;
        }
        StorageVolume2 location = treeLocation;
        treeLocation = null;
        if (location == null || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri treeUri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            openLocation(2, location, false, true);
            return;
        }
        if (!SafUtils.isRootAccessible(this, location)) {
            try {
                getContentResolver().releasePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
            }
            openLocation(1, location, false, true);
            return;
        }
        Toast.makeText(this, R.string.access_granted, Toast.LENGTH_SHORT).show();
        BaseFileFragment current = getCurrentFragment();
        if (current != null) {
            current.refreshContent();
        }
    }

    /**
     * The settings of a location (view, sort, hidden files, recycle bin).
     */
    public void openSettings(StorageVolume2 location) {
        if (isClosing()) {
            return;
        }
        PlaceholderDialog dialog = new PlaceholderDialog();
        Bundle args = new Bundle();
        args.putSerializable("location", location.getType());
        args.putInt("locationKey", location.getIndex());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "settings");
    }

    public boolean isClosing() {
        return closing || isFinishing() || isDestroyed();
    }

    public void showStorageError() {
        Toast.makeText(this, R.string.gv, Toast.LENGTH_LONG).show();
    }

    @Override
    public void finish() {
        closing = true;
        super.finish();
    }
}
