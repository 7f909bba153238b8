/*
 * Grants the app a document tree on removable storage, then browses and writes through that tree.
 * serve puts UsbDrive, a DocumentsProvider over a folder in the app's cache, behind the system's
 * external-storage authority, and Transport forwards resolver calls to it. The first test makes
 * the SD card's mount point unreachable and answers the app's tree request with a subfolder, which
 * is refused, then with the root. It then pastes, creates, renames and deletes on the card. The
 * second test adds a USB volume to the shadow StorageManager, opens it from home and writes
 * through the granted tree. Every disk check reads UsbDrive.folder, where the provider keeps its
 * files.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.dialog.EmptyRecycleBinDialog;
import com.velvatra.ezfiles.dialog.GuideDocumentTreeDialog;
import com.velvatra.ezfiles.filesystem.SafUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.fragment.UsbDocumentViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** SD card access through a granted document tree. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTreeAccessTest {

    @Test
    public void sdCardGuideGrantsTheTreeThatBrowsesAndTakesWrites() throws Exception {
        // Paste and the other file jobs run through the command service, so it is bound before any
        // screen opens.
        FolderMenus.bindCommandService();
        // the card's files are served by the system's provider; its mount point is out of java.io's reach
        // (a link to nowhere: even root can neither list, write nor create it)
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The card's files live in sd-card under the cache, and the provider serves Music/song.txt
        // from there.
        ProviderInfo provider = serve(new File(cache, "sd-card"), "Music/song.txt");
        File mount = new File(StorageVolume2.sdCard.getPath());
        // Whatever sits at the card's mount path is moved aside, so the link below can take its
        // place.
        mount.renameTo(new File(cache, "card-before"));
        mount.getParentFile().mkdirs();
        // The mount path becomes a symbolic link to card inside no-card, and no-card is written as
        // a plain file. The link's target can therefore never exist, and java.io can neither list
        // nor create anything at the card's path.
        Files.createSymbolicLink(mount.toPath(), new File(FolderMenus.write(new File(cache, "no-card"), ""), "card").toPath());
        FolderScreen screen = new FolderScreen("Writable here", "a.txt").open();
        MainESFileActivity main = screen.main;
        // main storage is writable: opening it asks for no tree
        assertNull(main.getSupportFragmentManager().findFragmentByTag("document_tree"));
        FolderMenus.select(screen, "a.txt");
        // Copying a.txt now leaves it ready to paste once the card is reachable.
        FolderMenus.bottom(screen, R.id.bottom_menu_copy);

        // the SD card cannot be written directly: the list asks for its tree (BaseFileFragment.requestSdcardAccess)
        StorageVolume2 card = StorageVolume2.sdCard;
        // Opening the card shows GuideDocumentTreeDialog under the tag document_tree instead of a
        // listing.
        main.openLocation(3, card, false, true);
        AppLauncher.idle();
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("document_tree");
        assertTrue(guide instanceof GuideDocumentTreeDialog);
        // One second of looper time lets the dialog finish showing. Its positive button then
        // starts the system's tree picker, which pickTree answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) guide.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();

        // the system's tree picker: the user chooses a folder of the card, not its root
        String uuid = LocalManager.getInstance().getLocationUuid(card);
        // The tree's document id starts with the card's volume id: its UUID when LocalManager has
        // one, or else the third piece of the mount path split on slashes. For example,
        // /storage/X/y splits into "", storage, X and y, so the id is X.
        String volumeId = !TextUtils.isEmpty(uuid) ? uuid : new File(card.getPath()).getAbsolutePath().split("/")[2];
        // A tree at Music, a folder below the card's root, is the choice the app must refuse.
        pickTree(main, DocumentsContract.buildTreeDocumentUri(provider.authority, volumeId + ":Music"));
        // refused: no access is kept and the guide comes again with the reason
        assertFalse(SafUtils.isRootAccessible(main, card));
        guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("document_tree");
        // The guide comes back with ERROR_CAUSE 1 in its arguments. OK on it starts the picker
        // again, and the next pickTree consumes that request.
        assertEquals(1, guide.getArguments().getInt("ERROR_CAUSE"));
        FolderMenus.ok(guide);

        // then the card's root
        Uri tree = DocumentsContract.buildTreeDocumentUri(provider.authority, volumeId + ":");
        pickTree(main, tree);

        // the grant is kept and read back for the card
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.access_granted), ShadowToast.getTextOfLatestToast());
        // After the root pick, the grant is stored: SafUtils reads back the same tree URI, and the
        // card no longer needs access.
        assertTrue(SafUtils.isRootAccessible(main, card));
        assertEquals(tree.toString(), SafUtils.getRootUriString(main, card));
        assertFalse(com.velvatra.ezfiles.filesystem.DocumentFileSystem.needsSdcardAccess(main, card));

        // the card lists through the tree; a paste, a new folder, a rename and a delete all reach the provider
        main.onItemSelected(card);
        screen.list = (FileListFragment) main.getCurrentFragment();
        assertTrue("the card is listed", AppLauncher.waitFor(() -> screen.names().contains("Music"), 10000));
        pastesAndMakesTrips(main, screen, "a.txt");
        FolderMenus.rename(screen, "a.txt", "b.txt");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("b.txt") && !screen.names().contains("a.txt"), 10000));
        // Files are checked in UsbDrive.folder, because the card's own path cannot be read.
        assertEquals("content of a.txt", FolderMenus.read(new File(UsbDrive.folder, "b.txt")));
        assertFalse(new File(UsbDrive.folder, "a.txt").exists());
        FolderMenus.select(screen, "Music");
        // A long press on delete opens a menu whose permanent-delete item leads to
        // EmptyRecycleBinDialog. Its confirm button is waited for until it is visible before the
        // click.
        screen.list.getView().findViewById(R.id.bottom_menu_delete).performLongClick();
        AppLauncher.idle();
        FolderMenus.popupItem(R.id.bottom_menu_permanently_delete);
        Button ok = ((AlertDialog) FolderMenus.dialog(main, EmptyRecycleBinDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppLauncher.waitFor(() -> ok.getVisibility() == View.VISIBLE, 15000));
        FolderMenus.click(ok);
        // Music still holds song.txt, so this delete has to remove a folder with content.
        assertTrue(AppLauncher.waitFor(() -> !screen.names().contains("Music"), 15000));
        assertFalse(new File(UsbDrive.folder, "Music").exists());
    }

    /** The system's tree picker the app started answers with the tree the user picked. */
    private static void pickTree(MainESFileActivity main, Uri tree) {
        // Consumes the activity's next start for a result, which must be the tree picker.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        // Answers with RESULT_OK and the tree URI carrying read, write and persistable grant
        // flags, then idles so the app handles the result.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        AppLauncher.idle();
    }

    /** Pastes the copied file and makes the folder "Trips": both land in the provider's folder. */
    private static void pastesAndMakesTrips(MainESFileActivity main, FolderScreen screen, String name) throws Exception {
        // The paste button belongs to the activity's view, and it acts only because a file was
        // copied earlier in the test.
        FolderMenus.click(main.findViewById(R.id.bottom_menu_paste));
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains(name), 15000));
        assertEquals("content of " + name, FolderMenus.read(new File(UsbDrive.folder, name)));
        FolderMenus.create(screen, R.id.menu_new_folder, "Trips");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("Trips"), 10000));
        assertTrue(new File(UsbDrive.folder, "Trips").isDirectory());
    }

    /**
     * The system's storage provider as it serves a USB drive: document ids are "1A2B-3C4D:" and the
     * path below the drive, whose files lie in a folder of the test's storage.
     */
    public static class UsbDrive extends DocumentsProvider {
        /**
         * This is the root of the drive's files. serve sets it and every method reads it, so only
         * one drive is served at a time.
         */
        static File folder;

        private static File file(String id) throws FileNotFoundException {
            File file = new File(folder, id.substring(id.indexOf(':') + 1));
            if (!file.exists()) {
                throw new FileNotFoundException("Missing file for " + id);
            }
            return file;
        }

        private static String child(String parent, String name) {
            // A root id ending in a colon takes the name directly, and deeper ids add a slash. So
            // 1A2B-3C4D: plus Photos gives 1A2B-3C4D:Photos, and that plus beach.txt gives
            // 1A2B-3C4D:Photos/beach.txt.
            return parent.endsWith(":") ? parent + name : parent + "/" + name;
        }

        private static void row(MatrixCursor cursor, String id, File file) {
            // Directories get the directory MIME type and all other files text/plain. Every row
            // claims write, create and delete support.
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                    .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // Returns an empty cursor with only the root id column, so no roots are listed.
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
            // The cursor has only the requested columns, and MatrixCursor's row builder skips any
            // column the projection lacks.
            MatrixCursor cursor = new MatrixCursor(projection);
            row(cursor, id, file(id));
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) throws FileNotFoundException {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : file(parent).listFiles()) {
                row(cursor, child(parent, file.getName()), file);
            }
            return cursor;
        }

        /** Like the system's provider, a missing document fails the tree check with its FileNotFoundException. */
        @Override
        public boolean isChildDocument(String parent, String id) {
            try {
                // Existence is checked first. Ancestry is then a plain string prefix, so
                // 1A2B-3C4D:Music counts as inside 1A2B-3C4D:.
                file(id);
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException("Failed to determine if " + id + " is child of " + parent + ": " + e);
            }
            return id.startsWith(parent);
        }

        @Override
        public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
            File file = new File(file(parent), name);
            try {
                // Makes a folder for the directory MIME type and an empty file for any other type.
                // A false result, as for a name already taken, becomes FileNotFoundException.
                if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile())) {
                    throw new FileNotFoundException("cannot create " + name);
                }
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            // The new id is built from the parent's id in the same way queryChildDocuments builds
            // child ids.
            return child(parent, name);
        }

        @Override
        public String renameDocument(String id, String name) throws FileNotFoundException {
            File file = file(id);
            if (!file.renameTo(new File(file.getParentFile(), name))) {
                throw new FileNotFoundException("cannot rename " + id);
            }
            // The parent id is the text before the last slash, or up to and including the colon
            // for a top-level item. For example, renaming 1A2B-3C4D:Photos/beach.txt to b.txt
            // gives 1A2B-3C4D:Photos/b.txt, and renaming 1A2B-3C4D:a.txt gives 1A2B-3C4D:b.txt.
            return child(id.substring(0, Math.max(id.lastIndexOf('/'), id.indexOf(':') + 1)), name);
        }

        @Override
        public void deleteDocument(String id) throws FileNotFoundException {
            // File.delete removes only a file or an empty folder, and a false result becomes
            // FileNotFoundException.
            if (!file(id).delete()) {
                throw new FileNotFoundException("cannot delete " + id);
            }
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // The mode string, such as r or rw, is turned into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * The system's side of the resolver: a query reaches a DocumentsProvider in its Bundle form
     * (Robolectric's resolver calls the older form, which DocumentsProvider refuses).
     */
    public static class Transport extends ContentProvider {
        /**
         * This is the provider every call goes to; serve sets it before Transport is created.
         */
        static DocumentsProvider drive;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The older query form is passed on in the Bundle form with no query arguments.
            return drive.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // call carries the DocumentsContract operations, such as create, rename and delete,
            // which DocumentsProvider dispatches to the matching methods of drive.
            return drive.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return drive.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return drive.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update are not routed; documents change only through call.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** The system's storage provider serving folder, which holds the file at path. */
    private static ProviderInfo serve(File folder, String path) throws Exception {
        // This is static state, so a second serve replaces the folder and the provider the first
        // one set.
        UsbDrive.folder = folder;
        FolderMenus.write(new File(folder, path), "on the drive");
        ProviderInfo provider = new ProviderInfo();
        // This is the authority of the system's external-storage documents provider, and the tree
        // URIs picked in both tests use it.
        provider.authority = "com.android.externalstorage.documents";
        provider.exported = provider.grantUriPermissions = true;
        // Access needs MANAGE_DOCUMENTS, and grantUriPermissions lets the picked tree's flags
        // grant the app access.
        provider.readPermission = provider.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Transport.drive = new UsbDrive();
        // attachInfo gives the provider its authority, which DocumentsProvider uses to match
        // incoming document URIs.
        Transport.drive.attachInfo(RuntimeEnvironment.getApplication(), provider);
        // Registers Transport under the same authority, so resolver calls for these URIs reach
        // drive.
        Robolectric.buildContentProvider(Transport.class).create(provider.authority);
        return provider;
    }

    /**
     * Main storage is mounted and the USB volume is added to StorageManager before the activity
     * starts; the mount broadcast follows right after setup.
     */
    @Test
    @Config(instrumentedPackages = "com.velvatra.ezfiles.storage")
    public void usbDriveIsBrowsedAndWrittenThroughTheGrantedTree() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("UsbTreeCopy", "report.txt");
        ProviderInfo provider = serve(new File(app.getCacheDir(), "usb-drive-1A2B-3C4D"), "Photos/beach.txt");

        FolderMenus.mountMainStorage(); // before the drive is plugged in
        // the system's volumes: main storage and a USB drive whose mount point the app cannot read
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        File primary = android.os.Environment.getExternalStorageDirectory();
        // The volume's UUID, 1A2B-3C4D, is also the prefix of every document id UsbDrive hands
        // out, so the root tree picked later names this volume.
        File mount = new File("/mnt/media_rw/1A2B-3C4D");
        shadowOf(storage).addStorageVolume(new StorageVolume("emulated;0", primary, primary, "Internal shared storage",
                true, false, true, false, false, 0, UserHandle.getUserHandleForUid(0), null, null, "mounted"));
        shadowOf(storage).addStorageVolume(new StorageVolume("public:8,1", mount, mount, "USB drive",
                false, true, false, false, false, 0, UserHandle.getUserHandleForUid(0), null, "1A2B-3C4D", "mounted"));

        // The network is cut and storage permission granted before the activity is built, so setup
        // already runs under both conditions.
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        ActivityController<MainESFileActivity> controller = Robolectric.buildActivity(MainESFileActivity.class,
                new Intent(app, MainESFileActivity.class)).setup();
        MainESFileActivity main = screen.main = controller.get();
        // The mount broadcast for the drive's path tells the running app that the volume appeared.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount)));
        AppLauncher.idle();

        // the user copies a file from main storage, then goes home
        main.onItemSelected(StorageVolume2.mainStorage);
        screen.list = (FileListFragment) main.getCurrentFragment();
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("UsbTreeCopy"), 10000));
        screen.tap("UsbTreeCopy");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("report.txt"), 10000));
        FolderMenus.select(screen, "report.txt");
        FolderMenus.bottom(screen, R.id.bottom_menu_copy);
        // Presses back up to five times, stopping once the current screen is no longer a file
        // list, which the next lines take to be home.
        for (int i = 0; i < 5 && main.getCurrentFragment() instanceof FileListFragment; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.onBackPressed();
            AppLauncher.idle();
        }

        // home lists the drive; opening it asks for its tree
        GridView tiles = main.getCurrentFragment().getView().findViewById(R.id.grid1);
        int usb = -1;
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            // The drive's tile is found by its type, USBDOCUMENT, rather than by position; usb
            // stays -1 when no such tile exists.
            if (((StorageVolume2) tiles.getAdapter().getItem(i)).getType() == StorageLocation.USBDOCUMENT) {
                usb = i;
            }
        }
        assertTrue("home shows the USB drive", usb >= 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The click needs the grid's child view at that position; the second of looper time before
        // it lets pending delayed work run first.
        tiles.performItemClick(tiles.getChildAt(usb), usb, tiles.getAdapter().getItemId(usb));
        DialogFragment guide = FolderMenus.dialog(main, GuideDocumentTreeDialog.class);
        // OK on the guide starts the tree picker, which the next lines check.
        FolderMenus.ok(guide);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());

        // the system's picker covers the screen; the user picks the drive's root
        controller.pause();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(provider.authority, "1A2B-3C4D:"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        controller.resume();
        screen.list = (FileListFragment) main.getCurrentFragment();
        // Once granted, the drive opens in UsbDocumentViewer, a FileListFragment, so the same list
        // helpers work on it.
        assertTrue(screen.list instanceof UsbDocumentViewer);
        assertTrue("the drive is listed", AppLauncher.waitFor(() -> screen.names().contains("Photos"), 10000));

        // paste the copied file and make a folder: both land on the drive through the provider
        pastesAndMakesTrips(main, screen, "report.txt");
        // a folder with a file in it is deleted from the selection's menu
        RemoteServerScreens.deletesFolder(new FolderScreen(main, screen.list, UsbDrive.folder), "Photos");
    }

}
