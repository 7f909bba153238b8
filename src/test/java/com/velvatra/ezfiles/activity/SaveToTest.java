/*
 * Runs the share-into-app flow end to end under Robolectric: the test binds the operations service
 * by hand, writes two sender files into main storage, then shares them, and next a text, through
 * SaveToESFileActivity. shareAndSaveIn resolves each share, waits for that activity to finish and
 * hand on the intent it started, opens the main screen from that intent, walks into the target
 * folder through the shared FolderScreen and taps save. Results are checked by polling the folder
 * on disk, since saving goes on after the tap. A last share holding only a web link must end with
 * a toast and no save screen.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.provider.MyFileProvider;
import com.velvatra.ezfiles.service.CommandESFileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Another app shares into this one; the user picks a folder and it is saved there. */
@RunWith(RobolectricTestRunner.class)
public class SaveToTest {

    @Test
    public void sharedFilesAndTextAreSavedInTheChosenFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the system's part: the operations service the list binds to
        CommandESFileService service = Robolectric.buildService(CommandESFileService.class).create().get();
        // The list binds to this service when it starts; registering the binder first lets that
        // bind connect in Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommandESFileService.class),
                service.onBind(new Intent(app, CommandESFileService.class)));
        File root = new File(StorageVolume2.mainStorage.getPath());
        File sender = new File(root, "Sender files");
        // mkdirs returns false if the folder already exists, so this also asserts a fresh storage
        // root.
        assertTrue(sender.mkdirs());
        File photo = write(new File(sender, "photo.jpg"), "photo bytes");
        File report = write(new File(sender, "report.pdf"), "report bytes");
        // Only screen.folder is known here; its main and list are set by each shareAndSaveIn,
        // because every share opens a new main screen.
        FolderScreen screen = new FolderScreen("Inbox");
        File inbox = screen.folder;

        // SEND_MULTIPLE of a file URI and a content URI
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.fromFile(photo), MyFileProvider.getUriForFile(report)));
        // One file URI and one content URI from the app's provider, so both kinds of stream are
        // saved by one share.
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        shareAndSaveIn(multiple, screen);
        // Both files are checked in one wait; read gives null for a file not yet written, so the
        // equals fails and polling goes on instead of throwing.
        assertTrue(AppLauncher.waitFor(() -> "photo bytes".equals(read(new File(inbox, "photo.jpg")))
                && "report bytes".equals(read(new File(inbox, "report.pdf"))), 10000));

        // SEND of a text: it becomes a .txt named after the subject
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Shopping list").putExtra(Intent.EXTRA_TEXT, "milk, bread");
        shareAndSaveIn(text, screen);
        File saved = new File(inbox, "Shopping list.txt");
        // Existence and contents get separate waits: the second gives the text up to a further 5 s
        // once the file is there.
        assertTrue(AppLauncher.waitFor(saved::exists, 10000));
        assertTrue(AppLauncher.waitFor(() -> "milk, bread".equals(read(saved)), 5000));

        // nothing usable (a web link as the stream): a toast, and no save screen
        Intent nothing = new Intent(Intent.ACTION_SEND).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("https://example.invalid/a.png"));
        Activity saveTo = Robolectric.buildActivity(SaveToESFileActivity.class,
                OpenEntriesTest.resolve(nothing, SaveToESFileActivity.class)).setup().get();
        assertTrue(AppLauncher.waitFor(saveTo::isFinishing, 10000));
        // No started activity means no save screen was opened; the toast's text must be exactly
        // the string gu.
        assertNull(shadowOf(saveTo).getNextStartedActivity());
        assertEquals(app.getString(R.string.gu), ShadowToast.getTextOfLatestToast());
    }

    /** The share reaches SaveToESFileActivity; the save screen it opens starts in main storage. */
    private static void shareAndSaveIn(Intent share, FolderScreen screen) throws Exception {
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        Activity saveTo = Robolectric.buildActivity(SaveToESFileActivity.class,
                OpenEntriesTest.resolve(share, SaveToESFileActivity.class)).setup().get();
        assertTrue(AppLauncher.waitFor(saveTo::isFinishing, 10000));
        // SaveToESFileActivity only forwards: the save screen is the intent it started before
        // finishing.
        Intent next = shadowOf(saveTo).getNextStartedActivity();
        assertNotNull("the save screen opens", next);
        MainESFileActivity main = (MainESFileActivity) new AppLauncher().start(next);
        FileListFragment list = (FileListFragment) main.getCurrentFragment();
        assertEquals(StorageLocation.MAINSTORAGE, list.getFileLocation());

        File folder = screen.folder;
        screen.main = main;
        screen.list = list;
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains(folder.getName()), 10000));
        screen.tap(folder.getName());
        // Inside the folder, the list's title is the folder's absolute path.
        assertTrue(AppLauncher.waitFor(() -> folder.getAbsolutePath().equals(list.getCurrentTitle()), 10000));

        // Lets a second of main-looper time pass, so the save tap comes apart from the folder tap,
        // as a user's would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View save = main.findViewById(R.id.bottom_menu_save);
        assertTrue("the save button is shown", save != null && save.isShown() && save.isEnabled());
        save.performClick();
        AppLauncher.idle();
    }

    private static File write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Any failure, a missing file included, yields null, so waits can poll this before the save
     * lands.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
