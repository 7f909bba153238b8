/*
 * Robolectric tests drive a folder screen built on a temporary folder through its jobs: tapping
 * files, the open-with and open-as resolvers, the view-settings sheet, and the selection's action
 * bar and bottom menu. Each test then checks which activity was started, what the resolver lists
 * or checks, which defaults were stored, and the list's order or checked count. The helpers find
 * dialogs by fragment tag ("resolver", "settings") and locate rows and menu items by walking views
 * and adapters. They replay started activities through Robolectric so that results flow back to
 * the main activity. The media files are written by hand: png compresses a blank bitmap, and mp4
 * assembles ISO boxes with box, ints and concat, then patches the chunk offset once the sizes are
 * known.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.cache2.ActionRecord;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.util.MimeTypes;
import com.velvatra.ezfiles.cache2.IntentResolver;
import com.velvatra.ezfiles.dialog.FileTypeChooserFragment;
import com.velvatra.ezfiles.dialog.IntentResolverFragment;
import com.velvatra.ezfiles.dialog.OptionSheetFragment;
import com.velvatra.ezfiles.fragment.FileViewSettingsFragment;
import com.velvatra.ezfiles.texteditor.TextEditorESFileActivity;
import com.velvatra.ezfiles.user.ResolverPrefs;
import com.velvatra.ezfiles.viewer.ImageViewerESFileActivity;
import com.velvatra.ezfiles.viewer.VideoPlayerESFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of a folder's list: open a file, the folder's view settings, selecting items. */
@RunWith(RobolectricTestRunner.class)
public class FileListJobsTest {

    @Test
    public void openFilesByTypeAndWithAnotherApp() throws Exception {
        // Two outside viewers are registered with the shadow package manager before the screen
        // opens: one for PDF and one for plain text.
        ComponentName reader = systemApp("com.example.reader", ".ReaderActivity", "application/pdf");
        ComponentName notes = systemApp("com.example.notes", ".NotesActivity", "text/plain");
        // The FolderScreen holds the main activity, the list fragment and the folder on disk, and
        // open() returns it so it can be chained.
        FolderScreen screen = new FolderScreen("Papers", "notes.txt", "report.pdf").open();

        // a text file opens in the app's own editor
        screen.tap("notes.txt");
        // The tap must start an explicit component, so getComponent() is non-null here.
        Intent started = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(TextEditorESFileActivity.class.getName(), started.getComponent().getClassName());

        // a type the app has no viewer for goes to the system's apps for it
        screen.tap("report.pdf");
        // The app has no viewer of its own for PDF, so the resolver appears, and the test requires
        // the registered reader to be one of its rows.
        assertTrue(resolverLists(screen, reader));

        // "open with" on a selected text file offers the other apps too
        resolver(screen).dismissAllowingStateLoss();
        AppLauncher.idle();
        screen.longPress("notes.txt");
        clickMoreItem(screen, R.id.menu_open_with);
        // With exactly one text file selected, "open with" lists outside apps; the notes app is
        // registered for text/plain, so it must be among the rows.
        assertTrue(resolverLists(screen, notes));
    }

    @Test
    public void openAsATypeOpensTheFileInTheAppsViewerForIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the user has "open as" on in the settings
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("show_open_as", true).commit();
        FolderScreen screen = new FolderScreen("Typed", "story.dat");
        // A real image is placed in the folder, so the later check can show that the viewer opened
        // story.dat and not this file.
        png(new File(screen.folder, "photo.png"));
        screen.open();
        File story = new File(screen.folder, "story.dat");

        // other apps' "open with" lists (default category only) do not offer the app's open-as entry
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(story), "text/plain");
        // MATCH_DEFAULT_ONLY keeps only the activities whose filters carry CATEGORY_DEFAULT; that
        // is the set another app's chooser would see.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY)) {
            assertNotEquals(OpenAsESFileActivity.class.getName(), info.activityInfo.name);
        }

        // folder menu -> more -> open as -> text -> the app itself: text opens the app's editor
        openAsInTheApp(screen, "story.dat", 0);
        Intent started = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(TextEditorESFileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(story.getAbsolutePath(), started.getData().getPath());
        // The editor's start is answered with RESULT_CANCELED before the second round begins.
        shadowOf(screen.main).receiveResult(started, Activity.RESULT_CANCELED, null);

        // open as -> image: the viewer shows the chosen file, not the folder's real image
        openAsInTheApp(screen, "story.dat", 1);
        // The viewer's title is the file's name, so "story.dat" proves the chosen file was shown
        // even though photo.png is the folder's real image.
        assertEquals("story.dat", startNext(screen.main, ImageViewerESFileActivity.class).getSupportActionBar().getTitle());
    }

    /**
     * More -> open as -> the type at typeRow -> the app's own row in the resolver; the system runs
     * the app's open-as entry, and its answer asks for the type again (typeRow once more), now for
     * the app to open the file itself, which starts its viewer or editor.
     */
    private static void openAsInTheApp(FolderScreen screen, String name, int typeRow) throws Exception {
        Context context = screen.main;
        // A long press selects the file, which gives the bottom menu its "more" popup with the
        // open-as item.
        screen.longPress(name);
        clickMoreItem(screen, R.id.menu_open_as);
        FolderMenus.row(FolderMenus.dialog(screen.main, FileTypeChooserFragment.class), typeRow);
        IntentResolverFragment resolver = FolderMenus.dialog(screen.main, IntentResolverFragment.class);
        // The resolver's row for the app's own OpenAsESFileActivity is located by its component,
        // then tapped to check it.
        FolderMenus.row(resolver, rowOf(resolver, new ComponentName(context, OpenAsESFileActivity.class)));
        // The negative button is the resolver's "just once" choice, as the resolver test shows.
        FolderMenus.button(resolver, AlertDialog.BUTTON_NEGATIVE);

        // The open-as entry is started for a result, so the request is taken from the list of
        // activities started for result, not from the plain started list.
        ShadowActivity.IntentForResult request = shadowOf(screen.main).getNextStartedActivityForResult();
        assertEquals(OpenAsESFileActivity.class.getName(), request.intent.getComponent().getClassName());
        // The open-as activity is run through its lifecycle on the very intent that was sent, and
        // its result code and data are fed back to the main activity as the system would do.
        Activity openAs = Robolectric.buildActivity(OpenAsESFileActivity.class, request.intent).setup().get();
        shadowOf(screen.main).receiveResult(request.intent, shadowOf(openAs).getResultCode(), shadowOf(openAs).getResultIntent());
        AppLauncher.idle();

        // The answer brings the type chooser back, and the same row is picked again so the app
        // opens the file itself.
        FolderMenus.row(FolderMenus.dialog(screen.main, FileTypeChooserFragment.class), typeRow);
    }

    @Test
    public void theResolversTappedRowOpensTheFileJustOnceOrAlways() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName notes = systemApp("com.example.notes", ".NotesActivity", "text/plain");
        FolderScreen screen = new FolderScreen("Chosen", "memo.txt").open();

        // open with -> a tap on the other app's row checks it; "just once" opens the file there
        screen.longPress("memo.txt");
        clickMoreItem(screen, R.id.menu_open_with);
        IntentResolverFragment resolver = FolderMenus.dialog(screen.main, IntentResolverFragment.class);
        // rowOf returns -1 when the app is missing; the row click and the checked-position compare
        // would then fail.
        int row = rowOf(resolver, notes);
        FolderMenus.row(resolver, row);
        // A tap only checks the row; nothing starts until one of the dialog's buttons is pressed.
        assertEquals(row, FolderMenus.find(resolver.getDialog().getWindow().getDecorView(), ListView.class).getCheckedItemPosition());
        FolderMenus.button(resolver, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(notes, shadowOf(screen.main).getNextStartedActivity().getComponent());
        assertTrue(resolver.getDialog() == null || !resolver.getDialog().isShowing());
        // "Just once" must leave the stored defaults map empty.
        assertTrue(ResolverPrefs.getAllDefaults(context).isEmpty());

        // again: the app used last is the checked row; "always" opens the file with it and stores
        // the default the Default apps screen lists
        screen.longPress("memo.txt");
        clickMoreItem(screen, R.id.menu_open_with);
        resolver = FolderMenus.dialog(screen.main, IntentResolverFragment.class);
        // The second time, the row checked in advance is the app used last, so "always" can be
        // pressed without tapping a row.
        assertEquals(rowOf(resolver, notes), FolderMenus.find(resolver.getDialog().getWindow().getDecorView(), ListView.class).getCheckedItemPosition());
        FolderMenus.button(resolver, AlertDialog.BUTTON_POSITIVE);
        assertEquals(notes, shadowOf(screen.main).getNextStartedActivity().getComponent());
        assertTrue(resolver.getDialog() == null || !resolver.getDialog().isShowing());
        boolean stored = false;
        // Defaults are grouped in lists under keys; every record is scanned, and stored turns true
        // if any record names the notes app.
        for (List<ActionRecord> records : ResolverPrefs.getAllDefaults(context).values()) {
            for (ActionRecord record : records) {
                stored |= notes.equals(record.component);
            }
        }
        assertTrue("the default is stored", stored);
    }

    @Test
    public void aTappedVideoPlaysInTheAppsPlayerAndAnImageOpensInTheViewer() throws Exception {
        FolderScreen screen = new FolderScreen("Clips", "clip.srt", "photo.png");
        // Two videos are written; the subtitle file shares clip.mp4's base name, and the player is
        // checked for its track.
        mp4(new File(screen.folder, "clip.mp4"));
        mp4(new File(screen.folder, "other.mp4"));
        try (FileOutputStream out = new FileOutputStream(new File(screen.folder, "clip.srt"))) {
            // One SubRip cue from 0.5 s to 1.5 s.
            out.write("1\n00:00:00,500 --> 00:00:01,500\nHello\n".getBytes("UTF-8"));
        }
        png(new File(screen.folder, "photo.png"));
        screen.open();

        // internal image viewer on (the default): the viewer opens on the video's page, whose play
        // button starts the app's player
        screen.tap("clip.mp4");
        ImageViewerESFileActivity viewer = startNext(screen.main, ImageViewerESFileActivity.class);
        assertEquals("clip.mp4", viewer.getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // ViewPager lays its pages side by side and scrolls to the current one, so the page whose
        // left edge equals scrollX is the one on screen. Only that page's button1 is clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).findViewById(android.R.id.button1).performClick();
            }
        }
        // The player must have been started from the viewer activity, not the main one, so
        // startNext reads the viewer's started intents.
        assertPlaysWithSubtitle(startNext(viewer, VideoPlayerESFileActivity.class), new File(screen.folder, "clip.mp4"));

        // an image still opens the viewer on that image
        screen.tap("photo.png");
        viewer = startNext(screen.main, ImageViewerESFileActivity.class);
        assertEquals("photo.png", viewer.getSupportActionBar().getTitle());

        // internal image viewer off: the video goes straight to the app's player
        PreferenceManager.getDefaultSharedPreferences(screen.main).edit().putBoolean("use_internal_image_viewer", false).commit();
        screen.tap("clip.mp4");
        assertPlaysWithSubtitle(startNext(screen.main, VideoPlayerESFileActivity.class), new File(screen.folder, "clip.mp4"));
    }

    @Test
    public void viewSettingsChangeTheSortOfTheList() throws Exception {
        FolderScreen screen = new FolderScreen("Sorted", "apple.txt", "berry.txt", "cherry.txt").open();
        // With the settings as they start, the names come in ascending order.
        assertEquals(Arrays.asList("apple.txt", "berry.txt", "cherry.txt"), screen.names());

        shadowOf(screen.main).clickMenuItem(R.id.menu_view_settings);
        AppLauncher.idle();
        // The view-settings sheet is a fragment tagged "settings", and the settings page is a
        // child fragment inside it, so the sheet's child manager is searched.
        OptionSheetFragment sheet = (OptionSheetFragment) screen.main.getSupportFragmentManager().findFragmentByTag("settings");
        assertNotNull(sheet);
        FileViewSettingsFragment settings = null;
        for (Fragment child : sheet.getChildFragmentManager().getFragments()) {
            if (child instanceof FileViewSettingsFragment) {
                settings = (FileViewSettingsFragment) child;
            }
        }
        assertNotNull(settings);
        // the user picks "name, descending" in the sort list
        ListPreference sort = null;
        // Only the screen's direct groups are searched one level deep, and the last ListPreference
        // found is taken as the sort list.
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            androidx.preference.Preference group = settings.getPreferenceScreen().getPreference(i);
            for (int j = 0; group instanceof androidx.preference.PreferenceGroup && j < ((androidx.preference.PreferenceGroup) group).getPreferenceCount(); j++) {
                if (((androidx.preference.PreferenceGroup) group).getPreference(j) instanceof ListPreference) {
                    sort = (ListPreference) ((androidx.preference.PreferenceGroup) group).getPreference(j);
                }
            }
        }
        // The sort choice is mirrored as the preference widget applies it: the change listener
        // runs first and may refuse, and only an accepted value is set.
        if (sort.callChangeListener("NameDown")) {
            sort.setValue("NameDown");
        }
        // The list is polled for up to 10000 ms until it reads cherry, berry, apple, since the
        // re-sort may finish after setValue returns.
        assertTrue(AppLauncher.waitFor(() -> screen.names().equals(Arrays.asList("cherry.txt", "berry.txt", "apple.txt")), 10000));
    }

    @Test
    public void selectOneAllAndARange() throws Exception {
        FolderScreen screen = new FolderScreen("Pick", "a.txt", "b.txt", "c.txt", "d.txt").open();
        View bottomMenu = screen.list.getView().findViewById(R.id.bottom_menu_layout);

        // A long press starts the action mode and shows the bottom menu with its first checked
        // row.
        screen.longPress("a.txt");
        assertTrue(screen.list.isActionModeActive());
        assertEquals(View.VISIBLE, bottomMenu.getVisibility());
        assertTrue(moreItems(screen).contains(R.id.menu_open_with)); // one file: open with is offered

        screen.longPress("c.txt");
        assertFalse(moreItems(screen).contains(R.id.menu_open_with)); // two files: not any more

        // a range: everything between the two checked rows
        clickActionItem(screen, R.id.menu_select_range);
        assertEquals(3, screen.shownList().getCheckedItemCount());

        clickActionItem(screen, R.id.menu_select_all);
        assertEquals(4, screen.shownList().getCheckedItemCount());

        // select all again ends the selection and the bottom menu goes
        clickActionItem(screen, R.id.menu_select_all);
        assertFalse(screen.list.isActionModeActive());
        assertEquals(0, screen.shownList().getCheckedItemCount());
        assertTrue(bottomMenu.getVisibility() != View.VISIBLE);
    }

    private static <T extends android.app.Activity> T startNext(android.app.Activity from, Class<T> type) {
        // Queued work is run first, so the start has been recorded before the next started intent
        // is taken and checked against type.
        AppLauncher.idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume with the captured intent,
        // as if the system had launched it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The player prepares the 2 s video with its H.264 track and the .srt beside it. */
    private static void assertPlaysWithSubtitle(VideoPlayerESFileActivity activity, File video) throws Exception {
        assertEquals(video.getAbsolutePath(), activity.getIntent().getData().getPath());
        ExoPlayer player = activity.getPlayer();
        // waitFor polls the player for up to 10000 ms; preparing the file happens off the test's
        // thread.
        assertTrue(AppLauncher.waitFor(() -> player.getPlaybackState() == Player.STATE_READY, 10000));
        assertEquals(2000, player.getDuration());
        List<String> types = new ArrayList<>();
        // For each track group, the sample MIME type of the group's first format is collected, and
        // the list is shown if the check fails.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            types.add(group.getTrackFormat(0).sampleMimeType);
        }
        assertTrue(types.toString(), types.contains(MimeTypes.VIDEO_H264) && types.contains(MimeTypes.APPLICATION_SUBRIP));
        // The player is released once checked, since the activity is never destroyed by the test.
        player.release();
    }

    /** A valid 8x8 PNG. */
    private static void png(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // createBitmap leaves the ARGB_8888 pixels at zero, and quality 100 is passed for PNG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A valid MP4: one 16x16 H.264 frame (a single I_PCM macroblock, grey) shown for 2 s. */
    private static void mp4(File file) throws IOException {
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x0A, (byte) 0xDA, 0x79};
        byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // IDR slice header, then mb_type I_PCM, 384 samples and the trailing bits
        frame.write(new byte[]{0, 0, 1, (byte) 0x86, 0x65, (byte) 0x88, (byte) 0x84, (byte) 0x86, (byte) 0x80});
        for (int i = 0; i < 385; i++) {
            frame.write(0x80);
        }
        byte[] sample = frame.toByteArray();
        // The avcC record wraps the parameter sets, each preceded by its byte length, which is
        // taken from the arrays themselves.
        byte[] avcC = concat(new byte[]{1, 0x42, (byte) 0xC0, 0x0A, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length}, sps,
                new byte[]{1, 0, (byte) pps.length}, pps);
        byte[] avc1 = box("avc1", ints(0, 1 /* data reference */, 0, 0, 0, 0), new byte[]{0, 16, 0, 16},
                ints(0x480000, 0x480000, 0), new byte[]{0, 1}, new byte[32], new byte[]{0, 0x18, -1, -1}, box("avcC", avcC));
        // The boxes are nested innermost first: each box() call measures its parts, so every size
        // is correct without being counted by hand.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 1, 1, 2000)),
                box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 1, sample.length)), box("stco", ints(0, 1, 0)));
        byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 2000, 0x55C40000)),
                box("hdlr", ints(0, 0), "vide".getBytes(), ints(0, 0, 0), new byte[1]), minf);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, 2000, 0, 0, 0, 0), ints(matrix), ints(16 << 16, 16 << 16));
        byte[] moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, 2000, 0x10000), new byte[]{1, 0, 0, 0}, ints(0, 0),
                ints(matrix), ints(0, 0, 0, 0, 0, 0, 2)), box("trak", tkhd, mdia));
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0x200), "isomavc1".getBytes());
        // the chunk offset: the sample starts right after ftyp, moov and mdat's header
        int offset = ftyp.length + moov.length + 8;
        // indexOf finds the type field "stco"; after its 4 type bytes come 4 bytes of version and
        // flags and a 4-byte entry count, so the single offset starts 12 bytes from there.
        int at = indexOf(moov, "stco".getBytes()) + 12;
        // The offset is stored big-endian, most significant byte first, as ints() writes its
        // values.
        moov[at] = (byte) (offset >> 24);
        moov[at + 1] = (byte) (offset >> 16);
        moov[at + 2] = (byte) (offset >> 8);
        moov[at + 3] = (byte) offset;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // File order must match the offset patched above: ftyp, then moov, then mdat.
            out.write(concat(ftyp, moov, box("mdat", sample)));
        }
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = concat(parts);
        // The size counts the box's own 8 header bytes. For example, box("url ", ints(1)) has a
        // 4-byte body and is 12 bytes long.
        return concat(ints(body.length + 8), type.getBytes("US-ASCII"), body);
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            // DataOutputStream writes each int as 4 big-endian bytes, so ints(0x200) gives 00 00
            // 02 00.
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // The parts are joined in argument order with no separators; an empty array adds
            // nothing.
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part) {
        // The search runs from index 0 and returns the first match; the bytes being searched for
        // are expected to occur in data.
        for (int i = 0; ; i++) {
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
    }

    private static ComponentName systemApp(String pkg, String activity, String mimeType) throws Exception {
        // The class name is the package plus the suffix, so ("com.example.notes",
        // ".NotesActivity") gives com.example.notes.NotesActivity.
        ComponentName component = new ComponentName(pkg, pkg + activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT lets the activity match implicit VIEW intents and queries made with
        // MATCH_DEFAULT_ONLY.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        // Both content and file schemes are added, so the filter matches whichever URI form the
        // app sends.
        filter.addDataScheme("content");
        filter.addDataScheme("file");
        // addActivityIfNotPresent keeps a repeat call from adding the same activity twice, and
        // exported is set so other apps may start it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component).exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    private static DialogFragment resolver(FolderScreen screen) {
        // The cast fails if a fragment under "resolver" is not a DialogFragment, and the result is
        // null when none is present.
        return (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("resolver");
    }

    private static boolean resolverLists(FolderScreen screen, ComponentName app) {
        AppLauncher.idle();
        DialogFragment dialog = resolver(screen);
        // The dialog must be an IntentResolverFragment with a live Dialog before its rows can be
        // read.
        assertTrue("the resolver dialog is shown", dialog instanceof IntentResolverFragment && dialog.getDialog() != null);
        return rowOf(dialog, app) >= 0;
    }

    /** The resolver's row for app, or -1. */
    private static int rowOf(DialogFragment dialog, ComponentName app) {
        ListView list = FolderMenus.find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is cast to IntentResolver.IntentTarget, and the first row whose
            // component equals app wins.
            if (app.equals(((IntentResolver.IntentTarget) adapter.getItem(i)).component)) {
                return i;
            }
        }
        return -1;
    }


    /** Opens the bottom menu's "more" popup and returns the ids of its items. */
    private static List<Integer> moreItems(FolderScreen screen) {
        ListView popup = openMore(screen);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) popup.getAdapter().getItem(i)).getItemId());
        }
        // The popup is dismissed so the next openMore finds its own window as the latest one.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        AppLauncher.idle();
        return ids;
    }

    private static ListView openMore(FolderScreen screen) {
        // Main-looper work scheduled up to one second ahead is run before the "more" button is
        // clicked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screen.list.getView().findViewById(R.id.bottom_menu_more).performClick();
        AppLauncher.idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The latest popup window must be showing; otherwise the click opened nothing.
        assertTrue(window != null && window.isShowing());
        return FolderMenus.find(window.getContentView(), ListView.class);
    }

    private static void clickMoreItem(FolderScreen screen, int id) {
        ListView popup = openMore(screen);
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == id) {
                // performItemClick is given the child at the same index, which assumes every popup
                // row is laid out as a child.
                popup.performItemClick(popup.getChildAt(i), i, popup.getAdapter().getItemId(i));
                AppLauncher.idle();
                return;
            }
        }
        // An id that the popup does not list fails the test here, instead of going ahead with
        // nothing clicked.
        throw new AssertionError("no such item in the bottom menu");
    }

    /** Taps an item of the selection's action bar. */
    private static void clickActionItem(FolderScreen screen, int id) {
        // The selection's bar is the ActionBarContextView found in the activity's window.
        View bar = FolderMenus.find(screen.main.getWindow().getDecorView(), ActionBarContextView.class);
        View item = findActionItem(bar, id);
        if (item != null) {
            item.performClick();
        } else {
            // on a narrow screen it sits in the bar's overflow menu
            FolderMenus.find(bar, ActionMenuView.class).showOverflowMenu();
            AppLauncher.idle();
            PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView popup = FolderMenus.find(window.getContentView(), ListView.class);
            int i = 0;
            // The overflow list is scanned until an item carries the id; an id missing from it
            // runs past the adapter's end.
            while (((MenuItem) popup.getAdapter().getItem(i)).getItemId() != id) {
                i++;
            }
            popup.performItemClick(popup.getChildAt(i), i, popup.getAdapter().getItemId(i));
        }
        AppLauncher.idle();
    }


    private static View findActionItem(View view, int id) {
        // isShown() skips item views that are not visible on screen, so an item moved to the
        // overflow is not taken from the bar.
        if (view instanceof MenuView.ItemView && view.isShown()
                && ((MenuView.ItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        // The view tree is searched depth-first, and the first matching visible item is returned;
        // null means it is not on the bar.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findActionItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
