package com.velvatra.ezfiles.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.MessageDialog;

import java.util.ArrayList;

/**
 * Shows the result of an operation that failed while no screen of its own was there to show it:
 * the summary, the error message and the names of the failed items, in the same message dialog
 * the file screens use. The activity closes with the dialog.
 */
public class ResultESFileActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    /** The Command.CommandResult of the operation. */
    public static final String EXTRA_RESULT = "result";

    public static final String EXTRA_SUMMARY = "summary";

    public static final String EXTRA_MESSAGE = "message";

    /** ArrayList of the names of the items that failed. */
    public static final String EXTRA_FAILED_LIST = "failed_list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager brings the dialog back itself.
        if (savedInstanceState != null) {
            return;
        }
        String summary = getIntent().getStringExtra(EXTRA_SUMMARY);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        ArrayList<String> failedList = getIntent().getStringArrayListExtra(EXTRA_FAILED_LIST);
        MessageDialog dialog = MessageDialog.newInstance(R.string.fv, summary, message, failedList);
        dialog.show(getSupportFragmentManager(), "result");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
