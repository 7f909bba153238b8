/*
 * Models one node of a zip archive tree, either backed by a ZipArchiveEntry or standing only for a
 * virtual path with no entry. Nodes link upward through a parent reference and downward through a
 * child list, and the presence of that list is what marks a directory. An entry-backed node builds
 * its path from its parent's key plus its own entry name, so parents must be wired before paths
 * are read. Size and timestamp come from an attached local file before the entry's stored values.
 * Edits to the child list lock on the list itself.
 */
package com.velvatra.ezfiles.filesystem;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArchiveFile extends FileItem {
    private ArchiveFile parent;
    private ZipArchiveEntry entry;
    /**
     * When set, this file's length and modification time are used instead of the entry's stored
     * size and time.
     */
    private File localFile;
    private String entryName;
    /**
     * Non-null exactly when the node counts as a directory; the list object also serves as the
     * lock for child edits.
     */
    private List<ArchiveFile> children;
    private String virtualPath;
    /**
     * Holds the result of FileUtils.resolveMime, computed once at construction and returned by
     * getMimeType rather than by getPath.
     */
    private String path;
    /**
     * Copied from the source at construction; canWrite also requires an entry.
     */
    private boolean writable;

    public ArchiveFile(ArchiveSource source, ZipArchiveEntry entry, ArchiveFile parent) {
        super(source);

        // Only the root may lack a parent, and its entry must be named "/"; any other parentless
        // entry fails the state check.
        if (parent == null) {
            //root
            com.norvoro.sodex.gms.common.internal.Preconditions.checkState("/".equals(entry.getName()));
        }

        this.parent = parent;
        this.entry = entry;
        // Keeps only the file-name part of the entry name, adding a leading separator first so
        // names with and without one are treated alike.
        this.entryName = PathUtils.getFileName(PathUtils.addLeadingSeparator(entry.getName()));

        // Directory entries start with an empty child list, which is what makes isDirectory true.
        if (entry.isDirectory())
            this.children = new ArrayList<>();

        // Must follow the assignments above because this object itself is passed to resolveMime.
        this.resolvePath();
        this.writable = source.isWritable();
    }

    /**
     * The supplied list is kept as is, so a null list makes a file node and a non-null one a
     * directory node.
     */
    public ArchiveFile(ArchiveSource source, ArchiveFile parent, ZipArchiveEntry entry, List<ArchiveFile> children, String entryName) {
        super(source);

        if (parent == null) {
            //root
            com.norvoro.sodex.gms.common.internal.Preconditions.checkState("/".equals(entry.getName()));
        }

        this.parent = parent;
        this.entry = entry;
        this.entryName = entryName;
        this.children = children;

        this.resolvePath();
        this.writable = source.isWritable();
    }

    /**
     * Creates an entry-less node: exists and canWrite report false, and getPath returns the given
     * virtual path.
     */
    public ArchiveFile(ArchiveSource source, String virtualPath) {
        super(source);
        this.virtualPath = virtualPath;
        this.resolvePath();
        this.writable = source.isWritable();
    }

    private void resolvePath() {
        this.path = FileUtils.resolveMime(this, "");
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(getPath());
    }

    public void addChild(ArchiveFile child) {
        // Creating the list on first use turns this node into a directory.
        if (this.children == null)
            this.children = new ArrayList<>();
        synchronized (this.children) {
            // Any child with the same key is removed before adding, so keys stay unique in the
            // list.
            for (Iterator<ArchiveFile> i = this.children.iterator(); i.hasNext(); ) {
                if (i.next().getKey().equals(child.getKey()))
                    i.remove();
            }
            this.children.add(child);
        }
    }

    @Override
    public int compareTo(FileItem another) {
        return this.getKey().compareTo(another.getKey());
    }

    // 孩子存在搜索
    public ArchiveFile findChild(String entName) {
        // Matches on getName and returns the first hit; returns null when this node has no child
        // list or nothing matches.
        if (this.children != null)
            synchronized (this.children) {
                for (FileItem child : this.children) {
                    if (entName.equals(child.getName()))
                        return (ArchiveFile) child;
                }
            }
        return null;
    }

    public List<ArchiveFile> getChildren() {
        return this.children;
    }

    @Override
    public boolean isDirectory() {
        return this.children != null;
    }

    public ZipArchiveEntry getEntry() {
        return entry;
    }

    @Override
    public String getPath() {
        // Entry-backed paths are derived on each call from the parent's key, so setParent changes
        // the result; the root joins its name onto the separator.
        if (this.hasEntry()) {
            return this.parent == null ?
                    PathUtils.joinPath(PathUtils.SEPARATOR, this.entryName) :
                    PathUtils.joinPath(this.parent.getKey(), this.entryName);
        } else {
            return this.virtualPath;
        }
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(this.getPath());
    }

    @Override
    public boolean exists() {
        return this.hasEntry();
    }

    @Override
    public boolean canWrite() {
        return this.writable && this.hasEntry();
    }

    @Override
    public boolean hasEntry() {
        return this.entry != null;
    }

    @Override
    public long getSize() {
        // Entry-less nodes report size 0.
        if (this.entry == null)
            return 0;
        return this.localFile != null ?
                this.localFile.length() :
                this.entry.getSize();
    }

    @Override
    public long getLastModified() {
        if (this.localFile != null)
            return this.localFile.lastModified();
        else if (this.entry != null)
            return this.entry.getTime();
        else
            return -1;
    }

    @Override
    public int getChildCount(boolean fastMode) {
        // Non-directories report -2; directories report the current number of children.
        if (!this.isDirectory())
            return -2;
        return this.children != null ? this.children.size() : -1;
    }

    public void removeChild(ArchiveFile child) {
        synchronized (this.children) {
            this.children.remove(child);
        }
    }

    public void clearChildren() {
        // Only allowed for entry-backed nodes; swaps in a fresh empty list, so even a file node
        // becomes a directory afterwards.
        com.norvoro.sodex.gms.common.internal.Preconditions.checkArgument(hasEntry());
        this.children = new ArrayList<>();
    }

    @Override
    public String getMimeType() {
        return this.path;
    }

    @Override
    public String getId() {
        // The id combines the path with the directory flag, so a file and a directory at the same
        // path get different ids.
        return ArchiveSource.buildId(getPath(), isDirectory());
    }

    public void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    public void setParent(ArchiveFile parent) {
        this.parent = parent;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isShared() {
        return false;
    }
}
