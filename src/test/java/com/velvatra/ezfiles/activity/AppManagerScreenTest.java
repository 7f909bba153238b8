/*
 * Installs two packages through the shadow package manager, opens the Apps tile from home and
 * drives the app list as a user would, checking each intent the screen starts. install writes a
 * 2048-byte file as the APK and registers a launcher activity for it, which the size, open, share
 * and uninstall checks rely on. shownList and labels read from whichever ViewPager page is
 * current, because the search switches pages. The packages are installed before the main screen
 * starts.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.fragment.AppListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Home's Apps tile lists the installed apps with name, APK size and icon; a tap shows the app's
 * system info; a selected app is opened, shared as APK, shown in the store or uninstalled; the search filters by name.
 * Fresh sandbox: the package list (ApkInfoReader) and the package receiver that refreshes it (AppInitializer) are
 * kept once per process, bound to the first test's Application, so apps installed by a later test are never seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velvatra.ezfiles.apps")
public class AppManagerScreenTest {

    /**
     * The package used for every per-app check; its launcher component is this name plus ".Main",
     * matching install.
     */
    private static final String MAPPER = "org.example.mapper";

    @Test
    public void appsTileListsInstalledAppsActsOnOneAndFiltersByName() throws Exception {
        install(MAPPER, "Trail Mapper", "2.4.1");
        install("org.example.notes", "Pocket Notes", "1.0");
        MainESFileActivity main = FindScreensTest.startMain();

        android.widget.GridView tiles = main.getCurrentFragment().getView().findViewById(R.id.grid1);
        // Stays -1 if no tile has the APP type; the loop keeps the last matching index.
        int apps = -1;
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if (((com.velvatra.ezfiles.filesystem.StorageVolume2) tiles.getAdapter().getItem(i)).getType() == StorageLocation.APP) {
                apps = i;
            }
        }
        assertTrue("home has the Apps tile", apps >= 0);
        // Lets a second of posted work run on the main looper before the tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tiles.performItemClick(tiles.getAdapter().getView(apps, null, tiles), apps, apps);
        AppLauncher.idle();
        assertTrue(main.getCurrentFragment() instanceof AppListFragment);
        View screen = main.getCurrentFragment().getView();

        // the downloaded apps page: both apps with their names, APK sizes and icons
        assertTrue(AppLauncher.waitFor(() -> labels(shownList(screen)).containsAll(List.of("Trail Mapper", "Pocket Notes")), 15000));
        ListView list = shownList(screen);
        // Adapter position of the row; the child view is this minus getFirstVisiblePosition, as
        // used below.
        int row = labels(list).indexOf("Trail Mapper");
        List<String> texts = FindScreensTest.texts(list);
        // Searches only the texts from the Trail Mapper label onward; 2048 bytes shows as 2.05 kB,
        // that is 2048 / 1000 = 2.048 rounded to two places.
        assertTrue(texts.toString(), texts.subList(texts.indexOf("Trail Mapper"), texts.size()).contains("2.05 kB"));
        // Polled with waitFor because the icon may be set only after the row is drawn.
        assertTrue("the row shows the app's icon", AppLauncher.waitFor(() -> ((android.widget.ImageView)
                list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.icon)).getDrawable() != null, 10000));

        // a tap on the row opens the system's app info
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // performItemClick needs the row's child view, found by offsetting the adapter position by
        // the first visible position.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.fromParts("package", MAPPER, null), info.getData());

        // the selected app: open, share the APK, store page, uninstall (bottom menu)
        Intent open = act(main, screen, list, row, R.id.bottom_menu_open);
        // Open resolves to the launcher activity that install registered for the package.
        assertEquals(new ComponentName(MAPPER, MAPPER + ".Main"), open.getComponent());
        Intent share = act(main, screen, list, row, R.id.bottom_menu_share);
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        // The shared stream is read back through the content resolver; its 2048 bytes match the
        // file install wrote.
        try (InputStream in = main.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(2048, in.readAllBytes().length);
        }
        assertEquals(Uri.parse("market://details?id=" + MAPPER), act(main, screen, list, row, R.id.bottom_menu_store).getData());
        Intent uninstall = act(main, screen, list, row, R.id.bottom_menu_uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.fromParts("package", MAPPER, null), uninstall.getData());

        // search "mapper" (it turns to the all-apps page): the list keeps only that app
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_search, 0));
        AppLauncher.idle();
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
        assertTrue(search.isActionViewExpanded());
        ((EditText) search.getActionView().findViewById(R.id.edit)).setText("mapper");
        // Equality requires Pocket Notes to drop out; lowercase "mapper" still finds "Trail
        // Mapper".
        assertTrue(AppLauncher.waitFor(() -> labels(shownList(screen)).equals(List.of("Trail Mapper")), 10000));
    }

    /** Selects the row (a long press), taps the bottom menu item and returns the activity it starts. */
    private static Intent act(MainESFileActivity main, View screen, ListView list, int row, int item) {
        // setItemChecked selects the row without a touch; the bottom item must then be enabled.
        list.setItemChecked(row, true);
        AppLauncher.idle();
        // One second of looper time lets delayed menu updates run before the enabled check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(screen.findViewById(item).isEnabled());
        screen.findViewById(item).performClick();
        AppLauncher.idle();
        // getNextStartedActivity removes the intent it returns, so each call to act sees only the
        // start its own tap caused.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue("started by " + item, started != null);
        return started;
    }

    private static void install(String pkg, String label, String version) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each package gets its own folder under the files dir; the mkdirs assertion fails if that
        // folder already exists.
        File apk = new File(context.getFilesDir(), pkg + "/base.apk");
        assertTrue(apk.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // 2048 zero bytes give the size shown in the list and the length read back on share.
            out.write(new byte[2048]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel supplies the name the list shows and that labels compares.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.BitmapDrawable(
                context.getResources(), android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888)));
        // A MAIN/LAUNCHER filter on this component gives the open action an activity to start for
        // the package.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** The list of the page shown. */
    private static ListView shownList(View screen) {
        androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.app_tabs_vp_pager);
        // Casts to AppPagerAdapter to reach the list of the page currently shown, which changes
        // when the pager changes page.
        return ((com.velvatra.ezfiles.widget.AppPagerAdapter) pager.getAdapter()).getTabView(pager.getCurrentItem()).getListView();
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        // A missing list or adapter gives an empty result, so waitFor keeps polling rather than
        // failing while the page is still being built.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            labels.add(((AppItem) list.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }
}
