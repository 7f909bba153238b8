/*
 * Guides the user, through text from resources, toward opening a storage volume's document tree,
 * and on OK asks ExplorerActivity to open it. onCreate reads the error cause, cancel option and
 * location from the arguments and resolves a StorageVolume2. onCreateDialog builds the text from
 * these, choosing strings by error cause, by whether the location counts as an SD card, and by SDK
 * level. If the system Documents UI package is disabled, OK opens its app details screen and
 * leaves the dialog open, and onResume hides the extra step once the package is enabled.
 */
package com.velvatra.ezfiles.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.google.android.material.snackbar.Snackbar;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.ExplorerActivity;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.Locale;

@TargetApi(21)
public class GuideDocumentTreeDialog extends DialogFragment {
    /**
     * 0 shows no error line; 1, 2 and 3 each select a message, with separate strings for SD-card
     * and other locations.
     */
    private int errorCause;
    /**
     * Read from SHOW_CANCEL with a default of true; with no arguments at all it keeps false and no
     * negative button is added.
     */
    private boolean showCancel;
    private StorageVolume2 location;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.r9);
        // True both for an SD-card location and for a null location; it picks the variant of each
        // message shown below.
        final boolean isSdcard = isLocationUnavailable();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_guide_document_tree, null, false);
        // A cause outside 0 to 3 makes the error view visible but leaves the layout's own text in
        // it.
        if (this.errorCause != 0) {
            TextView errorMsgTv = (TextView) view.findViewById(R.id.document_tree_error_msg);
            errorMsgTv.setVisibility(View.VISIBLE);
            if (!isSdcard) {
                if (this.errorCause == 1) {
                    errorMsgTv.setText(R.string.g8);
                } else if (this.errorCause == 2) {
                    errorMsgTv.setText(R.string.ga);
                } else if (this.errorCause == 3) {
                    errorMsgTv.setText(R.string.gd);
                }
            } else if (this.errorCause == 1) {
                errorMsgTv.setText(R.string.g6);
            } else if (this.errorCause == 2) {
                errorMsgTv.setText(R.string.g9);
            } else if (this.errorCause == 3) {
                errorMsgTv.setText(R.string.gb);
            }
        }
        TextView hintDescTv = (TextView) view.findViewById(R.id.hint_desc);
        if (!isSdcard) {
            hintDescTv.setText(R.string.ke);
        } else {
            hintDescTv.setText(R.string.k7);
        }
        TextView hintSteps0Tv = (TextView) view.findViewById(R.id.hint_steps_0);
        hintSteps0Tv.setText(R.string.k8);
        // Step 0 is shown only while the com.android.documentsui package reports itself disabled.
        if (!isDocumentsUiEnabled(getActivity())) {
            hintSteps0Tv.setVisibility(View.VISIBLE);
        }
        TextView hintSteps1Tv = (TextView) view.findViewById(R.id.hint_steps_1);
        TextView hintSteps2Tv = (TextView) view.findViewById(R.id.hint_steps_2);
        TextView hintSteps3Tv = (TextView) view.findViewById(R.id.hint_steps_3);
        View hintIv = view.findViewById(R.id.guide_document_tree_iv_hint);
        String sdCardName;
        // On this branch one step naming the volume replaces the numbered steps and the image;
        // otherwise three fixed steps and the image are shown.
        if (SdkVersions.isSdkAtLeast29()) {
            // The format argument is the volume's display name, or a fallback string when no
            // location was resolved.
            sdCardName = getString(R.string.k6, location != null ? location.getDisplayName(getContext()) : !isSdcard ? getString(R.string.m2) : getString(R.string.lt));
            int indexOfFirstBracket = sdCardName.indexOf("[");
            int indexOfSecondBracket = sdCardName.indexOf("]");
            // The plain text is used when either bracket is missing or the closing one comes
            // first.
            if (indexOfFirstBracket == -1 || indexOfSecondBracket == -1 || indexOfFirstBracket >= indexOfSecondBracket) {
                hintSteps2Tv.setText(sdCardName);
            } else {
                // Show the bracketed part upper-cased and highlighted, with the brackets replaced by spaces
                try {
                    // Each bracket becomes one space, so offsets stay valid; for example in
                    // "Select [abc] now" the brackets at 7 and 11 become spaces, "abc" becomes
                    // "ABC", and the spans cover offsets 7 to 12.
                    StringBuilder sb = new StringBuilder(sdCardName);
                    sb.replace(indexOfFirstBracket, indexOfFirstBracket + 1, " ");
                    sb.replace(indexOfSecondBracket, indexOfSecondBracket + 1, " ");
                    sb.replace(indexOfFirstBracket + 1, indexOfSecondBracket, sb.substring(indexOfFirstBracket + 1, indexOfSecondBracket).toUpperCase(context.getResources().getConfiguration().locale));
                    Spannable span = Spannable.Factory.getInstance().newSpannable(sb);
                    // Background, text colour and, from API 28 where TypefaceSpan accepts a
                    // Typeface, bold all cover the same range including the replaced brackets.
                    span.setSpan(new BackgroundColorSpan(-12417314), indexOfFirstBracket, indexOfSecondBracket + 1, 33);
                    span.setSpan(new ForegroundColorSpan(-1), indexOfFirstBracket, indexOfSecondBracket + 1, 33);
                    if (Build.VERSION.SDK_INT >= 28) {
                        span.setSpan(new TypefaceSpan(Typeface.DEFAULT_BOLD), indexOfFirstBracket, indexOfSecondBracket + 1, 33);
                    }
                    hintSteps2Tv.setText(span);
                } catch (Exception e) {
                    ReportBuilder report = Reporter.create();
                    report.important();
                    report.setName("GUIDE DOCUMENT TREE ERROR");
                    report.setThrowable(e);
                    report.setData("lang:" + Locale.getDefault().getLanguage());
                    report.send();
                    hintSteps2Tv.setText(sdCardName);
                }
            }
            hintIv.setVisibility(View.GONE);
        } else {
            hintSteps1Tv.setText(R.string.k9);
            if (!isSdcard) {
                hintSteps2Tv.setText(R.string.kb);
            } else {
                hintSteps2Tv.setText(R.string.k_);
            }
            hintSteps3Tv.setText(R.string.kc);
            hintIv.setVisibility(View.VISIBLE);
        }
        builder.setView(view);
        if (this.showCancel) {
            // Cancelling while the location counts as an SD card increments a counter kept in
            // UserSettings.
            builder.setNegativeButton(17039360, new ClickOnceListener() {
                @Override
                public void handleClick(DialogInterface dialog, int which) {
                    if (isSdcard) {
                        UserSettings.incrementSdcardCancelCount(GuideDocumentTreeDialog.this.getContext());
                    }
                }
            });
        }
        // A null listener here plus a view click listener set in onShow keeps AlertDialog from
        // dismissing on its own, so the dialog can stay open while Documents UI is disabled.
        builder.setPositiveButton(17039370, null);
        final AlertDialog dialog = builder.create();
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(-1).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (GuideDocumentTreeDialog.this.getActivity() != null) {
                            if (!GuideDocumentTreeDialog.this.isDocumentsUiEnabled(getActivity())) {
                                openDocumentsUi();
                                return;
                            }
                            ((ExplorerActivity) getActivity()).openDocumentTree(location);
                        }
                        // dismissAllowingStateLoss avoids an exception if the fragment's state was
                        // already saved when the click arrives.
                        dismissAllowingStateLoss();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Any failure, such as the package not being installed, counts as enabled, so OK takes the
     * normal path.
     */
    boolean isDocumentsUiEnabled(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo("com.android.documentsui", 0).enabled;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * If no activity handles the app details intent, a long snackbar on the content view shows a
     * message instead.
     */
    void openDocumentsUi() {
        Intent intent = FileIntents.appDetailsIntent("com.android.documentsui");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AndroidUtils.makeSnackbarFromResource(getActivity().findViewById(android.R.id.content), R.string.qb, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        StorageLocation sl;
        int key;
        if (args != null) {
            this.errorCause = getArguments().getInt("ERROR_CAUSE", 0);
            this.showCancel = getArguments().getBoolean("SHOW_CANCEL", true);
            sl = (StorageLocation) getArguments().getSerializable("LOCATION");
            key = getArguments().getInt("LOCATION_KEY");
            // A missing location is reported here, and below it leads to
            // AssertUtils.failUnreachable instead of a volume.
            if (sl == null) {
                ReportBuilder report = Reporter.create();
                report.setName("INVALID DOCUMENT TREE LOCATION");
                report.setData("location:" + sl);
                report.send();
            }
        } else {
            this.errorCause = 0;
            // Without arguments the dialog defaults to the SD-card location with key 0.
            sl = StorageLocation.SDCARD;
            key = 0;
        }
        if (sl != null) {
            this.location = StorageVolume2.getOrCreate(sl, key);
        } else {
            AssertUtils.failUnreachable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume, for example after returning from the app details screen; 0 is
        // View.VISIBLE, so step 0 is hidden once Documents UI is enabled.
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                View hintStep0Tv = getDialog().getWindow().findViewById(R.id.hint_steps_0);
                if (hintStep0Tv.getVisibility() == 0 && isDocumentsUiEnabled(getActivity())) {
                    hintStep0Tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True for no location or for one whose type StorageLocation.isSdCard accepts.
     */
    private boolean isLocationUnavailable() {
        if (this.location == null) {
            return true;
        }
        return StorageLocation.isSdCard(this.location.getType());
    }
}
