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

/**
 * Disk cache whose file names come from the URI's authority, path and fragment, split into one
 * subdirectory per scheme; a second directory, when given, is checked first on lookup.
 */
public class DiskPhotoCache extends c.k.a.b.a.b.a_2 {

    private static final Logger log = FileManagerLog.getLogger(DiskPhotoCache.class);

    public DiskPhotoCache(File cacheDir, File fallbackDir) {
        super(cacheDir, null, new c.k.a.b.a.c.b_2());
        this.fallbackDir = fallbackDir;
    }

    private File fallbackDir;

    @Override
    public boolean b(String imageUri, Bitmap bitmap) throws IOException {
        // Bitmaps with alpha pass PNG to e(), except on SDK exactly 26 with a null getConfig(),
        // where they get JPEG like opaque bitmaps. The choice is made before super.b so it applies
        // to this save.
        if (bitmap.hasAlpha()) {
            if (SdkVersions.isSdkExactly26() && bitmap.getConfig() == null) {
                e(Bitmap.CompressFormat.JPEG);
            } else {
                e(Bitmap.CompressFormat.PNG);
            }
        } else {
            e(Bitmap.CompressFormat.JPEG);
        }

        return super.b(imageUri, bitmap);
    }

    @Override
    public boolean c(String imageUri, InputStream imageStream, c.k.a.d.c_2.a_2 listener)
            throws IOException {
        // A null stream is logged and reported as not saved; the superclass is never called.
        if (imageStream == null) {
            log.severe("Image stream is null Uri : " + imageUri);
            return false;
        }

        Uri uri = Uri.parse(imageUri);
        String scheme = uri.getScheme();
        StorageLocation location = StorageLocation.lookup(scheme);
        // -1 means no orientation. Only file-category locations look one up, with an empty host
        // mapping to session 0.
        int orientation = -1;
        if (StorageLocation.isFileCategory(location)) {
            orientation = FileSessionFactory
                    .sessionFor(location, uri.getHost().isEmpty() ? 0 : Integer.parseInt(uri.getHost()))
                    .getOrientation(scheme, uri.getPath());
        }

        // The orientation tag is written into the file at d()'s path, so it must come after the
        // save that fills that file.
        boolean savedFile = super.c(imageUri, imageStream, listener);
        if (orientation != -1) {
            String absolutePath = d(imageUri).getAbsolutePath();
            b.j.a.a_2 exif = new b.j.a.a_2(absolutePath);
            exif.c0("Orientation", String.valueOf(orientation));
            exif.Y();
        }

        return savedFile;
    }

    @Override
    protected File d(String imageUri) {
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
            encodeFileName = extInfo + "-" + NameEncoder.encode(parentPath) + "-" + NameEncoder.encode(filename) + "-"
                    + NameEncoder.encode(fragment);
        } else {
            // A missing fragment is reported once; the entry is still named and cached.
            ReportBuilder builder = Reporter.builder();
            builder.setOnce();
            builder.critical("ERROR fragment is null");
            builder.setData("uri:" + imageUri);
            builder.send();
            encodeFileName = extInfo + "-" + NameEncoder.encode(parentPath) + "-" + NameEncoder.encode(filename);
        }

        File parentDir = new File(a, scheme);

        //fallback
        if (fallbackDir != null) {
            File fallbackSchemeDir = new File(fallbackDir, scheme);
            File fallbackFile = new File(fallbackSchemeDir, encodeFileName);
            if (fallbackFile.exists()) {
                return fallbackFile;
            }
        }

        // If the scheme directory cannot be created, b is used when it exists or can be made;
        // otherwise the path stays under the uncreated directory.
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                if (b != null && (b.exists() || b.mkdirs())) {
                    parentDir = b;
                }
            }
        }

        final File result = new File(parentDir, encodeFileName);
        if (result.exists()) {
            final long nowMillis = System.currentTimeMillis();
            // 3*24*60*60*1000 = 259,200,000 ms, which fits in an int. Only entries older than that
            // are touched, so a hit writes its timestamp at most once per three days.
            final long threeDayAgoMillis = nowMillis - 3 * 24 * 60 * 60 * 1000;
            if (result.lastModified() < threeDayAgoMillis) {
                result.setLastModified(nowMillis);
            }
        }

        return result;
    }

    public File getCachedFile(String imageUri) {
        File result = a(imageUri);
        // Null both when a() finds nothing and when the file is not on disk.
        return result == null || !result.exists() ? null : result;
    }

    /**
     * "://" is stripped to match the directory named by scheme. Only top-level files are deleted
     * and failures are ignored; the fallback scheme directory is removed too, the primary one is
     * kept.
     */
    public void clearScheme(final String scheme) {
        if (fallbackDir != null) {
            File fallbackSchemeDir = new File(fallbackDir, scheme.replace("://", ""));
            if (fallbackSchemeDir.exists()) {
                File[] files = fallbackSchemeDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }

                    fallbackSchemeDir.delete();
                }
            }
        }

        File[] files = new File(a, scheme.replace("://", "")).listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            file.delete();
        }
    }

}
