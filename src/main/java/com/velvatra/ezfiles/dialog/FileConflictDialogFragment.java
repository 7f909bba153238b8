/*
 * Shows a prompt for a conflict or error hit during a file operation and reports the user's choice
 * back through ConflictListener. readArguments (called from the base onCreate on fresh creation
 * only) loads the case and file details and builds the HTML message; buildDialog then inflates the
 * layout and shows or hides controls by errCode. Only errCode 1 can offer overwrite, rename and
 * apply-to-all, while skip and cancel appear for every code. Each button passes its ConflictAction
 * and the current apply-to-all state to the listener, then dismisses. setDismissPending defers a
 * dismissal to the next onResume.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.operation.CommandTask.ConflictAction;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.listener.ViewClickListener;

import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

public class FileConflictDialogFragment extends BaseDialogFragment {

    /**
     * Set through setListener; every button handler calls it without a null check, so it must be
     * set before the user can press anything.
     */
    private ConflictListener listener;

    private boolean isDirectory;
    private boolean applyToAll;
    private boolean directoryRename;
    private boolean useMergeForFolder;
    private boolean noOverwrite;

    private String fileName;
    private CharSequence messageText;
    /**
     * Tracks the apply-to-all checkbox while it is shown; when the checkbox is hidden it stays
     * false, so every action then reports false.
     */
    private boolean applyAllChecked = false;

    /**
     * Read in readArguments and used there to pick the message, then again in buildDialog to pick
     * the buttons; values 1 to 4 are handled and any other value reaches the default branch.
     */
    private int errCode;

    /**
     * The sizes and dates fall back to -1 when the argument is missing: a -1 size drops the size
     * line in buildInfoText, and a -1 date for either file hides the whole comparison panel.
     */
    private long newFileSize;
    private long oldFileSize;
    private long newFileDate;
    private long oldFileDate;
    /**
     * Set from outside the fragment; the next onResume clears it and dismisses the dialog once.
     */
    private boolean dismissPending;

    /**
     * Builds a bold label followed by line breaks and parses it as HTML; the size line appears
     * only when size is not -1, so a file with size 2048 gives four lines (label, size, date,
     * time) and one with size -1 gives three.
     */
    private CharSequence buildInfoText(final String label, long date, long size) {
        Context context = getContext();
        String formattedDate = AndroidUtils.formatDateTimeShort(context, date);
        String formattedTime = AndroidUtils.formatTime(context, date);
        if (size != -1) return Html.fromHtml("<b>" + label + "</b>"
                + "<br>" + FileUtils.formatSize(context, size)
                + "<br>" + formattedDate
                + "<br>" + formattedTime);
        else return Html.fromHtml("<b>" + label + "</b>"
                + "<br>" + formattedDate
                + "<br>" + formattedTime);
    }

    @Override
    public void readArguments() {
        // Runs before buildDialog, so every field that buildDialog reads is already filled here.
        super.readArguments();
        String progressType = getArguments().getString("progressTypeString");
        fileName = getArguments().getString("fileName");
        isDirectory = getArguments().getBoolean("isDirectory", false);
        errCode = getArguments().getInt("errCode");
        applyToAll = getArguments().getBoolean("applyToAll", false);
        useMergeForFolder = getArguments().getBoolean("useMergeForFolder", false);
        directoryRename = getArguments().getBoolean("directoryRename", false);
        noOverwrite = getArguments().getBoolean("no_overwrite", false);

        newFileSize = getArguments().getLong("new_file_size", -1);
        newFileDate = getArguments().getLong("new_file_date", -1);
        oldFileSize = getArguments().getLong("old_file_size", -1);
        oldFileDate = getArguments().getLong("old_file_date", -1);
        switch (errCode) {
            case 1: // file conflict
                // For folders with merging enabled, the message resource depends on
                // UserSettings.isNonEnglishLocale(): when it returns true the same resource as the
                // non-merge case is used.
                if (useMergeForFolder && isDirectory) {
                    if (UserSettings.isNonEnglishLocale()) messageText =
                            Html.fromHtml(String.format(getString(R.string.os), "<b>" + fileName + "</b>"));
                    else messageText = Html.fromHtml(String.format(getString(R.string.oo), "<b>" + fileName + "</b>"));
                } else
                    messageText = Html.fromHtml(String.format(getString(R.string.os), "<b>" + fileName + "</b>"));
                break;
            case 2: // file read-only
                // Directories and files get different reason strings, followed by a blank line and
                // the name in bold.
                String reason = isDirectory ? getString(R.string.p1) : getString(R.string.p2);
                messageText = Html.fromHtml(reason + "<br><br>"
                        + "<b>" + fileName + "</b>");
                break;
            case 3: // not enough storage
                messageText = Html.fromHtml(getString(R.string.p3)
                        + "<br><br><b>" + fileName + "</b>");
                break;
            case 4: // illegal file name
                messageText = Html.fromHtml(getString(R.string.on)
                        + "<br><br><b>" + fileName + "</b>");
                break;
            default:
                Preconditions.checkState("Not reachable", false);
        }
    }

    @Override
    public Dialog buildDialog() {
        // Together with setCanceledOnTouchOutside(false) below, this leaves the buttons as the
        // only way to close the prompt.
        setCancelable(false);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        new AtomicBoolean(false);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_conflict, null, false);
        dialog.setView(view);

        // The side-by-side comparison needs a file conflict with both dates known; a missing size
        // on either side still only drops that side's size line.
        if (errCode == 1 && !isDirectory && newFileDate != -1 && oldFileDate != -1) {
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);

            TextView newInfo = view.findViewById(R.id.info_new);
            TextView oldInfo = view.findViewById(R.id.info_old);
            newInfo.setText(buildInfoText(getString(R.string.tu), newFileDate, newFileSize));
            oldInfo.setText(buildInfoText(getString(R.string.u8), oldFileDate, oldFileSize));
        } else {
            view.findViewById(R.id.info_container).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.message)).setText(messageText);
        // Skip and Cancel are wired for every errCode; each reports to the listener first and
        // dismisses afterwards.
        view.findViewById(R.id.btn_skip).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                listener.onAction(ConflictAction.SKIP, applyAllChecked);
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                listener.onAction(ConflictAction.CANCEL, applyAllChecked);
                dismissAllowingStateLoss();
            }
        });
        // Overwrite, rename and apply-to-all make sense only for a name conflict, so other codes
        // hide all three in the else branch.
        if (errCode == 1) {
            // When noOverwrite is set the overwrite button is hidden and no handler is attached.
            if (!noOverwrite) {
                Button overwriteBtn = (Button) view.findViewById(R.id.btn_overwrite);
                // A folder with merging enabled gets a different button label from the plain
                // overwrite case; both still send OVERWRITE.
                if (useMergeForFolder && isDirectory) overwriteBtn.setText(R.string.dz);
                else overwriteBtn.setText(R.string.e0);
                overwriteBtn.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        listener.onAction(ConflictAction.OVERWRITE, applyAllChecked);
                        dismissAllowingStateLoss();
                    }
                });
            } else view.findViewById(R.id.btn_overwrite).setVisibility(View.GONE);

            // Files always get a working rename button; folders get one only when directoryRename
            // was passed as true.
            if (isDirectory && !directoryRename) view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            else view.findViewById(R.id.btn_rename).setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    listener.onAction(ConflictAction.RENAME, applyAllChecked);
                    dismissAllowingStateLoss();
                }
            });

            if (applyToAll) {
                CheckBox applyToAllCheckbox = view.findViewById(R.id.overwrite_file_dialog_cb_apply_to_all);
                TextView applyToAllLabel = view.findViewById(R.id.label_apply_to_all);
                // The label has three cases: merge with a folder, merge with a file, and no merge
                // (folder or file alike).
                if (useMergeForFolder) {
                    if (isDirectory) applyToAllLabel.setText(R.string.du);
                    else applyToAllLabel.setText(R.string.dt);
                } else applyToAllLabel.setText(R.string.ds);
                applyToAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isSelected) {
                        // Only the field changes here; each button reads it at click time, so the
                        // last toggle before the click wins.
                        applyAllChecked = isSelected;
                    }
                });
            } else view.findViewById(R.id.apply_all_container).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.btn_overwrite).setVisibility(View.GONE);
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.apply_all_container).setVisibility(View.GONE);
        }
        AlertDialog instance = dialog.create();
        instance.setCanceledOnTouchOutside(false);
        return instance;
    }


    /**
     * Lets the caller ask for a dismissal that is carried out in onResume instead of immediately.
     */
    public void setDismissPending(boolean dismissPending) {
        this.dismissPending = dismissPending;
    }

    public void setListener(ConflictListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dismissPending) {
            // Cleared before dismiss() so the pending dismissal runs only once.
            dismissPending = false;
            dismiss();
        }
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        // getDialog() can be null, for example when BaseDialogFragment turned off showsDialog
        // while being recreated from saved state.
        if (alertDialog != null) {
            Button positiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveBtn.requestFocus();
        }
    }

    /**
     * Handles user actions during conflicts.
     */
    public interface ConflictListener {

        /**
         * Defines how to handle a user action on file conflict.
         *
         * @param button The user action.
         * @param applyToAll The user will not be prompted again.
         */
        void onAction(ConflictAction button, boolean applyToAll);
    }
}
