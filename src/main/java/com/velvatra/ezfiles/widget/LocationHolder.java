/*
 * Binds one storage location's card: its name, a pie chart and percentage of usage, a usage label,
 * image, audio and video sizes, and an analyze button. The constructor finds the views and fills
 * them once. refresh can be called again to redraw from the current StorageLocationList data
 * without finding the views again. The name and the button handler are set only in bindViews, and
 * every other value is rewritten on each refresh.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.es.explorer.setup.EsLoad;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.cache2.StorageLocationList;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.util.AndroidUtils;

public class LocationHolder {
    /**
     * Receives the holder's location when the analyze button is clicked.
     */
    public interface OnAnalyzeListener {
        void onAnalyze(StorageVolume2 location);
    }

    Context context;
    View itemView;
    StorageLocationList analyzer;
    StorageVolume2 location;
    OnAnalyzeListener listener;

    PieProgress pieProgress;
    TextView percentView;
    View percentMark;
    TextView infoView;
    TextView audioSizeView;
    TextView imageSizeView;
    TextView videoSizeView;
    Button analyzeButton;

    /**
     * Text colors for the percentage: highColor when highUsage is true, normalColor otherwise.
     */
    int highColor;
    int normalColor;
    /**
     * Recomputed on each refresh; it is false whenever the analyzer has no usage for this
     * location.
     */
    boolean highUsage;

    public LocationHolder(View itemView, StorageLocationList analyzer, StorageVolume2 location, OnAnalyzeListener listener) {
        this.itemView = itemView;
        this.context = itemView.getContext();
        this.analyzer = analyzer;
        this.location = location;
        this.listener = listener;

        // bindViews must come first, because refresh writes to the views it finds.
        bindViews();
        refresh();
    }

    private void bindViews() {
        pieProgress = (PieProgress) itemView.findViewById(R.id.pie_progress);
        TextView textView = (TextView) itemView.findViewById(R.id.location_name);
        textView.setText(location.getDisplayName(context));

        percentView = (TextView) itemView.findViewById(R.id.location_percent);
        percentMark = itemView.findViewById(R.id.location_percent_mark);
        infoView = (TextView) itemView.findViewById(R.id.location_info);

        imageSizeView = (TextView) itemView.findViewById(R.id.size_image);
        audioSizeView = (TextView) itemView.findViewById(R.id.size_audio);
        videoSizeView = (TextView) itemView.findViewById(R.id.size_video);

        analyzeButton = (Button) itemView.findViewById(R.id.button_analyze);

        highColor = androidx.core.content.ContextCompat.getColor(context, R.color.cx);
        normalColor = androidx.core.content.ContextCompat.getColor(context, R.color.cw);

        // A click first passes the main activity and the tag "click_analytics" to
        // EsLoad.showFullAds, then gives the location to the listener if one was supplied.
        analyzeButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                EsLoad.showFullAds(MainESFileActivity.getInstance(), "click_analytics");

                if (listener != null) {
                    listener.onAnalyze(location);
                }
            }
        });
    }

    public void refresh() {
        if (analyzer.hasUsage(location)) {
            float percent = analyzer.getLocationUsage(location);
            // The pie takes an int, so the value is truncated: 67.8 draws as 67, while the text
            // shows the formatted float.
            pieProgress.setProgressPercent((int) percent);
            percentView.setText(AndroidUtils.formatFloat(percent));
            percentMark.setVisibility(View.VISIBLE);
            infoView.setText(analyzer.getLocationLabel(location, true));

            // The comparison is inclusive, so with a quota of 90, a usage of exactly 90.0 counts
            // as high.
            highUsage = percent >= StorageVolumes.getCacheQuota(context);
        } else {
            // With no usage data, the pie is reset to 0 and the texts are cleared. The percent
            // mark becomes INVISIBLE, so it keeps its layout space.
            pieProgress.setProgressPercent(0);
            percentView.setText("");
            percentMark.setVisibility(View.INVISIBLE);
            infoView.setText("");
            highUsage = false;
        }

        if (highUsage) {
            percentView.setTextColor(highColor);
        } else {
            percentView.setTextColor(normalColor);
        }

        // Each library size appears only when the analyzer has that library's base. The value is
        // taken for this location's type and formatted short; otherwise the field is blanked.
        if (analyzer.hasLibraryBase(StorageLocation.IMAGE)) {
            long usage = analyzer.getLibraryBase(StorageLocation.IMAGE, location.getType());
            imageSizeView.setText(FileUtils.formatSizeShort(context, usage));
        } else {
            imageSizeView.setText("");
        }

        if (analyzer.hasLibraryBase(StorageLocation.AUDIO)) {
            long usage = analyzer.getLibraryBase(StorageLocation.AUDIO, location.getType());
            audioSizeView.setText(FileUtils.formatSizeShort(context, usage));
        } else {
            audioSizeView.setText("");
        }

        if (analyzer.hasLibraryBase(StorageLocation.VIDEO)) {
            long usage = analyzer.getLibraryBase(StorageLocation.VIDEO, location.getType());
            videoSizeView.setText(FileUtils.formatSizeShort(context, usage));
        } else {
            videoSizeView.setText("");
        }
    }
}
