/*
 * Supplies image bytes to the image loader for URIs with schemes the base downloader does not
 * handle. The scheme picks a StorageLocation: the app location is read through ApkInfoReader, an
 * unknown scheme goes to the base class, and any other location goes to a FileSessionFactory
 * session chosen by location and client id. createPlaceholderStream gives a PNG of a 1x1 bitmap,
 * the size ThumbnailLoader treats as a placeholder.
 */
package com.velvatra.ezfiles.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentStreamFetcher extends com.nostra13.universalimageloader.core.download.BaseImageDownloader {

    private Context appContext;

    private static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    public static final InputStream createPlaceholderStream() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so a quality of 0 does not change the encoded pixels.
        placeholderBitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    public ContentStreamFetcher(final Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    @Override
    protected InputStream getStreamFromOtherSource(final String imageUri, final Object extra) throws IOException {
        Uri uri = Uri.parse(imageUri);
        final String scheme = uri.getScheme();
        final String path = uri.getPath();
        StorageLocation location = StorageLocation.lookup(scheme);
        if (location == StorageLocation.APP) {
            return ApkInfoReader.getInstance(appContext).openStream(uri);
        } else if (location == null) {
            super.getStreamFromOtherSource(imageUri, extra); //抛出异常
            // Reached only if super.getStreamFromOtherSource returns, so an unknown scheme never gets to the session
            // lookup.
            throw new NullPointerException();
        }

        int clientId = uri.getHost().isEmpty() ? 0 : Integer.parseInt(uri.getHost());
        // This is only reported, once, and the load still goes on with client 0.
        if (location == StorageLocation.APP_CACHES && clientId == 0) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.debug("!!APP CACHE SCHEME!!");
            builder.setData("uri:" + imageUri);
            builder.send();
        }
        return FileSessionFactory.getSession(location, clientId).openStream(scheme, path);
    }
}
