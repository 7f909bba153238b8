/*
 * Stand-in for the AOSP photo viewer (com.android.ex.photo), which Maven Central does not serve.
 * A loader that decodes one photo off the main thread on a given executor; subclasses may replace
 * loadBitmap() and release what they built in onReleaseResources().
 */
package com.android.ex.photo.loaders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import com.android.ex.photo.PhotoViewController;
import com.android.ex.photo.util.ImageUtils;

import java.io.IOException;
import java.util.concurrent.Executor;

public class PhotoBitmapLoader extends AsyncTaskLoader<PhotoBitmapLoaderInterface.BitmapResult>
        implements PhotoBitmapLoaderInterface {

    private final Executor executor;
    private final String photoUri;
    private BitmapResult result;

    public PhotoBitmapLoader(Context context, Executor executor, String photoUri) {
        super(context);
        this.executor = executor;
        this.photoUri = photoUri;
    }

    @Override
    protected Executor getExecutor() {
        return executor != null ? executor : super.getExecutor();
    }

    /** Decodes the photo named by the loader's uri; runs on the loader's executor. */
    public BitmapResult loadBitmap() throws IOException {
        BitmapResult empty = new BitmapResult();
        if (photoUri == null) {
            empty.status = BitmapResult.STATUS_EXCEPTION;
            return empty;
        }
        ImageUtils.InputStreamFactory factory = ImageUtils.createInputStreamFactory(
                getContext().getContentResolver(), Uri.parse(photoUri));
        return ImageUtils.createLocalBitmap(factory, PhotoViewController.sMaxPhotoSize, false);
    }

    @Override
    public BitmapResult loadInBackground() {
        try {
            return loadBitmap();
        } catch (IOException | RuntimeException e) {
            BitmapResult failed = new BitmapResult();
            failed.status = BitmapResult.STATUS_EXCEPTION;
            failed.error = e;
            return failed;
        }
    }

    /** Frees what a result no longer shown holds; the base has nothing to free. */
    protected void onReleaseResources(Drawable drawable) {
    }

    @Override
    public void deliverResult(BitmapResult newResult) {
        if (isReset()) {
            if (newResult != null) {
                onReleaseResources(newResult.drawable);
            }
            return;
        }
        BitmapResult old = result;
        result = newResult;
        if (isStarted()) {
            super.deliverResult(newResult);
        }
        if (old != null && old != newResult) {
            onReleaseResources(old.drawable);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(BitmapResult canceled) {
        super.onCanceled(canceled);
        if (canceled != null) {
            onReleaseResources(canceled.drawable);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (result != null) {
            onReleaseResources(result.drawable);
            result = null;
        }
    }
}
