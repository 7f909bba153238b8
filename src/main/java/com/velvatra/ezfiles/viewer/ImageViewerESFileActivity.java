/*
 * Builds a paged viewer over the media items of a list handed over through PlaybackStateCache,
 * keeping the item the list was opened at even when its type is not media. The session is acquired
 * once there are pages to show and released in onDestroy. The pager adapter builds each page,
 * registers it in pages under its position and starts a loader with the same id; onLoadFinished
 * finds the page by loader id to show the decoded drawable or an error text, and destroyItem drops
 * both page and loader. Tapping an image toggles the action bar, and a video page adds a play
 * button.
 */
package com.velvatra.ezfiles.viewer;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.ex.photo.PhotoViewController;
import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.IntentLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's image viewer: pages through the images and videos of the list the browser stored in
 * PlaybackStateCache under EXTRA_MEDIA_SOURCE, starting at the stored position. Each page is
 * decoded by a FileImageLoader through the session of the intent's location and volume index (a
 * frame for a video, whose page has a play button that starts the app's video player).
 */
public class ImageViewerESFileActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<BitmapResult> {

    public static final String EXTRA_MEDIA_SOURCE = "media_source";

    /**
     * Acquired in onCreate once there is something to show and released in onDestroy; null before
     * and after.
     */
    private FileSession session;
    private final List<FileItem> images = new ArrayList<>();
    /**
     * Pages the ViewPager currently holds, keyed by position, which is also their loader id.
     */
    private final SparseArray<FrameLayout> pages = new SparseArray<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StorageLocation location = (StorageLocation) getIntent().getSerializableExtra("location");
        int locationKey = getIntent().getIntExtra("location_key", 0);
        String key = getIntent().getStringExtra(EXTRA_MEDIA_SOURCE);
        // Without a key no cached state is asked for, and the activity closes below.
        PlaybackStateCache.CachedState state = key != null ? PlaybackStateCache.getInstance().take(key) : null;
        if (location == null || state == null || state.tracks == null) {
            // The list lives only in this process; after a restart there is nothing to show.
            finish();
            return;
        }

        int start = 0;
        // start ends as the index in images of the last kept item at or before state.position,
        // which is the opened item itself when position is in range; e.g. tracks [doc, photo,
        // clip] with position 2 and doc not media keep [photo, clip] with start 1.
        for (int i = 0; i < state.tracks.size(); i++) {
            FileItem item = state.tracks.get(i);
            // The opened item stays even when not media by its type: "open as" image chose it.
            if (!FileTypes.isSupportedMedia(item, true) && i != state.position) {
                continue;
            }
            if (i <= state.position) {
                start = images.size();
            }
            images.add(item);
        }
        if (images.isEmpty()) {
            finish();
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sets the photo library's size limit to the screen's longer side, but never below 1024; a
        // 1080 by 2400 screen gives 2400.
        PhotoViewController.sMaxPhotoSize = Math.max(1024, Math.max(metrics.widthPixels, metrics.heightPixels));

        session = FileSessionFactory.getSession(location, locationKey);
        // Balanced by release in onDestroy; the early finishes above return before anything is
        // acquired.
        session.acquire();

        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        setContentView(pager);
        // false jumps straight to the opened item without a scroll animation, and the title for
        // that first page is set directly.
        pager.setCurrentItem(start, false);
        updateTitle(start);
    }

    @Override
    protected void onDestroy() {
        if (session != null) {
            session.release();
            session = null;
        }
        super.onDestroy();
    }

    /** The index of the page shown. */
    public int getCurrentPosition() {
        // -1 before the pager exists, as when onCreate finished early.
        return pager != null ? pager.getCurrentItem() : -1;
    }

    private void updateTitle(int position) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && position >= 0 && position < images.size()) {
            actionBar.setTitle(images.get(position).getName());
            // E.g. the third of ten items shows the subtitle "3/10".
            actionBar.setSubtitle((position + 1) + "/" + images.size());
        }
    }

    /** The uri FileImageLoader reads the item by: location code, volume index and path. */
    private static String sourceOf(FileItem item) {
        // The location code becomes the scheme, the volume index the authority, and the item's
        // path the path.
        return new Uri.Builder()
                .scheme(item.getLocation().getCode())
                .authority(String.valueOf(item.getLocationKey()))
                .path(item.getPath())
                .build()
                .toString();
    }

    @Override
    public Loader<BitmapResult> onCreateLoader(int id, Bundle args) {
        // The loader id is the page position, so it indexes images directly.
        FileItem item = images.get(id);
        return new FileImageLoader(this, session, item, sourceOf(item), false, true);
    }

    @Override
    public void onLoadFinished(Loader<BitmapResult> loader, BitmapResult result) {
        // No page means the ViewPager already dropped it, so the result has nowhere to go.
        FrameLayout page = pages.get(loader.getId());
        if (page == null) {
            return;
        }
        ImageView image = page.findViewById(android.R.id.icon);
        page.findViewById(android.R.id.progress).setVisibility(View.GONE);
        // Only a successful result yields a drawable; any other status, or a null result, is
        // handled as a failure.
        Drawable drawable = result != null && result.status == BitmapResult.STATUS_SUCCESS
                ? result.getDrawable(getResources()) : null;
        if (drawable == null) {
            // A video page without its frame still has its play button.
            page.findViewById(android.R.id.message).setVisibility(result != null && result.isVideo ? View.GONE : View.VISIBLE);
            image.setImageDrawable(null);
            return;
        }
        image.setImageDrawable(drawable);
        // Animated drawables stay still until started.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    @Override
    public void onLoaderReset(Loader<BitmapResult> loader) {
        // Clears the image so the page no longer shows the drawable of the reset loader.
        FrameLayout page = pages.get(loader.getId());
        if (page != null) {
            ((ImageView) page.findViewById(android.R.id.icon)).setImageDrawable(null);
        }
    }

    /** The decoded drawable shown on the page at position, or null while it loads. */
    public Drawable getPageDrawable(int position) {
        FrameLayout page = pages.get(position);
        return page != null ? ((ImageView) page.findViewById(android.R.id.icon)).getDrawable() : null;
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout page = new FrameLayout(ImageViewerESFileActivity.this);

            ImageView image = new ImageView(ImageViewerESFileActivity.this);
            image.setId(android.R.id.icon);
            // FIT_CENTER shows the whole image inside the page, keeping its aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleActionBar();
                }
            });
            page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            ProgressBar progress = new ProgressBar(ImageViewerESFileActivity.this);
            progress.setId(android.R.id.progress);
            page.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            TextView message = new TextView(ImageViewerESFileActivity.this);
            message.setId(android.R.id.message);
            message.setText(R.string.media_cannot_load_image);
            message.setTextColor(Color.WHITE);
            message.setVisibility(View.GONE);
            page.addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            final FileItem item = images.get(position);
            // Only video items get the play button, which hands the item to the video intent
            // through a chooser.
            if (item.getCategory() == FileCategory2.VIDEO) {
                ImageButton play = new ImageButton(ImageViewerESFileActivity.this);
                play.setId(android.R.id.button1);
                play.setImageResource(R.drawable.ic_media_play);
                play.setContentDescription(getString(R.string.media_play));
                play.setBackgroundColor(0x80000000);
                // 72 dp in pixels; e.g. density 2 gives 144 px and a 36 px padding on each side.
                int size = (int) (72 * getResources().getDisplayMetrics().density);
                play.setPadding(size / 4, size / 4, size / 4, size / 4);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentLauncher.startActivityWithChooser(ImageViewerESFileActivity.this,
                                IntentLauncher.createVideoIntent(ImageViewerESFileActivity.this, item), 0, false);
                    }
                });
                page.addView(play, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            }

            container.addView(page);
            // Registered before initLoader, since a loader that already holds a result, such as
            // after recreation, can deliver it right away and onLoadFinished needs the page.
            pages.put(position, page);
            LoaderManager.getInstance(ImageViewerESFileActivity.this)
                    .initLoader(position, null, ImageViewerESFileActivity.this);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Dropping the loader with its page keeps loaders only for pages the ViewPager holds;
            // returning to a position starts a fresh load.
            pages.remove(position);
            LoaderManager.getInstance(ImageViewerESFileActivity.this).destroyLoader(position);
        }
    }

    private void toggleActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar there is nothing to toggle.
        if (actionBar == null) {
            return;
        }
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
