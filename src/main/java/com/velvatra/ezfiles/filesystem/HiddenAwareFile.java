/*
 * Decides whether a file on a storage volume should count as hidden, and models a filtered file
 * entry whose child count and size can be overridden. getHiddenState works out the volume's
 * top-level path and handles the Android/data subtree itself. Other paths go to
 * resolveHiddenState, which examines the file's directory and then each ancestor below the top
 * level. The caller passes in a map keyed by directory path that stores each verdict, so one map
 * shared across many files lets later lookups reuse results for common ancestors. countChildren
 * applies the category filter, and can also drop dot-prefixed names.
 */
package com.velvatra.ezfiles.filesystem;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Scanner;

public class HiddenAwareFile extends FileEntry {

    /**
     * Category filter applied when counting children; it is also combined with the dot-prefix
     * exclusion in countChildren.
     */
    private LibraryStorage.CategoryFilter filter;
    /**
     * Size override; while null, getSize falls back to the superclass value.
     */
    private Long size2;
    private String label;

    public HiddenAwareFile(DocumentFileSystem documentFileSystem, FileEntry parent,
                           LibraryStorage.CategoryFilter filter) {
        super(documentFileSystem, parent);
        this.filter = filter;
    }

    public HiddenAwareFile(LibraryStorage libraryStorage, File file,
                           LibraryStorage.CategoryFilter filter, StorageVolume2 volume) {
        super(libraryStorage, file, volume);
        this.filter = filter;
    }

    /**
     * Works on a directory: the file itself if it is a directory, otherwise its parent. The checks
     * run in a fixed order: OS hidden flag, then a .nomedia file, then a listing in the parent's
     * .hidden file. The first match is cached under that path and returned.
     */
    private static Visibility resolveHiddenState(
            File file, String topLevel, HashMap<String, Visibility> map) {

        String absolutePath = (file.isDirectory()) ? file.getAbsolutePath() : file.getParent();

        if (map != null && map.containsKey(absolutePath)) {
            return map.get(absolutePath);
        }

        File pfile = new File(absolutePath);
        // A .nomedia file directly in the top-level directory is ignored, so one placed at the
        // volume root does not hide the whole volume.
        boolean isRootDir = topLevel.equals(absolutePath);
        File nomedia = new File(absolutePath, ".nomedia");

        {   // Hidden folder by OS
            if (pfile.isHidden()) {
                Visibility visibility = Visibility.HIDDEN_OS;
                map.put(absolutePath, visibility);
                return visibility;
            }
        }

        {   // Hidden by NOMEDIA file
            if (!isRootDir && nomedia.exists()) {
                Visibility visibility = Visibility.HIDDEN_NOMEDIA;
                map.put(absolutePath, visibility);
                return visibility;
            }
        }

        {   // Hidden by DOTHIDDEN file
            // Passes the directory itself, so its name is looked up in the .hidden file of the
            // directory's own parent.
            if (isListedInDotHidden(pfile)) {
                Visibility visibility = Visibility.HIDDEN_DOTHIDDEN;
                map.put(absolutePath, visibility);
                return visibility;
            }
        }

        // The filesystem root is treated as visible and cached without walking any segments.
        if (absolutePath.equals(File.separator)) {
            Visibility visibility = Visibility.VISIBLE;
            map.put(absolutePath, visibility);
            return visibility;
        }

        {   // Hidden by a parent folder below the top level
            // Builds growing path prefixes from the segments. Any prefix no longer than topLevel
            // is skipped, so only ancestors deeper than the volume root can hide this path. For
            // topLevel "/sdcard" and a path under "/sdcard/Music/Old", the first prefix checked is
            // the one under "/sdcard/Music".
            String[] segments = PathUtils.splitPath(absolutePath);
            String checking = File.separator;
            for (String pathSegment : segments) {
                checking = PathUtils.joinPath(checking, pathSegment);
                if (checking.length() <= topLevel.length())
                    continue;

                // A cached ancestor in any non-VISIBLE state makes this path HIDDEN_PARENT,
                // whatever the ancestor's own reason was.
                if (map != null && map.containsKey(checking)) {
                    Visibility visibility = map.get(checking);
                    if (visibility != Visibility.VISIBLE) {
                        visibility = Visibility.HIDDEN_PARENT;
                        map.put(absolutePath, visibility);
                        return visibility;
                    }
                } else {
                    File pfile2 = new File(checking);
                    File ghostFile = new File(checking, ".nomedia");

                    if (pfile2.isHidden()) {
                        // The ancestor is cached with its own reason, while the requested path is
                        // cached as HIDDEN_PARENT.
                        map.put(checking, Visibility.HIDDEN_OS);
                        Visibility visibility = Visibility.HIDDEN_PARENT;
                        map.put(absolutePath, visibility);
                        return visibility;
                    } else if (ghostFile.exists()) {
                        map.put(checking, Visibility.HIDDEN_NOMEDIA);
                        Visibility visibility = Visibility.HIDDEN_PARENT;
                        map.put(absolutePath, visibility);
                        return visibility;
                    } else if (isListedInDotHidden(pfile2)) {
                        map.put(checking, Visibility.HIDDEN_DOTHIDDEN);
                        Visibility visibility = Visibility.HIDDEN_PARENT;
                        map.put(absolutePath, visibility);
                        return visibility;
                    } else {
                        // Visible ancestors are cached too, so siblings resolved later with the
                        // same map skip the disk checks for them.
                        map.put(checking, Visibility.VISIBLE);
                    }
                }
            }
        }

        return Visibility.VISIBLE;
    }

    /**
     * The file's own OS hidden flag is checked first, before the map is consulted. The top level
     * comes from the volume path, or else from one of two fixed external-storage prefixes. If none
     * matches, the mismatch is reported and the whole absolute path is used as the relative path.
     */
    public static Visibility getHiddenState(StorageVolume2 volume, File file, HashMap<String, Visibility> map) {
        String fileAbsPath = file.getAbsolutePath();
        String storagePointAbsPath = volume.getPath();   // top

        try {

            if (file.isHidden()) return Visibility.HIDDEN_OS;

            String topLevel;
            String relativePath;

            if (fileAbsPath.startsWith(storagePointAbsPath)) {
                relativePath = fileAbsPath.substring(storagePointAbsPath.length());
                topLevel = storagePointAbsPath;
            } else if (fileAbsPath.startsWith("/sdcard")) {
                String rootPath = "/sdcard";
                storagePointAbsPath = rootPath;
                topLevel = rootPath;
                relativePath = fileAbsPath.substring(rootPath.length());

            } else if (fileAbsPath.startsWith("/storage/emulated/0")) {
                String rootPath = "/storage/emulated/0";
                storagePointAbsPath = rootPath;
                topLevel = rootPath;
                relativePath = fileAbsPath.substring(rootPath.length());

            } else {
                ReportBuilder report = Reporter.create();
                report.important();
                report.setName("Invalid Hidden Media Path problem!");
                report.setContent(fileAbsPath + ":" + storagePointAbsPath);
                report.send();

                topLevel = storagePointAbsPath;
                relativePath = fileAbsPath;
            }

            // Under Android/data, only relative paths listed exactly in the visible set are
            // visible; everything else there is HIDDEN_DATA, without directory checks or caching.
            if (relativePath.startsWith("/Android/data")) {
                if (HiddenPathConfig.getVisibleDataPaths().contains(relativePath)) {
                    return Visibility.VISIBLE;
                }
                return Visibility.HIDDEN_DATA;
            }

            return resolveHiddenState(file, topLevel, map);

        } catch (StringIndexOutOfBoundsException e) {
            ReportBuilder report = Reporter.create();
            report.setName("IsHidenMedia Path problem!");
            report.setContent(fileAbsPath + ":" + storagePointAbsPath);
            report.send();
        }

        return Visibility.VISIBLE;
    }

    /**
     * Reads the .hidden file in the file's parent line by line and compares each whole line to the
     * file name exactly. A line with trailing spaces therefore does not match. A missing or
     * unopenable .hidden file yields false.
     */
    public static boolean isListedInDotHidden(File file) {
        File parent = file.getParentFile();
        boolean contained = false;

        File dotHiddenFile = new File(parent, ".hidden");

        if (!dotHiddenFile.exists()) return false;

        Scanner in = null;

        try {
            in = new Scanner(dotHiddenFile);

            while (in.hasNext()) {
                String name = in.nextLine();
                if (file.getName().equals(name)) {
                    contained = true;
                    break;
                }
            }

        } catch (FileNotFoundException e) {
            return false;

        } finally {
            // Closes the scanner on every path out of the try, including the early return and the
            // break.
            if (in != null) in.close();
        }

        return contained;
    }

    /**
     * Two entries are equal when their files have the same absolute path; the filter, label and
     * size override are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof HiddenAwareFile)) return false;
        String objPath = ((HiddenAwareFile) obj).getFile().getAbsolutePath();
        String thisPath = getFile().getAbsolutePath();
        return thisPath.equals(objPath);
    }

    @Override
    public void countChildren(final boolean includeHiddenFiles) {
        // Counting only happens while the item count is -1 or -3; any other value is kept as is.
        // When list returns null, the count becomes -1 again, so a later call retries.
        if (getItemCount() == -1 || getItemCount() == -3) {
            if (includeHiddenFiles) {

                String[] files = file.list(filter);
                int count = files != null ? files.length : -1;
                setItemCount(count);

            } else {

                String[] files = file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Names starting with a dot are rejected before the category filter is
                        // consulted.
                        if (filename != null && filename.startsWith(".")) {
                            return false;
                        }
                        return filter.accept(dir, filename);
                    }
                });

                int count = files != null ? files.length : -1;
                setItemCount(count);

            }
        }
    }

    public LibraryStorage.CategoryFilter getFilter() {
        return filter;
    }

    public String getLabel() {
        return label;
    }

    public void setSize(long size) {
        this.size2 = size;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the value set through setSize if one was given; otherwise the superclass computes
     * the size.
     */
    @Override
    public long getSize() {
        if (size2 != null) {
            return size2;
        }
        return super.getSize();
    }

}
