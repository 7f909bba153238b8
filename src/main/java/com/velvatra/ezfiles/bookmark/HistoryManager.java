/*
 * Keeps a back-navigation stack of visited folders for each storage volume, holding the list
 * position and offset inside each folder and optional search state. getInstance hands out one
 * manager per volume from a static map. push records a folder, pop returns the latest entry,
 * findEntryForPath looks up the newest entry for a path, and updateSearchEntry attaches search
 * state to the top entry. The stack holds at most 16 entries, dropping the oldest first.
 */
package com.velvatra.ezfiles.bookmark;

import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

public class HistoryManager {
    private Stack<HistoryEntry> entries = new Stack();
    /**
     * Filled lazily by getInstance; nothing here removes a volume, so each keeps its manager once
     * created.
     */
    private static Map<StorageVolume2, HistoryManager> instances = new HashMap();

    /**
     * The volume is only the map key; the constructor stores nothing.
     */
    protected HistoryManager(StorageVolume2 volume) {
    }

    public static HistoryManager getInstance(StorageVolume2 volume) {
        if(!instances.containsKey(volume)) {
            instances.put(volume, new HistoryManager(volume));
        }

        return instances.get(volume);
    }

    public void clear() {
        this.entries.clear();
    }

    public FileItem findFileForPath(String rootPath) {
        HistoryEntry entry = this.findEntryForPath(rootPath);
        return entry == null?null:entry.file;
    }

    public HistoryEntry findEntryForPath(String rootPath) {
        // A path that is not normalized is reported and gives null instead of a search.
        if(!PathUtils.isNormalized(rootPath)) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.error("INVALID PATH FIND HISTORY");
            reportBuilder.withStackTrace();
            reportBuilder.setData(rootPath);
            reportBuilder.send();
            return null;
        } else {
            // Search from the most recent entry backwards
            ListIterator iter = this.entries.listIterator(this.entries.size());
            HistoryEntry entry;

            // Skips entries without a file and returns the newest one whose path matches rootPath
            // by isSameFilePath, or null when none does.
            do {
                do {
                    if(!iter.hasPrevious()) {
                        return null;
                    }

                    entry = (HistoryEntry)iter.previous();
                } while(entry.file == null);
            } while(!PathUtils.isSameFilePath(rootPath, entry.file.getPath()));

            return entry;
        }
    }

    public HistoryEntry pop() {
        // Returns null on an empty stack instead of throwing EmptyStackException.
        return !this.entries.empty()?this.entries.pop():null;
    }

    public void push(FileItem file, int position, int offset) {
        HistoryEntry newEntry = new HistoryEntry(file, position, offset);
        // Null files are ignored, and an entry equal to the top (same file by compareTo) is not
        // pushed again, so repeated pushes of one folder keep the first position and offset. Equal
        // entries further down are still allowed.
        if(file != null && (this.entries.empty() || !this.entries.peek().equals(newEntry))) {
            this.entries.push(newEntry);
            // Index 0 is the bottom of the Stack, so the oldest entry goes; with 16 entries a push
            // makes 17 and leaves 16.
            if(this.entries.size() > 16) {
                this.entries.remove(0);
            }

        }
    }

    public void updateSearchEntry(String searchArgs, FileItem rootFile, String path, String searchPath, int searchPosition, int searchOffset) {
        // With an empty stack, rootFile is pushed first so the search data has an entry to attach
        // to, but only when searchArgs is set, path is null or equals searchArgs, and rootFile is
        // not null.
        if(this.entries.empty()) {
            if(searchArgs == null) {
                AssertUtils.reportUnreachable("searchPath 1:" + path + "," + searchArgs);
                return;
            }

            if(path != null && !path.equals(searchArgs)) {
                return;
            }

            if(rootFile == null) {
                ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.important();
                reportBuilder.critical("HistoryManager SearchPath 2");
                reportBuilder.setData("path:" + path + "," + searchArgs);
                reportBuilder.send();
                return;
            }

            this.push(rootFile, 0, 0);
        }

        // The search data always lands on the top entry, with path passed as the search name.
        this.entries.peek().setSearchData(path, searchPath, searchPosition, searchOffset);
    }

    public static class HistoryEntry {
        FileItem file;
        int position;
        int offset;
        String searchPath;
        String searchName;
        int searchPosition;
        int searchOffset;

        HistoryEntry(FileItem file, int position, int offset) {
            this.file = file;
            this.position = position;
            this.offset = offset;
        }

        public FileItem getFile() {
            return this.file;
        }

        public int getPosition() {
            return this.position;
        }

        public int getSearchPosition() {
            return this.searchPosition;
        }

        public String getSearchPath() {
            return this.searchPath;
        }

        public String getSearchName() {
            return this.searchName;
        }

        @Override
        public boolean equals(Object object2) {
            if(!(object2 instanceof HistoryEntry)) {
                return false;
            } else {
                HistoryEntry entry2 = (HistoryEntry)object2;
                // Entries with a file compare by FileItem.compareTo; an entry without a file
                // equals only itself.
                return this.file != null?this.file.compareTo(entry2.file) == 0:super.equals(object2);
            }
        }

        public int getSearchOffset() {
            return this.searchOffset;
        }

        public int getOffset() {
            return this.offset;
        }

        public boolean hasSearchData() {
            // Needs both the search name and the search path; setSearchData may set either to
            // null.
            return this.searchPath != null && this.searchName != null;
        }

        /**
         * The offset parameter becomes searchPosition, not the entry's own offset.
         */
        public void setSearchData(String searchName, String searchPath, int offset, int searchOffset) {
            this.searchName = searchName;
            this.searchPath = searchPath;
            this.searchPosition = offset;
            this.searchOffset = searchOffset;
        }
    }
}
