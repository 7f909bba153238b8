/*
 * Writes two solid PNGs of different sizes and colours into a Pictures folder, builds the image
 * viewer's intent from their FileItems with index 1 and starts ImageViewerESFileActivity under
 * Robolectric's native graphics, so real bitmaps get decoded. The second page must be current and
 * decode to the 20-pixel-wide blue image. After the ViewPager is moved to page 0, the current
 * position must follow, and that page must decode to the 40-pixel-wide red image.
 */
package com.velvatra.ezfiles.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.IntentLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The images of a folder are decoded and paged in the image viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerPagingTest {

    /**
     * PNG is lossless, so the quality of 100 is not used and each pixel reads back as exactly the
     * erase colour.
     */
    private static File png(File file, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Waits up to 500 rounds of 10 ms for getPageDrawable to return a drawable, running the main
     * looper each round; a page still null after that fails the assert, which names its position.
     * The cast throws ClassCastException if the page holds any drawable other than a
     * BitmapDrawable.
     */
    private static Bitmap waitForPage(ImageViewerESFileActivity activity, int position) throws Exception {
        for (int i = 0; i < 500 && activity.getPageDrawable(position) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Drawable drawable = activity.getPageDrawable(position);
        assertNotNull("page " + position + " not decoded", drawable);
        return ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void imagesAreDecodedAndPaged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "Pictures");
        dir.mkdirs();
        File red = png(new File(dir, "a.png"), 40, 30, Color.RED);
        // The sizes differ, so a decoded page shows which file it came from by its width alone.
        File blue = png(new File(dir, "b.png"), 20, 50, Color.BLUE);

        // What the list hands the viewer (FileListFragment.createViewerIntentForList): the folder's
        // items, the tapped one's index, through the cache under the intent's key.
        FileSession session = FileSessionFactory.forFile(dir);
        List<FileItem> items = new ArrayList<>();
        items.add(session.getItem(red.getAbsolutePath()));
        items.add(session.getItem(blue.getAbsolutePath()));
        // Index 1 makes b.png the item the viewer opens on.
        Intent intent = IntentLauncher.createImageViewerIntent(context, session.getVolume(),
                dir.getAbsolutePath(), items, 1);

        ImageViewerESFileActivity activity = Robolectric.buildActivity(ImageViewerESFileActivity.class, intent)
                .setup().get();
        assertEquals(1, activity.getCurrentPosition());
        Bitmap second = waitForPage(activity, 1);
        assertEquals(20, second.getWidth());
        // (10, 25) is the centre of the 20 by 50 bitmap, just as (20, 15) below is the centre of
        // the 40 by 30 one.
        assertEquals(Color.BLUE, second.getPixel(10, 25));

        // Swipe back to the first image.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        pager.setCurrentItem(0, true);
        // Idling after the smooth scroll lets the page change be dispatched before the position is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getCurrentPosition());
        Bitmap first = waitForPage(activity, 0);
        assertEquals(40, first.getWidth());
        assertEquals(Color.RED, first.getPixel(20, 15));
    }
}
