/*
 * Manipulates slash-separated path strings around one normalized form: non-empty, starting with
 * the separator, and without a trailing one unless the path is the root "/". Most methods check
 * that form on input or output; several first send a diagnostic report with the offending value
 * and then hand the condition to a Preconditions guard, and some return a best-effort result
 * instead when debug flags are off. It also sanitizes file names, extracts extensions, tests
 * containment, and maps absolute paths on storage volumes and archive locations to root-relative
 * paths.
 */
package com.velvatra.ezfiles.filesystem;

import android.text.TextUtils;

import com.velvatra.ezfiles.DebugFlags;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils {

    /**
     * Taken from File.separator, which is "/" on Android; several methods also test "/" literally.
     */
    public static final String SEPARATOR = File.separator;

    /**
     * A name is safe only when sanitizeName returns it unchanged: "a:b" becomes "a_b" and fails,
     * as do "..", empty names and names over 255 bytes.
     */
    public static boolean isSafeName(String name) {
        return name != null && name.equals(sanitizeName(name));
    }

    /**
     * Both parts must already be normalized, so the second supplies its own separator: "/a" and
     * "/b" give "/a/b", and a root first part yields the second part alone.
     */
    public static String concatPath(String path, String concatPath) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(path));
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(concatPath));
        if (SEPARATOR.equals(path)) {
            return concatPath;
        }
        return path + concatPath;
    }

    /**
     * The second part must be relative; a leading "/" is reported before the argument check. An
     * empty or slash-ended second part gives a non-normalized result such as "/a/", which is
     * reported and then fails the state check.
     */
    public static String joinPath(String path, String subPath) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(path));
        if (subPath.startsWith("/")) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.error("MPTH1:");
            reportBuilder.withStackTrace();
            reportBuilder.setData(path + ":" + subPath);
            reportBuilder.send();
        }

        com.norvoro.sodex.gms.common.internal.Preconditions.checkArgument(!subPath.startsWith("/"));
        String result;
        if (SEPARATOR.equals(path)) {
            result = SEPARATOR + subPath;
        } else {
            result = path + SEPARATOR + subPath;
        }
        if (!isNormalized(result)) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.error("!!!!MPTH2");
            reportBuilder.withStackTrace();
            reportBuilder.setData(path + ":" + subPath);
            reportBuilder.send();
        }

        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(result));


        return result;
    }

    /**
     * Unlike joinPath this makes no normalization checks: one leading slash is dropped from the
     * second part and a separator added only when needed, so "/a/" and "/b" give "/a/b".
     */
    public static String appendRelativePath(String path, String subPath) {

        if (subPath.startsWith("/")) {
            subPath = subPath.substring(1);
        }
        if (path.endsWith(SEPARATOR)) {
            return path + subPath;
        } else {
            return path + SEPARATOR + subPath;
        }

    }

    /**
     * Adds the leading separator and drops at most one trailing one, keeping "/" intact: "a/b/"
     * gives "/a/b", but "a//" gives "/a/", which is reported and still returned.
     */
    public static String addLeadingSeparator(String path) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkNotNull(path);
        String result = path.startsWith(SEPARATOR) ? path : (SEPARATOR + path);
        if (result.endsWith(SEPARATOR)) {
            if (result.length() > 1) {
                result = result.substring(0, result.length() - 1);
            }


        }
        if (!isNormalized(result)) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.error("NFPISNOT!!:");
            reportBuilder.withStackTrace();
            reportBuilder.setData(path);
            reportBuilder.send();
        }

        return result;
    }

    /**
     * Strips every trailing separator before adding the leading one, so "a/b//" gives "/a/b" and
     * an empty string gives "/".
     */
    public static String normalizePath(String path) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkNotNull(path);
        String result = path;
        while (result.endsWith(SEPARATOR) && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        if (!result.startsWith(SEPARATOR)) {
            result = SEPARATOR + result;
        }
        if (!isNormalized(result)) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.error("NFPISNOT 2 !!:");
            reportBuilder.withStackTrace();
            reportBuilder.setData(path);
            reportBuilder.send();
        }


        return result;
    }

    public static String addTrailingSeparator(String path) {
        return path.endsWith(SEPARATOR) ? path : (path + SEPARATOR);
    }

    /**
     * Removes only one trailing separator and never touches "/"; input lacking a leading
     * separator, like "a/", is reported and returned as "a".
     */
    public static String removeTrailingSeparator(String path) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkNotNull(path);
        String result = path.endsWith(SEPARATOR) && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        if (!isNormalized(result)) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.error("RLSISNOT!!:");
            reportBuilder.withStackTrace();
            reportBuilder.setData(path);
            reportBuilder.send();
        }

        return result;
    }


    public static String toLowerCaseOrNull(String path) {
        return path == null ? null : path.toLowerCase();
    }


    /**
     * A dot counts only after the last slash, so "/a.b/c" is unchanged and "/a/c.tar.gz" gives
     * "/a/c.tar".
     */
    public static String stripExtension(String filePath) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(filePath));
        int slash = filePath.lastIndexOf('/');
        int dot = filePath.lastIndexOf('.');
        return dot < 0 || dot <= slash ? filePath : filePath.substring(0, dot);
    }

    /**
     * The root-relative path is appended as is, since it already starts with "/"; "/" alone maps
     * to the volume path itself, and a volume without a path gives null.
     */
    public static String resolveRootPath(StorageVolume2 rootType, String relativePath) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(relativePath));

        String rootPath = rootType.getPath();
        if (rootPath == null) {
            return null;
        }
        if ("/".equals(relativePath)) {
            return rootPath;
        } else {
            return rootPath + relativePath;
        }


    }

    /**
     * "/" gives an empty array and "/a/b" gives ["a", "b"]; the leading separator is dropped first
     * so no empty first element appears.
     */
    public static String[] splitPath(String path) {

        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(path));
        if (path.equals(SEPARATOR)) {
            return new String[0];
        }
        return path.substring(1).split(SEPARATOR);
    }


    /**
     * Size is measured in bytes of the default charset, not characters. Once over the limit,
     * middle characters are removed until three bytes are spare for the "...": 300 ASCII
     * characters shrink to 252, and the inserted dots bring it to 255.
     */
    private static void truncateName(StringBuilder name, int maxBytes) {
        byte[] beforeExtension = name.toString().getBytes(Charset.defaultCharset());

        if (beforeExtension.length > maxBytes) {
            maxBytes -= 3;

            while (beforeExtension.length > maxBytes) {
                name.deleteCharAt(name.length() / 2);
                beforeExtension = name.toString().getBytes(Charset.defaultCharset());
            }

            name.insert(name.length() / 2, "...");
        }
    }


    /**
     * Compares extensions exactly, case included, with "" for names without one; an empty list
     * returns true, and "a.jpg" with "b.JPG" returns false.
     */
    public static boolean allSameExtension(List<String> paths) {
        String ext = null;
        for (String path : paths) {

            String pathExt = getExtension(path);

            if (ext == null) {
                ext = pathExt;
            } else if (!ext.equals(pathExt)) {
                return false;
            }


        }
        return true;
    }

    /**
     * Empty, "." and ".." names are replaced outright; otherwise each invalid character becomes
     * "_" and the result is cut to 255 bytes.
     */
    public static String sanitizeName(String file) {
        if (TextUtils.isEmpty(file) || ".".equals(file) || "..".equals(file)) {
            return "(invalid)";
        } else {
            StringBuilder name = new StringBuilder(file.length());

            for(int i = 0; i < file.length(); ++i) {
                char c = file.charAt(i);
                if (isValidNameChar(c)) {
                    name.append(c);
                } else {
                    name.append('_');
                }
            }

            truncateName(name, 255);
            return name.toString();
        }
    }

    /**
     * Rejects control characters 0 to 31, DEL and the nine characters listed.
     */
    static private boolean isValidNameChar(char c) {
        if (c >= 0 && c <= 31) {
            return false;
        }
        return !(
                c == '"' || c == '*' || c == '/' || c == ':' || c == '<' || c == '\\' || c == '|'
                        || c == 127 || c == '>' || c == '?');
    }

    /**
     * Flags the same nine characters as isValidNameChar but not control characters, so a name can
     * pass here and still be changed by sanitizeName.
     */
    public static boolean containsReservedChars(String file) {
        String reserved = "([\\\\/:*?\"<>|])";
        Pattern p = Pattern.compile(reserved);
        Matcher m = p.matcher(file);
        return m.find();
    }


    /**
     * A null name is reported and treated as having no extension. Only a dot after the last slash
     * counts: "x.tar.gz" gives "gz", while "/a.b/c" and "name." give "".
     */
    public static String getExtension(String file) {
        if (file == null) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.error("EXTREXT!!!: ");
            reportBuilder.withStackTrace();
            reportBuilder.send();
            return "";
        }
        String extension = "";
        int i = file.lastIndexOf('.');
        int p = file.lastIndexOf('/');
        if (i >= 0 && i > p) {
            extension = file.substring(i + 1);
        }
        return extension;
    }

    /**
     * Takes a bare name with no separator and cuts from the last dot: "a.b.c" gives "a.b" and
     * ".bashrc" gives "".
     */
    public static String getPathWithoutExtension(String path) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isSingleSegment(path));
        int i = path.lastIndexOf('.');
        if (i >= 0) {
            path = path.substring(0,i);
        }
        return path;
    }



    /**
     * With debug flags off, an empty path is reported and returned as is, and a non-normalized one
     * is reported and still reduced to its last segment; with debug on, both go straight to the
     * state check. The root "/" yields an empty name.
     */
    public static String getFileName(String relativePath) {

        if (!DebugFlags.isDebug()){
            if (TextUtils.isEmpty(relativePath)){
                com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.error("ENF1:");
                reportBuilder.withStackTrace();
                reportBuilder.setData("PATH:" + relativePath);
                reportBuilder.send();

                return relativePath;
            }
            if (!isNormalized(relativePath)) {
                com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.error("ENF2:");
                reportBuilder.withStackTrace();
                reportBuilder.setData("PATH:" + relativePath);
                reportBuilder.send();
                if (relativePath.endsWith(SEPARATOR)) {
                    relativePath = relativePath.substring(0, relativePath.length() - 1);
                }
                return relativePath.substring(relativePath.lastIndexOf(SEPARATOR) + 1);
            }
        }

        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(relativePath));
        if (relativePath.endsWith(SEPARATOR)) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }
        return relativePath.substring(relativePath.lastIndexOf(SEPARATOR) + 1);
    }

    /**
     * Same reduction as getFileName with no checks, so relative input works: "a/b/" gives "b" and
     * "name" gives "name".
     */
    public static String getLastSegment(String relativePath){
        if (relativePath.endsWith(SEPARATOR)) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }
        return relativePath.substring(relativePath.lastIndexOf(SEPARATOR) + 1);
    }
    /**
     * Expects a bare name; with debug flags off, a value containing a separator is reported and
     * still handled, otherwise it reaches the state check.
     */
    public static String getExtensionLowerCase(String path) {

        if (!DebugFlags.isDebug() && !isSingleSegment(path)) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.error("ENEX:");
            reportBuilder.setData(path);
            reportBuilder.send();
            return getExtension(path).toLowerCase();

        }

        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isSingleSegment(path));


        return getExtension(path).toLowerCase();
    }

    /**
     * No single-segment check, so full paths are accepted.
     */
    public static String getExtensionLower(String path) {

        return getExtension(path).toLowerCase();
    }


    /**
     * Rejects non-normalized input outright; since normalized paths begin with the separator,
     * "/a/b" gives "a/b" and "/" gives an empty string.
     */
    public static String removeLeadingSeparator(String path) {
        if (!isNormalized(path)) {
            throw new IllegalArgumentException("extractPathWithoutStartingSeparator path is not normalized");
        }
        if (path.startsWith(SEPARATOR)) {
            return path.substring(1);
        }
        return path;
    }


    /**
     * Any separator makes it multi-segment; an empty string counts as one segment.
     */
    public static boolean isSingleSegment(String path) {
        return path.indexOf(SEPARATOR) < 0;
    }

    /**
     * Only the ends are checked, so "/" passes while "a", "/a/" and "" fail, and an inner "//" is
     * not detected.
     */
    public static boolean isNormalized(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (!path.startsWith(SEPARATOR)) {
            return false;
        }

        if (path.endsWith(SEPARATOR) && path.length() > 1) {
            return false;
        }
        return true;
    }

    /** Whether the path is already a normalized file path ("/a/b"), usable as it stands. */
    public static boolean isFilePath(String path) {
        return isNormalized(path);
    }

    /** The normalized form of a path taken from a URL ("a/b/" or "/a/b/" gives "/a/b"). */
    public static String resolveVirtualPath(String path) {
        return normalizePath(path);
    }

    public static boolean isDotOrDotDot(String name) {
        return ".".equals(name) || "..".equals(name);
    }


    /**
     * A null item is reported and treated as not the root. Otherwise the item's path must equal
     * its volume's root path exactly.
     */
    public static boolean isRoot(FileItem fileItem) {
        if (fileItem == null) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.error("ISROOT:");
            reportBuilder.withStackTrace();
            reportBuilder.send();


            return false;
        }
        return isRootPath(fileItem.getStorageVolume(), fileItem.getPath());
    }

    /**
     * A volume with no root path is reported along with the secondary storage status and yields
     * false. The comparison is plain string equality, so "/x/" and "/x" differ.
     */
    public static boolean isRootPath(StorageVolume2 rootType, String path) {
        String rootPath = rootType.getPath();
        if (TextUtils.isEmpty(rootPath)) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.error("ISROOT2");
            reportBuilder.withStackTrace();
            reportBuilder.setContent("getRootPath == null");
            reportBuilder.setData(rootType.toString() + "," + rootPath + ","
                    + StorageVolumes.getSecondaryStorageStatus());
            reportBuilder.send();
            return false;

        }

        return rootPath.equals(path);
    }

    public static boolean isSameIgnoreCase(String s1, String s2) {
        return s1.equalsIgnoreCase(s2);
    }

    /**
     * Each non-normalized argument is reported before the guards run; the comparison itself is
     * exact and case-sensitive.
     */
    public static boolean isSameFilePath(final String f1, final String f2) {
        if (!isNormalized(f1)) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.error("ISFP 1:");
            reportBuilder.withStackTrace();
            reportBuilder.setData(f1);
            reportBuilder.send();
        }
        if (!isNormalized(f2)) {
            com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
            reportBuilder.error("ISFP 2:");
            reportBuilder.withStackTrace();
            reportBuilder.setData(f2);
            reportBuilder.send();
        }
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(f1));
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(f2));

        return f1.equals(f2);
    }

    /**
     * A root of "/" contains every normalized path, itself included. Otherwise the root must be
     * followed by a separator: with root "/a", "/a/b" is inside, while "/ab" and "/a" itself are
     * not.
     */
    public static boolean isSubdirectory(String root, String sub) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(root));

        if (!isNormalized(sub)) {
            throw new IllegalArgumentException("isSubdirectory sub path is not normalized : " + sub);
        }
        if (sub.startsWith(root)) {
            if (root.equals(SEPARATOR)) {
                return true;
            }
            String subStr = sub.substring(root.length(), sub.length());
            if (subStr.startsWith(SEPARATOR)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Ignoring case lowercases both sides before the same containment test.
     */
    public static boolean isSubdirectoryOf(String root, String sub, boolean ignoreCase) {
        if (ignoreCase) {
            return isSubdirectory(root.toLowerCase(), sub.toLowerCase());
        } else {

            return isSubdirectory(root, sub);
        }
    }

    public static String getSubPath(String rootFile, String path) {
        return extractSubPath(rootFile, path, false);
    }

    /**
     * When the containment test fails but the path lies under the lowercased root, the root is
     * lowercased and reported; any other miss is reported as unreachable. The root is then cut by
     * length, so with ignoreCase root "/A" and path "/a/b/c" give "/b/c", and a root of "/"
     * returns the path whole.
     */
    public static String extractSubPath(String root, String sub, boolean ignoreCase) {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(root));
        if (!isNormalized(sub)) {
            throw new IllegalArgumentException("extractSubPath path is not normalized");
        }

        if (!isSubdirectoryOf(root, sub, ignoreCase)) {
            if (isSubdirectory(root.toLowerCase(), sub)){
                root = root.toLowerCase();
                com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
                reportBuilder.error("ESP1:");
                reportBuilder.withStackTrace();
                reportBuilder.setData(root + ":" + sub);
                reportBuilder.send();
            }else {
                com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
                reportBuilder.error("!!ESP2:");
                reportBuilder.withStackTrace();
                reportBuilder.setData(root + ":" + sub);
                reportBuilder.send();
                AssertUtils.reportUnreachable("NOT SUB DIRECTORY");
            }

        }
        if (root.equals(SEPARATOR)) {
            return sub;
        }

        String subString = sub.substring(root.length(), sub.length());
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(subString));

        return subString;
    }

    /**
     * Keeps the first start + 1 segments: "/a/b/c/d" splits into five parts, an empty one first,
     * so start 1 gives "/a/b", and start 3 or more returns the path unchanged.
     */
    public static String getLeadingSegments(String path, int start) {
        String[] segments = path.split(File.separator);
        if ((start + 2) >= segments.length) {
            return path;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i < (start + 2); i++) {
            builder.append(SEPARATOR);
            builder.append(segments[i]);
        }
        return builder.toString();


    }

    /**
     * Cuts at the last separator, so "/a/b" gives "/a", and "/a" and "/" both give "/". With debug
     * flags off, an empty path is reported and returned, and a non-normalized one such as "a/b/"
     * is reported and yields "a".
     */
    public static String getParentPath(String relativePath) {
        if (!DebugFlags.isDebug()) {
            if (TextUtils.isEmpty(relativePath)) {
                com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
                reportBuilder.error("GPP1:");
                reportBuilder.setData(relativePath);
                reportBuilder.send();
                return relativePath;
            }
            if (!isNormalized(relativePath)) {
                com.telralix.utilsone.reporter.ReportBuilder reportBuilder = com.telralix.utilsone.reporter.Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.error("GPP2:");
                reportBuilder.withStackTrace();
                reportBuilder.setData(relativePath);
                reportBuilder.send();
                if (relativePath.endsWith(SEPARATOR)) {
                    relativePath = relativePath.substring(0, relativePath.length() - 1);
                }
                String parent = relativePath.substring(0,  Math.max(relativePath.lastIndexOf(SEPARATOR), 0));
                return parent.isEmpty() ? SEPARATOR : parent;
            }
        }
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isNormalized(relativePath));

        if (relativePath.endsWith(SEPARATOR)) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }
        String parent = relativePath.substring(0,  Math.max(relativePath.lastIndexOf(SEPARATOR), 0));
        return parent.isEmpty() ? SEPARATOR : parent;
    }

    /**
     * Picks the base a root-relative path is measured from: the analysis location for
     * storage-analysis entries (always as a directory), the local manager's location for archive
     * and local entries, and the entry's own volume otherwise. An archive entry sitting exactly at
     * the main storage or SD card root becomes "/" plus that root's last name.
     */
    public static String resolvePath(FileItem entry) {

        if (StorageLocation.isStorageAnalysis(entry.getLocation())) {
            return toRelativePath(StorageAnalysis.locationFromKey(entry.getLocationKey()), entry.getAbsolutePath(), true);

        } else if (StorageLocation.isArchiveType(entry.getLocation())){
            String path = entry.getAbsolutePath();
            if (path.equals(StorageVolume2.mainStorage.getPath()) || path.equals(StorageVolume2.sdCard.getPath())) {
                return "/" + getFileName(path);
            } else {
                return toRelativePath(LocalManager.getInstance().getLocationForPath(path), path, entry.isDirectory());
            }

        } else if (FileUtils.isLocalFile(entry)) {
            return toRelativePath(LocalManager.getInstance().getLocationForPath(entry.getPath()), entry.getAbsolutePath(), entry.isDirectory());

        } else {
            return toRelativePath(entry.getStorageVolume(), entry.getAbsolutePath(), entry.isDirectory());
        }
    }

    /**
     * Non-normalized input, null included, is reported and returned unchanged, and a root without
     * a path gives null. Archive roots flatten the tree: a directory becomes "/name" and a file
     * "/parent/name", so "/x/y/z/f.txt" gives "/z/f.txt". Other roots strip their prefix only at a
     * separator boundary: root "/s" turns "/s/a" into "/a" but leaves "/sa" as is.
     */
    public static String toRelativePath(StorageVolume2 rootType, String path, boolean isDirectory) {
        if (!isNormalized(path)) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.error("Broken Path : relativePath");
            reportBuilder.withStackTrace();
            reportBuilder.setData(path);
            reportBuilder.send();
            return path;
        }
        if (path == null) {
            return null;
        }
        String rootPath = rootType.getPath();
        if (rootPath == null) {
            return null;
        }
        if (StorageLocation.isArchiveType(rootType.getType())) {
            if (path.equals(rootPath)) {
                return "/";
            } else {
                if (isDirectory) {
                    return "/" + getFileName(path);
                } else {
                    return "/" + getFileName(getParentPath(path)) + "/" + getFileName(path);
                }
            }
        }
        if (path.equals(rootPath)) {
            return "/";
        }
        if (path.startsWith(rootPath) && (rootPath.endsWith("/") || path.startsWith(SEPARATOR, rootPath.length()))) {
            // A root stored with a trailing slash keeps that slash in the result: root "/s/" turns
            // "/s/a" into "/a".
            if (rootPath.endsWith("/")) {
                return path.substring(rootPath.length() - 1);
            } else {
                return path.substring(rootPath.length());
            }
        } else {
            return path;
        }
    }
}
