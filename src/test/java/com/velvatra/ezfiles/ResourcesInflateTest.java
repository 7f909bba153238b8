/*
 * Reads each line of layout-ids.txt, inflates the named layout through its R.layout field found by
 * reflection, and checks the listed ids with check. Entries not found at first are checked again
 * after inflateStubs has expanded the layout's ViewStubs, and only those still missing become
 * faults. Layout files with no line in the list, and all faults, are reported at the end through
 * two assertEquals calls, so one run shows every problem.
 */
package com.velvatra.ezfiles;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.explorer.filemanager.file.explorer.ex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Inflates each layout of src/main/res under the app theme and checks that every view the code looks up in
 * it (layout-ids.txt: layout id:Class ...) is there and of the class the code casts it to. Ids the code finds
 * inside a ViewStub are looked for once the layout's stubs are inflated, as the code does.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest {

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        // The theme wrapper lets layouts resolve theme attributes as they do in the app.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        TreeSet<String> unlisted = new TreeSet<>();
        // Every layout starts as unlisted; a file "main.xml" counts as layout "main".
        for (String file : new File("src/main/res/layout").list()) {
            unlisted.add(file.replace(".xml", ""));
        }
        List<String> faults = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("layout-ids.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            // Lines starting with "#" are skipped.
            if (line.startsWith("#")) continue;
            // Each line is the layout name followed by its space-separated id:Class entries.
            String[] parts = line.split(" ");
            unlisted.remove(parts[0]);
            View root;
            try {
                // Inflating against a FrameLayout parent without attaching gives the root its
                // layout params; any exception or error, including an unknown layout name, becomes
                // a fault and the layout is skipped.
                root = LayoutInflater.from(context).inflate(R.layout.class.getField(parts[0]).getInt(null), new FrameLayout(context), false);
            } catch (Exception | Error e) {
                faults.add(parts[0] + " does not inflate: " + e);
                continue;
            }
            // The first pass keeps the bare entries that failed, which may be ids inside
            // ViewStubs.
            List<String> missing = check(root, Arrays.asList(parts).subList(1, parts.length), false);
            inflateStubs(root);
            // After the stubs are inflated, only entries still missing or of the wrong class are
            // reported, each with what was found.
            check(root, missing, true).forEach(entry -> faults.add(parts[0] + " " + entry));
        }
        // An empty TreeSet prints as "[]", so this fails and names every layout file with no line.
        assertEquals("layouts without an entry in layout-ids.txt", "[]", unlisted.toString());
        assertEquals("", String.join("\n", faults));
    }

    /** The entries (id:Class) not found in root or of another class; described: with what was found. */
    private static List<String> check(View root, List<String> entries, boolean describe) throws Exception {
        // Returns the failing entries, bare or with a description, in the order given.
        List<String> missing = new ArrayList<>();
        for (String entry : entries) {
            String[] idAndClass = entry.split(":");
            String name = idAndClass[idAndClass.length - 2];
            // Three parts, such as "android:list:ListView", look the id up in android.R.id; two
            // parts use the app's R.id.
            Class<?> ids = idAndClass.length == 3 ? android.R.id.class : R.id.class;
            String type = idAndClass[idAndClass.length - 1];
            // A dotted type is used as written; a bare name starting with "View" goes to
            // android.view, any other to android.widget, so "TextView" resolves to
            // android.widget.TextView.
            Class<?> cls = Class.forName(type.contains(".") ? type : (type.startsWith("View") ? "android.view." : "android.widget.") + type);
            // An unknown id name throws NoSuchFieldException, which fails the whole test instead
            // of adding a fault.
            View view = root.findViewById(ids.getField(name).getInt(null));
            if (view == null || !cls.isInstance(view)) {
                missing.add(!describe ? entry : entry + ": " + (view == null ? "missing" : view.getClass().getName()));
            }
        }
        return missing;
    }

    /**
     * Replaces each ViewStub in the tree with its inflated layout; stubs inside a layout that was
     * just inflated stay as they are.
     */
    private static void inflateStubs(View view) {
        if (view instanceof ViewStub) {
            ((ViewStub) view).inflate();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Goes from the last child down, so the view that replaces a stub at the same index is
            // not visited again.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                inflateStubs(group.getChildAt(i));
            }
        }
    }
}
