/*
 * Keeps a copy waiting on its conflict dialog, so its progress can be checked in the progress
 * dialog, in the service's foreground notification and on the running operations screen that the
 * notification opens. The test then answers the dialog and sees the list empty. A second test
 * closes that screen before it connects and checks that no service binding is left. A third starts
 * an extract of a broken archive, sends the main screen to the background, and follows the failure
 * to the result screen and its message dialog.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.ExtractOptionDialogFragment;
import com.velvatra.ezfiles.dialog.FileConflictDialogFragment;
import com.velvatra.ezfiles.dialog.FileProgressDialogFragment;
import com.velvatra.ezfiles.dialog.MessageDialog;
import com.velvatra.ezfiles.service.CommandESFileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The progress dialog, the running operations screen, the notification, the result screen of a failure in the background. */
@RunWith(RobolectricTestRunner.class)
public class ProgressAndResultTest {

    @Test
    public void aWaitingCopyShowsItsProgressEverywhere() throws Exception {
        CommandESFileService service = FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("OpsProgress", "a.txt");
        FolderMenus.write(new File(screen.folder, "Backup/a.txt"), "old a");
        screen.open();

        // a copy that waits for the user's conflict choice
        FolderMenus.select(screen, "a.txt");
        FolderMenus.bottom(screen, R.id.bottom_menu_copy);
        // Backup already holds an a.txt, so pasting there raises the conflict that keeps the copy
        // running.
        screen.tap("Backup");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("a.txt"), 10000));
        FolderMenus.click(screen.main.findViewById(R.id.bottom_menu_paste));
        FileConflictDialogFragment conflict = FolderMenus.dialog(screen.main, FileConflictDialogFragment.class);
        // The return value is dropped; the progress dialog only has to be present while the
        // conflict is open.
        FolderMenus.dialog(screen.main, FileProgressDialogFragment.class);

        // the notification shows the operation and opens the running operations screen
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager manager = (NotificationManager) screen.main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The operation's notification is looked up under id 1 in the notification manager.
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        assertEquals(screen.main.getString(R.string.am), shadowOf(notification).getContentTitle().toString());
        // The notification's tap intent is replayed to build the running operations screen
        // directly.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        FileProgressESFileActivity running = Robolectric.buildActivity(FileProgressESFileActivity.class, open).setup().get();
        ListView list = running.findViewById(R.id.file_progress_lv_list);
        // Exactly one entry: the copy that is still waiting on the user's choice.
        assertTrue(AppLauncher.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));

        FolderMenus.click(conflict.getDialog().findViewById(R.id.btn_overwrite));
        // The entry leaves the list once the copy finishes, and the target then holds the source
        // text instead of the old a.txt.
        assertTrue(AppLauncher.waitFor(() -> list.getAdapter().getCount() == 0, 10000));
        assertEquals("content of a.txt", FolderMenus.read(new File(screen.folder, "Backup/a.txt")));
    }

    @Test
    public void theRunningOperationsScreenClosedBeforeItConnectsLetsTheServiceGo() {
        FolderMenus.bindCommandService();
        ActivityController<FileProgressESFileActivity> running = Robolectric.buildActivity(FileProgressESFileActivity.class).create();
        // Destroyed right after create, before the main looper has run any pending work.
        running.destroy();
        AppLauncher.idle();
        // After idle, any connection the screen made must already be unbound.
        assertTrue("no binding is left", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aFailureInTheBackgroundOpensTheResultScreen() throws Exception {
        FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("OpsFailure", "broken.zip").open();

        FolderMenus.select(screen, "broken.zip");
        FolderMenus.bottom(screen, R.id.menu_extract);
        ExtractOptionDialogFragment dialog = FolderMenus.dialog(screen.main, ExtractOptionDialogFragment.class);
        // "extract here", then the user leaves the app at once
        ListView rows = FolderMenus.find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        // Row 0 of the dialog's list is clicked through the adapter's own view, as a tap would do.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Pausing and stopping the main screen means the failure happens while the app is in the
        // background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen.main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen.main);

        Intent[] result = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so a match is kept in the array
        // the first time it appears, and other started activities are skipped.
        assertTrue(AppLauncher.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(ResultESFileActivity.class.getName())) {
                result[0] = next;
            }
            return result[0] != null;
        }, 15000));
        ResultESFileActivity shown = Robolectric.buildActivity(ResultESFileActivity.class, result[0]).setup().get();
        MessageDialog message = FolderMenus.dialog(shown, MessageDialog.class);
        String summary = result[0].getStringExtra(ResultESFileActivity.EXTRA_SUMMARY);
        // The summary must name the failing archive; it also serves as the assertion's message.
        assertTrue(summary, summary.contains("broken.zip"));
        assertNotNull(FolderMenus.find(message.getDialog().getWindow().getDecorView(), TextView.class));
        // Dismissing the message must also finish the result screen.
        message.dismiss();
        AppLauncher.idle();
        assertTrue(shown.isFinishing());
    }
}
