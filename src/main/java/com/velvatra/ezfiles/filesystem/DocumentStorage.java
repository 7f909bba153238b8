/*
 * Gives file access through an Android document tree (Storage Access Framework) rooted at
 * getRoot(), with most operations delegated to SafUtils. connect() checks whether that root is
 * accessible. If it is, connect() stores the tree URI and sets the granted flag; if not, it clears
 * the flag. Path-based calls then build a document URI from the root, that tree URI and a relative
 * path. treeUri stays null until a successful connect(), so connect() has to run first.
 * openStream() also produces thumbnail bytes for image, video and audio files, reading each
 * through a read-only file descriptor.
 */
package com.velvatra.ezfiles.filesystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.Cancellable;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentStorage extends ThumbnailSource
{
    /**
     * Becomes true only in the accessible branch of connect(). A failed connect() or revokeGrant()
     * clears it. openStream() refuses to do anything while it is false.
     */
    private AtomicBoolean granted = new AtomicBoolean(false);
    /**
     * Set only by a successful connect(). revokeGrant() leaves it in place, so a revoked storage
     * keeps its last tree URI.
     */
    private Uri treeUri;

    /**
     * The AutoCloseInputStream closes the descriptor when the stream is closed, so the caller owns
     * both and must close the stream.
     */
    private InputStream openInputStream(String path) throws IOException, FileException
    {
        ParcelFileDescriptor fd = openParcelFileDescriptor(path);
        return new ParcelFileDescriptor.AutoCloseInputStream(fd);
    }

    private ParcelFileDescriptor openParcelFileDescriptor(String path) throws IOException, FileException
    {
        // Resolves the path against both the root and the tree URI granted in connect(). Before
        // connect(), treeUri is still null here.
        Uri uri = SafUtils.buildDocumentUri(getRoot(), treeUri, path);
        return SafUtils.openFileDescriptor(getContext(), uri, "r");
    }

    @Override
    public FileStats getRootItem() throws FileException
    {
        return SafUtils.queryRootStats(getContext(), getRoot(), treeUri);
    }

    public OutputStream openOutputStream(String path, boolean append) throws IOException
    {
        try {
            // A FileException from the lookup is wrapped so that callers of this method only ever
            // deal with IOException.
            return SafUtils.createOutputStream(this, getFileInfo(path), append);
        }
        catch (FileException e) {
            throw new IOException(e);
        }
    }

    public Uri getTreeUri()
    {
        return treeUri;
    }

    @Override
    public boolean isGranted()
    {
        return granted.get();
    }

    @Override
    public void revokeGrant()
    {
        // Only the flag is cleared. treeUri and any streams that are already open are left
        // untouched.
        granted.compareAndSet(true, false);
    }

    @Override
    public void copyFile(FileItem srcFile, FileItem targetFile, Cancellable signal, ProgressCallback listener) throws FileException, BareException
    {
        // A copy is a fresh write of the source's item stream with its size and timestamp, without
        // a temp file. writeFile() rejects a target that already exists.
        writeFile(targetFile, createItemStream(srcFile), srcFile.getName(), srcFile.getSize(),
                srcFile.getLastModified(), false, signal, listener);
    }

    @Override
    public void connect(Activity activity, Fragment parent, ItemSource.Listener callback)
    {
        if (callback != null) {
            // onRetain always comes before the single onComplete call, whichever branch runs.
            callback.onRetain();
        }
        // Both the SDK gate and the accessibility check must pass before the stored root URI
        // string is parsed into treeUri.
        if (SdkVersions.isSdkAtLeast23Gate8() && SafUtils.isRootAccessible(getContext(), getRoot())) {
            treeUri = Uri.parse(SafUtils.getRootUriString(getContext(), getRoot()));
            granted.compareAndSet(false, true);
            if (callback != null) {
                callback.onComplete(true, null);
            }
        }
        else {
            // A failed connect() also withdraws any grant left over from an earlier successful
            // one.
            granted.compareAndSet(true, false);
            if (callback != null) {
                callback.onComplete(false, null);
            }
        }
    }

    @Override
    public boolean canMove(FileItem file)
    {
        // The answer depends only on the SDK gate; the file argument is not consulted.
        return SdkVersions.isSdkAtLeast24Gate2() ? true : false;
    }

    @Override
    public void moveFile(FileItem src, FileItem target, Cancellable signal, ProgressCallback listener) throws FileException
    {
        // Preconditions.checkArgument throws IllegalArgumentException unless the target item
        // already reports that it exists.
        Preconditions.checkArgument(target.exists());

        Context context = getContext();
        // Branches are tried in order. Paths with equal parents go to moveBetweenVolumes.
        // Otherwise, on a new enough SDK and with both items in one document tree,
        // moveWithinVolume is used. Everything else falls back to moveViaStorage. For example,
        // /a/x to /a/y takes the first branch.
        if (src.getParentPath().equals(target.getParentPath())) {
            SafUtils.moveBetweenVolumes(context, src, target, signal, listener);
        }
        else if (SdkVersions.isSdkAtLeast24Gate2() && DocumentFileSystem.isSameDocumentTree(src, target)){
            SafUtils.moveWithinVolume(context, src, target, signal, listener);
        }
        else {
            SafUtils.moveViaStorage(this, src, target, signal, listener);
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem parent) throws FileException
    {
        return SafUtils.queryChildren(this, parent);
    }

    @Override
    public InputStream openStream(String mimeType, String path)
    {
        // Returns before any URI is built, so an unconnected storage yields null rather than an
        // exception.
        if (!isGranted())
            return null;

        ParcelFileDescriptor fd;
        // The category comes only from the path's lowercased extension; the passed mimeType is not
        // consulted.
        FileCategory2 category = FileTypes.getCategory(PathUtils.getExtensionLower(path));

        if (FileCategory2.IMAGE == category) {
            try {
                // The image bytes are streamed unchanged. If opening fails, the error is printed
                // and control falls through to the final null.
                return openInputStream(path);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (FileCategory2.VIDEO == category) {
            Bitmap bitmap = null;
            fd = null;
            try {
                fd = openParcelFileDescriptor(path);
                // The descriptor's raw FileDescriptor is handed to the thumbnail helper with 512
                // as its size argument.
                bitmap = AndroidUtils.getMediaThumbnail(getContext(), null, fd.getFileDescriptor(), null, 512);
            } catch (IOException | FileException ignored) {

            } finally {
                // The descriptor is closed on every path once extraction has finished, because the
                // resulting Bitmap no longer needs it.
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // A failed open or extraction still yields a stream: a 64x64 opaque black bitmap is
            // used instead.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0xff000000);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Bitmap.compress ignores the quality argument for PNG, so passing 0 does not reduce
            // image quality.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
            return new ByteArrayInputStream(baos.toByteArray());
        }
        else if (FileCategory2.AUDIO == category) {
            byte[] pictureData = null;
            fd = null;
            try {
                fd = openParcelFileDescriptor(path);
                pictureData = AndroidUtils.extractAlbumArt(getContext(), null, fd.getFileDescriptor());
            } catch (IOException | FileException ignored) {
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Audio without embedded art, or whose descriptor failed to open, ends at the final
            // null.
            if (pictureData != null) {
                return new ByteArrayInputStream(pictureData);
            }
        }

        return null;
    }

    @Override
    public String getThumbnailPath(FileItem file)
    {
        if (file == null)
            return null;
        FileCategory2 category = file.getCategory();
        // Only these three categories get a thumbnail URI; for any other category or a null file
        // the result is null.
        if (FileCategory2.IMAGE == category
            || FileCategory2.AUDIO == category
            || FileCategory2.VIDEO == category) {
            return FileUtils.buildUri(file);
        }
        return null;
    }

    @Override
    public boolean isDocumentPresent(FileItem file)
    {
        try {
            // An item whose exists() is true gives false straight away. Only otherwise is the
            // document resolved, here with the flag set to true. A FileException is printed and
            // also gives false.
            if (file.exists()) {
                return false;
            }
            Uri uri = SafUtils.resolveDocument(this, file, true);
            return uri != null;
        } catch (FileException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean hasDocument(FileItem file)
    {
        try {
            if (file.exists()) {
                return false;
            }
            // Same check as isDocumentPresent but with the resolve flag false, and any
            // FileException is swallowed silently.
            if (SafUtils.resolveDocument(this, file, false) != null) {
                return true;
            }
        }
        catch (FileException ignored) {
        }

        return false;
    }

    @Override
    public void writeFile(FileItem targetFile, StreamSource input, String name, long size,
                          Long lastModified, boolean useTemp, Cancellable signal,
                          ProgressCallback listener) throws FileException, BareException
    {
        // A target that already exists is refused, so writes never overwrite. The name argument is
        // not forwarded to writeDocument.
        if (targetFile.exists()) {
            throw new FileException("DocumentFile writefile already exists");
        }

        SafUtils.writeDocument(this, targetFile, input, size, lastModified, useTemp,
                signal, listener);
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException
    {
        Uri uri = SafUtils.buildDocumentUri(getRoot(), treeUri, path);
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            // The query yields three outcomes. A matching row gives a FolderItem filled from the
            // cursor under the parent path. An empty result gives a bare FolderItem for the path.
            // A null cursor is an error.
            cursor = resolver.query(uri, DocumentInfo.PROJECTION, null, null, null);
            if (cursor == null) {
                // This FileException is itself caught by the generic catch below and re-mapped
                // through FileExceptionMapper.
                throw new FileException("query return null");
            }
            else if (cursor.moveToFirst()) {
                return new FolderItem(this, PathUtils.getParentPath(path), cursor);
            }
            return new FolderItem(this, path);
        }
        catch (IllegalArgumentException ex) {
            // An IllegalArgumentException with an empty message, or one mentioning
            // FileNotFoundException, is swallowed silently. Any other message is reported once
            // (setOnce). In both cases the method then returns a bare item.
            if (!TextUtils.isEmpty(ex.getMessage()) && !ex.getMessage().contains("FileNotFoundException")) {
                ex.printStackTrace();
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.critical("DOCUMENT FILE EXCEPTION DO NOT CONTAIN FILENOTFOUND");
                builder.setThrowable(ex);
                builder.send();
            }
        }
        catch (Exception e) {
            throw FileExceptionMapper.mapException("getFileInfo : " + e.getClass().getSimpleName() + ":" + e.getMessage(), e);
        }
        finally {
            // The cursor is closed whichever branch returned or threw.
            StreamUtils.closeQuietly(cursor);
        }

        // Reached only after an IllegalArgumentException was caught above.
        return new FolderItem(this, path);
    }

    @Override
    public boolean createFolder(FileItem folder)
    {
        return SafUtils.createDirectory(this, folder);
    }

    @Override
    public void deleteFile(FileItem file) throws FileException
    {
        SafUtils.deleteDocument(this, file);
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException
    {
        // The offset is passed to SafUtils unchanged, and the stream starts there.
        return SafUtils.openDocumentStream(getContext(), file, offset);
    }

    @Override
    public boolean isSymlinkSupported()
    {
        return false;
    }

    @Override
    void scanDirectory(FileItem dirPath, String query, boolean manual, SearchCallback listener, Cancellable signal) throws FileException
    {
        searchTree(dirPath, query, manual, listener, signal);
    }

    @Override
    public boolean supportsSearch()
    {
        return true;
    }

    @Override
    public int compareNames(String src, String dest)
    {
        // Returns -1 for every pair of names, equal ones included.
        return -1;
    }
}
