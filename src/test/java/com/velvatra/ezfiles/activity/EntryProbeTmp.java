package com.velvatra.ezfiles.activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryProbeTmp {
    @Test
    public void probe() throws Exception {
        FolderScreen s = new FolderScreen("Probe", "a.txt").open();
        for (Fragment f : s.main.getSupportFragmentManager().getFragments()) {
            System.out.println("PROBE fragment " + f.getTag() + " " + f.getClass().getName() + " " + f.getArguments());
        }
        System.out.println("PROBE sd path " + StorageVolume2.sdCard.getPath());
        new Throwable("PROBE").printStackTrace(System.out);
    }
}
