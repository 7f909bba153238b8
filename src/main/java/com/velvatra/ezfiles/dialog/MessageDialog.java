/*
 * Shows a message with an optional error line and an optional list of file names, all read from
 * the arguments that newInstance writes. The custom layout is attached only when it has something
 * to show, so a plain message stays a standard AlertDialog. On dismissal, the hosting activity is
 * told if it implements DialogInterface.OnDismissListener.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;

import java.util.ArrayList;

public class MessageDialog extends BaseDialogFragment {
    static {
        FileManagerLog.getLogger(MessageDialog.class);
    }

    public static MessageDialog newInstance(int title, String message,
                                            String errorMessage, ArrayList<String> fileNameList) {
        MessageDialog fragment = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("TITLE", title);
        arguments.putString("MESSAGE", message);
        arguments.putString("ERROR_MESSAGE", errorMessage);
        arguments.putStringArrayList("FILENAME_LIST", fileNameList);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // With no arguments, the fragment is set not to show a dialog, and the case is only
        // logged.
        if (getArguments() == null) {
            AssertUtils.debugLog("no bundle?");
            setShowsDialog(false);
        }
    }

    @Override
    public Dialog buildDialog() {
        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The default title resource applies only when the key is missing; an explicit 0 from
        // newInstance means no resource title.
        int titleRes = arguments.getInt("TITLE", R.string.fv);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        // Applied after the resource title, so a title string, when present, replaces it.
        String titleString = arguments.getString("TITLE_STRING");
        if (titleString != null) {
            builder.setTitle(titleString);
        }
        String message = arguments.getString("MESSAGE");
        if (message != null) {
            builder.setMessage(message);
        }

        // Set when the error line or the name list is filled in; it decides whether the inflated
        // view is attached at all.
        boolean containsContent = false;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_message,
                null, false);
        // add error message
        String errorMessage = arguments.getString("ERROR_MESSAGE");
        if (!TextUtils.isEmpty(errorMessage)) {
            TextView errorTextView = (TextView) view.findViewById(R.id.error_message);
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(errorMessage);
            containsContent = true;
        }
        // add filename list.
        ArrayList<String> fileNameList = arguments.getStringArrayList("FILENAME_LIST");
        if (fileNameList != null && fileNameList.size() > 0) {
            View scrollView = view.findViewById(R.id.filenames_scroll);
            scrollView.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.filenames_container);
            // One inflated row per name, in list order; duplicates are shown as they are.
            for (String name : fileNameList) {
                TextView textView = (TextView) inflater.inflate(R.layout.dialog_message_text,
                        null, false);
                textView.setText(name);
                layout.addView(textView);
            }
            // Up to five names size the scroll frame to its content; from six on, the frame is
            // fixed at 100dp and the rest scrolls. For example, 8 names show in a 100dp frame.
            if (fileNameList.size() > 5) {
                // limit the height of the scroll frame
                android.view.ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                params.height = AndroidUtils.dpToPx(getContext(),
                        100);
                scrollView.setLayoutParams(params);
            }
            containsContent = true;
        }

        if (containsContent) {
            builder.setView(view);
        }
        // With a null listener, OK only closes the dialog, which then reaches onDismiss below.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity context = getActivity();
        if (context instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) context).onDismiss(dialog);
        }
    }
}
