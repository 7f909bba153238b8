/*
 * Lists a storage analysis's large directories as the root of a document file system, and defers
 * to the parent class below the root. At the root, listFiles runs the analysis if unfinished and
 * wraps each entry's root-relative path through createFile. deleteFile deletes through the parent
 * first, then drops the matching entry from the analysis's list.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.StorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArchiveStorage extends DocumentFileSystem {

    @Override
    public List<FileItem> listFiles(FileItem mDir) throws FileException {
        if (PathUtils.isRoot(mDir)) {
            StorageAnalysis storageAnalysis = StorageAnalysis.forFileInfo
                    (mDir);
            if (!storageAnalysis.isCompleted()) {
                storageAnalysis.analyze();
            }


            List<StorageAnalysis.SizedEntry> entries = storageAnalysis.getLargeDirectories();
            // A null list is thrown as a storage failure, not returned as an empty listing.
            if (entries == null) {
                throw new StorageException();
            }
            List<FileItem> files = new ArrayList<FileItem>();
            for (StorageAnalysis.SizedEntry entry : entries) {
                FileItem info = createFile(storageAnalysis.toRelativePath(entry.getPath()));
                files.add(info);
            }
            return files;
        } else {
            return super.listFiles(mDir);
        }
    }

    @Override
    public String getDisplayPath(FileItem entry) {
        return entry == null ? null : FileUtils.buildLocalUri(entry);
    }

    @Override
    public FileItem createFile(String path) {
        return new FileEntry(this, new File(path), null);
    }

    @Override
    public void deleteFile(FileItem fileItem) throws FileException {
        // If deletion throws, the analysis list is left untouched.
        super.deleteFile(fileItem);
        StorageAnalysis storageAnalysis = StorageAnalysis.getInstance(StorageAnalysis.locationFromKey(getRootIndex()));


        if (storageAnalysis.isCompleted()) {
            List<StorageAnalysis.SizedEntry> entries = storageAnalysis.getLargeDirectories();
            for (int i = 0; i < entries.size(); i++) {
                StorageAnalysis.SizedEntry entry = entries.get(i);

                String subPath = storageAnalysis.toRelativePath(entry.getPath());
                // Entries match on root-relative path, and the loop stops at the first match, so
                // at most one entry is removed.
                if (subPath.equals(fileItem.getPath())) {
                    entries.remove(i);
                    break;
                }
            }
        }


    }
}
