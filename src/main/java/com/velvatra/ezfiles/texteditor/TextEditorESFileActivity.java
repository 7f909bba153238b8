/*
 * Reads a file's bytes on one background thread, drops a leading UTF-8 byte order mark, decodes
 * the rest as UTF-8 and shows it in an editor that stays disabled until the text arrives. Save
 * encodes the current text the same way, puts the mark back when the file had one, and truncates
 * and rewrites the file on the same thread, so a load and a save never overlap. Results come back
 * to the main thread through a Handler, where savedText becomes the baseline isModified compares
 * against. loaded, saving and finishAfterSave gate the Save item and the close-after-save path of
 * the back dialog.
 */
package com.velvatra.ezfiles.texteditor;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.FileManagerLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * The app's text editor: opens the file of the ACTION_VIEW intent's data (file or content uri),
 * lets it be edited in a TextEditorEditText and writes it back with "Save". RESULT_OK is set once
 * the file has been saved, so the list (request code 1002) checks the opened file for changes.
 */
public class TextEditorESFileActivity extends AppCompatActivity {

    private static final Logger logger = FileManagerLog.getLogger(TextEditorESFileActivity.class);
    private static final int MENU_SAVE = 1;
    private static final String STATE_SAVED_TEXT = "savedText";
    /**
     * The three bytes of the UTF-8 byte order mark; load strips them and save writes them back
     * when withBom is set.
     */
    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * One thread runs load and save in submission order, and only that thread touches withBom.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextEditorEditText editText;
    private Uri fileUri;
    /**
     * The text as last read or saved; it survives recreation through STATE_SAVED_TEXT, so the edit
     * state is judged against the file and not against the restored editor text.
     */
    private String savedText;
    private boolean withBom;
    private boolean loaded;
    private boolean saving;
    private boolean finishAfterSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileUri = getIntent().getData();
        if (fileUri == null) {
            finish();
            return;
        }

        editText = new TextEditorEditText(this, null);
        // The fixed id lets the framework save and restore the view's text when the activity is
        // recreated.
        editText.setId(android.R.id.edit);
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHorizontallyScrolling(false);
        // Stays disabled until onLoaded, so nothing typed before the file arrives is overwritten
        // by setText.
        editText.setEnabled(false);
        setContentView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(fileUri.getLastPathSegment());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A restored baseline makes onLoaded keep the editor's restored text instead of replacing
        // it with the file's.
        if (savedInstanceState != null) {
            savedText = savedInstanceState.getString(STATE_SAVED_TEXT);
        }
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only once loaded; otherwise the recreated activity takes its baseline from a
        // fresh read.
        if (loaded) {
            outState.putString(STATE_SAVED_TEXT, savedText);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown still runs the reads and writes already queued but refuses new ones, so their
        // posted callbacks can arrive after this.
        io.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem save = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.editor_save);
        save.setIcon(android.R.drawable.ic_menu_save);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save = menu.findItem(MENU_SAVE);
        if (save != null) {
            // Disabled until the text is loaded and while a write runs, so a second save cannot
            // start.
            save.setEnabled(loaded && !saving);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unchanged or not yet loaded text leaves at once; otherwise the dialog offers save and
        // close, discard, or cancel.
        if (!isModified()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.editor_unsaved_title)
                .setMessage(R.string.editor_unsaved_message)
                .setPositiveButton(R.string.editor_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before save, so onSaved closes the screen once the write succeeds.
                        finishAfterSave = true;
                        save();
                    }
                })
                .setNegativeButton(R.string.editor_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /** Whether the text differs from what the file held when last read or saved. */
    public boolean isModified() {
        // False until loaded and while no baseline exists; e.g. a baseline of "abc" against an
        // editor holding "abcd" gives true.
        return loaded && savedText != null && !savedText.equals(editText.getText().toString());
    }

    private void load() {
        io.execute(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    // readAll closes the stream whatever happens.
                    byte[] data = readAll(openInput());
                    int offset = 0;
                    if (startsWithBom(data)) {
                        // Written here and read later by save, both on the io thread.
                        withBom = true;
                        offset = UTF8_BOM.length;
                    }
                    // The mark is skipped by offset rather than copied out; e.g. a 10-byte file
                    // that starts with it decodes its last 7 bytes.
                    text = new String(data, offset, data.length - offset, charset());
                } catch (IOException | SecurityException e) {
                    // Any read failure leaves text null, which onLoaded turns into a toast and
                    // finish.
                    logger.warning("text editor cannot read " + fileUri + ": " + e);
                }
                final String result = text;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(result);
                    }
                });
            }
        });
    }

    private void onLoaded(String text) {
        // The activity may have been closed while the file was being read.
        if (isFinishing()) {
            return;
        }
        if (text == null) {
            Toast.makeText(this, R.string.editor_load_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A baseline restored from the saved state wins over the fresh read.
        if (savedText == null) {
            savedText = text;
            editText.setText(text);
        }
        editText.setEnabled(true);
        loaded = true;
        invalidateOptionsMenu();
    }

    private void save() {
        // Ignored before the text is loaded and while a write runs; onSaved clears the flag.
        if (!loaded || saving) {
            return;
        }
        saving = true;
        invalidateOptionsMenu();
        // Captured on the main thread, since the EditText must not be read from the io thread.
        final String text = editText.getText().toString();
        io.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    OutputStream out = openOutput();
                    try {
                        // The mark goes back only when the file had one when read, so the file
                        // keeps its original prefix.
                        if (withBom) {
                            out.write(UTF8_BOM);
                        }
                        out.write(text.getBytes(charset()));
                        out.flush();
                    } finally {
                        // Closed even when a write fails; a failure while closing is caught below
                        // as a failed save.
                        out.close();
                    }
                    ok = true;
                } catch (IOException | SecurityException e) {
                    logger.warning("text editor cannot write " + fileUri + ": " + e);
                    ok = false;
                }
                final boolean success = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSaved(text, success);
                    }
                });
            }
        });
    }

    private void onSaved(String text, boolean success) {
        saving = false;
        if (success) {
            // The written text becomes the new baseline, so isModified turns false until the next
            // edit.
            savedText = text;
            // Stays set even if a later save fails, since nothing resets it.
            setResult(RESULT_OK);
            Toast.makeText(this, R.string.editor_saved, Toast.LENGTH_SHORT).show();
            if (finishAfterSave) {
                finish();
                return;
            }
        } else {
            // Cleared so that a later manual save, after a failed save and close, does not close
            // the screen.
            finishAfterSave = false;
            Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_LONG).show();
        }
        invalidateOptionsMenu();
    }

    private Charset charset() {
        return StandardCharsets.UTF_8;
    }

    private InputStream openInput() throws IOException {
        // A uri with the "file" scheme or no scheme is opened as a plain path; any other scheme
        // goes through the ContentResolver.
        if ("file".equals(fileUri.getScheme()) || fileUri.getScheme() == null) {
            return new FileInputStream(new File(fileUri.getPath()));
        }
        InputStream in = getContentResolver().openInputStream(fileUri);
        // A null stream from the resolver becomes FileNotFoundException, so load handles it like
        // any other read failure.
        if (in == null) {
            throw new FileNotFoundException(fileUri.toString());
        }
        return in;
    }

    private OutputStream openOutput() throws IOException {
        if ("file".equals(fileUri.getScheme()) || fileUri.getScheme() == null) {
            // append false truncates the file, as "wt" does for the resolver below.
            return new FileOutputStream(new File(fileUri.getPath()), false);
        }
        // "wt" truncates what was there, so a shorter text leaves no tail of the old one.
        OutputStream out = getContentResolver().openOutputStream(fileUri, "wt");
        if (out == null) {
            throw new FileNotFoundException(fileUri.toString());
        }
        return out;
    }

    private static boolean startsWithBom(byte[] data) {
        return data.length >= 3 && data[0] == UTF8_BOM[0] && data[1] == UTF8_BOM[1] && data[2] == UTF8_BOM[2];
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            // Reads in chunks of at most 16 KiB until read reports the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
