/*
 * Presents one ZIP archive, read through Apache Commons Compress, as a browsable tree of
 * ArchiveFile nodes, and keeps edits in memory until they are written back. open builds the tree
 * once from the ZipFile entries, and lookups walk it one path segment at a time through findNode,
 * which loads it first through getLoadedRoot. Edits change the tree in place, put written file
 * data into temporary files tracked by localData, and set pending. loadContents then streams the
 * whole tree into a temporary archive that replaces the original, and close drops the tree, the
 * temporary files and the open handles. setArchive has to come before connect or any lookup, since
 * open reads the uri, type and descriptor it stores.
 */
package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.fragment.app.Fragment;

import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.ReadOnlyFileException;
import com.velvatra.ezfiles.cache2.CacheDirs;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.ZipCharsetDetector;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The provider of the archive viewer (StorageLocation.ARCHIVE_VIEWER): one ZIP archive shown as a
 * folder tree of ArchiveFile items. Each opened archive gets a viewer volume index of its own
 * (detectType). The archive comes from a local file (types 1 and 2, FileSessionFactory.createFromRoot)
 * or from a file descriptor (type 3, createFromDescriptor, read-only). Changes made in a writable
 * archive (new files and folders, deletes, renames) are kept pending and written into the archive
 * file by loadContents when the viewer is left.
 */
public class ArchiveSource extends ThumbnailSource {

    /** Archive uris by viewer volume index. */
    private static final List<String> archiveUris = new ArrayList<>();

    /**
     * Identifies the archive; together with archiveType and fileDescriptor it decides in
     * setArchive whether the loaded tree can be kept.
     */
    private Uri archiveUri;
    private String archiveName;
    /**
     * Raw file descriptor used only by type 3; zero counts as none given, and open rejects it.
     */
    private int fileDescriptor;
    private int archiveType;
    /**
     * Entry of the archive file itself: its file is what open reads and loadContents replaces, and
     * its canWrite feeds isWritable.
     */
    private FileEntry archiveRoot;
    /**
     * Cached answer of isWritable; null means it is not worked out yet, and each setArchive resets
     * it to null.
     */
    private Boolean writable;

    /**
     * Open reader of the archive; writeNode copies unchanged entries out of it, and loadContents
     * and close close it.
     */
    private ZipFile zipFile;
    /**
     * For type 3 the descriptor and the stream over it stay open so the channel handed to zipFile
     * stays usable; close releases both.
     */
    private ParcelFileDescriptor descriptor;
    private FileInputStream descriptorStream;
    /**
     * Root of the loaded tree; null means not loaded, which isConnected reports and which lets
     * open load only once.
     */
    private ArchiveFile root;
    /**
     * Set by every change to the tree; while it is set, disconnect keeps the tree so the changes
     * still exist for loadContents.
     */
    private boolean pending;
    /** Data of new or rewritten files, kept until the archive is written back. */
    private final Map<ArchiveFile, File> localData = new IdentityHashMap<>();

    public ArchiveSource() {
    }

    /**
     * The viewer volume index of an archive uri: the same uri always gets the same index.
     */
    public static synchronized int detectType(Uri archiveUri) {
        // The uri is stored in its string form, so two Uri objects with equal text share an index;
        // String.valueOf turns a null uri into the text "null", which also gets an index.
        String key = String.valueOf(archiveUri);
        int index = archiveUris.indexOf(key);
        // The list only grows, so an index once given stays stable; example: the first uri gets 0,
        // a different one 1, and the first one again 0.
        if (index < 0) {
            archiveUris.add(key);
            index = archiveUris.size() - 1;
        }
        return index;
    }

    /** Id of an archive item: its path, with a mark for folders. */
    public static String buildId(String path, boolean isDirectory) {
        // Example: a folder "a/b" gives "a/b#d" and a file with the same path gives "a/b#f", so
        // the two keep distinct ids.
        return isDirectory ? path + "#d" : path + "#f";
    }

    /**
     * Sets the archive this source shows. Called again with the same archive it keeps what is
     * loaded; another archive drops the loaded one.
     */
    synchronized void setArchive(Uri uri, String name, int fd, FileEntry rootEntry, int type) {
        // The loaded tree is reused only when uri, type and descriptor all match the current ones;
        // the first call never matches because archiveUri is still null.
        boolean same = archiveUri != null && archiveUri.equals(uri) && archiveType == type
                && fileDescriptor == fd;
        archiveUri = uri;
        archiveType = type;
        fileDescriptor = fd;
        archiveRoot = rootEntry;
        // Writability is worked out again from the new root entry on the next isWritable call.
        writable = null;
        // A given name wins; otherwise the root entry's name is used, and with neither the
        // previous name stays.
        if (name != null) {
            archiveName = name;
        } else if (rootEntry != null) {
            archiveName = rootEntry.getName();
        }
        if (!same) {
            // Switching archives discards the old tree, any pending changes with their temporary
            // files, and the old handles.
            close();
        }
    }

    public Uri getArchiveUri() {
        return archiveUri;
    }

    public int getArchiveType() {
        return archiveType;
    }

    public int getFileDescriptor() {
        return fileDescriptor;
    }

    public String getArchiveName() {
        return archiveName;
    }

    /** Only an archive that is a writable local file can be changed. */
    public boolean isWritable() {
        // Example: a descriptor archive (type 3) is never writable, nor is one without a root
        // entry; a local file is writable when its root entry reports canWrite.
        if (writable == null) {
            writable = archiveType != 3 && archiveRoot != null && archiveRoot.canWrite();
        }
        return writable;
    }

    /** True when changes wait to be written into the archive file. */
    public synchronized boolean hasPending() {
        return pending;
    }

    @Override
    public synchronized boolean isConnected() {
        return root != null;
    }

    @Override
    public void connect(Activity activity, Fragment fragment, final Listener listener) {
        // onRetain comes before the task starts and onComplete after it on the main thread; a null
        // error means success.
        if (listener != null) {
            listener.onRetain();
        }
        // Reading the ZIP directory does file input, so it runs off the main thread; the
        // IOException is returned as the result rather than thrown, so that onPostExecute can pass
        // it on.
        new PriorityAsyncTask<Void, Void, IOException>(PriorityAsyncTask.Priority.HIGHER) {
            @Override
            protected IOException doInBackground(Void... params) {
                try {
                    open();
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(IOException error) {
                if (listener != null) {
                    listener.onComplete(error == null, error);
                }
            }
        }.executeParallel();
    }

    @Override
    public synchronized void disconnect() {
        // While changes are pending the tree and handles are kept, so a later loadContents still
        // has them to write.
        if (!pending) {
            close();
        }
    }

    /** Opens the archive and builds its item tree (once). */
    private synchronized void open() throws IOException {
        // Already loaded; this makes open idempotent, which lets getLoadedRoot call it before
        // every lookup.
        if (root != null) {
            return;
        }
        if (archiveType == 3) {
            if (fileDescriptor == 0) {
                throw new IOException("no archive descriptor");
            }
            // Handles left by an earlier open that did not finish building the tree are closed
            // before new ones replace them.
            StreamUtils.closeQuietly(descriptorStream);
            StreamUtils.closeQuietly(descriptor);
            descriptor = ParcelFileDescriptor.fromFd(fileDescriptor);
            // The name charset is detected before the ZipFile is made, so entry names are decoded
            // with it.
            Charset charset = ZipCharsetDetector.detect(descriptor.getFileDescriptor());
            descriptorStream = new FileInputStream(descriptor.getFileDescriptor());
            // zipFile reads through the stream's channel, so descriptorStream must stay open for
            // as long as zipFile is in use.
            zipFile = new ZipFile(descriptorStream.getChannel(), charset.name());
        } else {
            // Types other than 3 read a local file, taken from the root entry or else from the uri
            // path.
            File file = getArchiveFile();
            if (file == null) {
                throw new IOException("No such file or directory");
            }
            Charset charset = ZipCharsetDetector.detect(file);
            zipFile = new ZipFile(file, charset.name());
        }
        buildTree();
    }

    private File getArchiveFile() {
        // The root entry wins over the uri; a uri without a path gives null, which open reports as
        // a missing file.
        if (archiveRoot != null) {
            return archiveRoot.getFile();
        }
        if (archiveUri != null && archiveUri.getPath() != null) {
            return new File(archiveUri.getPath());
        }
        return null;
    }

    private void buildTree() {
        // The new tree is built aside and assigned to root only at the end, so a failure midway
        // leaves root null and the next open starts over.
        ArchiveFile newRoot = new ArchiveFile(this, new ZipArchiveEntry("/"), null);
        for (Enumeration<ZipArchiveEntry> e = zipFile.getEntries(); e.hasMoreElements(); ) {
            ZipArchiveEntry entry = e.nextElement();
            String name = entry.getName();
            // Leading slashes are stripped and one trailing slash is removed; example:
            // "/docs/a.txt" becomes "docs/a.txt" and "docs/" becomes "docs".
            while (name.startsWith("/")) {
                name = name.substring(1);
            }
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            // Names that end up empty and names containing a backslash are skipped.
            if (name.isEmpty() || name.contains("\\")) {
                continue;
            }
            // split drops trailing empty parts but keeps inner ones, so "a//b" yields an empty
            // segment and is skipped below.
            String[] parts = name.split("/");
            boolean unsafe = false;
            for (String part : parts) {
                // Any empty, "." or ".." segment drops the whole entry, so every node path is a
                // plain chain of names under the root.
                if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                    unsafe = true;
                    break;
                }
            }
            if (unsafe) {
                continue;
            }
            ArchiveFile parent = newRoot;
            StringBuilder dirName = new StringBuilder();
            // Missing intermediate folders are created with an entry named by the path so far;
            // example: "docs/sub/x.txt" creates "docs/" and then "docs/sub/".
            for (int i = 0; i < parts.length - 1; i++) {
                dirName.append(parts[i]).append('/');
                ArchiveFile dir = parent.findChild(parts[i]);
                if (dir == null) {
                    dir = new ArchiveFile(this, new ZipArchiveEntry(dirName.toString()), parent);
                    parent.addChild(dir);
                } else if (!dir.isDirectory()) {
                    dir.clearChildren();
                }
                parent = dir;
            }
            // The last segment is the entry itself; what already holds that name decides whether
            // it replaces, is added or is left out.
            ArchiveFile existing = parent.findChild(parts[parts.length - 1]);
            if (existing != null && existing.isDirectory() && entry.isDirectory()) {
                // A folder made for a deeper entry gets its own entry now.
                ArchiveFile replacement = new ArchiveFile(this, parent, entry, existing.getChildren(),
                        parts[parts.length - 1]);
                // The replacement shares the children list, and each child's parent is reset to
                // point at it.
                for (ArchiveFile child : existing.getChildren()) {
                    child.setParent(replacement);
                }
                parent.addChild(replacement);
            } else if (existing == null || !existing.isDirectory()) {
                parent.addChild(new ArchiveFile(this, entry, parent));
            }
        }
        root = newRoot;
    }

    private synchronized void close() {
        // Clearing the tree first makes isConnected false; deleting the temporary data then
        // discards every unwritten edit.
        root = null;
        for (File data : localData.values()) {
            data.delete();
        }
        localData.clear();
        pending = false;
        // Reader, stream and descriptor are closed in that order, and each is nulled so a later
        // open or close finds nothing stale.
        StreamUtils.closeQuietly(zipFile);
        zipFile = null;
        StreamUtils.closeQuietly(descriptorStream);
        descriptorStream = null;
        StreamUtils.closeQuietly(descriptor);
        descriptor = null;
    }

    /**
     * Loads the tree on first use and turns an open failure into a FileException named after the
     * archive uri.
     */
    private ArchiveFile getLoadedRoot() throws FileException {
        try {
            open();
        } catch (IOException e) {
            throw FileExceptionMapper.mapException(String.valueOf(archiveUri), e);
        }
        return root;
    }

    /** The node of a path, or null. */
    private synchronized ArchiveFile findNode(String path) throws FileException {
        ArchiveFile node = getLoadedRoot();
        // Both null and the separator mean the archive root.
        if (path == null || PathUtils.SEPARATOR.equals(path)) {
            return node;
        }
        // Empty segments are skipped, so "/docs//a.txt" and "docs/a.txt" find the same node; the
        // first missing segment ends the walk with null.
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            node = node.findChild(part);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private ArchiveFile findDirectory(String path) throws FileException {
        // A missing path and a file path both fail, so callers always get a folder back.
        ArchiveFile dir = findNode(path);
        if (dir == null || !dir.isDirectory()) {
            throw new FileException("not a folder in the archive: " + path);
        }
        return dir;
    }

    private void checkWritable(FileItem item) throws FileException {
        if (!isWritable()) {
            // The message names the item path, or the archive name when no item is given.
            throw new ReadOnlyFileException(item == null ? archiveName : item.getPath(), null);
        }
    }

    /** The name an item gets in the written archive (folders end with "/"). */
    private static String entryNameOf(ArchiveFile node) {
        // The leading "/" of the node path is cut off; example: "/docs/sub" gives "docs/sub/" as a
        // folder and "docs/sub" as a file. A root folder gives "/", which is why writeFile and
        // createFolder compare with "/".
        String path = node.getPath().substring(1);
        return node.isDirectory() ? path + "/" : path;
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        ArchiveFile node = findNode(path);
        // A path that is not in the tree still gets an item built from the path alone, so callers
        // can ask about targets that do not exist yet.
        return node != null ? node : new ArchiveFile(this, path);
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        ArchiveFile dir = findDirectory(directory.getPath());
        // The children are copied while holding the list's monitor, and the caller gets its own
        // list.
        synchronized (dir.getChildren()) {
            return new ArrayList<FileItem>(dir.getChildren());
        }
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        ArchiveFile node = findNode(file.getPath());
        // Folders, and nodes for which hasEntry is false, cannot be read.
        if (node == null || node.isDirectory() || !node.hasEntry()) {
            throw new FileException("not a file in the archive: " + file.getPath());
        }
        try {
            InputStream in;
            // Data written in this session comes from its temporary file; otherwise the entry is
            // decompressed from the archive.
            File data = localData.get(node);
            if (data != null) {
                in = new FileInputStream(data);
            } else {
                in = zipFile.getInputStream(node.getEntry());
            }
            // A compressed stream cannot seek, so the offset is reached by skipping. skip may
            // return fewer bytes than asked, so it loops; it stops early when skip returns
            // nothing, leaving the stream short of the offset when the data is shorter.
            long toSkip = offset;
            while (toSkip > 0) {
                long skipped = in.skip(toSkip);
                if (skipped <= 0) {
                    break;
                }
                toSkip -= skipped;
            }
            return in;
        } catch (IOException e) {
            throw FileExceptionMapper.mapException(file.getPath(), e);
        }
    }

    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        // Checks run before any data is copied: the archive must be writable, the parent must be a
        // folder, and an existing name must be a file with overwrite set.
        checkWritable(target);
        ArchiveFile parent = findDirectory(target.getParentPath());
        ArchiveFile existing = parent.findChild(target.getName());
        if (existing != null && (existing.isDirectory() || !overwrite)) {
            throw new FileException("exists in the archive: " + target.getPath());
        }
        // The temporary name starts with System.nanoTime so two writes of one name do not collide;
        // example: "123456_a.txt".
        File data = new File(CacheDirs.getTempSubdir(getContext(), "archive"),
                System.nanoTime() + "_" + target.getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = input.open();
            out = new FileOutputStream(data);
            // The copy runs outside the lock, so a long copy does not hold up other synchronized
            // calls on this source.
            StreamUtils.copyWithProgress(in, out, size, cancellable, progress);
            out.close();
            out = null;
            if (lastModified != null) {
                data.setLastModified(lastModified);
            }
        } catch (IOException e) {
            // A failed or cancelled copy deletes its partial temporary file and leaves the tree
            // unchanged.
            data.delete();
            throw FileExceptionMapper.mapException(target.getPath(), e);
        } catch (BareException e) {
            data.delete();
            throw e;
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
        synchronized (this) {
            // The entry name is the parent's entry name plus the file name, with no prefix at the
            // root; example: parent "docs/" and "a.txt" give "docs/a.txt".
            ZipArchiveEntry entry = new ZipArchiveEntry(entryNameOf(parent).equals("/") ? target.getName()
                    : entryNameOf(parent) + target.getName());
            // The entry time comes from the temporary file, which carries lastModified when one
            // was given.
            entry.setTime(data.lastModified());
            ArchiveFile node = new ArchiveFile(this, entry, parent);
            node.setLocalFile(data);
            // Overwriting deletes the old node's temporary data, if it had any, before the new
            // node is added.
            if (existing != null) {
                File old = localData.remove(existing);
                if (old != null) {
                    old.delete();
                }
            }
            parent.addChild(node);
            // localData is keyed by identity, so only this exact node object finds the data later.
            localData.put(node, data);
            pending = true;
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        // The copy stays inside this source: folders are rebuilt with createFolder, and files go
        // through writeFile, which reads from createItemStream.
        ArchiveFile node = findNode(source.getPath());
        if (node == null) {
            throw new FileException("not in the archive: " + source.getPath());
        }
        if (node.isDirectory()) {
            // A target folder that cannot be made, for example because the name is taken, stops
            // the copy.
            if (!createFolder(getFileInfo(target.getPath()))) {
                throw new FileException("cannot make folder: " + target.getPath());
            }
            for (FileItem child : listFiles(node)) {
                // Each child is copied recursively into the new folder under its own name.
                copyFile(child, getFileInfo(PathUtils.joinPath(target.getPath(), child.getName())),
                        cancellable, progress);
            }
        } else {
            // overwrite is false, so copying onto an existing file fails in writeFile.
            writeFile(target, createItemStream(node), node.getMimeType(), node.getSize(),
                    node.getLastModified(), false, cancellable, progress);
        }
    }

    /** Moves or renames an item inside the archive. */
    @Override
    public synchronized void moveFile(FileItem source, FileItem target, Cancellable cancellable,
                                      ProgressCallback progress) throws FileException, BareException {
        // The root cannot be moved, and a taken target name fails before anything changes.
        checkWritable(source);
        ArchiveFile node = findNode(source.getPath());
        if (node == null || node == root) {
            throw new FileException("not in the archive: " + source.getPath());
        }
        ArchiveFile oldParent = findDirectory(node.getParentPath());
        ArchiveFile newParent = findDirectory(target.getParentPath());
        if (newParent.findChild(target.getName()) != null) {
            throw new FileException("exists in the archive: " + target.getPath());
        }
        // The new node has the target name but keeps the old entry and the same children list.
        ArchiveFile moved = new ArchiveFile(this, newParent, node.getEntry(), node.getChildren(), target.getName());
        // The children are pointed at the new node so their paths follow it.
        if (node.getChildren() != null) {
            for (ArchiveFile child : node.getChildren()) {
                child.setParent(moved);
            }
        }
        // localData is keyed by node identity, so the temporary data has to be moved to the new
        // node.
        File data = localData.remove(node);
        if (data != null) {
            moved.setLocalFile(data);
            localData.put(moved, data);
        }
        // The old node is removed before the new one is added, so a rename within one folder never
        // shows both.
        oldParent.removeChild(node);
        newParent.addChild(moved);
        pending = true;
    }

    @Override
    public synchronized void deleteFile(FileItem file) throws FileException {
        checkWritable(file);
        ArchiveFile node = findNode(file.getPath());
        if (node == null || node == root) {
            throw new FileException("not in the archive: " + file.getPath());
        }
        // deleteFile takes only files and empty folders; deleteRecursively takes a whole subtree.
        if (node.isDirectory() && !node.getChildren().isEmpty()) {
            throw new FileException("folder not empty: " + file.getPath());
        }
        removeNode(node);
    }

    @Override
    public synchronized void deleteRecursively(FileItem file) throws FileException {
        checkWritable(file);
        ArchiveFile node = findNode(file.getPath());
        if (node == null || node == root) {
            throw new FileException("not in the archive: " + file.getPath());
        }
        removeNode(node);
    }

    private void removeNode(ArchiveFile node) throws FileException {
        // The node leaves its parent first; dropData then deletes the temporary data of the node
        // and of every node below it.
        findDirectory(node.getParentPath()).removeChild(node);
        dropData(node);
        pending = true;
    }

    private void dropData(ArchiveFile node) {
        // Recursing through the subtree removes every map entry of the removed nodes and deletes
        // their temporary files.
        File data = localData.remove(node);
        if (data != null) {
            data.delete();
        }
        if (node.getChildren() != null) {
            for (ArchiveFile child : node.getChildren()) {
                dropData(child);
            }
        }
    }

    @Override
    public synchronized boolean createFolder(FileItem folder) {
        try {
            checkWritable(folder);
            ArchiveFile parent = findDirectory(folder.getParentPath());
            // A taken name, a missing parent or a read-only archive all give false instead of an
            // exception.
            if (parent.findChild(folder.getName()) != null) {
                return false;
            }
            String parentName = entryNameOf(parent);
            // Example: parent entry "docs/" and name "new" give "docs/new/"; at the root the name
            // alone gives "new/".
            ZipArchiveEntry entry = new ZipArchiveEntry(("/".equals(parentName) ? "" : parentName)
                    + folder.getName() + "/");
            entry.setTime(System.currentTimeMillis());
            parent.addChild(new ArchiveFile(this, entry, parent));
            pending = true;
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean canCreate(FileItem file) {
        // Creating needs a writable archive and a true result from createFile for the item.
        return isWritable() && createFile(file);
    }

    @Override
    public boolean canWrite(FileItem file) {
        // A null item asks only whether the archive is writable.
        return isWritable() && (file == null || file.canWrite());
    }

    @Override
    public boolean canMove(FileItem target) {
        return isWritable();
    }

    /**
     * Writes the pending changes into the archive file: a new archive is written beside it (entries
     * that were not changed are copied raw) and then replaces it. Afterwards the source is closed,
     * so the next viewer loads the new archive. False when there was nothing to write.
     */
    public synchronized boolean loadContents() throws FileException {
        // Nothing pending, or no loaded tree, means there is nothing to write.
        if (!pending || root == null) {
            return false;
        }
        File archive = getArchiveFile();
        if (archive == null || !isWritable()) {
            throw new ReadOnlyFileException(archiveName, null);
        }
        // The new archive is written in the same folder as a hidden file, so renameTo stays on one
        // file system; example: "photos.zip" gives ".photos.zip.tmp".
        File temp = new File(archive.getParentFile(), "." + archive.getName() + ".tmp");
        ZipArchiveOutputStream out = null;
        try {
            out = new ZipArchiveOutputStream(temp);
            // Names are written as UTF-8, whatever charset the old archive used.
            out.setEncoding("UTF-8");
            // writeNode still reads unchanged entries from zipFile, so zipFile is closed only
            // after the output is finished.
            writeNode(out, root);
            out.finish();
            out.close();
            out = null;
            StreamUtils.closeQuietly(zipFile);
            zipFile = null;
            // The rename replaces the original; when it fails, the temporary file is deleted and
            // the error is thrown.
            if (!temp.renameTo(archive)) {
                throw new IOException("cannot replace " + archive);
            }
        } catch (IOException e) {
            StreamUtils.closeQuietly(out);
            temp.delete();
            throw FileExceptionMapper.mapException(archive.getPath(), e);
        }
        // Closing drops the tree and the temporary data, so the next open reads the rewritten
        // archive.
        close();
        return true;
    }

    private void writeNode(ZipArchiveOutputStream out, ArchiveFile node) throws IOException {
        // The root has no entry of its own; only its descendants are written.
        if (node != root) {
            String name = entryNameOf(node);
            ZipArchiveEntry original = node.getEntry();
            File data = localData.get(node);
            // Folders are written as empty entries that keep their old time.
            if (node.isDirectory()) {
                ZipArchiveEntry entry = new ZipArchiveEntry(name);
                entry.setTime(original.getTime());
                out.putArchiveEntry(entry);
                out.closeArchiveEntry();
            } else if (data == null && name.equals(original.getName()) && zipFile.getEntry(name) == original) {
                out.addRawArchiveEntry(original, zipFile.getRawInputStream(original));
            } else {
                // Renamed or rewritten files are compressed again, from the temporary file or from
                // the old entry.
                ZipArchiveEntry entry = new ZipArchiveEntry(name);
                entry.setTime(data != null ? data.lastModified() : original.getTime());
                out.putArchiveEntry(entry);
                InputStream in = data != null ? new FileInputStream(data) : zipFile.getInputStream(original);
                try {
                    StreamUtils.copy(in, out);
                } finally {
                    in.close();
                }
                out.closeArchiveEntry();
            }
        }
        // The walk is depth-first, so each folder entry comes before its contents.
        if (node.getChildren() != null) {
            for (ArchiveFile child : node.getChildren()) {
                writeNode(out, child);
            }
        }
    }

    @Override
    public int compareNames(String first, String second) {
        // Names are compared ignoring case.
        return String.CASE_INSENSITIVE_ORDER.compare(first, second);
    }

    /** Archive entries have no thumbnails. */
    @Override
    public String getThumbnailPath(FileItem file) {
        return null;
    }

    @Override
    public boolean supportsThumbnails() {
        return false;
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }

    @Override
    void scanDirectory(FileItem dirPath, String search, boolean includeHidden, SearchCallback callback,
                       Cancellable canceller) throws FileException {
        // The search walks the loaded tree through searchTree.
        searchTree(dirPath, search, includeHidden, callback, canceller);
    }

    @Override
    public void release() {
        // Releasing keeps the tree while changes are pending, as disconnect does.
        disconnect();
    }
}
