/*
 * Writes a one-line text file, opens it in TextEditorESFileActivity through the intent
 * IntentLauncher builds for a local entry, waits for the text to show, appends a line and checks
 * that the activity reports itself modified. After controller.recreate, the new instance must
 * still hold the appended text and the modified flag. The menu item with id 1 is then clicked, and
 * once the flag clears, the file on disk must hold both lines and the activity's result must be
 * RESULT_OK.
 */
package com.velvatra.ezfiles.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.IntentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A text file opened in the editor (request 1002 intent), edited, rotated and saved. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorSaveTest {

    /**
     * Polls done at most 200 times, running the main looper's queued work and sleeping 10 ms
     * between checks, so it gives up after about two seconds without failing itself; the asserts
     * that follow report a timeout. The last idle runs whatever the final state change posted.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedTextIsSavedToTheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "first line\n".getBytes(StandardCharsets.UTF_8));

        // The list's intent for a local text file (FileListFragment, request code 1002).
        FileEntry entry = (FileEntry) FileSessionFactory.forFile(file).getItem(file.getAbsolutePath());
        Intent intent = IntentLauncher.createTextEditorIntentForItem(RuntimeEnvironment.getApplication(), entry);
        ActivityController<TextEditorESFileActivity> controller =
                Robolectric.buildActivity(TextEditorESFileActivity.class, intent).setup();
        final TextEditorESFileActivity activity = controller.get();
        final EditText edit = activity.findViewById(android.R.id.edit);

        waitFor(() -> edit.isEnabled());
        assertEquals("first line\n", edit.getText().toString());

        edit.append("second line\n");
        assertTrue(activity.isModified());

        // a rotation keeps the unsaved edit
        controller.recreate();
        // recreate replaces the activity, so the instance and its EditText are looked up again;
        // the earlier references belong to the destroyed one.
        final TextEditorESFileActivity rotated = controller.get();
        final EditText edited = rotated.findViewById(android.R.id.edit);
        waitFor(() -> edited.isEnabled());
        assertEquals("first line\nsecond line\n", edited.getText().toString());
        assertTrue(rotated.isModified());

        assertTrue(shadowOf(rotated).clickMenuItem(1));
        // Saving counts as finished once isModified turns false, and only then is the file read
        // back.
        waitFor(() -> !rotated.isModified());

        assertEquals("first line\nsecond line\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(Activity.RESULT_OK, shadowOf(rotated).getResultCode());
    }
}
