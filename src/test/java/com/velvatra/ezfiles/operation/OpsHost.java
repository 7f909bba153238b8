package com.velvatra.ezfiles.operation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.velvatra.ezfiles.activity.FileProgressESFileActivity;
import com.velvatra.ezfiles.fragment.ListCallback;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.service.CommandESFileService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the operation tests: creates CommandESFileService, lets a bind reach
 * it, and opens the app's running-operations screen (which registers with the service and takes
 * the dialogs a task asks for). A command is handed over the way BaseFileFragment.startCommand does.
 */
final class OpsHost implements ListCallback {

    final CommandESFileService service;
    final FileProgressESFileActivity screen;
    /** The results the commands reported through their listener. */
    final List<Command.CommandResult> results = new ArrayList<>();

    OpsHost() {
        service = Robolectric.buildService(CommandESFileService.class).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommandESFileService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CommandESFileService.class), service.onBind(intent));
        screen = Robolectric.buildActivity(FileProgressESFileActivity.class).setup().get();
        idle();
    }

    /**
     * The app's main storage (the emulated external storage of the first test in this class: the
     * app keeps the volume path it found at start-up).
     */
    static File root() {
        return new File(StorageVolume2.mainStorage.getPath());
    }

    /** A folder made for the test in the main storage. */
    static File folder(String name) {
        File dir = new File(root(), name);
        assertTrue(dir.mkdirs());
        return dir;
    }

    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    static FileSession session(File file) {
        return FileSessionFactory.forFile(file);
    }

    static FileItem item(File file) throws Exception {
        return session(file).getItem(file.getAbsolutePath());
    }

    Command.CommandListener listener() {
        return new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String sourceName, String targetName, ArrayList<String> failurePaths) {
                results.add(result);
            }

            @Override
            public void onLaunched() {
            }
        };
    }

    /** BaseFileFragment.startCommand's hand-over of a filled command to the service. */
    CommandTask start(Command command, boolean popup) {
        CommandTask task = command.createTask();
        command.clear();
        service.runCommand(screen, null, task, popup);
        return task;
    }

    /** The list fragment's part for requests that ask first (DeleteRequest): dialogs go on the screen. */
    @Override
    public void startCommand(Command command, boolean popup) {
        start(command, popup);
    }

    @Override
    public boolean showDialog(DialogFragment dialog, String tag, boolean withState) {
        AndroidUtils.showFragmentDialog(screen.getSupportFragmentManager(), dialog, tag, withState);
        return true;
    }

    /** Starts the command and waits until it reports. */
    Command.CommandResult run(Command command, boolean popup) throws InterruptedException {
        int before = results.size();
        start(command, popup);
        return awaitResult(before);
    }

    Command.CommandResult awaitResult(int before) throws InterruptedException {
        assertTrue("the command reports a result", waitFor(() -> results.size() > before, 15000));
        return results.get(results.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }
}
