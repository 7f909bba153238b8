/*
 * Shows a folder path as a scrolling row of tappable crumbs between an up button and a
 * volume-space label, and forwards taps to a single Listener. Each setter that changes the crumbs
 * stores its value and calls rebuild, which removes and recreates every crumb from the current
 * fields, so the setters can be called in any order. navigationEnabled gates every listener call
 * and is reapplied to the new crumbs after each rebuild. The space label is handled apart from the
 * crumbs: only setStorageSpace and setIsArchiveFile change it.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileStats;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar above a folder list: an up button, then the path as a row of crumbs (the parent
 * location the folder was opened from, the root label, one crumb per folder) and, at the end, the
 * used space of the volume, which opens the storage analysis.
 */
public class PathBar extends LinearLayout {

    /**
     * Click callbacks get the absolute path of the tapped crumb; onUpClicked and onExitRequested
     * get the bar's current path.
     */
    public interface Listener {
        /** The parent location crumb was tapped: leave this location. */
        void onExitRequested(String path);

        void onPathClicked(String path);

        void onAnalysisClicked();

        void onPathLongClicked(String path);

        void onUpClicked(String path);
    }

    /**
     * May be null; every tap checks it and then does nothing.
     */
    private Listener listener;
    private final ImageButton upButton;
    private final HorizontalScrollView scrollView;
    private final LinearLayout crumbContainer;
    private final TextView spaceView;

    private StorageVolume2 volume;
    private StorageLocation parentLocation;
    private String rootTitle;
    private String path;
    /**
     * Shared switch read by the up button, the space label and every crumb at tap time.
     */
    private boolean navigationEnabled = true;
    private boolean twoDepth;
    private boolean archiveFile;

    public PathBar(Context context) {
        this(context, null);
    }

    public PathBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        upButton = new ImageButton(context);
        upButton.setImageResource(R.drawable.ic_arrow_up);
        upButton.setBackgroundColor(0);
        upButton.setContentDescription("up");
        int buttonSize = AndroidUtils.dpToPx(context, 40);
        // Fixed 40 dp wide, full bar height.
        addView(upButton, new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT));
        upButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener != null && navigationEnabled) {
                    listener.onUpClicked(path);
                }
            }
        });

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        crumbContainer = new LinearLayout(context);
        crumbContainer.setOrientation(HORIZONTAL);
        crumbContainer.setGravity(Gravity.CENTER_VERTICAL);
        scrollView.addView(crumbContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Weight 1 gives the crumbs all width left between the button and the space label, and
        // they scroll when the path is longer.
        addView(scrollView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        spaceView = new TextView(context);
        spaceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        spaceView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = AndroidUtils.dpToPx(context, 8);
        spaceView.setPadding(padding, 0, padding, 0);
        // Hidden until setStorageSpace gets usable stats.
        spaceView.setVisibility(GONE);
        addView(spaceView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        spaceView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener != null && navigationEnabled) {
                    listener.onAnalysisClicked();
                }
            }
        });
    }

    public void setPathBarListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The location this folder was opened from (for example the storage analysis); shown as the
     * first crumb, which leaves this location. Null shows none.
     */
    public void setParentLocation(StorageLocation parentLocation) {
        this.parentLocation = parentLocation;
        rebuild();
    }

    /**
     * The volume gives the root crumb's path and, without a root title, its label.
     */
    public void setLocationUnit(StorageVolume2 volume) {
        this.volume = volume;
        rebuild();
    }

    public void setRootInfo(String rootTitle) {
        this.rootTitle = rootTitle;
        rebuild();
    }

    public void setRootTitle(String rootTitle) {
        setRootInfo(rootTitle);
    }

    public void setPath(String path) {
        this.path = path;
        rebuild();
    }

    public String getPath() {
        return path;
    }

    public void setNavigationEnabled(boolean enabled) {
        this.navigationEnabled = enabled;
        // Crumbs created later get the same state from the call at the end of rebuild; only the up
        // button is dimmed.
        upButton.setEnabled(enabled);
        upButton.setAlpha(enabled ? 1f : 0.4f);
        for (int i = 0; i < crumbContainer.getChildCount(); i++) {
            crumbContainer.getChildAt(i).setEnabled(enabled);
        }
        spaceView.setEnabled(enabled);
    }

    /**
     * Two-depth locations (categories, search results) show only the root and the last folder.
     */
    public void setIsTwoDepth(boolean twoDepth) {
        this.twoDepth = twoDepth;
        rebuild();
    }

    /**
     * An archive has no storage space to show.
     */
    public void setIsArchiveFile(boolean archiveFile) {
        this.archiveFile = archiveFile;
        // Hides the label at once; setting the flag back to false does not show it again, a later
        // setStorageSpace call must.
        if (archiveFile) {
            spaceView.setVisibility(GONE);
        }
        rebuild();
    }

    /**
     * Shows "used / total" of the volume; unknown totals hide it.
     */
    public void setStorageSpace(FileStats stats) {
        // Null stats or a total of zero or less hide the label, and so does an archive; a negative
        // used size is shown as 0.
        if (stats == null || stats.totalSize <= 0 || archiveFile) {
            spaceView.setVisibility(GONE);
            return;
        }
        long used = stats.usedSize >= 0 ? stats.usedSize : 0;
        spaceView.setText(FileUtils.formatSizeShort(getContext(), used) + " / "
                + FileUtils.formatSizeShort(getContext(), stats.totalSize));
        spaceView.setVisibility(VISIBLE);
    }

    /**
     * Null without a volume; rebuild then uses the separator as the root crumb's path.
     */
    private String getRootPath() {
        if (volume == null) {
            return null;
        }
        return volume.getPath();
    }

    private void rebuild() {
        crumbContainer.removeAllViews();
        if (parentLocation != null) {
            addCrumb(parentLocation.getLabel(getContext()), null, true);
        }
        String rootPath = getRootPath();
        // Label order: a non-empty root title, then the volume's display name, then "/".
        String rootLabel = !TextUtils.isEmpty(rootTitle) ? rootTitle
                : (volume != null ? volume.getDisplayName(getContext()) : "/");
        addCrumb(rootLabel, rootPath != null ? rootPath : PathUtils.SEPARATOR, false);

        if (path != null) {
            List<String> crumbPaths = new ArrayList<>();
            String base = rootPath;
            String relative;
            // With root "/storage/emulated/0" and path "/storage/emulated/0/DCIM/Camera", relative
            // is "/DCIM/Camera"; a path equal to the root gives no folder crumbs; a path outside
            // the root, or a root of "/", is split from the start.
            if (base != null && !PathUtils.SEPARATOR.equals(base) && path.startsWith(PathUtils.addTrailingSeparator(base))) {
                relative = path.substring(base.length());
            } else if (base != null && base.equals(path)) {
                relative = "";
            } else {
                base = "";
                relative = path;
            }
            String current = base;
            // Empty segments from a leading or doubled separator are skipped; the join adds a
            // separator only when current lacks one, so "/mnt/x" yields "/mnt" and "/mnt/x".
            for (String segment : relative.split(PathUtils.SEPARATOR)) {
                if (segment.isEmpty()) {
                    continue;
                }
                current = current.endsWith(PathUtils.SEPARATOR) ? current + segment : current + PathUtils.SEPARATOR + segment;
                crumbPaths.add(current);
            }
            // Two-depth keeps only the last crumb when there are several: with three crumbs, only
            // the third is added after the root.
            int start = twoDepth && crumbPaths.size() > 1 ? crumbPaths.size() - 1 : 0;
            for (int i = start; i < crumbPaths.size(); i++) {
                String crumbPath = crumbPaths.get(i);
                addCrumb(PathUtils.getLastSegment(crumbPath), crumbPath, false);
            }
        }
        // Reapplies the enabled state to the crumbs just created.
        setNavigationEnabled(navigationEnabled);
        // Posted so the scroll happens after the new crumbs are measured, keeping the deepest
        // crumb in view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(FOCUS_RIGHT);
            }
        });
    }

    private void addCrumb(String label, final String crumbPath, final boolean exit) {
        // A ">" separator goes before every crumb except the first.
        if (crumbContainer.getChildCount() > 0) {
            TextView separator = new TextView(getContext());
            separator.setText(">");
            separator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            separator.setGravity(Gravity.CENTER_VERTICAL);
            crumbContainer.addView(separator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        TextView crumb = new TextView(getContext());
        crumb.setText(label);
        crumb.setSingleLine(true);
        crumb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        crumb.setGravity(Gravity.CENTER_VERTICAL);
        int padding = AndroidUtils.dpToPx(getContext(), 6);
        crumb.setPadding(padding, 0, padding, 0);
        crumb.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener == null || !navigationEnabled) {
                    return;
                }
                if (exit) {
                    // The exit crumb reports the bar's path at tap time, not the path when the
                    // crumb was built.
                    listener.onExitRequested(path);
                } else {
                    listener.onPathClicked(crumbPath);
                }
            }
        });
        // Only path crumbs react to long press; the exit crumb has no path to report.
        if (!exit) {
            crumb.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null && navigationEnabled) {
                        listener.onPathLongClicked(crumbPath);
                        return true;
                    }
                    return false;
                }
            });
        }
        crumbContainer.addView(crumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
}
