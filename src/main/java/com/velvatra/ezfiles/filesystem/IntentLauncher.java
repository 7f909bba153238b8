package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.texteditor.TextEditorESFileActivity;
import com.velvatra.ezfiles.viewer.ImageViewerESFileActivity;
import com.velvatra.ezfiles.viewer.PendingUriHolder;
import com.velvatra.ezfiles.viewer.PlaybackStateCache;
import com.velvatra.ezfiles.viewer.VideoPlayerESFileActivity;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and starts the intents that open files in the app's viewers and editor, or in another app
 * through a chooser.
 */
public class IntentLauncher {

    /**
     * Returns whether some activity can view the given file with the given
     * MIME type (or the file's own MIME type when none is given), trying each
     * of the file's URIs.
     */
    public static boolean canBeViewed(Context context,
                                      FileItem file, String mimeTypeStr) {
        if (mimeTypeStr == null) {
            mimeTypeStr = file.getMimeType();
        }

        // Try each of the file's URIs, since some of them might not be
        // resolvable.
        for (Uri uri : FileIntents.getUriList(context, file)) {
            Intent intent = FileIntents.createViewIntent(uri, mimeTypeStr, true);
            if (canResolveActivity(context, intent))
                return true;
        }

        return false;
    }

    /**
     * Creates the image viewer intent.
     */
    public static Intent createImageViewerIntent(Context context,
                                                 StorageVolume2 currentSelected, String path, List<FileItem> folderFiles,
                                                 int position) {
        StorageLocation locationType = currentSelected.getType();
        int locationKey = currentSelected.getIndex();

        // The key joins the location code, the volume index and the path, so the same path on two
        // volumes gets two keys.
        String mediaSourceName = locationType.getCode() + locationKey
                + path;
        // The folder list goes through the cache, not the intent extras, and is stored under the
        // same key the intent carries.
        PlaybackStateCache.getInstance().store(
                mediaSourceName,
                folderFiles,
                position);

        Intent intent = new Intent(context, ImageViewerESFileActivity.class);
        intent.putExtra("location", locationType);
        intent.putExtra("location_key", locationKey);
        intent.putExtra(ImageViewerESFileActivity.EXTRA_MEDIA_SOURCE,
                mediaSourceName);

        return intent;
    }

    /**
     * Creates the text editor intent.
     */
    public static Intent createTextEditorIntent(Context context, FolderItem file) {
        Intent intent = new Intent(context, TextEditorESFileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(file.getUriString()), "text/plain");
        return intent;
    }

    public static Intent createTextEditorIntentForItem(Context mContext, FileEntry file) {
        Intent intent = new Intent(mContext, TextEditorESFileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        String mimeType = "text/plain";
        intent.setDataAndType(FileIntents.plainFileUri(file.getFile()), mimeType);
        return intent;
    }

    /**
     * Creates a single video intent.
     */
    public static Intent createVideoIntent(Context context, FileItem fileItem) {
        // Only local files or folders are handled; anything else returns null, which
        // startIntentSafely turns into false.
        if (FileUtils.isLocalOrFolder(fileItem) == false) {
            AssertUtils.failUnreachable();
            return null;
        }

        return createSingleVideoIntent(
                context,
                FileIntents.getFileUriOf(fileItem),
                true);
    }

    /**
     * Creates the video play list intent for {@code uri} out of the given
     * {@code uris}.
     */
    public static Intent createVideoPlaylistIntent(Context context, Uri uri,
                                                   ArrayList<PendingUriHolder.UriPair> videoUris,
                                                   boolean firstLaunch) {
        // Double check that the uri is indeed part of the provided set.
        boolean haveUri = false;
        // Every entry is scanned even after a match, and entries with a null source are skipped.
        for (int i = 0; i < videoUris.size(); ++i) {
            Uri v = videoUris.get(i).source;
            if (v != null && v.equals(uri)) {
                haveUri = true;
            }
        }
        // When the URI is absent, this is reported once and a single video opens instead, which
        // also clears any pending playlist.
        if (haveUri == false) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.critical("List does not contain URI");
            // Only the list size and whether the URI was null are reported, not the URI itself.
            builder.setData("listsize:" + videoUris.size() + "," + (uri == null));
            builder.send();

            return createSingleVideoIntent(context, uri, firstLaunch);
        }

        Intent intent = new Intent(context, VideoPlayerESFileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("detect_subtitle",
                firstLaunch);
        // The playlist travels through the shared holder, not the intent, so it stays pending
        // until a later single-video launch clears it.
        PendingUriHolder.getInstance().setPending(videoUris);
        return intent;
    }

    /**
     * Creates the video intent for a single video, clearing any pending
     * playlist.
     */
    private static Intent createSingleVideoIntent(Context context, Uri uri,
                                                  boolean firstLaunch) {
        // Clearing first keeps a playlist from an earlier launch from being paired with this URI.
        PendingUriHolder.getInstance().clear();
        Intent intent = new Intent(context, VideoPlayerESFileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("detect_subtitle",
                firstLaunch);
        return intent;
    }

    /**
     * Returns whether some activity resolves the intent. A
     * NullPointerException thrown while resolving is reported and treated as
     * not resolvable.
     */
    private static boolean canResolveActivity(Context context, Intent intent) {
        try {
            return intent.resolveActivity(context.getPackageManager()) != null;
        } catch (NullPointerException e) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.critical("RESOLVE ACTIVITY NULL");
            builder.setThrowable(e);
            builder.send();
        }
        return false;
    }

    /** Starts an activity, optionally wrapping the intent in a chooser. */
    public static boolean startActivityWithChooser(Activity activity,
            Intent intent, int requestCode, boolean animate) {
        return startIntentSafely(
                activity, null/* fragment */, intent, requestCode, animate);
    }

    /** Starts an activity from a fragment, optionally wrapping the intent in a chooser. */
    public static boolean startFragmentWithChooser(Fragment fragment,
            Intent intent, int requestCode, boolean animate) {
        return startIntentSafely(
                fragment.getActivity(), fragment, intent, requestCode, animate);
    }

    /**
     * Starts an intent for a fragment or activity, wrapping the intent in a
     * chooser if asked. A request code other than 0 starts it for a result.
     * When no application is found, or starting fails with a security or null
     * pointer error, a toast is shown and false is returned.
     */
    private static boolean startIntentSafely(Activity activity,
            Fragment fragment,
            Intent intent,
            int requestCode,
            boolean createChooser) {
        // A null intent fails quietly with no toast.
        if (intent == null) {
            return false;
        }
        try {
            if (createChooser) {
                // The original intent is wrapped in the chooser, so it is the chooser that gets
                // started.
                intent = Intent.createChooser(
                        intent, activity.getString(R.string.na));
            }

            // A request code of 0 means no result is wanted, so 0 cannot be used as a real request
            // code here.
            if (requestCode != 0) {
                // Starting from the fragment sends the result to the fragment, not just to its
                // activity.
                if (fragment != null)
                    fragment.startActivityForResult(intent, requestCode);
                else
                    activity.startActivityForResult(intent, requestCode);
            } else {
                if (fragment != null)
                    fragment.startActivity(intent);
                else
                    activity.startActivity(intent);
            }
            return true;

        } catch (ActivityNotFoundException e) {
            // A missing app gets a different message than the security and null pointer failures.
            Toast.makeText(activity,
                    R.string.qb,
                    Toast.LENGTH_LONG).show();
        } catch (SecurityException | NullPointerException e) {
            Toast.makeText(activity,
                    R.string.go,
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
