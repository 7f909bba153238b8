/*
 * Static helpers for the file-system layer: MIME-type resolution and merging, listing filters and
 * sorts, size formatting, recursive size and file-count walks, a write probe, and URI builders for
 * items, locations and apps. MIME lookups first check a small extension table built in the static
 * initializer, plus a reverse table derived from it, and then fall back to the platform
 * MimeTypeMap. Size formatting uses the app's basic formatter when the unit preference is 1.
 * Otherwise it uses Android's Formatter and falls back to the basic formatter on runtime errors.
 * Two pieces of mutable static state are shared: the write-probe cache and the locale-dependent
 * number formats used by formatSizeMedium.
 */
package com.velvatra.ezfiles.filesystem;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.AppPrefs;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

    private static final Logger LOG = Logger.getLogger("FileManager.FileUtils");

    public static String commonMimeType(List<FileItem> selectedItems)
    {
        String topmime=null;
        for(FileItem f:selectedItems)
        {
            String mime=f.getMimeType();
            if( TextUtils.isEmpty(mime) )
            { topmime="application/octet-stream"; break; }
            if( topmime==null )
            { topmime=mime; }
            else if( !topmime.equals(mime) )
            {
                String baseMime=getTopLevelType(topmime);

                if( baseMime.equals(getTopLevelType(mime)) )
                {
                    topmime=baseMime+"/*";
                    continue;
                }
                topmime="application/octet-stream";
                break;
            }
        }
        if( topmime==null )
            topmime="application/octet-stream";
        return topmime;
    }

    /**
     * Returns the part before the first slash, e.g. "image/png" gives "image"; a string without a
     * slash is returned whole.
     */
    private static String getTopLevelType(String mime)
    {
        if( !mime.contains("/") )
            return mime;
        int pos=mime.indexOf('/');
        return mime.substring(0,pos);
    }

    /**
     * Holds canWriteDir results by path; it is emptied only by clearWriteCache.
     */
    private static HashMap<String,Boolean> existsCache= new HashMap<>();

    public static void clearWriteCache()
    {
        existsCache.clear();
    }

    /**
     * Tests writability by actually creating and then deleting a marker file in the directory.
     * Returns true only when the marker was created and then deleted; any exception during the
     * probe leaves the result false. A null path returns false without touching the disk.
     */
    public static boolean canWriteDir(String path)
    {
        if( path==null )
            return false;
        if( existsCache.containsKey(path) )
        {
            boolean val=existsCache.get(path);
            return val;
        }
        boolean res=false;
        File f= new File(path);
        // probe writability by creating and deleting a marker file
        File x= new File(f,".filemanger_wite_test");
        try {
            x.createNewFile();
            if( x.exists() )
            {
                res = x.delete();
            }
        }
        catch(Exception e)
        {
        }
        // Stores the result only when the directory reports itself readable and writable, so an
        // unreadable or read-only directory is probed again on every call.
        if( f.canRead() && f.canWrite() )
        {
            existsCache.put(path,res);
        }
        return res;
    }

    /**
     * True for an empty list; false as soon as one item is not a FileEntry.
     */
    public static boolean isAllLocal(List<FileItem> sel)
    {
        for(FileItem fi: sel)
        {
            if( !(fi instanceof FileEntry ) )
                return false;
        }
        return true;
    }

    /**
     * Any modification time before now, which covers nearly every existing file, is replaced by
     * the current time.
     */
    public static void touchIfOld(File file)
    {
        if( file.lastModified()<System.currentTimeMillis() )
            file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Returns the number of slashes minus one, so "/a/b" gives 1, and both "a" and null give -1;
     * getPathDepth relies on this offset.
     */
    public static int countSlashes(String str)
    {
        if( str==null ) return -1;
        int count=-1;
        for(int i=0;i<str.length();i++)
        {
            if( str.charAt(i)=='/' )
                count++;
        }
        return count;
    }

    /**
     * Depth is the slash count of the item's path relative to its storage volume, taken through
     * countSlashes.
     */
    public static int getPathDepth(FileItem fi)
    {
        String rel=PathUtils.toRelativePath(fi.getStorageVolume(),fi.getPath(),fi.isDirectory());
        return countSlashes(rel);
    }


    /**
     * Canonicalizes only the parent directory first, so links higher up the path are resolved away
     * and only the last name decides. The result is true when the entry itself resolves to a
     * canonical path different from its absolute one.
     */
    public static boolean isSymbolicLink(File parentFile) throws IOException {
        if( parentFile.getParent()!=null )
        {
            File par=new File(parentFile.getParentFile().getCanonicalFile(),parentFile.getName());
            parentFile=par;
        }
        return !parentFile.getCanonicalFile().equals(parentFile.getAbsoluteFile());
    }

    public static boolean isHttpScheme(String scheme) {
        return "http".equals(scheme)||"https".equals(scheme);
    }

    /**
     * Two local files are compared as entries. Otherwise items with a different location or
     * location key are never the same item. SMB items must also share a share, and any other pair
     * with the same location and key counts as the same item.
     */
    public static boolean isSameItem(FileItem srcf, FileItem destf)
    {
        if( isLocalFile(srcf) && isLocalFile(destf) )
        { return DocumentFileSystem.isSameEntry(srcf,destf); }
        if( !isSameLocation(srcf,destf) )
        { return false; }
        // Reached when the source is local but the destination is not, while both share a
        // location, so the entry comparison still decides.
        if( isLocalFile(srcf) )
        { return DocumentFileSystem.isSameEntry(srcf,destf); }
        if( srcf.getLocation()== StorageLocation.SMB )
            return SmbFileHelper.sameShare(srcf,destf);
        return true;

    }

    /**
     * Keeps entries whose lowercase name contains the filter or, for filters with "*", matches it
     * as a glob; an empty or null filter keeps every name. Visible entries always pass, and hidden
     * ones pass only when showHidden is set. With hideSystem also set, system files and
     * ".android_secure" are still dropped. A null list gives null.
     */
    @SuppressLint("DefaultLocale")
    public static List<FileItem> filterEntries(List<FileItem> entries, String filter,
                                               boolean showHidden, boolean hideSystem)
    {
        if( entries==null )
            return null;
        boolean noFilter=TextUtils.isEmpty(filter);
        String lowerFilter= filter!=null ? filter.toLowerCase() : null;
        PatternMatcher matcher=null;
        if( filter!=null && filter.contains("*") )
        {
            // wildcard filter is matched as a simple glob
            String glob=lowerFilter.replace(".","\\.").replace("*",".*");
            matcher=new PatternMatcher(glob,PatternMatcher.PATTERN_SIMPLE_GLOB);
        }
        List<FileItem> results=new ArrayList<>();
        for(FileItem fi:entries)
        {
            // Names are lowercased only when there is a filter, and they are compared with the
            // lowercased filter, so matching ignores case.
            String name= noFilter ? null : fi.getName().toLowerCase();
            // A name is skipped only when both the substring test and the glob test fail.
            if( !noFilter && !name.contains(lowerFilter) && (matcher==null || !matcher.match(name)) )
                continue;
            if( !fi.isHidden() )
            {
                results.add(fi);
                continue;
            }
            if( showHidden )
            {
                if( !hideSystem )
                {
                    results.add(fi);
                    continue;
                }
                // With both showHidden and hideSystem set, a hidden entry survives only if it is
                // neither a system file nor named ".android_secure".
                if( !SystemFiles.isSystemFile(fi) && !".android_secure".equals(fi.getName()) )
                    results.add(fi);
            }
        }
        return results;
    }

    /**
     * When the order separates folders, folders and files are sorted apart and joined with folders
     * first; otherwise a copy of the list is sorted. A null list returns null, and a null order
     * returns the original list itself rather than a copy.
     */
    public static List<FileItem> sortEntries(final List<FileItem> entries,
                                             final SortOrder sortOrder) {
        if (entries==null) {
            return null;
        }
        if (sortOrder == null) {
            return entries;
        }

        Comparator<FileItem> comp = sortOrder.getComparator();
        if (sortOrder.isSeparateFolders()) {
            List<FileItem> folders = new ArrayList<>();
            List<FileItem> files = new ArrayList<>();
            for (FileItem f : entries) {
                if (f.isDirectory()) {
                    folders.add(f);
                }
                else { files.add(f); }
            }
            List<FileItem> results = new ArrayList<>();
            if (comp != null) {
                try {
                    // Collections.sort throws IllegalArgumentException when a comparator breaks
                    // the sort contract, for example when it is not transitive.
                    Collections.sort(folders, comp);
                } catch (IllegalArgumentException e) {
                    // For the two name comparators, the folders are sorted again with their
                    // collator-based counterparts; any other comparator gets no second attempt.
                    // The failure is reported either way.
                    IllegalArgumentException aex=null;
                    if( comp instanceof SortOrder.NameUpComparator )
                    {
                        try {
                            Collections.sort(folders, SortOrder.fromName("CollatorNameUp").getComparator());
                        }catch(IllegalArgumentException a)
                        { aex=a; }

                    }
                    else if( comp instanceof SortOrder.NameDownComparator )
                    {
                        try {
                            Collections.sort(folders, SortOrder.fromName("CollatorNameDown").getComparator());
                        }catch(IllegalArgumentException a)
                        { aex=a; }

                    }

                    if( folders.size()>0 ) {
                        FileItem x = folders.get(0);
                        // Sends the location code of the first folder and the comparator class,
                        // once.
                        Reporter.create().error("FUSORT1!!!:").setOnce().setThrowable(e).setData(x.getLocation().getCode() + ":" + comp.getClass().getName()).send();
                    }
                    else
                    {
                        Reporter.create().error("FUSORT2!!!:").setData(comp.getClass().getName()).send();
                    }
                }
            }
            if (comp != null) {
                try {
                    Collections.sort(files, comp);
                }
                catch(IllegalArgumentException e)
                {
                    IllegalArgumentException aex=null;
                    if( comp instanceof SortOrder.NameUpComparator )
                    {
                        try {
                            Collections.sort(files, SortOrder.fromName("CollatorNameUp").getComparator());
                        }catch(IllegalArgumentException a)
                        { aex=a; }
                    }
                    else if( comp instanceof SortOrder.NameDownComparator )
                    {
                        try {
                            Collections.sort(files, SortOrder.fromName("CollatorNameDown").getComparator());
                        }catch(IllegalArgumentException a)
                        { aex=a; }
                    }
                    if( files.size()>0 ) {
                        FileItem x = files.get(0);
                        // For lists of fewer than 30 files under the ascending name comparator,
                        // the file names are also sent, joined by commas, to show which names
                        // broke the ordering.
                        if ((comp instanceof SortOrder.NameUpComparator) && files.size()<30 ) {
                            String str="";
                            for(FileItem f:files)
                            {
                                str=str+f.getName()+",";
                            }
                            Reporter.create().setOnce().critical("ALPHANUM SORT").setData(str).send();
                        }
                        Reporter.create().error("FUSORT3!!!:").setOnce().setThrowable(e).setData(x.getLocation().getCode() + ":" + comp.getClass().getName()).send();
                    }
                    else
                    {
                        Reporter.create().error("FUSORT4!!!:").setData(comp.getClass().getName()).send();
                    }
                }

            }
            // Folders always come before files in the result, whatever the comparator.
            results.addAll(folders);
            results.addAll(files);
            return results;
        }
        else {
            List<FileItem> results = new ArrayList<>(entries);
            if ( comp != null) {
                try {
                    // On failure the error is only reported; this branch makes no collator retry.
                    Collections.sort(results, comp);
                } catch (IllegalArgumentException e) {
                    Reporter.create().setOnce().error("FUSORT5!!!:").setData(comp.getClass().getName() + ":" + e.getMessage()).send();
                }
            }
            return results;
        }
    }

    /**
     * Locale-dependent formats cached by formatSizeMedium and rebuilt whenever the default locale
     * changes; that method's class-level lock guards them.
     */
    private static char decimalSeparator;
    private static NumberFormat numberFormat;
    private static DecimalFormat decimalFormat;
    private static Locale currentLocale;

    /**
     * Unit preference 1 selects the app's own formatter; otherwise Android's Formatter is used. If
     * the Formatter throws, the failure is reported with the locale and the basic formatter is
     * used with the SDK 26 flag.
     */
    public static String formatSize(Context context, long bytes) {
        if (AppPrefs.getFileSizeUnit(context) == 1) {
            return FileSizeFormatter.formatSizeBasic(bytes, false);
        }

        try {
            return Formatter.formatFileSize(context,bytes);
        } catch (RuntimeException e) {
            Reporter.create().error("FORMAT FILE SIZE RUNTIME").setOnce().setThrowable(e).setData("country:"+Locale.getDefault().getCountry()+":"+Locale.getDefault().getLanguage()).send();
            return FileSizeFormatter.formatSizeBasic(bytes, SdkVersions.isSdkAtLeast26());
        }
    }


    /**
     * Synchronized because it rebuilds and reads the shared static format fields. It reformats the
     * platform text to at most one decimal: "12.34 MB" matches a leading number with two or more
     * decimals, is parsed as 12.34, and is formatted with "#.#" as "12.3", giving "12.3 MB". Text
     * without two decimals, such as "12.3 MB" or "512 B", goes to formatSizeShort instead.
     */
    public synchronized static String formatSizeMedium(Context context, long bytes) {
        if (AppPrefs.getFileSizeUnit(context) == 1) {
            return FileSizeFormatter.formatSizeFull(bytes, false);
        }
        String sizeText;
        Matcher matcher;
        try {

            sizeText = Formatter.formatFileSize(context, bytes);
            if (currentLocale == null || !currentLocale.equals(Locale.getDefault())) {
                currentLocale = Locale.getDefault();
                numberFormat = NumberFormat.getInstance();
                decimalFormat = new DecimalFormat("#.#");
                DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
                decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
            }

            // The decimal separator picks the pattern, since locales whose separator is a comma
            // produce text such as "12,34 MB".
            Pattern pattern = decimalSeparator==',' ? Pattern.compile("^\\d*[,]\\d{2,}") : Pattern.compile("^\\d*[\\.]\\d{2,}");
            matcher = pattern.matcher(sizeText);
            if (!matcher.find()) {
                return formatSizeShort(context,bytes);
            }
        } catch (RuntimeException e) {
            return FileSizeFormatter.formatSizeFull(bytes, SdkVersions.isSdkAtLeast26());
        }
        try {
            String numbers = sizeText.substring(matcher.start(), matcher.end());
            String suffix = sizeText.substring(matcher.end());
            // numberFormat was built for the current default locale, so it parses the same
            // separator that the Formatter produced.
            float val = numberFormat.parse(numbers).floatValue();
            return String.format("%s%s", decimalFormat.format(val), suffix);
        } catch (Exception e) {
            // A parsing failure falls back to the short format, and if that throws too, to the
            // full basic format.
            try{ return formatSizeShort(context,bytes); }
            catch(RuntimeException ee)
            { return FileSizeFormatter.formatSizeFull(bytes, SdkVersions.isSdkAtLeast26()); }
        }
    }

    /**
     * Uses the short platform format unless unit preference 1 selects the compact basic formatter;
     * a runtime error from the platform also falls back to the compact formatter.
     */
    public static String formatSizeShort(Context context, long bytes) {
        if (AppPrefs.getFileSizeUnit(context) == 1) {
            return FileSizeFormatter.formatSizeCompact(bytes, false);
        }
        try {
            String sizeText = Formatter.formatShortFileSize(context,bytes);

            return sizeText;
        } catch (RuntimeException e) {
            return FileSizeFormatter.formatSizeCompact(bytes, SdkVersions.isSdkAtLeast26());
        }

    }

    /**
     * SHORT and MEDIUM pick their own formatters; any other value, including null, uses
     * formatSize. The formatted size is then passed as the argument of the string resource
     * R.string.jw.
     */
    public static String formatSizeLabel(Context context, long bytes, SizeFormat format) {
        String str = null;
        if (format == SizeFormat.SHORT) {
            str = formatSizeShort(context, bytes);
        }
        else if(format == SizeFormat.MEDIUM){
            str = formatSizeMedium(context, bytes);
        }
        else {
            str = formatSize(context, bytes);
        }
        return context.getString(R.string.jw,str);
    }

    /**
     * The total comes first and the selected size second, both in the same format.
     */
    public static String formatSizeRatio(Context context, long selected, long total, SizeFormat format) {
        if (format == SizeFormat.SHORT) {
            return String.format("%s / %s",
                    formatSizeShort(context, total),
                    formatSizeShort(context, selected));
        }
        else if (format == SizeFormat.MEDIUM) {
            return String.format("%s / %s",
                    formatSizeMedium(context, total),
                    formatSizeMedium(context, selected));
        }
        else {
            return String.format("%s / %s",
                    formatSize(context, total),
                    formatSize(context, selected));
        }
    }

    /**
     * extensionFromMime strips this "extension/" prefix again, so extensionKey("xyz") gives
     * "extension/xyz", which maps back to "xyz" when the platform has no mapping for it.
     */
    public static String extensionKey(String extension) {
        return "extension/" + extension;
    }

    /**
     * A non-directory returns its length, or 0 if reading it throws. Directories are walked with a
     * stack instead of recursion, summing file lengths. Any name starting with a dot is skipped,
     * including whole dot-named subdirectories.
     */
    public static long computeSize(File srcf, FilenameFilter filter)
    {
        if(!srcf.isDirectory()) {
            try {
                return srcf.length();
            }catch(Exception e)
            {
                Reporter.create().setOnce().critical("GET DIR SIZE").setThrowable(e).send();
            }
            return 0;
        }

        Stack<File> filesSeen = new Stack<>();
        filesSeen.push(srcf);
        long length=0;
        while (filesSeen.size() > 0) {
            File file = filesSeen.pop();
            // listFiles returns null for an unreadable directory or an I/O error; such directories
            // are skipped and count as empty.
            File[] kids = file.listFiles(filter);
            if( kids==null )
                continue;
            for (File kid : kids) {
                if( kid.getName().startsWith(".") )
                    continue;
                if (kid.isDirectory()) {
                    filesSeen.push(kid);
                }
                else {
                    length+=kid.length();
                }
            }
        }
        return length;
    }
    /**
     * True only when an activity resolved for VIEW on the file's URI and MIME type has an intent
     * filter with a path pattern that contains the file's extension. Items without an extension
     * return false before any query.
     */
    public static boolean hasViewerApp(Context context, FileItem fi) {
        PackageManager pmgr = context.getPackageManager();
        Intent it= new Intent(Intent.ACTION_VIEW);
        String dpath=fi.getExtension();
        if( TextUtils.isEmpty(dpath) )
            return false;
        Uri uri=FileIntents.getUriForFile(context,fi.toFile());
        it.setDataAndType(uri,fi.getMimeType());
        // GET_RESOLVED_FILTER makes each ResolveInfo carry its matching filter, whose path
        // patterns are checked below.
        List<ResolveInfo> rList = pmgr.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        if( rList!=null && rList.size()>0 ) {
            for(ResolveInfo rinfo:rList)
            {
                if( rinfo.filter!=null )
                {
                    Iterator<PatternMatcher> plist=rinfo.filter.pathsIterator();
                    if( plist!=null ) {
                        while (plist.hasNext()) {
                            PatternMatcher p=plist.next();
                            String pstr=p.getPath();
                            if( pstr!=null && pstr.contains(dpath) ) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isFileScheme(String scheme) {
        return "file".equals(scheme);
    }

    public static boolean isContentScheme(String scheme) {
        return "content".equals(scheme);
    }

    /**
     * Falls back to defmime only when neither the app table nor MimeTypeMap knows the extension.
     */
    public static String mimeOrDefault(String extension,String defmime)
    {
        String mime = mimeFromExtension(extension);
        if( mime==null )
        {
            mime=defmime;
        }
        return mime;
    }

    /**
     * Walks the tree the same way as computeSize but counts files. A non-directory counts as 1,
     * directories themselves are not counted, and dot-named entries are skipped.
     */
    public static int countFiles(File lf,FilenameFilter filter) {
        if(!lf.isDirectory()) {
            return 1;
        }
        Stack<File> filesSeen = new Stack<>();
        filesSeen.push(lf);
        int count=0;
        while (filesSeen.size() > 0) {
            File file = filesSeen.pop();
            File[] kids = file.listFiles(filter);
            if( kids==null )
                continue;
            for (File kid : kids) {
                if( kid.getName().startsWith(".") )
                    continue;
                if (kid.isDirectory()) {
                    filesSeen.push(kid);
                }
                else {
                    count++;
                }
            }
        }
        return count;
    }

    public enum SizeFormat {
        NORMAL,
        MEDIUM,
        SHORT
    }

    /**
     * Tries the platform map first, then the "extension/" prefix from extensionKey (its 10
     * characters are cut off), then the app's reverse table. A null type gives null.
     */
    public static String extensionFromMime(String mime)
    {
        if( mime==null ) return null;
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        String ext = mimeMap.getExtensionFromMimeType(mime);
        if( ext!=null )
        { return ext; }
        if( mime.startsWith("extension/") )
            return mime.substring(10);

        return extensionByMime.get(mime);
    }

    /**
     * Directories always get application/x-directory; a file keeps sourceMime unless its extension
     * resolves to a known type.
     */
    public static String resolveMime(FileItem fileItem, String sourceMime) {
        String resolved = sourceMime;
        if (fileItem.isDirectory()) {
            resolved = "application/x-directory";
        } else {
            String extension = fileItem.getExtension();
            if (extension != null) {
                String mime = mimeFromExtension(extension);
                if (mime != null) {
                    resolved = mime;
                }
            }
        }
        return resolved;
    }

    /**
     * The extension must be non-null. It is lowercased, so "MKV" and "mkv" resolve alike. The app
     * table is checked before MimeTypeMap, so its entries override the platform's.
     */
    public static String mimeFromExtension(String extension) {
        extension=extension.toLowerCase();
        String mime = mimeByExtension.get(extension);
        if( mime==null )
        {
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            mime = mimeMap.getMimeTypeFromExtension(extension);
        }

        return mime;
    }


    public static String mimeFromPath(String path) {
        String ext=PathUtils.getExtensionLower(path);
        return mimeFromExtension(ext);
    }


    /**
     * Extension-to-type overrides and their reverse; both are filled once in the static
     * initializer below.
     */
    private static HashMap<String,String>  mimeByExtension;
    private static HashMap<String,String>  extensionByMime;

    static {
        mimeByExtension= new HashMap<>();
        extensionByMime= new HashMap<>();
        mimeByExtension.put("mkv","video/x-matroska");
        mimeByExtension.put("flv","video/x-flv");
        mimeByExtension.put("m2ts","video/MP2P");
        mimeByExtension.put("mts","video/MP2P");
        mimeByExtension.put("md","text/markdown");
        mimeByExtension.put("fountain","text/fountain");
        mimeByExtension.put("ini","text/ini");
        mimeByExtension.put("opus","audio/opus");
        mimeByExtension.put("json","text/x-json");
        mimeByExtension.put("heic","image/heic");
        mimeByExtension.put("heif","image/heif");
        mimeByExtension.put("srt","text/srt");
        mimeByExtension.put("webm","video/webm");

        mimeByExtension.put("gz","application/x-gzip");
        mimeByExtension.put("xz","application/x-xz");

        mimeByExtension.put("rmvb","application/vnd.rn-realmedia-vbr");

        // Must run after all the puts. Because m2ts and mts share video/MP2P, the reverse map
        // keeps whichever of the two HashMap iteration visits last.
        buildReverseMimeMap();
    }

    /**
     * Tries the destination path plus ".0.tmp", ".1.tmp" and so on through the session, and
     * returns the first one that does not exist. It keeps looping until a free name is found;
     * errors from getItem propagate as FileException.
     */
    public static FileItem findFreeTempEntry(FileSession fsess, FileItem dest) throws FileException {
        int idx=0;
        while(true) {
            FileItem tmp = fsess.getItem(dest.getPath() + "." + (idx++) + ".tmp");
            if( !tmp.exists() )
                return tmp;
        }
    }

    private static void buildReverseMimeMap()
    {
        for(String extension:mimeByExtension.keySet())
        {
            String mime= mimeByExtension.get(extension);
            extensionByMime.put(mime,extension);
        }
    }
    /**
     * Empty, null and application/octet-stream all count as generic.
     */
    public static boolean isGenericMime(String mime) {
        return TextUtils.isEmpty(mime)||"application/octet-stream".equals(mime);
    }

    public static boolean isDirectoryKey(String subkey) {
        return subkey.startsWith("dir_");
    }

    public static boolean isDirectoryMime(String mime) {
        return "application/x-directory".equals(mime);
    }

    public static boolean isFolderItem(FileItem fi) {
        return fi instanceof FolderItem;
    }

    public static boolean isLocalFile(FileItem fi) {
        return fi instanceof FileEntry;
    }

    /**
     * Both the location enum and the location key must match, so two volumes of the same kind are
     * different locations.
     */
    public static boolean isSameLocation(FileItem fromItem, FileItem toItem) {
        StorageLocation loc1=fromItem.getLocation();
        StorageLocation loc2=toItem.getLocation();
        return loc1 == loc2 && fromItem.getLocationKey()==toItem.getLocationKey();
    }


    /**
     * Local files are equivalent even across volumes, as long as both are FileEntry items.
     */
    public static boolean isEquivalentEntry(FileItem fromItem,FileItem toItem) {
        return isSameLocation(fromItem,toItem) || (isLocalFile(fromItem) && isLocalFile(toItem));
    }

    public static boolean isLocalOrFolder(FileItem fItem) {
        return (fItem instanceof FileEntry || fItem instanceof FolderItem);
    }

    public static boolean containsDirectory(List<FileItem> fList) {
        for(FileItem fi:fList)
        {
            if( fi.isDirectory() )
                return true;
        }
        return false;
    }


    /**
     * Valid when the cache file exists, has the entry's exact size, and is not older in whole
     * seconds. The division drops milliseconds, so a cache time of 1000500 ms against an entry
     * time of 1000999 ms compares 1000 with 1000 and passes.
     */
    public static boolean isCacheValid(File cacheFile,FileItem entry) {
        return (cacheFile.exists()
                && cacheFile.length()==entry.getSize()
                && (cacheFile.lastModified() / 1000) >= entry.getLastModified()/1000);
    }

    /**
     * Same as the three-argument form with no extension hint.
     */
    public static NameSize queryFileInfo(Context context, Uri uri) {
        return queryFileInfo(context,uri,null);
    }

    /**
     * Selected apps point at their APK file under authority "apk"; others point at "/package"
     * under authority "app". The last update time goes into the fragment, so the URI changes when
     * the app is updated.
     */
    public static String buildPackageUri(AppItem appItem) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(StorageLocation.APP.getPrefKey());
        if( appItem.isSelected() ) {
            builder.authority("apk");
            builder.path(appItem.getApkFile().getAbsolutePath());
        }
        else {
            builder.authority("app");
            builder.path("/" + appItem.getPackageName());
        }
        long lastUpdateTime=appItem.getLastUpdateTime();
        String fragment=String.valueOf(lastUpdateTime);
        builder.fragment(fragment);
        return builder.build().toString();
    }

    /**
     * Reads the display name and size from the content provider. A name without a dot gets an
     * extension from ext or, when ext is null, from the provider's type. A name containing a slash
     * is cut to its last segment. Size stays -1 when the column is null or no row is returned.
     */
    public static NameSize queryFileInfo(Context context, Uri uri,String ext) {

        String file=null;
        String[] proj = {MediaStore.Files.FileColumns.DISPLAY_NAME,MediaStore.Files.FileColumns.SIZE };
        ContentResolver resolver = context.getContentResolver();
        long size=-1;
        // Any RuntimeException from the query leaves file and size at their current values, so the
        // path-based fallback below still runs.
        try {
            Cursor cursor = resolver.query(uri, proj, null, null, null);
            if (cursor != null) {
                try {
                if (cursor.moveToFirst()) {

                    file = cursor.getString(0);
                    if( !TextUtils.isEmpty(file) && !file.contains(".") )
                    {
                        if( ext==null )
                        {
                            String mime=resolver.getType(uri);
                            ext=extensionFromMime(mime);
                        }
                        if( ext!=null  )
                        {
                            file=file+"."+ext;
                        }
                    }
                    if( file!=null && file.contains("/") )
                    {
                        file=PathUtils.getLastSegment(file);
                    }
                    if( !cursor.isNull(1) )
                        size=cursor.getLong(1);
                }
                } finally {
                // Closed in finally so that an exception while reading the columns still releases
                // the cursor.
                cursor.close();
                }
            }
        }
        catch(RuntimeException e)
        {

        }
        // Without a name from the provider, the last segment of the URI path is used, and it gets
        // the same extension completion when it has no extension.
        if( TextUtils.isEmpty(file) )
        {
            file=PathUtils.getFileName(uri.getPath());
            String fext= PathUtils.getExtension(file);
            if( TextUtils.isEmpty(fext) )
            {
                if( ext==null )
                {
                    String mime=resolver.getType(uri);
                    ext=extensionFromMime(mime);
                }
                if( ext!=null  )
                {
                    file=file+"."+ext;
                }
            }
        }
        return new NameSize(file,size);
    }

    public static String buildUri(FileItem fileItem) {
        return buildItemUri(fileItem.getPath(), fileItem.getLocation().getPrefKey(), fileItem.getLocationKey(), fileItem.getLastModified());
    }

    public static String buildItemUri(String path, String scheme, int index, long lastModified) {
        Uri.Builder builder = new Uri.Builder();
        builder.path(path);
        builder.scheme(scheme);
        builder.authority(String.valueOf(index));
        builder.fragment(String.valueOf(lastModified));
        return builder.build().toString();
    }

    public static String buildMediaUri(FileItem fileItem) {
        // The item must be a RecycleBinFileInfo or the cast throws. Its parent directory is used
        // as the path, not the item's own path.
        RecycleBinFileInfo mediaItem=(RecycleBinFileInfo) fileItem;
        String parentDir=mediaItem.getParentPath();
        return buildItemUri(parentDir,mediaItem.getLocation().getPrefKey(),mediaItem.getLocationKey(),fileItem.getLastModified());
    }

    public static String buildLocalUri(FileItem fileItem) {
        // Requires a FileEntry item; local items always use scheme "local" and index 0.
        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(isLocalFile(fileItem));
        return buildItemUri(fileItem.getPath(), "local", 0, fileItem.getLastModified());
    }

    public static String buildLocationUri(StorageVolume2 vol,String dirPath) {
        return buildLocationUriWithQuery(vol,dirPath,null);
    }

    /**
     * The absolute path (the key of local items) of a path on a volume: an absolute path under the
     * volume root stays as it is, a volume-relative path is put under the root. Null for null.
     */
    public static String resolveStoragePath(StorageVolume2 vol, String path) {
        if (path == null) {
            return null;
        }
        String normalized = PathUtils.normalizePath(path);
        String rootPath = vol.getPath();
        // If the volume has no root path, or the path is already at or under the root, the
        // normalized path is returned unchanged.
        if (rootPath == null || PathUtils.isSubdirectory(rootPath, normalized)
                || PathUtils.isSameFilePath(rootPath, normalized)) {
            return normalized;
        }
        return PathUtils.resolveRootPath(vol, normalized);
    }

    /**
     * A non-normalized path is only reported; the URI is still built with it. The scheme is the
     * volume's type code and the authority is its index; origQuery is added only when it is
     * non-null.
     */
    public static String buildLocationUriWithQuery(StorageVolume2 vol,String dirPath, String origQuery) {
        if( !PathUtils.isNormalized(dirPath) )
        {
            Reporter.create().critical("MAKE LOCATION URI INVALID PATH").setOnce().withStackTrace().setData("location:"+vol.getType().getCode()+",path:"+dirPath).send();
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(vol.getType().getCode());
        builder.authority(String.valueOf(vol.getIndex()));

        builder.path(dirPath);
        if( origQuery!=null )
            builder.query(origQuery);

        return builder.build().toString();
    }

    public static String buildInfoUri(FileItem fileItem) {
        // Non-archive items are reported, but the URI is built regardless. When there is no
        // location, the scheme is null.
        if( !StorageLocation.isArchiveType(fileItem.getLocation()) )
        {
            if( fileItem.getLocation()!=null ) {
                Reporter.create().setOnce().error("NO MEDIA FILE INFO?").withStackTrace().setData(fileItem.getLocation().getCode()).send();
            }
            else
            {
                Reporter.create().setOnce().error("NO MEDIA FILE INFO?").withStackTrace().setData("null").send();
            }
        }
        return buildItemUri(fileItem.getPath(), fileItem.getLocation()!=null ? fileItem.getLocation().getDirKey() : null, fileItem.getLocationKey(), fileItem.getLastModified());
    }

    /**
     * Uses the path relative to the volume, encoded by ApkInfoReader.encode, under authority
     * "app", with the item's modification time as the fragment.
     */
    public static String buildAppUri(StorageVolume2 vol, FileItem f) {
        String path = f.getPath();
        String relpath=PathUtils.toRelativePath(vol,path,true);

        String appPath= ApkInfoReader.encode(relpath);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(StorageLocation.APP.getPrefKey());
        builder.authority("app");


        builder.path("/"+appPath);
        builder.fragment(String.valueOf(f.getLastModified()));
        return builder.build().toString();
    }
}
