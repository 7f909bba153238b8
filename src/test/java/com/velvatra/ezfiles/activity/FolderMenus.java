package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.dialog.CreateItemDialog;
import com.velvatra.ezfiles.dialog.RenameFileDialog;
import com.velvatra.ezfiles.service.CommandESFileService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The folder screen's menus and the dialogs they open, for the file operation tests. Also does
 * the system's part of the fragment's bindService: the app's CommandESFileService answers it.
 */
final class FolderMenus {

    private FolderMenus() {
    }

    static CommandESFileService bindCommandService() {
        Application app = RuntimeEnvironment.getApplication();
        CommandESFileService service = Robolectric.buildService(CommandESFileService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommandESFileService.class), service.onBind(null));
        return service;
    }

    /**
     * The system's part of main storage being mounted: Robolectric has no state for the storage
     * path (a device says "mounted"), then the app reads it again, as it does after a grant. The
     * path stays the one the app found at its start (a device has one; each test has its own).
     */
    static void mountMainStorage() {
        ShadowEnvironment.setExternalStorageDirectory(new File(StorageVolume2.mainStorage.getPath()).toPath());
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        StorageVolumes.forceRefreshStorage();
    }

    /** A user's tap, a moment after the last one (the app ignores taps closer than 400 ms). */
    static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view + " is shown", view.isShown());
        view.performClick();
        AppLauncher.idle();
    }

    /** Long-presses the rows, a moment after the list is read, and checks the selection holds them. */
    static void select(FolderScreen screen, String... names) throws InterruptedException {
        // the list may still be reloading after the last job
        assertTrue(AppLauncher.waitFor(() -> screen.names().containsAll(java.util.Arrays.asList(names)), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // a reload when the last job ends clears the selection; the rows are pressed again until it holds
        assertTrue(AppLauncher.waitFor(() -> {
            for (String name : names) {
                screen.longPress(name);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return screen.list.isActionModeActive() && screen.shownList().getCheckedItemCount() == names.length;
        }, 10000));
    }

    /** Taps the selection's bottom bar button id, or the item id of its "more" popup. */
    static void bottom(FolderScreen screen, int id) {
        View button = screen.list.getView().findViewById(id);
        if (button != null && button.isShown()) {
            click(button);
            return;
        }
        click(screen.list.getView().findViewById(R.id.bottom_menu_more));
        popupItem(id);
    }

    /** The toolbar's new-folder or new-file item (menuId), then name in its dialog and OK. */
    static void create(FolderScreen screen, int menuId, String name) throws InterruptedException {
        shadowOf(screen.main).clickMenuItem(menuId);
        AppLauncher.idle();
        CreateItemDialog dialog = dialog(screen.main, CreateItemDialog.class);
        type(dialog, R.id.file_name, name);
        ok(dialog);
    }

    /** Selects the item from, taps Rename and renames it to to. */
    static void rename(FolderScreen screen, String from, String to) throws InterruptedException {
        select(screen, from);
        bottom(screen, R.id.bottom_menu_rename);
        RenameFileDialog rename = dialog(screen.main, RenameFileDialog.class);
        type(rename, R.id.file_name, to);
        ok(rename);
    }

    /** Taps the item id of the popup menu shown last. */
    static void popupItem(int id) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("a popup menu is shown", window != null && window.isShowing());
        ListView popup = find(window.getContentView(), ListView.class);
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            Object row = popup.getAdapter().getItem(i); // null: the menu's title row
            if (row instanceof MenuItem && ((MenuItem) row).getItemId() == id) {
                popup.performItemClick(popup.getChildAt(i), i, popup.getAdapter().getItemId(i));
                AppLauncher.idle();
                return;
            }
        }
        throw new AssertionError("the popup has no such item");
    }

    /** Waits for the shown dialog of the given type on the activity. */
    static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        AppLauncher.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        }, 15000);
        assertNotNull(type.getSimpleName() + " is shown", found[0]);
        return type.cast(found[0]);
    }

    static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getDialog().findViewById(id)).setText(text);
    }

    /** Taps a dialog button once it is enabled, as a user must (the folder dialog keeps OK off while it lists a folder). */
    static void button(DialogFragment dialog, int which) {
        View button = ((AlertDialog) dialog.getDialog()).getButton(which);
        try {
            assertTrue(button + " is enabled", AppLauncher.waitFor(button::isEnabled, 10000));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        click(button);
    }

    static void ok(DialogFragment dialog) {
        button(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps row of a dialog's list. */
    static void row(DialogFragment dialog, int row) {
        ListView list = find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        AppLauncher.idle();
    }

    /** Taps the folder named name (or the location equal to it) in a dialog's folder list once it is listed. */
    static void openFolder(DialogFragment dialog, Object name) throws InterruptedException {
        ListView list = find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        int[] at = {-1};
        assertTrue(name + " is listed", AppLauncher.waitFor(() -> {
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (name.equals(item) || item instanceof FileItem && name.equals(((FileItem) item).getName())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], list.getAdapter().getItemId(at[0]));
        AppLauncher.idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
