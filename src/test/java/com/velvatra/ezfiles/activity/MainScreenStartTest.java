/*
 * Launches the app from its launcher intent with the network off. It checks that the splash
 * activity hands over to the main activity and finishes, and that the home fragment is the
 * current, visible fragment and the activity is the static instance. It also checks that the home
 * view's carousel and three grids hold the expected entries. The helper maps each grid adapter
 * item to its StorageLocation so grids can be checked as plain lists.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.es.explorer.SplashActivity;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.DesktopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

    @Test
    public void launcherGoesFromSplashToHome() throws Exception {
        AppLauncher.disconnectNetwork();
        AppLauncher launcher = new AppLauncher();

        Activity reached = launcher.start(AppLauncher.launcherIntent());

        // launcher.started keeps activities in launch order, so index 0 is the first one the
        // launcher intent opened.
        assertTrue(launcher.started.get(0) instanceof SplashActivity);
        assertTrue(launcher.started.get(0).isFinishing());
        assertTrue(reached instanceof MainESFileActivity);
        MainESFileActivity main = (MainESFileActivity) reached;
        assertTrue(main.getCurrentFragment() instanceof DesktopFragment);
        assertTrue(main.isMainScreen());
        assertTrue(main.getCurrentFragment().isVisible());
        assertEquals(main, MainESFileActivity.getInstance());

        // home: the storage card, the local and library grids, network and cloud entries
        View home = main.getCurrentFragment().getView();
        ViewPager cards = home.findViewById(R.id.carousel_viewpager);
        // Only a non-empty carousel is required; the number of cards is not fixed here.
        assertTrue(cards.getAdapter().getCount() > 0);
        assertTrue(locations(home.findViewById(R.id.grid1)).contains(StorageLocation.MAINSTORAGE));
        assertTrue(locations(home.findViewById(R.id.grid2)).containsAll(
                Arrays.asList(StorageLocation.IMAGE, StorageLocation.AUDIO, StorageLocation.VIDEO)));
        List<StorageLocation> network = locations(home.findViewById(R.id.grid3));
        assertTrue(network.contains(StorageLocation.SERVER));
        assertTrue(network.contains(StorageLocation.ADD_NETWORK));
    }

    /**
     * Grid items are either history entries, whose type comes from their location, or volumes; an
     * item of any other class would fail the StorageVolume2 cast.
     */
    private static List<StorageLocation> locations(GridView grid) {
        List<StorageLocation> found = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            found.add(item instanceof HistoryEntry ? ((HistoryEntry) item).getLocation().getType()
                    : ((StorageVolume2) item).getType());
        }
        return found;
    }
}
