/*
 * Turns a sort-order name into a SortOrder, which pairs a FileItem comparator with a
 * separate-folders flag. fromName looks the name up in a static cache and, on a miss, create
 * builds the matching instance and stores it. The nested comparators order items by name,
 * extension, date, size, recursive size or search relevance. Most of them use a Collator set to
 * canonical decomposition and IDENTICAL strength. When a comparison ties, many fall back to a name
 * comparator.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.util.NaturalStringComparator;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Immutable once built: the constructor sets both fields and only getters read them afterwards.
 */
public class SortOrder {
    // Unknown names and "None" are cached as null too.
    static HashMap<String, SortOrder> cache = new HashMap<>();

    /**
     * Flag stored per order; the Recursive, Search and NoSeparate orders set it false and the rest
     * set it true.
     */
    boolean separateFolders;
    /**
     * Ordering applied to FileItems; a null SortOrder, rather than a null comparator, stands for
     * no sorting.
     */
    Comparator<FileItem> comparator;

    SortOrder(Comparator<FileItem> comparator, boolean separateFolders){
        this.comparator = comparator;
        this.separateFolders = separateFolders;
    }

    /**
     * A cached null value looks the same as a missing key, so "None" and unknown names go through
     * create again on every call and are stored again. A null name reaches create and throws
     * NullPointerException at name.equals.
     */
    public static SortOrder fromName(String name) {
        SortOrder sortOrder = cache.get(name);
        if (sortOrder != null) {
            return sortOrder;
        }
        return create(name);
    }

    /**
     * Matches the name exactly and case-sensitively; anything unmatched, such as "nameup", leaves
     * sortOrder null. "DateDownNoSeparate" and "DateUpNoSeparate" reuse the Date comparators and
     * differ from "DateDown" and "DateUp" only in the flag.
     */
    private static SortOrder create(String name) {
        SortOrder sortOrder = null;
        if (!name.equals("None")) {
            if (name.equals("NameUp")) {
                sortOrder = new SortOrder(new NameUpComparator(), true);
            } else if (name.equals("NameDown")) {
                sortOrder = new SortOrder(new NameDownComparator(), true);
            } else if (name.equals("CollatorNameUp")) {
                sortOrder = new SortOrder(new CollatorNameUpComparator(), true);
            } else if (name.equals("CollatorNameDown")) {
                sortOrder = new SortOrder(new CollatorNameDownComparator(), true);
            } else if (name.equals("SizeUp")) {
                sortOrder = new SortOrder(new SizeUpComparator(), true);
            } else if (name.equals("SizeDown")) {
                sortOrder = new SortOrder(new SizeDownComparator(), true);
            } else if (name.equals("DateUp")) {
                sortOrder = new SortOrder(new DateUpComparator(), true);
            } else if (name.equals("DateDown")) {
                sortOrder = new SortOrder(new DateDownComparator(), true);
            } else if (name.equals("DateDownNoSeparate")) {
                sortOrder = new SortOrder(new DateDownComparator(), false);
            } else if (name.equals("DateUpNoSeparate")) {
                sortOrder = new SortOrder(new DateUpComparator(), false);
            } else if (name.equals("TypeUp")) {
                sortOrder = new SortOrder(new TypeUpComparator(), true);
            } else if (name.equals("TypeDown")) {
                sortOrder = new SortOrder(new TypeDownComparator(), true);
            } else if (name.equals("RecursiveUp")) {
                // RecursiveComparator already puts the largest first, so reversing it makes
                // "RecursiveUp" smallest first.
                sortOrder = new SortOrder(Collections.reverseOrder(new RecursiveComparator()), false);
            } else if (name.equals("RecursiveDown")) {
                sortOrder = new SortOrder(new RecursiveComparator(), false);
            } else if (name.equals("Search")) {
                sortOrder = new SortOrder(new SearchComparator(), false);
            } else if (name.equals("SearchPath")) {
                sortOrder = new SortOrder(new SearchPathComparator(), false);
            }
        }
        // The result is stored even when it is null.
        cache.put(name, sortOrder);
        return sortOrder;
    }

    public Comparator<FileItem> getComparator() {
        return comparator;
    }

    public boolean isSeparateFolders() {
        return separateFolders;
    }

    /**
     * Sizes come from the StorageAnalysis for each item. The result is descending: for s1=10 and
     * s2=5 it returns -1, so a sorts before b. The comparator has no tie-breaker, so items of
     * equal size keep whatever order the sort algorithm leaves them in.
     */
    public static class RecursiveComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem a, FileItem b) {
            final long s1 = StorageAnalysis.forFileInfo(a).getSize(a);
            final long s2 = StorageAnalysis.forFileInfo(b).getSize(b);
            // The two longs are compared directly rather than subtracted, so the result cannot
            // overflow an int.
            return s1 > s2 ? -1 : (s1 == s2 ? 0 : 1);
        }
    }

    /**
     * Extensions are lowercased first, so "A.TXT" and "b.txt" share the extension "txt". They are
     * compared reversed for descending order: for "a.txt" against "b.pdf", compare("pdf", "txt")
     * is negative, so the .txt item comes first. Items with equal extensions fall back to
     * descending name order.
     */
    public static class TypeDownComparator implements Comparator<FileItem> {
        NameDownComparator nameComparator;
	    Collator collator;

        public TypeDownComparator() {
            nameComparator = new NameDownComparator();
            collator = Collator.getInstance();
            // Canonical decomposition lets precomposed and decomposed forms of the same accented
            // letter compare equal. IDENTICAL strength makes every remaining difference, including
            // case, significant.
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileItem a, FileItem b) {
            String ext1 = PathUtils.getExtensionLowerCase(a.getName());
            String ext2 = PathUtils.getExtensionLowerCase(b.getName());
            int res = collator.compare(ext2, ext1);
            if (res == 0) {
                return nameComparator.compare(a, b);
            } else {
                return res;
            }
        }
    }

    /**
     * The ascending mirror of TypeDownComparator. Extensions are compared in natural order, and
     * ties fall back to ascending name order.
     */
    public static class TypeUpComparator implements Comparator<FileItem> {
        NameUpComparator nameComparator;
	    Collator collator;

        public TypeUpComparator() {
            nameComparator = new NameUpComparator();
            collator = Collator.getInstance();
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(FileItem a, FileItem b) {
            String ext1 = PathUtils.getExtensionLowerCase(a.getName());
            String ext2 = PathUtils.getExtensionLowerCase(b.getName());
            int res = collator.compare(ext1, ext2);
            if (res == 0) {
                return nameComparator.compare(a, b);
            } else {
                return res;
            }
        }
    }

    /**
     * Newest first. Items with equal timestamps are ordered by NameDownComparator, so a tie still
     * has a settled order.
     */
    public static class DateDownComparator implements Comparator<FileItem> {
        NameDownComparator nameComparator = new NameDownComparator();

        @Override
        public int compare(FileItem a, FileItem b) {
            long d1 = a.getLastModified();
            long d2 = b.getLastModified();
            // Returns fixed signs instead of d2 - d1, because casting a long difference to int
            // could flip its sign.
            if (d1 < d2) return 1;
            else if (d1 == d2) return nameComparator.compare(a, b);
            return -1;
        }
    }

    /**
     * Oldest first; equal timestamps fall back to ascending name order.
     */
    public static class DateUpComparator implements Comparator<FileItem> {
        NameUpComparator nameComparator = new NameUpComparator();

        @Override
        public int compare(FileItem a, FileItem b) {
            long d1 = a.getLastModified();
            long d2 = b.getLastModified();
            if (d1 < d2) return -1;
            else if (d1 == d2) return nameComparator.compare(a, b);
            return 1;
        }
    }

    /**
     * Two FileEntry items are compared in one of two ways. If both are directories, they are
     * ordered by getChildCount(true), higher first. Otherwise files come before directories, and
     * two files go largest first. Any pair not both FileEntry is ordered by getSize alone.
     * Example: sizes a=100 and b=300 give res=200, which returns 1, so b sorts first.
     */
    public static class SizeDownComparator implements Comparator<FileItem> {
        Collator collator = Collator.getInstance();

        SizeDownComparator() {
        }

        @Override
        public int compare(FileItem a, FileItem b) {
            long res;
            if (a instanceof FileEntry && b instanceof FileEntry) {
                boolean dir1 = a.isDirectory();
                boolean dir2 = b.isDirectory();
                if (dir1 && dir2) {
                    // Subtracting b from a's count gives descending order.
                    res = b.getChildCount(true) - a.getChildCount(true);
                } else {
                    if (dir1 && !dir2) {
                        return 1;
                    } else if (!dir1 && dir2) {
                        return -1;
                    }
                    // Mixed file/directory pairs have already returned, so only two
                    // non-directories reach this line.
                    res = b.getSize() - a.getSize();
                }
            } else {
                res = b.getSize() - a.getSize();
            }

            if (res == 0) {
                // Tied sizes sort by name in ascending order, even in this descending comparator.
                // This collator keeps its default decomposition and strength.
                return collator.compare(a.getName(), b.getName());
            }

            // The long difference is reduced to its sign, because a cast to int could truncate it
            // or flip its sign.
            return res > 0 ? 1 : -1;
        }
    }

    /**
     * Mirror of SizeDownComparator: directories before files, smaller child counts and sizes
     * first, and ties by ascending name.
     */
    public static class SizeUpComparator implements Comparator<FileItem> {
        Collator collator = Collator.getInstance();

        SizeUpComparator() {
        }

        @Override
        public int compare(FileItem a, FileItem b) {
            long res;
            if (a instanceof FileEntry && b instanceof FileEntry) {
                boolean dir1 = a.isDirectory();
                boolean dir2 = b.isDirectory();
                if (dir1 && dir2) {
                    res = a.getChildCount(true) - b.getChildCount(true);
                } else {
                    if (dir1 && !dir2) {
                        return -1;
                    } else if (!dir1 && dir2) {
                        return 1;
                    }
                    res = a.getSize() - b.getSize();
                }
            } else {
                res = a.getSize() - b.getSize();
            }

            if (res == 0) {
                return collator.compare(a.getName(), b.getName());
            }

            return res > 0 ? 1 : -1;
        }
    }

    /**
     * Plain collator order with the arguments swapped for descending names. No natural-string
     * comparator is involved.
     */
    public static class CollatorNameDownComparator implements Comparator<FileItem> {
	    Collator collator;

        public CollatorNameDownComparator() {
	        collator = Collator.getInstance();
	        // If setDecomposition throws IllegalArgumentException, a debug report carrying the
	        // default locale is sent. The collator then keeps its default decomposition, and the
	        // strength is still set below.
	        try {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.debug("COLLATOR EXCEPTION 2");
                reportBuilder.setData(Locale.getDefault().toString());
                reportBuilder.send();
            }
            collator.setStrength(Collator.IDENTICAL);
	    }

        @Override
        public int compare(FileItem a, FileItem b) {
	        return collator.compare(b.getName(), a.getName());
        }
    }

    /**
     * Descending name order through a NaturalStringComparator that wraps the configured collator;
     * a and b are swapped to reverse it.
     */
    public static class NameDownComparator implements Comparator<FileItem> {
	    Collator collator;
	    NaturalStringComparator alphanumComparator;

        public NameDownComparator() {
            collator = Collator.getInstance();
            try {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.debug("COLLATOR EXCEPTION 2");
                reportBuilder.setData(Locale.getDefault().toString());
                reportBuilder.send();
            }
            collator.setStrength(Collator.IDENTICAL);
	        alphanumComparator = new NaturalStringComparator(collator);
        }

        @Override
        public int compare(FileItem a, FileItem b) {
            // Any exception from the natural comparison is reported along with both names. The
            // call then falls back to the plain collator with the same swap, so the order stays
            // descending instead of failing the sort.
            try {
                return alphanumComparator.compare(b.getName(), a.getName());
            } catch (Exception e) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.error("ALPHANUM EXCEPTION 2");
                reportBuilder.setData("name:"+a.getName()+","+b.getName());
                reportBuilder.send();
                return collator.compare(b.getName(), a.getName());
            }
        }
    }

    /**
     * Used for search results with paths. Hidden items, and local entries whose display path
     * begins with "/Android", sort after all others. Within each group, items are ordered by full
     * path and then by name.
     */
    public static class SearchPathComparator implements Comparator<FileItem> {
	    Collator collator;

        public SearchPathComparator() {
	        collator = Collator.getInstance();
	        try {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.debug("COLLATOR EXCEPTION 1");
                reportBuilder.setData(Locale.getDefault().toString());
                reportBuilder.send();
            }
            collator.setStrength(Collator.IDENTICAL);
	    }

        /**
         * The isLocalFile check guards the cast to FileEntry. startsWith matches the "/Android"
         * folder and everything below it, so "/Android/data/x" counts as hidden. A null display
         * path falls through to isHidden.
         */
        private boolean isAndroidOrHidden(FileItem a) {
            if (FileUtils.isLocalFile(a)) {
                String displayPath = ((FileEntry)a).getDisplayPath();
                if (displayPath != null && displayPath.startsWith("/Android")) {
                    return true;
                }
            }
            return a.isHidden();
        }

        @Override
        public int compare(FileItem a, FileItem b) {
            boolean h1 = isAndroidOrHidden(a);
            boolean h2 = isAndroidOrHidden(b);

            if (h1 && !h2) {
                return 1;
            } else if (!h1 && h2) {
                return -1;
            }

            // The name breaks ties only when the paths compare equal at IDENTICAL strength.
            int r = collator.compare(a.getPath(), b.getPath());
            if (r != 0) {
                return r;
            }

            return collator.compare(a.getName(), b.getName());
        }
    }

    /**
     * Like SearchPathComparator, but it needs an exact "/Android" display path, so only that
     * folder is pushed down, not its contents. The rest are ordered by name alone.
     */
    public static class SearchComparator implements Comparator<FileItem> {
        Collator collator;

        public SearchComparator() {
            collator = Collator.getInstance();
            try {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.debug("COLLATOR EXCEPTION 1");
                reportBuilder.setData(Locale.getDefault().toString());
                reportBuilder.send();
            }
            collator.setStrength(Collator.IDENTICAL);
        }

        private boolean isAndroidOrHidden(FileItem a) {
            if (FileUtils.isLocalFile(a)) {
                String displayPath = ((FileEntry)a).getDisplayPath();
                if (displayPath != null && displayPath.equals("/Android")) {
                    return true;
                }
            }
            return a.isHidden();
        }

        @Override
        public int compare(FileItem a, FileItem b) {
            boolean h1 = isAndroidOrHidden(a);
            boolean h2 = isAndroidOrHidden(b);

            if (h1 && !h2) {
                return 1;
            } else if (!h1 && h2) {
                return -1;
            }

            return collator.compare(a.getName(), b.getName());
        }
    }

    /**
     * Ascending plain collator order on names, with no natural-string handling.
     */
    public static class CollatorNameUpComparator implements Comparator<FileItem> {
	    Collator collator;

        public CollatorNameUpComparator() {
	        collator = Collator.getInstance();
	        try {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.debug("COLLATOR EXCEPTION 1");
                reportBuilder.setData(Locale.getDefault().toString());
                reportBuilder.send();
            }
            collator.setStrength(Collator.IDENTICAL);
	    }

        @Override
        public int compare(FileItem a, FileItem b) {
	        return collator.compare(a.getName(), b.getName());
        }
    }

    /**
     * Ascending name order through a NaturalStringComparator built on the configured collator.
     * TypeUp and DateUp use it for their tie-breaks.
     */
    public static class NameUpComparator implements Comparator<FileItem> {
	    Collator collator;
	    NaturalStringComparator alphanumComparator;

        public NameUpComparator() {
            collator = Collator.getInstance();
            try {
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            } catch (IllegalArgumentException e) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.debug("COLLATOR EXCEPTION 1");
                reportBuilder.setData(Locale.getDefault().toString());
                reportBuilder.send();
            }
            collator.setStrength(Collator.IDENTICAL);
	        alphanumComparator = new NaturalStringComparator(collator);
        }

        @Override
        public int compare(FileItem a, FileItem b) {
            // On any exception the error is reported with both names and the comparison falls back
            // to plain ascending collator order.
            try {
                return alphanumComparator.compare(a.getName(), b.getName());
            } catch (Exception e) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.error("ALPHANUM EXCEPTION 1");
                reportBuilder.setData("name:"+a.getName()+","+b.getName());
                reportBuilder.send();
                return collator.compare(a.getName(), b.getName());
            }
        }
    }
}
