/*
 * Checks the ways the system and other apps enter the app. These are viewing a folder or a file,
 * viewing the same folder as a documents-provider address, the music notification's open_ui
 * action, a USB device attached before and after boot settles, a pinned home-screen folder
 * shortcut, and a tap on the low-storage notification. Each case resolves or captures the intent
 * the system would send, starts it through AppLauncher, and checks which activity and fragment
 * come up and what folder or view they show. resolve matches intents against the manifest, so the
 * tests also confirm each entry activity is exported and has a matching filter.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.DesktopFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.fragment.StorageAnalysisFragment;
import com.velvatra.ezfiles.receiver.StorageCheckReceiver;
import com.velvatra.ezfiles.texteditor.TextEditorESFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** Other apps and the system open the app (view, home-screen shortcut, USB); open as: FileListJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class OpenEntriesTest {

    @Test
    public void viewOfAFolderOrAFileAndOpenUiOpenTheMainScreen() throws Exception {
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        // The folder sits under main storage so the viewed path maps onto the app's main storage
        // location.
        File folder = new File(StorageVolume2.mainStorage.getPath(), "Viewed folder");
        assertTrue(folder.mkdirs());
        File notes = new File(folder, "viewed.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("viewed text".getBytes("UTF-8"));
        }

        // another app views a folder: the system finds LaunchESFileActivity by its filter
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(folder), "resource/folder");
        // resolve goes through the package manager, so this also fails if LaunchESFileActivity's
        // filter does not accept resource/folder.
        Activity shown = new AppLauncher().start(resolve(view, LaunchESFileActivity.class));
        MainESFileActivity main = (MainESFileActivity) shown;
        FileListFragment list = (FileListFragment) main.getCurrentFragment();
        // The folder opens asynchronously; once it has, the list title equals the folder's
        // absolute path.
        assertTrue(AppLauncher.waitFor(() -> folder.getAbsolutePath().equals(list.getCurrentTitle()), 10000));

        // the same folder as the system's storage provider names it (a documents folder another app
        // views), as a document address and as a bare tree address
        for (Uri document : new Uri[]{
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Viewed folder"),
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Viewed folder")}) {
            // Both the document form and the tree form of the provider address must map back to
            // the same local folder.
            Intent viewDocument = new Intent(Intent.ACTION_VIEW).setDataAndType(document, DocumentsContract.Document.MIME_TYPE_DIR);
            shown = new AppLauncher().start(resolve(viewDocument, LaunchESFileActivity.class));
            FileListFragment documents = (FileListFragment) ((MainESFileActivity) shown).getCurrentFragment();
            assertTrue(document.toString(), AppLauncher.waitFor(() -> folder.getAbsolutePath().equals(documents.getCurrentTitle()), 10000));
        }

        // a file: its folder opens and the file is opened in the app's editor
        Intent viewFile = new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes))
                .setClass(RuntimeEnvironment.getApplication(), LaunchESFileActivity.class);
        AppLauncher launcher = new AppLauncher();
        // The class is set directly, bypassing resolve, so this step covers only how the launch
        // activity handles a file address.
        Activity editor = launcher.start(viewFile);
        assertTrue("the file is opened in the editor", editor instanceof TextEditorESFileActivity);
        assertEquals(notes.getAbsolutePath(), editor.getIntent().getData().getPath());
        // The main activity is second to last in the launch chain, started just before the editor.
        MainESFileActivity main2 = (MainESFileActivity) launcher.started.get(launcher.started.size() - 2);
        assertEquals(folder.getAbsolutePath(), ((FileListFragment) main2.getCurrentFragment()).getCurrentTitle());

        // the music notification's open_ui (an intent for this package) brings up the main screen
        Intent openUi = new Intent("com.zendanex.flaform.mp3player.open_ui")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // With only an action and a package set, resolution relies on the open_ui action being in
        // the launch activity's filter.
        Activity fromMusic = new AppLauncher().start(resolve(openUi, LaunchESFileActivity.class));
        assertTrue(fromMusic instanceof MainESFileActivity);
        assertTrue(((MainESFileActivity) fromMusic).getCurrentFragment() instanceof DesktopFragment);
    }

    @Test
    public void usbDeviceAttachedOpensTheAppOnceBootHasSettled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        Intent attached = new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        attached.setPackage(context.getPackageName());
        // Setting the package limits resolution to this app's activities.
        Intent resolved = resolve(attached, UsbAttESFileachActivity.class);

        // the activity names the device filter the system matches devices with: USB mass storage
        ActivityInfo info = context.getPackageManager().getActivityInfo(resolved.getComponent(), PackageManager.GET_META_DATA);
        // The meta-data entry named after the action holds the resource id of the device filter
        // XML.
        int filter = info.metaData.getInt("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        assertEquals(R.xml.usb_device_filter, filter);
        XmlResourceParser parser = context.getResources().getXml(filter);
        boolean massStorage = false;
        // Walks every start tag; massStorage becomes true when any usb-device element has class 8,
        // and |= keeps it true once set.
        for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlResourceParser.START_TAG && "usb-device".equals(parser.getName())) {
                massStorage |= "8".equals(parser.getAttributeValue(null, "class"));
            }
        }
        assertTrue(massStorage);

        // right after boot a device plugged in at start-up does not pop the app up
        Activity early = Robolectric.buildActivity(UsbAttESFileachActivity.class, resolved).setup().get();
        assertTrue(early.isFinishing());
        assertNull(shadowOf(early).getNextStartedActivity());

        // later it opens the main screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Activity shown = new AppLauncher().start(resolved);
        assertTrue(shown instanceof MainESFileActivity);
    }

    @Test
    public void folderShortcutMadeFromTheListOpensThatFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the user has "add to home screen" on in the settings
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("show_add_to_home_screen", true).commit();
        // FolderScreen creates the parent folder with one file; Holiday and its image are added
        // before the screen opens so the first listing includes them.
        FolderScreen screen = new FolderScreen("Shortcut parent", "readme.txt");
        File holiday = new File(screen.folder, "Holiday");
        assertTrue(holiday.mkdirs());
        new File(holiday, "sea.jpg").createNewFile();
        screen.open();

        // long press the folder, then the bottom menu's "more" -> add to home screen
        screen.longPress("Holiday");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.list.getView().findViewById(R.id.bottom_menu_more).performClick();
        AppLauncher.idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView popup = FolderMenus.find(window.getContentView(), ListView.class);
        int i = 0;
        // Looks up the menu item by id rather than by position; if the shortcut item were missing,
        // the loop would run past the adapter and throw.
        while (((MenuItem) popup.getAdapter().getItem(i)).getItemId() != R.id.menu_shortcut) {
            i++;
        }
        popup.performItemClick(popup.getChildAt(i), i, popup.getAdapter().getItemId(i));
        AppLauncher.idle();

        // the launcher pinned it; tapping it sends its intent
        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one pinned shortcut shows the request was made once.
        assertEquals(1, pinned.size());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals("com.velvatra.ezfiles.OPEN_SHORTCUT", shortcut.getAction());
        assertEquals(ShortcutESFileActivity.class.getName(), shortcut.getComponent().getClassName());
        // The launcher starts the shortcut from outside the app, so the target activity must be
        // exported.
        assertTrue(context.getPackageManager().getActivityInfo(shortcut.getComponent(), 0).exported);

        Activity shown = new AppLauncher().start(shortcut);
        FileListFragment list = (FileListFragment) ((MainESFileActivity) shown).getCurrentFragment();
        assertTrue(AppLauncher.waitFor(() -> holiday.getAbsolutePath().equals(list.getCurrentTitle()), 10000));
        // Reuses the helper, pointed at the new activity and list, so names() reads the shortcut's
        // listing.
        FolderScreen opened = screen;
        opened.main = (MainESFileActivity) shown;
        opened.list = list;
        assertTrue(AppLauncher.waitFor(() -> opened.names().contains("sea.jpg"), 10000));
    }


    @Test
    public void storageAlertTappedWhileTheAppIsClosedOpensTheStorageAnalysis() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        File movies = new File(StorageVolume2.mainStorage.getPath(), "Movies");
        assertTrue(movies.mkdirs());
        FolderMenus.write(new File(movies, "long film.mp4"), "film");
        // main storage is 99 % full: the check posts the alert
        ShadowStatFs.registerStats(StorageVolume2.mainStorage.getPath(), 100, 1, 1);
        // Runs the receiver's check directly instead of waiting for a broadcast to trigger it.
        StorageCheckReceiver.check(context);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent saved in the notification's PendingIntent is what a tap on the alert would
        // send.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        Activity shown = new AppLauncher().start(tapped);
        BaseFileFragment analysis = ((MainESFileActivity) shown).getCurrentFragment();
        assertTrue(analysis instanceof StorageAnalysisFragment);
        // The analysis must be for main storage, compared through the key StorageAnalysis derives
        // from that location.
        assertEquals(StorageAnalysis.locationToKey(StorageVolume2.mainStorage), analysis.getLocationType());
        TextView video = analysis.getView().findViewById(R.id.size_video);
        // Category sizes are filled in after a scan; empty text means the scan has not finished,
        // and up to 20000 is allowed for it.
        assertTrue(AppLauncher.waitFor(() -> video.getText().length() > 0, 20000));
    }

    /** What the system does with an implicit intent: the app's activity whose filter matches. */
    static Intent resolve(Intent intent, Class<? extends Activity> expected) {
        Context context = RuntimeEnvironment.getApplication();
        // queryIntentActivities matches the intent against manifest filters as the system would.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : found) {
            if (info.activityInfo.name.equals(expected.getName())) {
                // A match on the expected class must be exported, or apps outside this one could
                // not start it.
                assertTrue(info.activityInfo.exported);
                // Copies the intent and pins it to the matched component so the launch does not go
                // through resolution again.
                return new Intent(intent).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        // Thrown when no filter of the expected activity accepts the intent.
        throw new AssertionError(expected.getSimpleName() + " does not take " + intent);
    }
}
