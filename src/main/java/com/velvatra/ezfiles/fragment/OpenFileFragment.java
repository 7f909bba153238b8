/*
 * Opens a file without a view of its own. openFile passes the item's Uri to
 * IntentResolverFragment, which calls back onResolved, onNotResolved or onCancelled. A resolved
 * Intent is launched through a chooser, and a file_open event records the location, extension and
 * outcome. An open requested before attach can be stored with setPendingOpen and runs from
 * onAttach.
 */
package com.velvatra.ezfiles.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.cache2.ActionRecord;
import com.velvatra.ezfiles.dialog.IntentResolverFragment;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.IntentLauncher;
import com.velvatra.ezfiles.filesystem.PathUtils;

/**
 * A headless fragment to resolve and open a file.
 */
public class OpenFileFragment extends Fragment implements IntentResolverFragment.ResolverListener {
    static {
        FileManagerLog.getLogger(OpenFileFragment.class);
    }

    /**
     * When true, the host activity is finished after a resolved launch, a failed resolve or a
     * cancel.
     */
    boolean finishOnExit;

    /**
     * Read from the LOCATION argument in onAttach and sent as the loc field of each file_open
     * event.
     */
    String location;

    FileItem pendingItem;
    String pendingTitle;
    ActionRecord.ActionType pendingFile;
    boolean pendingFlagA;
    boolean pendingFlagB;

    public static OpenFileFragment newInstance(String location) {
        OpenFileFragment fragment = new OpenFileFragment();
        Bundle args = new Bundle();
        args.putString("LOCATION", location);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * status becomes success only if the chooser launch reports true. When type is null, the
     * extension comes from the Intent's data Uri path, or else from the plugin DATA string extra.
     * If neither is present, it is an empty string.
     */
    private void reportFileOpen(Intent chooserInten, int ord, String type) {
        String status = "failure";
        boolean result = IntentLauncher.startFragmentWithChooser(this, chooserInten, ord, false);
        if (result) {
            status = "success";
        }

        if (type == null) {
            if (chooserInten.getData() != null) {
                Uri uri = chooserInten.getData();
                type = PathUtils.getExtensionLowerCase(PathUtils.getFileName(uri.getPath()));
            } else if ("com.velvatra.plugin.action.LAUNCH_FILE_URI".equals(chooserInten.getAction()) &&
                    chooserInten.hasExtra("com.velvatra.plugin.extra.DATA")) {
                String s = chooserInten.getStringExtra("com.velvatra.plugin.extra.DATA");
                if (s != null) {
                    Uri uri = Uri.parse(s);
                    type = PathUtils.getExtensionLowerCase(PathUtils.getFileName(uri.getPath()));
                } else {
                    type = "";
                }
            } else {
                AssertUtils.reportUnreachable("What case is this?");
                type = "";
            }
        }

        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("command", "file_open");
        event.putString("loc", location);
        event.putString("ext", type);
        event.putString("result", status);
        event.send();
    }

    public void setFinishOnExit(boolean finish) {
        finishOnExit = finish;
    }

    @Override
    public void onResolved(int ord, Intent result) {
        // Nothing is launched or recorded when the result is null or no activity is attached.
        if (result != null && getActivity() != null) {
            reportFileOpen(result, ord, null);
            if (finishOnExit) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        location = getArguments().getString("LOCATION");

        // A stored open runs on attach. Clearing pendingItem keeps a later attach from running it
        // again.
        if (pendingItem != null) {
            openFile(pendingFile, pendingItem, pendingTitle,
                    pendingFlagA, pendingFlagB);
            pendingItem = null;
            pendingTitle = null;
        }
    }

    @Override
    public void onNotResolved() {
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), R.string.qb, Toast.LENGTH_LONG).show();
        if (finishOnExit) {
            getActivity().finish();
        }
    }

    @Override
    public void onCancelled() {
        if (getActivity() == null) return;
        if (finishOnExit) {
            getActivity().finish();
        }
    }

    public void openFile(ActionRecord.ActionType type, FileItem pf, String ps,
                                    boolean alt, boolean scrap) {
        // ps is passed as both string arguments of resolve.
        IntentResolverFragment.resolve(this, type, IntentResolverFragment.getUriForFileInfo(pf), ps, ps, alt, scrap);
    }

    //预先参数
    public void setPendingOpen(ActionRecord.ActionType type, FileItem pf, String ps,
                               boolean alt, boolean scrap){
        // These fields are only stored here; nothing opens until onAttach, and a second call
        // before then replaces the first.
        pendingFile = type;
        pendingItem = pf;
        pendingTitle = ps;
        pendingFlagA = alt;
        pendingFlagB = scrap;
    }

}
