/*
 * Shows a bottom-sheet dialog describing one image or video: path, name, size, a date, pixel size,
 * duration, and either camera and exposure details or codec names. The factory methods store a
 * session and two items in fields, and showContent then fills the views that createContentView
 * bound. Images are read through the session with ExifInterface, with a bounds-only bitmap decode
 * when EXIF has no size. Videos use MediaMetadataRetriever, then MediaExtractor, and, when neither
 * codec name is found, an ExoPlayer source whose asynchronous callback rebinds the views. The
 * three date formats are static mutable objects shared by every instance.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Timeline;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FolderItem;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.viewer.CodecLoader;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ExifInfoDialogFragment extends BaseDialogFragment {

    private static final Logger LOG = Logger.getLogger(
            "FileManager.ExifInfoDialogFragment");
    /**
     * Matches only strings that contain a digit from 1 to 9. A DateTime made only of zeros, colons
     * and spaces fails, and parseExifDateTime then treats it as absent.
     */
    private static final Pattern DIGIT_PATTERN = Pattern.compile(".*[1-9].*");

    /**
     * Parses the EXIF DateTime text, which has no zone. parseExifDateTime sets this format to the
     * device's current default zone before each parse.
     */
    private static SimpleDateFormat EXIF_DATE_FORMAT =
            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    /**
     * Parses dates read from video metadata. The X form takes the offset from the text itself. The
     * fallback form needs a literal trailing Z and reads the time as UTC because its zone is fixed
     * to UTC.
     */
    private static SimpleDateFormat XMP_DATE_FORMAT;

    static {
        // If the gate passes but the constructor rejects the X letter with
        // IllegalArgumentException, the field stays null and the literal-Z form below is used.
        if (SdkVersions.isSdkAtLeast24Gate6()) {
            try {
                XMP_DATE_FORMAT = new SimpleDateFormat(
                        "yyyyMMdd'T'HHmmss.SSSX", Locale.US);
            } catch (IllegalArgumentException ignore) {
            }
        }
        if (XMP_DATE_FORMAT == null) {
            XMP_DATE_FORMAT = new SimpleDateFormat(
                    "yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
            XMP_DATE_FORMAT.setTimeZone( TimeZone.getTimeZone("UTC"));
        }
    }

    /**
     * Day-only fallback for bindExifDate, for example text of the form "yyyy MM dd". Its zone is
     * moved to the current default before each use.
     */
    private static SimpleDateFormat
            DATE_ONLY_FORMAT = new SimpleDateFormat("yyyy MM dd", Locale.US);

    /**
     * Item that openStream reads through the session; fileInfo, not this item, supplies every
     * displayed value and the video data source.
     */
    private FileItem fileSource;
    private FileItem fileInfo;
    /**
     * Session used to open streams for fileSource. It is released in readArguments and invalidated
     * in onDestroy.
     */
    private FileSession provider;
    /**
     * The ExoPlayer source, its caller and its period are non-null only while loadMediaTracks is
     * preparing. releaseTrackSource clears all three together.
     */
    private com.google.android.exoplayer2.source.ProgressiveMediaSource trackSource;
    private com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller trackSourceCaller;
    private com.google.android.exoplayer2.source.MediaPeriod trackPeriod;

    TextView imageSizeView;
    TextView durationView;
    TextView exifDateTimeView;
    TextView detailView1;
    TextView detailView2;
    TextView detailView3;
    TextView detailView4;
    TextView exifCameraView;
    TextView fileNameView;
    TextView fileSizeView;
    TextView filePathView;
    ImageView infoIconView;
    ImageView detailsIconView;

    /**
     * The argument bundle is left empty. The session and both items are kept only in instance
     * fields, through setSources.
     */
    public static ExifInfoDialogFragment newInstance(FileSession
            provider, FileItem source, FileItem fileInfo) {
        Bundle args = new Bundle();
        ExifInfoDialogFragment fragment =
                new ExifInfoDialogFragment();
        fragment.setSources(provider, source, fileInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Makes a session for a local file and uses the item it resolves for the absolute path as the
     * stream source. The caller's item becomes fileInfo, the displayed item. Returns null when the
     * session cannot resolve the path, so callers must check for null.
     */
    public static ExifInfoDialogFragment newInstanceForFile(
            File file, FileItem source) {
        try {
            FileSession provider = FileSessionFactory.forFile(file);
            return newInstance(provider, provider
                    .getItem(file.getAbsolutePath()), source);
        } catch (FileException e) {
            AssertUtils.reportUnreachable("local file getFileInfo failed");
            return null;
        }
    }

    /**
     * Returns epoch milliseconds, or -1 when the tag is missing, has no nonzero digit, or does not
     * parse. bindDateTaken treats any value of zero or less as "no date".
     */
    public long parseExifDateTime(androidx.exifinterface.media.ExifInterface exif) {
        String dateTimeString = exif.getAttribute("DateTime");
        if (dateTimeString == null ||
                !DIGIT_PATTERN.matcher(dateTimeString).matches()) {
            return -1;
        }
        try {
            // The format's zone ID is compared with the current default, and the zone is replaced
            // only when they differ. A changed system zone therefore takes effect on the next
            // parse.
            String pattern = EXIF_DATE_FORMAT.getTimeZone().getID();
            TimeZone defaultTz = TimeZone.getDefault();
            if (pattern != null && !pattern.equals(defaultTz.getID())) {
                EXIF_DATE_FORMAT.setTimeZone(defaultTz);
            }
            return EXIF_DATE_FORMAT.parse(dateTimeString).getTime();
        } catch (ParseException ignore) {
            return -1;
        }
    }

    @Override
    public void readArguments() {
        // Calls release on the session if one has been set. The field keeps its reference, and
        // openStream still uses that same object later.
        if (provider != null) {
            provider.release();
        }
    }

    @Override
    public void showContent() {
        // Every view is rebound from the current fields on each call, so calling this more than
        // once recomputes the same content.
        bindFileInfo();
    }

    @Override
    public Dialog buildDialog() {
        final com.google.android.material.bottomsheet.BottomSheetDialog dialog =
                new com.google.android.material.bottomsheet.BottomSheetDialog(getContext(), getTheme());
        // The listener runs after the sheet's views exist, which is why the lookup of the
        // design_bottom_sheet view happens here rather than in buildDialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Expand the bottom sheet fully once it is shown.
                try {
                    View bottomSheet = dialog.findViewById(
                            com.explorer.filemanager.file.explorer.ex.R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        // BottomSheetBehavior.from throws IllegalArgumentException when the view's
                        // layout params carry no bottom-sheet behavior. That case is caught below,
                        // and the sheet stays collapsed.
                        BottomSheetBehavior.from(bottomSheet)
                                .setState(3);
                    }
                } catch (IllegalArgumentException iae) {
                    AssertUtils.debugLog("cannot expand bottom sheet");
                    // Stays empty when the fragment has no view or no parent. Otherwise it becomes
                    // the parent's id and simple class name, joined by a comma, and is attached to
                    // the critical report.
                    String viewInfo = "";
                    if (getView() != null &&
                            getView().getParent() != null) {
                        final View parentView =
                                (View)getView().getParent();
                        viewInfo = parentView.getId() + "," +
                                parentView.getClass().getSimpleName();
                    }
                    ReportBuilder reportBuilder = Reporter.create();
                    reportBuilder.critical("BottomSheetBehavior expand");
                    reportBuilder.setThrowable(iae);
                    reportBuilder.setData(viewInfo);
                    reportBuilder.send();
                }
            }
        });
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup root) {
        // Inflates without attaching, as a dialog content view requires. Every bind method below
        // dereferences the fields set here without null checks, so this must run before
        // showContent.
        View view = inflater.inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_exif_info,
                root, false);

        detailView1 = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.detail_1);
        detailView2 = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.detail_2);
        detailView3 = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.detail_3);
        detailView4 = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.detail_4);

        imageSizeView = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.image_size);
        durationView = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.duration);
        exifCameraView = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.exif_camera);
        exifDateTimeView = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.exif_datetime);
        fileNameView = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_name);
        fileSizeView = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_size);
        filePathView = (TextView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.file_path);
        infoIconView = (ImageView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.info_icon);
        detailsIconView = (ImageView)view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.details_icon);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any pending ExoPlayer source first, so a later onPrepared callback finds no
        // source and its own release call returns at once.
        releaseTrackSource();
        if (provider != null) {
            provider.invalidate();
        }
    }

    private void setSources(FileSession provider,
                FileItem source, FileItem fileInfo) {
        this.provider = provider;
        this.fileSource = source;
        this.fileInfo = fileInfo;
    }

    /**
     * Can be called any number of times. With no source it returns at once. It releases the period
     * before the source, ignores RuntimeExceptions from either call, and then clears all three
     * fields whatever happened.
     */
    private void releaseTrackSource() {
        if (trackSource == null) {
            return;
        }
        try {
            if (trackPeriod != null) {
                trackSource.releasePeriod(trackPeriod);
            }
            trackSource.releaseSource(trackSourceCaller);
        } catch (RuntimeException ignore) {
        }
        trackSource = null;
        trackSourceCaller = null;
        trackPeriod = null;
    }

    private void bindFileInfo() {
        Context context = getContext();
        // A null context means the fragment is not attached, and nothing is bound.
        if (context == null) {
            return;
        }
        filePathView.setText(fileInfo.getDisplayPath());
        fileNameView.setText(fileInfo.getName());
        fileSizeView.setText(fileInfo.getSizeText(true));
        // Only the VIDEO category takes the video path. Every other category is handled as an
        // image.
        if (fileInfo.getCategory() == FileCategory2.VIDEO) {
            loadVideoMetadata(context);
        } else {
            loadImageExif(context);
        }
    }

    /**
     * One stream is opened and fully consumed by the ExifInterface constructor. Any failure leaves
     * exif null. The three bind calls each handle a null exif, so the dialog still shows dates and
     * sizes from other sources.
     */
    private void loadImageExif(Context context) {
        infoIconView.setImageResource(com.explorer.filemanager.file.explorer.ex.R.drawable.fr);
        InputStream inputStream = null;
        androidx.exifinterface.media.ExifInterface exif = null;
        try {
            inputStream = openStream();
            // A null stream becomes FileNotFoundException so it falls into the same catch as read
            // errors.
            if (inputStream == null) {
                throw new FileNotFoundException();
            }
            exif = new androidx.exifinterface.media.ExifInterface(inputStream);
        } catch (FileException |
                IOException |
                RuntimeException e) {
            // Unreadable metadata is treated as absent.
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        // The order matters for shared views: bindImageSize clears durationView, and
        // bindExifDetails decides which detail rows stay visible.
        bindDateTaken(context, exif);
        bindImageSize(exif);
        bindExifDetails(exif);
    }

    private void hideAllDetails() {
        hideView(detailsIconView);
        hideView(exifCameraView);
        hideView(detailView1);
        hideView(detailView2);
        hideView(detailView3);
        hideView(detailView4);
    }

    /**
     * Each call opens a new stream on fileSource, passing 0L. The caller owns the stream and
     * closes it.
     */
    private InputStream openStream() throws FileException {
        return provider.openInputStream(fileSource, 0L);
    }

    /**
     * Gathers values in two passes, metadata and then track formats, and binds them all at the
     * end. When neither pass finds a codec name, an asynchronous ExoPlayer pass is started, and
     * its callback may later overwrite the codec, size and duration rows.
     */
    private void loadVideoMetadata(Context context) {
        infoIconView.setImageResource(com.explorer.filemanager.file.explorer.ex.R.drawable.gr);
        java.lang.String videoCodecName = null;
        java.lang.String audioCodecName = null;
        java.lang.String dateTimeString = null;
        java.lang.String durationString = null;
        java.lang.String widthString = null;
        java.lang.String heightString = null;

        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // Folder items are read through their file descriptor and local files through their
            // absolute path. Other items are reported, and no data source is set.
            if (FileUtils.isFolderItem(fileInfo)) {
                retriever.setDataSource(((FolderItem)fileInfo)
                        .getDescriptor().getFileDescriptor());
            } else if (FileUtils.isLocalFile(fileInfo)) {
                retriever.setDataSource(fileInfo.getAbsolutePath());
            } else {
                AssertUtils.reportUnreachable("Invalid file info : "
                        + fileInfo.getSession().describe());
            }
            dateTimeString = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DATE);
            durationString = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            widthString = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            heightString = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } catch (RuntimeException | FileException e) {
            // Values read before the failure are kept.
            e.printStackTrace();
        } catch (Throwable e) {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (RuntimeException | IOException ignore) {
                }
            }
            throw e;
        }
        // Normal and caught-exception paths both reach this single release. Its IOException is
        // caught because newer SDKs declare one on release.
        if (retriever != null) {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ignore) {
            }
        }
        if (SdkVersions.isSdkAtLeast16Gate1()) {
            MediaExtractor extractor = null;
            try {
                extractor = new MediaExtractor();
                if (FileUtils.isFolderItem(fileInfo)) {
                    extractor.setDataSource(((FolderItem)fileInfo)
                            .getDescriptor().getFileDescriptor());
                } else if (FileUtils.isLocalFile(fileInfo)) {
                    extractor.setDataSource(fileInfo.getAbsolutePath());
                } else {
                    AssertUtils.reportUnreachable("Invalid file info 2 : "
                            + fileInfo.getSession().describe());
                }
                int trackCount = extractor.getTrackCount();
                // A later track overwrites an earlier one of the same kind. For example, with
                // tracks video A, audio B and video C, the result is C and B. Tracks with no MIME
                // type or no known codec name are skipped.
                for (int i = 0; i < trackCount; i++) {
                    MediaFormat mediaFormat = extractor.getTrackFormat(i);
                    String mimeType = mediaFormat.getString(
                            MediaFormat.KEY_MIME);
                    if (mimeType != null) {
                        String codecName = CodecLoader
                                .getCodecName(mimeType);
                        if (mimeType.startsWith("video") &&
                                !TextUtils.isEmpty(codecName)) {
                            videoCodecName = codecName;
                        } else if (mimeType.startsWith("audio") &&
                                !TextUtils.isEmpty(codecName)) {
                            audioCodecName = codecName;
                        }
                    }
                }
            } catch (FileException |
                    IOException |
                    RuntimeException e) {
                LOG.severe("MediaExtractor failed to retrieve information");
                e.printStackTrace();
            } catch (Throwable e) {
                if (extractor != null) {
                    try {
                        extractor.release();
                    } catch (RuntimeException ignore) {
                    }
                }
                throw e;
            }
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (RuntimeException ignore) {
                }
            }
            // No codec found: read the tracks with the player instead.
            if (videoCodecName == null && audioCodecName == null) {
                loadMediaTracks(context);
            }
        }
        // These bind calls run at once with the values gathered so far, even when loadMediaTracks
        // is still preparing in the background.
        bindExifDate(context, dateTimeString);
        bindSizeAndDuration(durationString, widthString, heightString);
        bindCodecInfo(videoCodecName, audioCodecName);
    }

    /**
     * When at least one name is known, all detail rows are made visible, the camera row is hidden,
     * and video and audio go in rows 1 and 3. A missing side shows "?". Rows 2 and 4 are shown but
     * not written here. With no names, the whole details block is hidden.
     */
    private void bindCodecInfo(java.lang.String videoCodecName,
            java.lang.String audioCodecName) {
        if (videoCodecName != null || audioCodecName != null) {
            showDetailViews();
            hideView(exifCameraView);
            detailsIconView.setImageResource(com.explorer.filemanager.file.explorer.ex.R.drawable.fe);
            if (!TextUtils.isEmpty(videoCodecName)) {
                detailView1.setText(videoCodecName);
            } else {
                detailView1.setText("?");
            }
            if (!TextUtils.isEmpty(audioCodecName)) {
                detailView3.setText(audioCodecName);
            } else {
                detailView3.setText("?");
            }
        } else {
            hideAllDetails();
        }
    }

    /**
     * Size is shown only when both strings parse to positive numbers. For example "1920" and
     * "1080" give "1920 x 1080". If width parses but height fails, height stays -1 and the size
     * row is blank.
     */
    private void bindSizeAndDuration(String durationString,
                String widthString, String heightString) {
        int width = -1;
        int height = -1;
        try {
            if (widthString != null && heightString != null) {
                width = Integer.parseInt(widthString);
                height = Integer.parseInt(heightString);
            }
        } catch (NumberFormatException ignore) {
        }

        String sizeInfo = "";
        if (width > 0 && height > 0) {
            sizeInfo = String.format(Locale.US, "%1$s x %2$s", width, height);
        }
        imageSizeView.setText(sizeInfo);

        // The duration string is in milliseconds. A missing, unparsable, zero or negative value
        // leaves the duration row blank. A positive value is formatted by
        // AndroidUtils.formatTrackTime.
        long duration = -1;
        try {
            if (durationString != null) {
                duration = Long.parseLong(durationString);
            }
        } catch (NumberFormatException ignore) {
        }

        String durationInfo = "";
        if (duration > 0) {
            durationInfo = AndroidUtils.formatTrackTime(duration);
        }
        durationView.setText(durationInfo);
    }

    /**
     * Tries the shared XMP format first and then the day-only format. Only a successful day-only
     * parse sets hasTime, so that result uses formatDateTimeLong. XMP results and the
     * last-modified fallback use formatDateTimeWithYear.
     */
    private void bindExifDate(Context context, String dateTimeString) {
        long dateTimeValue = 0;
        boolean hasTime = false;
        if (dateTimeString != null)
        {
            try {
                SimpleDateFormat sdf = XMP_DATE_FORMAT;
                dateTimeValue = sdf.parse(dateTimeString).getTime();
            } catch (ParseException ignore) {

            }

            // Fall back to a day-only date in the default time zone.
            if (dateTimeValue <= 0) {
                String zoneId = DATE_ONLY_FORMAT.getTimeZone().getID();
                TimeZone defaultTz = TimeZone.getDefault();
                if (zoneId != null && !zoneId.equals(defaultTz.getID())) {
                    DATE_ONLY_FORMAT.setTimeZone(defaultTz);
                }
                try {
                    dateTimeValue = DATE_ONLY_FORMAT.parse(dateTimeString).getTime();
                    hasTime = true;
                } catch (ParseException ignore) {

                }
            }
        }
        // A missing or unparsable date string falls back to the item's last-modified time. Only
        // when that is also zero or less does showDateTime print "-".
        showDateTime(context, dateTimeValue <= 0 ? fileInfo.getLastModified() : dateTimeValue, hasTime);
    }

    /**
     * Same fallback as bindExifDate: the -1 from parseExifDateTime, or a null exif, leads to the
     * item's last-modified time, always shown with the with-year format.
     */
    private void bindDateTaken(Context context, androidx.exifinterface.media.ExifInterface exif) {
        long dateTimeValue = 0;
        if (exif != null) {
            dateTimeValue = parseExifDateTime(exif);
        }
        showDateTime(context, dateTimeValue <= 0 ?
                fileInfo.getLastModified() : dateTimeValue, false);
    }

    private void showDateTime(Context context, long when, boolean hasTime) {
        String formattedDateTime;
        if (when > 0) {
            formattedDateTime = hasTime ? AndroidUtils.formatDateTimeLong(
                    context, when) : AndroidUtils.formatDateTimeWithYear(
                    context, when);;
        } else {
            formattedDateTime = "-";
        }
        exifDateTimeView.setText(formattedDateTime);
    }

    private void showDetailViews() {
        showView(detailsIconView);
        showView(exifCameraView);
        showView(detailView1);
        showView(detailView2);
        showView(detailView3);
        showView(detailView4);
    }

    /**
     * Visibility is toggled by layout height, not by View visibility. WRAP_CONTENT shows the view
     * and 0 collapses it. Each view must have MarginLayoutParams, or the cast throws
     * ClassCastException.
     */
    private void showView(View view) {
        ViewGroup.MarginLayoutParams
                layoutParams = (ViewGroup.MarginLayoutParams)
                view.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void hideView(View view) {
        ViewGroup.MarginLayoutParams
                layoutParams = (ViewGroup.MarginLayoutParams)
                view.getLayoutParams();
        layoutParams.height = 0;
    }

    /**
     * Reads EXIF width and length first. When either is missing or not positive, a second stream
     * is decoded with inJustDecodeBounds, which reads only the header and sets outWidth and
     * outHeight without allocating pixels. Only FileException is caught on that path.
     */
    private void bindImageSize(androidx.exifinterface.media.ExifInterface exif) {
        int width = -1;
        int height = -1;
        if (exif != null) {
            width = exif.getAttributeInt(
                    "ImageWidth", -1);
            height = exif.getAttributeInt(
                    "ImageLength", -1);
        }
        if (width <= 0 || height <= 0) {
            InputStream inputStream = null;
            try {
                inputStream = openStream();
                BitmapFactory.Options opts =
                        new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, opts);
                width = opts.outWidth;
                height = opts.outHeight;
                // A decode that fails leaves negative outWidth and outHeight. Both are reset to -1
                // together, so the size row stays blank.
                if (width < 0 || height < 0) {
                    width = height = -1;
                }
            } catch (FileException ignore) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        String sizeInfo = "";
        if (width > 0 && height > 0) {
            sizeInfo = String.format(Locale.US, "%d x %d", width, height);
        }
        imageSizeView.setText(sizeInfo);
        // Images have no duration, so the row is cleared in case it holds a value from an earlier
        // binding.
        durationView.setText("");
    }

    /**
     * Fills three groups: camera (make and model), lens (F-number in row 1, focal length in row 2)
     * and exposure (ISO in row 3, exposure time in row 4). Each group is collapsed unless both of
     * its values are present. The icon is collapsed when no group is present. This method never
     * un-collapses a row.
     */
    private void bindExifDetails(androidx.exifinterface.media.ExifInterface exif) {
        detailsIconView.setImageResource(com.explorer.filemanager.file.explorer.ex.R.drawable.fs);
        if (exif != null) {
            boolean hasCamera = false;
            boolean hasLens = false;
            boolean hasExposure = false;
            String model = exif.getAttribute("Model");
            String make = exif.getAttribute("Make");
            if (make != null && model != null) {
                if (make.length() > 0) {
                    // Only the first character of make is upper-cased. An empty make is kept as it
                    // is and still counts as a camera.
                    make = make.substring(0, 1).toUpperCase() + make.substring(1);
                }
                exifCameraView.setText(String.format("%s %s", make, model));
                hasCamera = true;
            } else {
                hideView(exifCameraView);
            }
            double fNumber = exif.getAttributeDouble("FNumber", -1.0);
            // Formatted to one decimal place, so 2.8 gives "F2.8". Missing or non-positive values
            // leave the text empty.
            String infoText = fNumber > 0 ? String.format(Locale.US, "F%.1f", fNumber) : "";
            detailView1.setText(infoText);
            double focalLength = exif.getAttributeDouble("FocalLength", -1.0);
            infoText = focalLength > 0 ? String.format(Locale.US, "%.2f mm", focalLength) : "";
            detailView2.setText(infoText);
            if (fNumber > 0 && focalLength > 0) {
                hasLens = true;
            } else {
                hideView(detailView1);
                hideView(detailView2);
            }
            // PhotographicSensitivity is read first. ISOSpeedRatings is tried only when the first
            // tag yields -1.
            int isoSpeed = exif.getAttributeInt("PhotographicSensitivity", -1);
            if (isoSpeed == -1) {
                isoSpeed = exif.getAttributeInt("ISOSpeedRatings", -1);
            }
            infoText = isoSpeed > 0 ? String.format(Locale.US, "ISO %d", isoSpeed) : "";
            detailView3.setText(infoText);
            double exposureTime = exif.getAttributeDouble("ExposureTime", -1.0);
            infoText = "";
            // Times under one second are shown as a rounded reciprocal. For example, 0.008 gives
            // round(125.0) = 125, shown as "1/125 s". Longer times use one decimal, so 2 gives
            // "2.0 s".
            if (!(exposureTime <= 0)) {
                if (exposureTime < 1.0d) {
                    long unit = Math.round(1.0/exposureTime);
                    infoText = String.format(Locale.US, "1/%d s", unit);
                } else {
                    infoText = String.format(Locale.US, "%.1f s", exposureTime);
                }
            }
            detailView4.setText(infoText);
            if (isoSpeed > 0 && exposureTime > 0) {
                hasExposure = true;
            } else {
                hideView(detailView3);
                hideView(detailView4);
            }
            if (!hasExposure && !hasLens && !hasCamera) {
                hideView(detailsIconView);
            }
        } else {
            hideAllDetails();
        }
    }

    /**
     * Builds a progressive ExoPlayer source for the item's file URI and prepares it. The caller
     * copies timeline window 0 into the shared window, and a period at position 0 is created and
     * prepared. The period's onPrepared reads the track formats and rebinds the rows, then
     * releases everything. Any synchronous failure also releases.
     */
    private void loadMediaTracks(Context context) {
        // Reads codec, size and duration from the tracks once the media is prepared.
        try {
            // Only local files and folder items are supported. Others are reported and return
            // before any source is created.
            if (!FileUtils.isLocalOrFolder(fileInfo)) {
                AssertUtils.reportUnreachable("Invalid file info 2 : "
                        + fileInfo.getSession().describe());
                return;
            }
            Uri uri = FileIntents.getFileUriOf(fileInfo);
            com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
                    dataSourceFactory =
                    new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, "FileManager");
            com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory mediaSourceFactory =
                    new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(
                    dataSourceFactory);
            final com.google.android.exoplayer2.source.ProgressiveMediaSource mediaSource =
                    mediaSourceFactory.createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
            final Timeline.Window window = new Timeline.Window();
            final com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller timelineListener =
                    new com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller() {
                @Override
                public void onSourceInfoRefreshed(com.google.android.exoplayer2.source.MediaSource d, Timeline e) {
                    // Keeps the latest first window in the shared window object, which onPrepared
                    // later reads for durationUs.
                    if (e != null && e.getWindowCount() > 0) {
                        e.getWindow(0, window);
                    }
                }
            };
            // Clears any earlier pending source before the fields below are overwritten, so the
            // earlier source is still released.
            releaseTrackSource();
            mediaSource.prepareSource(timelineListener,
                    new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.Builder(context).build());
            trackSource = mediaSource;
            trackSourceCaller = timelineListener;
            final com.google.android.exoplayer2.source.MediaPeriod mediaPeriod = mediaSource.createPeriod(
                    new com.google.android.exoplayer2.source.MediaSource.MediaPeriodId(0), new com.google.android.exoplayer2.upstream
                            .DefaultAllocator(true, 64 * 1024), 0);
            trackPeriod = mediaPeriod;
            mediaPeriod.prepare(
                    new com.google.android.exoplayer2.source.MediaPeriod.Callback() {
                @Override
                public void onContinueLoadingRequested(
                        com.google.android.exoplayer2.source.MediaPeriod d) {
                }
                @Override
                public void onPrepared(com.google.android.exoplayer2.source.MediaPeriod d) {
                    try {
                        java.lang.String videoCodecName = null;
                        java.lang.String audioCodecName = null;

                        java.lang.String width = null;
                        java.lang.String height = null;
                        final com.google.android.exoplayer2.source.TrackGroupArray trackGroups = d.getTrackGroups();
                        // The same rule as the MediaExtractor loop applies: the last video and
                        // audio tracks with known codec names win. Width and height are taken only
                        // from a video track that reports positive dimensions.
                        for (int i = 0; i < trackGroups.length; i++) {
                            final com.google.android.exoplayer2.source.TrackGroup group = trackGroups.get(i);
                            for (int j = 0; j < group.length; j++) {
                                final com.google.android.exoplayer2.Format trackFormat = group.getFormat(j);
                                java.lang.String mimeType = trackFormat.sampleMimeType;
                                if (mimeType != null) {
                                    final java.lang.String codecName = CodecLoader.getCodecName(mimeType);
                                    if (mimeType.startsWith("video") && !TextUtils.isEmpty(codecName)) {
                                        videoCodecName = codecName;
                                        if (trackFormat.width > 0 && trackFormat.height > 0) {
                                            width = String.valueOf(trackFormat.width);
                                            height = String.valueOf(trackFormat.height);
                                        }
                                    } else if (mimeType.startsWith("audio") && !TextUtils.isEmpty(codecName)) {
                                        audioCodecName = codecName;
                                    }
                                }
                                LOG.fine("container:" + trackFormat.containerMimeType + ",sample:" + trackFormat.sampleMimeType + ","+
                                        trackFormat.bitrate + "," + trackFormat.sampleRate + "," + trackFormat.frameRate);
                            }
                        }
                        bindCodecInfo(videoCodecName, audioCodecName);
                        // Size and duration are rebound only when durationUs is not 0L and a video
                        // track gave a size. If durationUs is C.TIME_UNSET, usToMs keeps it
                        // negative, and bindSizeAndDuration then leaves the duration blank.
                        if (window.durationUs != 0L && width != null && height != null) {
                            final String duration = String.valueOf(com.google.android.exoplayer2.C.usToMs(window.durationUs));
                            bindSizeAndDuration(duration, width, height);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after every callback, whether it succeeded or not. If onDestroy has
                        // already released, the fields are null and this call returns at once.
                        releaseTrackSource();
                    }
                }
            }, 0L);
        } catch (Exception e) {
            e.printStackTrace();
            // Synchronous failures while building or preparing also drop any source and period
            // that were stored before the exception.
            releaseTrackSource();
        }
    }
}
