/*
 * Shows properties of one or more file items in an AlertDialog. setup stores the session and
 * items, chooses single or multiple mode and sets the title. buildDialog then inflates the layout,
 * may read APK info and add a neutral button, and hands the dialog to bindSingleItem or
 * showMultipleSummary. For a directory or a selection, counts and byte totals come from
 * BatchDeleter progress callbacks, which keep rewriting the shared sizeText and contentsText
 * views. setup must run before buildDialog, because buildDialog and both bind methods read the
 * fields it sets.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.apps.AppRecord;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.cache.ThumbnailLoader;
import com.velvatra.ezfiles.filesystem.BatchDeleter;
import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.util.AndroidUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows various info about files or directories in a dialog.
 */
public class FileInfoDialog extends BaseDialogFragment {
    /**
     * Set by setup to the single item's name, or to a plural quantity string built from the item
     * count.
     */
    private String title;
    private FileSession fileManager;
    /**
     * Stays null until setup runs, and both bind methods check it before touching the session.
     */
    private List<FileItem> items;
    /**
     * True only when setup got exactly one item, so an empty list is treated as multiple and gets
     * a zero-count plural title.
     */
    private boolean isSingle;
    /**
     * Set only in single mode and null otherwise, which is why buildDialog null-checks it before
     * looking for APK info.
     */
    private FileItem item;
    /**
     * Written by the size rows of both modes and then overwritten by each progress callback with
     * the latest byte total.
     */
    private TextView sizeText;
    private TextView contentsText;
    private View contentView;
    private Context appContext;
    /**
     * Filled by buildDialog before either bind method runs, so bindSingleItem's APK row can read
     * it; it stays null unless readApkInfo returned a record.
     */
    AppRecord apkInfo;


    /**
     * Summarises a selection of several items: it hides the rows that describe a single file,
     * shows the contents row and lets a BatchDeleter, built with false, report running counts and
     * bytes.
     */
    private void showMultipleSummary(AlertDialog d) {
        if (items == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.gu, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // getString and the callbacks need a context, so the method stops here, before acquiring
        // the session.
        if (getContext() == null) return;

        // acquire() here is paired with release() at the end. Both early returns happen before acquire(), so every
        // path that calls acquire() also reaches release().
        fileManager.acquire();

        contentView.findViewById(R.id.type_container).setVisibility(View.GONE);
        contentView.findViewById(R.id.date_container).setVisibility(View.GONE);
        contentView.findViewById(R.id.permission_container).setVisibility(View.GONE);
        contentView.findViewById(R.id.hidden_container).setVisibility(View.GONE);
        contentView.findViewById(R.id.path_container).setVisibility(View.GONE);
        contentView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);
        new BatchDeleter(fileManager,  items, false, new BatchDeleter.BatchProgressCallback() {

            @Override
            public void onProgress(int done, int total, long bytes) {
                // A report can arrive after the dialog was dismissed or the fragment detached, and
                // getString needs an attached fragment, so such reports are dropped.
                if (getDialog() == null || getContext() == null || !isAdded()) {
                    return;
                }
                // For example, done 3, total 10 and bytes 2048 fill R.string.ja with 3 and 10, and
                // fill R.string.jf with the formatted size plus "2,048" in an English locale.
                String contentNum = getString(R.string.ja, done, total);
                contentsText.setText(contentNum);
                sizeText.setText(getString(R.string.jf, FileUtils.formatSize(getContext(), bytes), NumberFormat.getInstance().format(bytes)));
            }

            @Override
            public void onFinished(int processed, int total, long bytesRemoved, Map<String, BatchDeleter.ItemResult> errors) {}
        }).executeParallel();

        fileManager.release();
    }

    /**
     * Picks one of two string resources by item.isHidden(); it needs item to be set, so it belongs
     * to single mode only.
     */
    private int getHiddenLabel() {
        return item.isHidden() ? R.string.v2 : R.string.qa;
    }

    private int getTypeLabel() {
        if (item.isDirectory()) {
            return R.string.jh;
        } else {
            return R.string.jg;
        }
    }

    private String getPathText() {
        return item.getPath();
    }

    /**
     * Fills the rows for one item: type, date, hidden flag, path, icon, size, any category extras
     * and, for a directory, a running count of its contents.
     */
    private void bindSingleItem(final AlertDialog d) {
        if (items == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.gu, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (getContext() == null) return;

        fileManager.acquire();

        ((TextView)contentView.findViewById(R.id.file_type)).setText(getTypeLabel());

        ((TextView)contentView.findViewById(R.id.file_date)).setText(item.getDateTimeText());

        contentView.findViewById(R.id.permission_container).setVisibility(View.GONE);

        ((TextView)contentView.findViewById(R.id.file_hidden)).setText(getHiddenLabel());
        ((TextView)contentView.findViewById(R.id.file_path)).setText(getPathText());
        ((TextView)contentView.findViewById(R.id.file_path)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final TextView pathView = (TextView) v;
                // Keeps a reference to this listener so the posted task can put it back.
                final View.OnLongClickListener listener = this;
                // Select the whole path, then repeat the long press with the text selected.
                pathView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the listener first makes performLongClick go to the TextView's
                        // own handling instead of re-entering this method; the listener is
                        // restored afterwards for the next press.
                        pathView.setOnLongClickListener(null);
                        android.text.Selection.selectAll((android.text.Spannable) pathView.getText());
                        pathView.performLongClick();
                        pathView.setOnLongClickListener(listener);
                    }
                });
                // Consumes the first press, because the long click that matters is the one
                // repeated in the posted task.
                return true;
            }
        });

        // Pixel size of 32dp, used both for the cropped bitmap and for the thumbnail loader.
        int dp32 = AndroidUtils.dpToPx(appContext, 32);
        Drawable drawable = item.getLargeIcon(getContext());
        // A bitmap icon is scaled and cropped to a dp32-by-dp32 square, while any other drawable
        // is set unchanged.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, dp32, dp32);
                d.setIcon(new BitmapDrawable(getContext().getResources(), bitmap));
            }
        } else {
            d.setIcon(item.getLargeIcon(getContext()));
        }
        // Runs after the icon above is set, and receives the dialog and the target size.
        new ThumbnailLoader(appContext, fileManager).loadThumbnailBitmap(item, d, dp32);

        // Directories and empty files show only getSizeText; other files also show the exact byte
        // count, so size 1048576 adds "1,048,576" in an English locale.
        if (item.isDirectory()) {
            sizeText.setText(item.getSizeText(true));
        } else {
            long size = item.getSize();
            if (size == 0) {
                sizeText.setText(item.getSizeText(true));
            } else {
                sizeText.setText(getString(R.string.jf, item.getSizeText(true),
                    NumberFormat.getInstance().format(size)));
            }
        }

        //show media or apk info if possible.
        if (!item.isDirectory() && isPreviewable(item)) {
            // The cast assumes that every non-directory item passing isPreviewable() is a
            // FileEntry.
            FileEntry localFile = (FileEntry) item;
            // A null category adds no extra rows.
            FileCategory2 fc = localFile.getCategory();
            if (fc != null) {
                // Images use extra1 for dimensions, videos use extra1 for dimensions and extra2
                // for duration, and audio uses extra1 for the duration read by readVideoDuration.
                if (fc == FileCategory2.IMAGE) {
                    contentView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
                    ((TextView)contentView.findViewById(R.id.extra1_label)).setText(R.string.eu);
                    ((TextView)contentView.findViewById(R.id.extra1_text)).setText(localFile.readImageDimensions());
                } else if (fc == FileCategory2.VIDEO) {
                    contentView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
                    ((TextView)contentView.findViewById(R.id.extra1_label)).setText(R.string.eu);
                    ((TextView)contentView.findViewById(R.id.extra1_text)).setText(localFile.readVideoDimensions());

                    contentView.findViewById(R.id.extra2_container).setVisibility(View.VISIBLE);
                    ((TextView)contentView.findViewById(R.id.extra2_label)).setText(R.string.ei);
                    ((TextView)contentView.findViewById(R.id.extra2_text)).setText(localFile.readVideoDuration());
                } else if (fc == FileCategory2.AUDIO) {
                    contentView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
                    ((TextView)contentView.findViewById(R.id.extra1_label)).setText(R.string.ei);
                    ((TextView)contentView.findViewById(R.id.extra1_text)).setText(localFile.readVideoDuration());
                } else if (fc == FileCategory2.APK && apkInfo != null) {
                    // Shown only when apkInfo was read in buildDialog; otherwise an APK gets no
                    // extra row.
                    contentView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
                    ((TextView)contentView.findViewById(R.id.extra1_label)).setText(R.string.e6);
                    String text = apkInfo.label + "\n" + apkInfo.packageName;
                    ((TextView)contentView.findViewById(R.id.extra1_text)).setText(text);
                }
            }

        }

        // A directory's contents are counted with the same progress callback as the multiple
        // summary, run over a one-element list.
        if (item.isDirectory()) { //directory, start count
            contentView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);
            List<FileItem> singleList = new ArrayList<FileItem>();
            singleList.add(item);
            new BatchDeleter(fileManager,  singleList, false, new BatchDeleter.BatchProgressCallback() {

                @Override
                public void onProgress(int done, int total, long bytes) {
                    if (getDialog() == null || getContext() == null || !isAdded()) {
                        return;
                    }
                    String contentNum = getString(R.string.ja, done, total);
                    contentsText.setText(contentNum);
                    sizeText.setText(getString(R.string.jf, FileUtils.formatSize(getContext(), bytes), NumberFormat.getInstance().format(bytes)));
                }

                @Override
                public void onFinished(int processed, int total, long bytesRemoved, Map<String, BatchDeleter.ItemResult> errors) {}
            }).executeParallel();

        }
        fileManager.release();
    }

    /**
     * Delegates to StorageLocation.isFileCategory on the item's location; both the extras block
     * and the APK check in buildDialog depend on it.
     */
    private boolean isPreviewable(FileItem item) {
        return StorageLocation.isFileCategory(item.getLocation());
    }

    @Override
	public void readArguments() {
        // Adds nothing beyond the base behaviour.
        super.readArguments();

    }

    @Override
    public Dialog buildDialog() {
        // These four fields must be set before either bind method runs, since both read
        // contentView, sizeText and contentsText, and bindSingleItem also uses appContext.
        appContext = getActivity().getApplicationContext();
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_info, null);
        sizeText = (TextView) contentView.findViewById(R.id.file_size);
        contentsText  = (TextView) contentView.findViewById(R.id.file_contents);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(contentView);
		builder.setTitle(title);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(true);

        // item is checked first because it is null in multiple mode; APK info is read only for a
        // single, previewable, non-directory APK.
        if (item != null && !item.isDirectory() && isPreviewable(item) && item.getCategory() == FileCategory2.APK) {
            apkInfo = ApkInfoReader.readApkInfo(appContext, item.getPath());
            if (apkInfo != null) {
                // The neutral button is added only when APK info was read.
                builder.setNeutralButton(
                        R.string.nv, new ClickOnceListener() {
                            @Override
                            public void handleClick(DialogInterface dialog, int which) {
                                // If no activity handles the intent built from the package name, a
                                // toast is shown and the dialog stays open.
                                try {
                                    Intent intentTry = FileIntents.createViewPathIntent(apkInfo.packageName);
                                    startActivity(intentTry);
                                } catch (ActivityNotFoundException e1) {
                                    Toast.makeText(appContext, R.string.qb, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        }

		AlertDialog d = builder.create();
		d.setCanceledOnTouchOutside(true);

        // The icon set here is a placeholder that bindSingleItem replaces, and multiple mode sets
        // no icon at all.
        if (isSingle) {
            d.setIcon(R.drawable.om);
            bindSingleItem(d);
        } else {
            showMultipleSummary(d);
        }
        return d;
    }

    /**
     * Must be called before the dialog is built, because it fixes isSingle, item and title; items
     * must be non-null, since its size is read here.
     */
    public void setup(Context context, FileSession fileManager, List<FileItem> items) {
        this.fileManager = fileManager;
        this.items = items;
        this.isSingle = items.size() == 1;
        if (isSingle) {
            this.item = items.get(0);
            title = item.getName();
        } else {
            // For example, 5 items give the plural string for quantity 5, with 5 as its format
            // argument.
            title = context.getResources().getQuantityString(R.plurals.k, items.size(), items.size());
        }
    }


}
