/*
 * The root of this provider is a virtual folder holding the largest files a storage analysis
 * found. An analysis that has not completed is run first; each of its entries is turned into a
 * relative path and then into a FileEntry. Every other directory is listed by the document file
 * system. Deleting a file goes through the superclass first. Then, if the analysis for this
 * provider's root index has completed, the file's entry is dropped and its size is taken off the
 * large-files total, keeping the analysis in step with the disk.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.StorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The LARGE_FILES view of a storage analysis: its root lists the largest files the analysis
 * found, and deleting one takes its size off the analysis total.
 */
public class LargeFilesProvider extends DocumentFileSystem {

    @Override
    public List<FileItem> listFiles(FileItem mDir) throws FileException {
        // Only the root is built from the analysis; subfolders are real directories.
        if (PathUtils.isRoot(mDir)) {
            StorageAnalysis storageAnalysis = StorageAnalysis.forFileInfo(mDir);
            if (!storageAnalysis.isCompleted()) {
                // The list below is read only after the analysis has completed.
                storageAnalysis.analyze();
            }

            List<StorageAnalysis.SizedEntry> entries = storageAnalysis.getLargeFiles();
            // A missing list is reported as a storage failure, not as an empty folder.
            if (entries == null) {
                throw new StorageException();
            }
            List<FileItem> files = new ArrayList<FileItem>();
            for (StorageAnalysis.SizedEntry entry : entries) {
                files.add(createFile(storageAnalysis.toRelativePath(entry.getPath())));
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

    /**
     * The file leaves the analysis' list and its size leaves the large-files total.
     */
    @Override
    public void deleteFile(FileItem fileItem) throws FileException {
        // The size is read before the delete, so it describes the file as it was.
        long size = fileItem.getSize();
        super.deleteFile(fileItem);
        // The analysis is found here by the root index, while listFiles finds it from the
        // directory item.
        StorageAnalysis storageAnalysis = StorageAnalysis.getInstance(StorageAnalysis.locationFromKey(getRootIndex()));

        if (storageAnalysis.isCompleted()) {
            List<StorageAnalysis.SizedEntry> entries = storageAnalysis.getLargeFiles();
            for (int i = 0; i < entries.size(); i++) {
                String subPath = storageAnalysis.toRelativePath(entries.get(i).getPath());
                // Entries are compared in the same relative form listFiles used to build items;
                // the loop breaks after the first match, so only one entry is removed and one size
                // subtracted.
                if (subPath.equals(fileItem.getPath())) {
                    entries.remove(i);
                    storageAnalysis.subtractLargeFilesSize(size);
                    break;
                }
            }
        }
    }
}
