/*
 * Receives content shared through ACTION_SEND or ACTION_SEND_MULTIPLE and passes it to the file
 * explorer's save flow. onCreate shows a progress layout and runs SaveToTask. In the background
 * the task turns the intent into SaveItem entries, one for each usable stream URI or one text file
 * for each shared text, and stores them with the intent in the TransferClipboard singleton. Back
 * on the UI thread it either starts the save screen or shows an error toast, and the activity
 * finishes either way.
 */
package com.velvatra.ezfiles.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.NameSize;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.operation.SaveOperation.SaveItem;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SaveTo the file explorer.
 */
public class SaveToESFileActivity extends AppCompatActivity {
    /**
     * Shown in onPreExecute and hidden in onPostExecute.
     */
    View progressView;

    private class SaveToTask extends PriorityAsyncTask<Void, Void, Boolean> {
        Context context;
        Intent intent;
        SaveToTask(Context context, Intent intent) {
            super(PriorityAsyncTask.Priority.HIGHER);
            this.context = context;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread because building entries queries the content resolver and
            // opens a file descriptor for each URI.
            final List<SaveItem> items = buildEntries(intent);
            if (items.size() > 0) {
                // Saved only when at least one entry was built, so an empty share never overwrites
                // the clipboard's save data.
                TransferClipboard.getInstance().setSaveData(intent, items);
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // doInBackground returns only TRUE or FALSE; the null check guards the unboxing that
            // success == false performs.
            if (success != null) {
                if (success == false) {
                    Toast.makeText(context, com.explorer.filemanager.file.explorer.ex.R.string.gu, Toast.LENGTH_LONG).show();
                } else {
                    FileIntents.startSaveFile(context);
                }
            }
            // Finishes after either outcome, so the activity never stays open once the task
            // completes.
            SaveToESFileActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        final Intent intent = getIntent();
        final String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            setContentView(com.explorer.filemanager.file.explorer.ex.R.layout.activity_save_to);
            progressView = findViewById(com.explorer.filemanager.file.explorer.ex.R.id.progress);
            new SaveToTask(this, intent).executeParallel(new Void[0]);

        } else {
            finish();
        }
    }

    /**
     * Gives the base name for shared text: the sanitized subject, or "shared_text" when there is
     * none. A single ACTION_SEND text with no subject is therefore saved as shared_text.txt.
     */
    private String getSubjectName(Intent intent) {
        final CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        String subjectString = "shared_text";
        if (subject != null) {
            subjectString = sanitizeFileName(subject.toString());
        }
        return subjectString;
    }

    /**
     * If PathUtils treats the string as a normalized path with a non-empty last segment, only that
     * segment is sanitized; otherwise the whole string is.
     */
    private String sanitizeFileName(String string) {
        if (PathUtils.isNormalized(string)) {
            String filename = PathUtils.getFileName(string);
            if (! TextUtils.isEmpty(filename)) {
                return PathUtils.sanitizeName(filename);
            }
        }
        return PathUtils.sanitizeName(string);
    }

    /**
     * Streams take precedence over text. If the EXTRA_STREAM key is present, EXTRA_TEXT is ignored
     * even when the stream value is null. Each null URI or text entry is skipped.
     */
    private List<SaveItem> buildEntries(Intent intent) {
        List<SaveItem> output = new ArrayList<SaveItem>();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    addUriToList(output, uri);
                }
            } else {
                final CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    output.add(new SaveItem(text.toString(), getSubjectName(intent) + ".txt"));
                }
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                final ArrayList<Uri> uriExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriExtra != null) {
                    for (Uri uri : uriExtra) {
                        if (uri != null) {
                            addUriToList(output, uri);
                        }
                    }
                }
            } else {
                final ArrayList<CharSequence> textExtra = intent.getCharSequenceArrayListExtra(
                        Intent.EXTRA_TEXT);
                final String baseName = getSubjectName(intent);
                // Text entries are numbered from 1 with at least two digits in the US locale, so
                // the digits stay ASCII on any device. Subject "Notes" gives Notes01.txt,
                // Notes02.txt, and so on, and skipped null entries use no number.
                int count = 1;
                if (textExtra != null) {
                    for (CharSequence text : textExtra) {
                        if (text != null) {
                            String name = baseName +
                                    String.format(Locale.US, "%02d", count) + ".txt";
                            output.add(new SaveItem(text.toString(), name));
                            ++count;
                        }
                    }
                }
            }
        } else {
            // onCreate starts the task only for the two send actions, so this branch should not
            // run.
            AssertUtils.reportUnreachable("INVALID ARGUMENT");
        }

        return output;
    }

    /**
     * Both paths are canonicalized first, so ".." segments and symlinks are compared by where they
     * resolve. Appending the separator keeps a sibling directory such as dataDir + "2" from
     * matching the prefix. A null path or an IOException counts as inside, so that URI is skipped.
     */
    private boolean isInAppDataDir(Uri uri) {
        final String path = uri.getPath();
        if (path == null) {
            return true;
        }
        try {
            final String filePath = new File(path).getCanonicalPath();
            final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void addUriToList(List<SaveItem> list, Uri uri) {
        final String uriScheme = uri.getScheme();
        // Only file and content schemes are accepted; an http URI, for example, is dropped without
        // a report.
        if (! (ContentResolver.SCHEME_FILE.equals(uriScheme) || ContentResolver.SCHEME_CONTENT.equals(uriScheme))) {
            return;
        }
        if (ContentResolver.SCHEME_FILE.equals(uriScheme) && isInAppDataDir(uri)) {
            return;
        }

        try {
            final ContentResolver resolver = getApplicationContext().getContentResolver();
            final String mimeType = resolver.getType(uri);
            final String fileName;
            final long fileSize;
            // For a file URI, the name comes from the path and the size from File.length(), which
            // is 0 for a missing file. For a content URI, both come from queryFileInfo, and the
            // name is sanitized.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                fileName = PathUtils.getFileName(uri.getPath());
                fileSize = new File(uri.getPath()).length();
            } else {
                NameSize loader = FileUtils.queryFileInfo(this, uri);
                fileName = sanitizeFileName(loader.name);
                fileSize = loader.size;
            }
            // The descriptor is not closed here; it is passed on inside the SaveItem.
            final AssetFileDescriptor source = resolver.openAssetFileDescriptor(uri, "r");
            if (source != null) {
                list.add(new SaveItem(uri, source, mimeType, fileName, fileSize));
            } else {
                // When the provider returns no descriptor, the URI is left out and a debug report
                // marked once is sent.
                ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.debug("SaveTo no file uri !!");
                reportBuilder.setData("uri :" + uri);
                reportBuilder.send();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.error("!! AddUri in SaveToActivity !!");
            reportBuilder.setThrowable(e);
            reportBuilder.setData("uri : " + uri.toString());
            reportBuilder.send();
        }
    }
}
