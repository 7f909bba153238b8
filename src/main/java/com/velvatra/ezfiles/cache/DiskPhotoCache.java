/*
 * Stores thumbnails on disk for the image loader, in one subdirectory per URI scheme, and names
 * each file from the URI's authority, path and fragment rather than from a hash. getFile maps a
 * URI to its file and prefers an existing file in the fallback directory; the base class's save
 * and get both go through it. Saving a stream also copies the source file's orientation into the
 * saved file's EXIF, and saving a bitmap picks PNG or JPEG by its alpha. clearScheme deletes one
 * scheme's files from both directories.
 */
package com.velvatra.ezfiles.cache;

import android.graphics.Bitmap;
import android.net.Uri;

import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class DiskPhotoCache extends com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache {

    private static final Logger log = FileManagerLog.getLogger(DiskPhotoCache.class);

    public DiskPhotoCache(File cacheDir, File fallbackDir) {
        super(cacheDir, null, new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator());
        this.fallbackDir = fallbackDir;
    }

    /**
     * Directory of a smaller thumbnail cache, or null; getFile returns a file from it when one
     * exists, and clearScheme empties it.
     */
    private File fallbackDir;

    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException {
        // Bitmaps with alpha pass PNG to setCompressFormat(), except on SDK exactly 26 with a null getConfig(),
        // where they get JPEG like opaque bitmaps. The choice is made before super.save so it applies
        // to this save.
        if (bitmap.hasAlpha()) {
            if (SdkVersions.isSdkExactly26() && bitmap.getConfig() == null) {
                setCompressFormat(Bitmap.CompressFormat.JPEG);
            } else {
                setCompressFormat(Bitmap.CompressFormat.PNG);
            }
        } else {
            setCompressFormat(Bitmap.CompressFormat.JPEG);
        }

        return super.save(imageUri, bitmap);
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, com.nostra13.universalimageloader.utils.IoUtils.CopyListener listener)
            throws IOException {
        if (imageStream == null) {
            log.severe("Image stream is null Uri : " + imageUri);
            return false;
        }

        Uri uri = Uri.parse(imageUri);
        String scheme = uri.getScheme();
        StorageLocation location = StorageLocation.lookup(scheme);
        // -1 means no orientation is known, so nothing is written to EXIF; it stays -1 for
        // locations that isFileCategory rejects.
        int orientation = -1;
        if (StorageLocation.isFileCategory(location)) {
            // A non-empty host must be numeric and gives the session's client id, as in
            // ContentStreamFetcher.
            orientation = FileSessionFactory
                    .getSession(location, uri.getHost().isEmpty() ? 0 : Integer.parseInt(uri.getHost()))
                    .getOrientation(scheme, uri.getPath());
        }

        // The orientation tag is written into the file at getFile()'s path, so it must come after the
        // save that fills that file.
        boolean savedFile = super.save(imageUri, imageStream, listener);
        if (orientation != -1) {
            String absolutePath = getFile(imageUri).getAbsolutePath();
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(absolutePath);
            exif.setAttribute("Orientation", String.valueOf(orientation));
            // saveAttributes rewrites the file on disk with the new tag.
            exif.saveAttributes();
        }

        return savedFile;
    }

    @Override
    protected File getFile(String imageUri) {
        Uri uri = Uri.parse(imageUri);

        final String path = uri.getPath();
        final String filename = PathUtils.getFileName(path);
        final String parentPath = PathUtils.getParentPath(path);
        final String scheme = uri.getScheme();
        //扩展信息
        final String extInfo = uri.getAuthority();
        String encodeFileName;
        String fragment = uri.getFragment();
        if (fragment != null) {
            // Example: authority "3" with a fragment gives "3-" + encoded parent + "-" + encoded
            // name + "-" + encoded fragment; Uri.encode escapes "/", so the whole name stays a
            // single path segment.
            encodeFileName = extInfo + "-" + Uri.encode(parentPath) + "-" + Uri.encode(filename) + "-"
                    + Uri.encode(fragment);
        } else {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.critical("ERROR fragment is null");
            builder.setData("uri:" + imageUri);
            builder.send();
            // Without a fragment the last part is dropped, so the same path with and without a
            // fragment maps to different files.
            encodeFileName = extInfo + "-" + Uri.encode(parentPath) + "-" + Uri.encode(filename);
        }

        // The scheme from Uri.getScheme names the subdirectory; clearScheme gets the same name by
        // stripping "://".
        File parentDir = new File(cacheDir, scheme);

        //fallback
        if (fallbackDir != null) {
            File fallbackSchemeDir = new File(fallbackDir, scheme);
            File fallbackFile = new File(fallbackSchemeDir, encodeFileName);
            if (fallbackFile.exists()) {
                // A hit here is returned without touching its timestamp or creating the scheme
                // directory.
                return fallbackFile;
            }
        }

        // If the scheme directory cannot be created, reserveCacheDir is used when it exists or can be made;
        // otherwise the path stays under the uncreated directory.
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                    parentDir = reserveCacheDir;
                }
            }
        }

        final File result = new File(parentDir, encodeFileName);
        // Reading an entry refreshes a stale timestamp: 3*24*60*60*1000 = 259,200,000 ms, so a
        // file last modified more than three days ago gets the current time, and newer files are
        // left as they are.
        if (result.exists()) {
            final long nowMillis = System.currentTimeMillis();
            final long threeDayAgoMillis = nowMillis - 3 * 24 * 60 * 60 * 1000;
            if (result.lastModified() < threeDayAgoMillis) {
                result.setLastModified(nowMillis);
            }
        }

        return result;
    }

    public File getCachedFile(String imageUri) {
        // get() goes through getFile(), so this lookup can also create the scheme directory and
        // refresh the file's timestamp.
        File result = get(imageUri);
        // Null both when get() finds nothing and when the file is not on disk.
        return result == null || !result.exists() ? null : result;
    }

    public void clearScheme(final String scheme) {
        if (fallbackDir != null) {
            File fallbackSchemeDir = new File(fallbackDir, scheme.replace("://", ""));
            if (fallbackSchemeDir.exists()) {
                File[] files = fallbackSchemeDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }

                    // Only the fallback scheme directory itself is removed; the main one is
                    // emptied of files but kept.
                    fallbackSchemeDir.delete();
                }
            }
        }

        File[] files = new File(cacheDir, scheme.replace("://", "")).listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            // Only direct children are deleted; File.delete fails on a non-empty subdirectory, so
            // such a directory stays.
            file.delete();
        }
    }

}
