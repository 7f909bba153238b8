/*
 * Classifies files by lower-case extension into FileCategory2 values and maps those categories to
 * icon resources, storage groups and media or document sets, all held in static maps that the
 * static block fills when the class loads. Most public methods are read-only lookups on those
 * maps. getCategory is the hub that the icon, group and playability checks build on. loadAppIcon
 * resolves the icon of the app that would open a given mime type, preferring remembered resolver
 * choices, and caches the result per mime type in a shared map.
 */
package com.velvatra.ezfiles.filesystem;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.ActionRecord;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.ResolverPrefs;
import com.velvatra.ezfiles.util.CodecSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileTypes {

    // File categories
    private static final Map<FileCategory2, List<String>> categoryExtensions = new HashMap();
    /**
     * Reverse index from extension to category, built by registerExtensions; GROUP_DOCUMENT is
     * never registered here, so getCategory never returns it.
     */
    private static final Map<String, FileCategory2> extensionCategory = new HashMap();
    /**
     * Category to drawable resource for the large icon set; smallIcons mirrors it, and both hold
     * an OTHERS entry used as the fallback.
     */
    private static final Map<FileCategory2, Integer> largeIcons = new HashMap();
    private static final Map<FileCategory2, Integer> smallIcons = new HashMap();
    /**
     * Categories that isMediaMime and isMediaOrDocumentMime treat as media: IMAGE, AUDIO and
     * VIDEO, but not IMAGE_EXTRA.
     */
    private static final ArrayList<FileCategory2> mediaCategories = new ArrayList();
    /**
     * Categories merged into GROUP_DOCUMENT; the order they are added sets the order of the
     * combined extension list and of getGroupCategories.
     */
    private static final ArrayList<FileCategory2> documentCategories = new ArrayList();
    /**
     * Shared empty result for getExtensions when a category has no list.
     */
    private static final ArrayList<String> emptyList = new ArrayList();
    /**
     * Category to storage group, with groupToCategory as its exact inverse; only five categories
     * have entries.
     */
    private static final Map<FileCategory2, StorageLocation> categoryToGroup = new HashMap();
    private static final Map<StorageLocation, FileCategory2> groupToCategory = new HashMap();
    /**
     * Icon per mime type filled by loadAppIcon, including null results, so a mime type with no
     * handler is not queried again.
     */
    private static final Map<String, Drawable> iconCache = new HashMap();
    /**
     * Icons for the six vnd mime types in the static block, looked up by exact mime string in
     * getMimeIcon.
     */
    private static final Map<String, Integer> googleAppIcons = new HashMap();
    private static final Map<String, Integer> googleAppIconsLarge = new HashMap();
    /**
     * Extensions of the primary IMAGE list only, used by isSupportedMedia; heif, heic and dng are
     * included only when their gates put them in that list.
     */
    private static final Set<String> imageExtensions = new HashSet();
    /**
     * Narrower than the ARCHIVE category: rar, 7z, bz2 and tar are ARCHIVE but not compressed
     * here.
     */
    private static final Set<String> compressedExtensions = new HashSet();
    private static final String[] subtitleExtensions = new String[]{"ssa", "ass", "srt", "vtt"}; // Subtitle extensions used in videos

    public static boolean isAudioOrVideo(FileItem file) {
        return FileCategory2.VIDEO == file.getCategory() || FileCategory2.AUDIO == file.getCategory();
    }

    public static boolean isGroupDocument(FileCategory2 category) {
        return FileCategory2.GROUP_DOCUMENT == category;
    }

    public static boolean isImageMime(String mimeType) {
        return mimeType.startsWith("image/");
    }

    public static boolean isMediaMime(String mimeType) {
        // An unmapped mime type yields a null extension, getCategory returns null for it, and the
        // result is false.
        return mediaCategories.contains(getCategory(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)));
    }

    public static boolean isMediaOrDocumentMime(String mimeType) {
        // Looks up the category of whatever PathUtils.getExtension extracts from the mime string,
        // then accepts either media or document categories.
        FileCategory2 category = getCategory(PathUtils.getExtension(mimeType));
        return mediaCategories.contains(category) || documentCategories.contains(category);
    }

    public static boolean isSupportedVideoMime(String mimeType) {
        return "video/mp4".equals(mimeType) || "video/3gpp".equals(mimeType) || "video/webm".equals(mimeType) ;
    }

    public static boolean isPlaylistMime(String mimeType) {
        switch (mimeType) {
            case "audio/x-scpls":
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
            case "audio/mpegurl":
            case "audio/x-mpegurl":
            case "application/vnd.ms-wpl":
                return true;
            default:
                return false;
        }
    }

    /**
     * The only mime check here that accepts null; the helpers it calls use startsWith or equals on
     * the argument itself.
     */
    public static boolean isMediaTypeMime(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        return isAudioMime(mimeType) || isVideoMime(mimeType) ||
                isImageMime(mimeType) || isDrmMime(mimeType) || isPlaylistMime(mimeType);
    }

    public static boolean isVideoMime(String mimeType) {
        return mimeType.startsWith("video/");
    }

    /**
     * Requires categoryExtensions to hold the category already, since the loop iterates the stored
     * list. An extension listed under two categories ends up with whichever is registered last.
     */
    private static void registerExtensions(FileCategory2 category) {
        for (String extension : categoryExtensions.get(category)) {
            extensionCategory.put(extension, category);
        }
    }

    /**
     * Builds a new list in input order, keeping only files whose extension passes
     * isPlayableExtension, so only audio files survive.
     */
    public static ArrayList<FileItem> filterPlayable(List<FileItem> files) {
        ArrayList<FileItem> playableFiles = new ArrayList<>();
        for (FileItem file : files) {
            if (isPlayableFile(file)) {
                playableFiles.add(file);
            }
        }
        return playableFiles;
    }

    public static List<String> getExtensions(FileCategory2 category) {
        // Returns the stored list itself, not a copy. IMAGE and IMAGE_EXTRA are growable lists,
        // while the others built with Arrays.asList are fixed-size.
        return categoryExtensions.containsKey(category) ? categoryExtensions.get(category) : emptyList;
    }

    public static Drawable getMimeIcon(Context context, String mimeType, boolean large) {
        // Exact match on the mime string against the chosen map; any other mime type returns null
        // rather than a fallback icon.
        Map<String, Integer> map = large ? googleAppIconsLarge : googleAppIcons;
        return map.containsKey(mimeType) ? androidx.appcompat.content.res.AppCompatResources.getDrawable(context, map.get(mimeType)) : null;
    }

    /**
     * Resolves the icon from the path's extension, with the small or large map picked by the flag.
     * An unknown extension such as "xyz" has category null, so containsKey fails, loadAppIcon is
     * tried, and if it finds nothing the OTHERS resource is used.
     */
    public static Drawable getFileIcon(Context context, String path, boolean small) {
        int iconRes;
        Drawable drawable;
        String extension = PathUtils.getExtension(path);
        FileCategory2 category = getCategory(extension);
        Map<FileCategory2, Integer> icons = small ? smallIcons : largeIcons;
        // getCategory only returns registered categories or null, so this branch is reached only
        // if OTHERS is ever registered for an extension.
        if (FileCategory2.OTHERS == category) {
            Drawable appIcon = loadAppIcon(context, extension);
            if (appIcon != null) {
                return appIcon;
            }
            drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, icons.get(category));
        } else {
            // A known category with an icon resolves without touching the package manager;
            // categories without one, such as APK, fall through to the app lookup.
            if (icons.containsKey(category)) {
                iconRes = icons.get(category);
            } else if ((drawable = loadAppIcon(context, extension)) != null) {
                return drawable;
            } else {
                iconRes = icons.get(FileCategory2.OTHERS);
            }
            drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, iconRes);
        }
        return drawable;
    }

    @SuppressLint({"DefaultLocale"})
    public static FileCategory2 getCategory(String extension) {
        // Lower-cases before lookup, so "MP3" and "mp3" both resolve to AUDIO; null or
        // unregistered extensions return null rather than OTHERS.
        return extensionCategory.containsKey(extension != null ? extension.toLowerCase() : null) ? extensionCategory.get(extension.toLowerCase()) : null;
    }

    public static FileCategory2 getCategoryForGroup(StorageLocation group) {
        return groupToCategory.get(group);
    }

    public static FileCategory2 getGroupCategory(FileCategory2 fileCategory) {
        // Collapses every document category to GROUP_DOCUMENT; all other categories, including
        // PLAIN_TEXT, give null.
        return documentCategories.contains(fileCategory) ? FileCategory2.GROUP_DOCUMENT : null;
    }

    public static List<FileCategory2> getGroupCategories(FileCategory2 fileCategory) {
        // Only GROUP_DOCUMENT expands; it returns the shared documentCategories list, and other
        // inputs return null.
        if (FileCategory2.GROUP_DOCUMENT == fileCategory) {
            return documentCategories;
        }
        return null;
    }

    /**
     * Passes the argument through PathUtils.getExtension first, then falls back to the same two
     * resources registered for OTHERS when the category has no icon.
     */
    public static int getIconResource(String extension, boolean small) {
        FileCategory2 category = getCategory(PathUtils.getExtension(extension));
        Map<FileCategory2, Integer> icons = small ? smallIcons : largeIcons;
        if (icons.containsKey(category)) {
            return icons.get(category);
        }
        return small ? R.drawable.iq : R.drawable.ir;
    }

    /**
     * Document categories are first lifted to GROUP_DOCUMENT; for example PDF gives DOCUMENT,
     * AUDIO maps directly to AUDIO, and PLAIN_TEXT or IMAGE_EXTRA give null because
     * categoryToGroup has no entry for them.
     */
    public static StorageLocation getGroup(final FileCategory2 category) {
        FileCategory2 groupCategory = getGroupCategory(category);
        if (groupCategory == null) {
            groupCategory = category;
        }
        return categoryToGroup.get(groupCategory);
    }

    /**
     * Finds the icon of the activity that would view this file type. The candidate component comes
     * from the resolver preferences, the icon from a package manager query, and the result is
     * cached by mime type.
     */
    public static Drawable loadAppIcon(Context context, String extension) {
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        String mimeType = FileUtils.mimeFromExtension(extension);
        if (mimeType == null) {
            return null;
        }
        // The cache is checked before any package manager work and is keyed by mime type, so
        // extensions that share a mime type share one icon.
        if (iconCache.containsKey(mimeType)) {
            return iconCache.get(mimeType);
        }
        String fileExtension = PathUtils.toLowerCaseOrNull(extension);
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.VIEW");
        // The file need not exist; it only gives the view intent a URI with the right extension to
        // query handlers with.
        File nofile = new File(StorageVolume2.mainStorage.getPath() + "/nofile." + fileExtension);
        intent.setDataAndType(FileIntents.getUriForFile(context, nofile), mimeType);
        ComponentName fileComponent = null;
        String defaultAction = ResolverPrefs.pickOrFallback(mimeType, fileExtension);
        List<ActionRecord> defaultsFor = ResolverPrefs.getDefaultsFor(context, defaultAction);
        if (defaultsFor != null) {
            // When several default records carry a file or content scheme label, no break stops
            // the loop, so the last such record wins.
            for (ActionRecord defaultAction1 : defaultsFor) {
                if (FileUtils.isFileScheme(defaultAction1.label) || FileUtils.isContentScheme(defaultAction1.label)) {
                    fileComponent = defaultAction1.component;
                }
            }
        }
        // Remembered choices are tried in order: matching defaults, then the last pick for the
        // "file" scheme, then the last pick for "content".
        if (fileComponent == null) {
            fileComponent = ResolverPrefs.getLastSelected(context, defaultAction, mimeType, "file");
        }
        if (fileComponent == null) {
            fileComponent = ResolverPrefs.getLastSelected(context, defaultAction, mimeType, "content");
        }
        // Every resolved activity is a candidate, and the result list decides the three-step
        // fallback below.
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 65600);
        Drawable loadIcon = null;
        if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
            if (fileComponent != null) {
                // Matches both package and class name of the preferred component; there is no
                // break, so a later duplicate match overwrites the icon.
                for (ResolveInfo resolveInfo : queryIntentActivities) {
                    if (resolveInfo.activityInfo != null && fileComponent.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                        if (fileComponent.getClassName().equals(resolveInfo.activityInfo.name)) {
                            loadIcon = resolveInfo.loadIcon(packageManager);
                        }
                    }
                }
            }
            // Without a preferred match, takes the first activity whose intent filter declares
            // this exact mime type, ending both loops as soon as one icon is loaded.
            if (loadIcon == null) {
                Iterator<ResolveInfo> iterator = queryIntentActivities.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ResolveInfo resolveInfo2 = iterator.next();
                    if (resolveInfo2.filter != null) {
                        for (int i = 0; i < resolveInfo2.filter.countDataTypes(); i++) {
                            if (mimeType.equals(resolveInfo2.filter.getDataType(i))) {
                                loadIcon = resolveInfo2.loadIcon(packageManager);
                                break;
                            }
                        }
                    }
                    if (loadIcon != null) {
                        break;
                    }
                }
            }
            // Last resort when nothing matched: the icon of the first resolved activity. An empty
            // or null result list leaves the icon null.
            if (loadIcon == null) {
                loadIcon = queryIntentActivities.get(0).loadIcon(packageManager);
            }
        }
        // Stores null too, so later calls for this mime type return null from the cache without a
        // new query.
        iconCache.put(mimeType, loadIcon);
        return loadIcon;
    }

    public static String getSubtitleMime(String extension) {

        // Case-insensitive; "ssa" and "ass" share one mime type, and any other extension gives an
        // empty string rather than null.
        switch (extension.toLowerCase()) {
            case "srt":
                return "application/x-subrip";
            case "ssa":
                return "text/x-ssa";
            case "ass":
                return "text/x-ssa";
            case "vtt":
                return "text/vtt";
            default:
                return "";
        }
    }

    public static String[] getSubtitleExtensions() {
        // Returns the shared array itself, so a caller that writes to it changes what later
        // callers see.
        return subtitleExtensions;
    }

    public static boolean isXzOrGz(FileItem file) {
        // Compares the extension as FileItem returns it, with no lower-casing, unlike hasExtension
        // and getCategory.
        String extension = file.getExtension();
        return "xz".equals(extension) || "gz".equals(extension);
    }

    public static boolean isAudioFile(FileItem file) {
        return FileCategory2.AUDIO == file.getCategory();
    }

    public static boolean isAudioMime(String mimeType) {
        return mimeType.startsWith("audio/");
    }

    public static boolean isArchive(FileItem file) {
        return isCompressedFile(file);
    }

    /**
     * Checks the file's category against the individual document categories, so PLAIN_TEXT files
     * are not documents here.
     */
    public static boolean isDocumentFile(FileItem file) {
        return documentCategories.contains(file.getCategory());
    }

    public static boolean isDrmMime(String mimeType) {
        return mimeType.equals("application/x-android-drm-fl");
    }

    public static boolean hasExtension(String str, FileCategory2 category) {
        // Lower-cases the input, but the lookup goes through getExtensions, so GROUP_DOCUMENT
        // matches any document extension even though getCategory never returns it.
        return getExtensions(category).contains(str.toLowerCase());
    }

    /**
     * Non-audio extensions are rejected first. When isSdkAtLeast16Gate2 is false, every audio
     * extension passes; when it is true, "opus" needs the codec or isSdkAtLeast21Gate7, "wma"
     * needs its codec, and the rest pass.
     */
    public static boolean isPlayableExtension(String extension) {
        String lowerCase = extension.toLowerCase();
        if (FileCategory2.AUDIO != getCategory(lowerCase)) {
            return false;
        }
        if (SdkVersions.isSdkAtLeast16Gate2()) {
            if ("opus".equals(lowerCase)) {
                if (CodecSupport.isCodecSupported("audio/opus") || SdkVersions.isSdkAtLeast21Gate7()) {
                    return true;
                }
                return false;
            } else if ("wma".equals(lowerCase)) {
                return CodecSupport.isCodecSupported("audio/x-ms-wma");
            } else {
                return true;
            }
        }
        return true;
    }

    public static boolean isCompressedFile(FileItem file) {
        // Case-sensitive set lookup on the file's extension, so only the five compressed
        // extensions from the static block qualify.
        return compressedExtensions.contains(file.getExtension());
    }

    /**
     * Directories are rejected first. Any extension in the primary image set, such as "jpg",
     * passes even when includeVideo is false. Video passes only when includeVideo is set and
     * FileUtils.isLocalOrFolder accepts the file; "rm" and "rmvb" then also need
     * isSdkAtLeast16Gate2 and their codec, while other video passes. Anything else returns false.
     */
    public static boolean isSupportedMedia(FileItem file, boolean includeVideo) {
        if (file.isDirectory()) {
            return false;
        }

        String extension = file.getExtension();
        if (imageExtensions.contains(extension)) {
            return true;
        }

        if ((includeVideo && FileCategory2.VIDEO == file.getCategory()) && FileUtils.isLocalOrFolder(file)) {
            if ("rm".equals(extension)) {
                if (!SdkVersions.isSdkAtLeast16Gate2()) {
                    return false;
                }
                return CodecSupport.isCodecSupported("video/rm");
            } else if ("rmvb".equals(extension)) {
                if (!SdkVersions.isSdkAtLeast16Gate2()) {
                    return false;
                }
                if (CodecSupport.isCodecSupported("video/rmvb")) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public static boolean isPlayableFile(FileItem file) {
        return isPlayableExtension(file.getExtension());
    }

    public static boolean isPlainText(FileItem file) {
        // The extra "txt" check is needed because "txt" is registered under TEXT, not PLAIN_TEXT.
        return FileCategory2.PLAIN_TEXT == file.getCategory() || "txt".equals(file.getExtension());
    }

    public static boolean isSupportedVideoFile(FileItem file) {
        // Relies on FileItem's mime type, so only mp4, 3gpp and webm video mime types qualify,
        // whatever the extension.
        return isSupportedVideoMime(file.getMimeType());
    }

    static {
        // Extension lists must be stored before registerExtensions reads them, and the document
        // lists must exist before GROUP_DOCUMENT merges them, which sets the order of this block.
        categoryExtensions.put(FileCategory2.AUDIO, Arrays.asList("aac", "flac", "m4a", "mp3", "mpga", "ogg", "oga", "wav", "m4p", "mka", "wma", "opus", "amr", "awb", "mp4a", "mid", "midi", "xmf", "rtttl", "mxmf", "imy", "ota"));
        categoryExtensions.put(FileCategory2.VIDEO, Arrays.asList("3gp", "3gpp", "3g2", "3gpp2", "mp4", "m4v", "mkv", "mk3d", "ts", "avi", "asf", "wmv", "ogv", "mov", "flv", "divx", "mpg", "mpeg", "vob", "mpeg4", "webm", "mts", "m2ts", "rm", "rmvb"));
        // Primary image formats go in the growable list, while extras such as RAW camera formats
        // go in IMAGE_EXTRA, which is not a media category and has its own icon.
        ArrayList arrayList = new ArrayList(Arrays.asList("bmp", "wbmp", "ico", "gif", "jpeg", "jpg", "png", "webp"));
        ArrayList arrayList2 = new ArrayList(Arrays.asList("tiff", "tif", "cr2", "nef", "nrw", "arw", "rw2", "orf", "raf", "pef", "srw"));
        // heif, heic and dng move between the two lists by runtime gate, so their category, and
        // whether isSupportedMedia accepts them, depend on the device.
        if (SdkVersions.isSdkAtLeast28Gate1()) {
            arrayList.add("heif");
            arrayList.add("heic");
        } else {
            arrayList2.add("heif");
            arrayList2.add("heic");
        }
        if (SdkVersions.isDngSupported()) {
            arrayList.add("dng");
        } else {
            arrayList2.add("dng");
        }
        categoryExtensions.put(FileCategory2.IMAGE, arrayList);
        categoryExtensions.put(FileCategory2.IMAGE_EXTRA, arrayList2);
        // Copies the primary image list after the gated additions, so imageExtensions matches
        // IMAGE exactly.
        imageExtensions.addAll(arrayList);
        categoryExtensions.put(FileCategory2.PRESENTATION, Arrays.asList("gslides", "odp", "show"));
        categoryExtensions.put(FileCategory2.SPREADSHEET, Arrays.asList("gsheet", "ods"));
        categoryExtensions.put(FileCategory2.TEXT, Arrays.asList("htm", "html", "rtf", "rtx", "txt", "gdoc", "odt", "hwp", "hwpx", "epub", "fb2", "djview", "djvu", "md", "fountain"));
        categoryExtensions.put(FileCategory2.PLAIN_TEXT, Arrays.asList("log", "conf", "cfg", "ini", "csv", "yaml", "xml", "prop", "css", "java", "c", "cs", "php", "py", "json", "lua", "js", "srt", "vtt", "ssa", "ass", "tja", "ovpn"));
        categoryExtensions.put(FileCategory2.WORD, Arrays.asList("dot", "doc", "docx", "dotx"));
        categoryExtensions.put(FileCategory2.EXCEL, Arrays.asList("xls", "xlt", "xlm", "xlsx", "xlsm", "xltx", "xltm", "xla", "xlc", "xlw"));
        categoryExtensions.put(FileCategory2.PPT, Arrays.asList("ppt", "pot", "pps", "pptx", "pptm", "potx", "potm", "ppsx", "ppsm", "sldx", "sldm"));
        categoryExtensions.put(FileCategory2.PDF, Arrays.asList("pdf"));
        categoryExtensions.put(FileCategory2.APK, Arrays.asList("apk"));
        categoryExtensions.put(FileCategory2.ARCHIVE, Arrays.asList("zip", "rar", "7z", "gz", "tgz", "bz2", "tar", "xz", "txz"));
        // All fourteen lists are registered here, but none of the extensions appears under two
        // categories, so the order of these calls does not change any lookup.
        registerExtensions(FileCategory2.AUDIO);
        registerExtensions(FileCategory2.VIDEO);
        registerExtensions(FileCategory2.IMAGE);
        registerExtensions(FileCategory2.IMAGE_EXTRA);
        registerExtensions(FileCategory2.PRESENTATION);
        registerExtensions(FileCategory2.SPREADSHEET);
        registerExtensions(FileCategory2.TEXT);
        registerExtensions(FileCategory2.PLAIN_TEXT);
        registerExtensions(FileCategory2.PDF);
        registerExtensions(FileCategory2.WORD);
        registerExtensions(FileCategory2.EXCEL);
        registerExtensions(FileCategory2.PPT);
        registerExtensions(FileCategory2.APK);
        registerExtensions(FileCategory2.ARCHIVE);
        mediaCategories.add(FileCategory2.IMAGE);
        mediaCategories.add(FileCategory2.AUDIO);
        mediaCategories.add(FileCategory2.VIDEO);
        documentCategories.add(FileCategory2.TEXT);
        documentCategories.add(FileCategory2.PDF);
        documentCategories.add(FileCategory2.WORD);
        documentCategories.add(FileCategory2.EXCEL);
        documentCategories.add(FileCategory2.PPT);
        documentCategories.add(FileCategory2.PRESENTATION);
        documentCategories.add(FileCategory2.SPREADSHEET);
        // The merged GROUP_DOCUMENT list is built after registration, so its extensions keep their
        // specific categories in extensionCategory.
        ArrayList arrayList3 = new ArrayList();
        Iterator<FileCategory2> iterator = documentCategories.iterator();
        while (iterator.hasNext()) {
            arrayList3.addAll(categoryExtensions.get(iterator.next()));
        }
        categoryExtensions.put(FileCategory2.GROUP_DOCUMENT, arrayList3);
        largeIcons.put(FileCategory2.AUDIO, R.drawable.h8);
        smallIcons.put(FileCategory2.AUDIO, R.drawable.h7);
        largeIcons.put(FileCategory2.VIDEO, R.drawable.hj);
        smallIcons.put(FileCategory2.VIDEO, R.drawable.hi);
        largeIcons.put(FileCategory2.IMAGE, R.drawable.h6);
        smallIcons.put(FileCategory2.IMAGE, R.drawable.h3);
        largeIcons.put(FileCategory2.IMAGE_EXTRA, R.drawable.h5);
        smallIcons.put(FileCategory2.IMAGE_EXTRA, R.drawable.h4);
        largeIcons.put(FileCategory2.PRESENTATION, R.drawable.hf);
        smallIcons.put(FileCategory2.PRESENTATION, R.drawable.he);
        largeIcons.put(FileCategory2.SPREADSHEET, R.drawable.hh);
        smallIcons.put(FileCategory2.SPREADSHEET, R.drawable.hg);
        largeIcons.put(FileCategory2.TEXT, R.drawable.h0);
        smallIcons.put(FileCategory2.TEXT, R.drawable.gz);
        largeIcons.put(FileCategory2.PLAIN_TEXT, R.drawable.hb);
        smallIcons.put(FileCategory2.PLAIN_TEXT, R.drawable.ha);
        largeIcons.put(FileCategory2.WORD, R.drawable.hl);
        smallIcons.put(FileCategory2.WORD, R.drawable.hk);
        largeIcons.put(FileCategory2.EXCEL, R.drawable.h2);
        smallIcons.put(FileCategory2.EXCEL, R.drawable.h1);
        largeIcons.put(FileCategory2.PPT, R.drawable.hd);
        smallIcons.put(FileCategory2.PPT, R.drawable.hc);
        largeIcons.put(FileCategory2.PDF, R.drawable.h_);
        smallIcons.put(FileCategory2.PDF, R.drawable.h9);
        largeIcons.put(FileCategory2.ARCHIVE, R.drawable.gy);
        smallIcons.put(FileCategory2.ARCHIVE, R.drawable.gx);
        // OTHERS has no extension list; its icons serve only as the fallback in getFileIcon and
        // match the literal fallback in getIconResource.
        largeIcons.put(FileCategory2.OTHERS, R.drawable.ir);
        smallIcons.put(FileCategory2.OTHERS, R.drawable.iq);
        categoryToGroup.put(FileCategory2.AUDIO, StorageLocation.AUDIO);
        categoryToGroup.put(FileCategory2.VIDEO, StorageLocation.VIDEO);
        categoryToGroup.put(FileCategory2.IMAGE, StorageLocation.IMAGE);
        categoryToGroup.put(FileCategory2.GROUP_DOCUMENT, StorageLocation.DOCUMENT);
        categoryToGroup.put(FileCategory2.ARCHIVE, StorageLocation.ARCHIVE);
        // Inverts categoryToGroup; the five values are distinct, so no entry is lost.
        for (FileCategory2 next : categoryToGroup.keySet()) {
            groupToCategory.put(categoryToGroup.get(next), next);
        }
        // Every storage location must map back to a category
        for (StorageLocation location : StorageLocation.getCategories()) {
            // Checks, for each location from StorageLocation.getCategories, that groupToCategory
            // has an entry, so getCategoryForGroup resolves for all of them.
            com.norvoro.sodex.gms.common.internal.Preconditions.checkState(groupToCategory.containsKey(location));
        }
        googleAppIcons.put("application/vnd.google-apps.document", R.drawable.p9);
        googleAppIconsLarge.put("application/vnd.google-apps.document", R.drawable.p8);
        googleAppIcons.put("application/vnd.google-apps.presentation", R.drawable.pg);
        googleAppIconsLarge.put("application/vnd.google-apps.presentation", R.drawable.pf);
        googleAppIcons.put("application/vnd.google-apps.spreadsheet", R.drawable.pe);
        googleAppIconsLarge.put("application/vnd.google-apps.spreadsheet", R.drawable.pd);
        googleAppIcons.put("application/vnd.google-apps.form", R.drawable.pc);
        googleAppIconsLarge.put("application/vnd.google-apps.form", R.drawable.pb);
        googleAppIcons.put("application/vnd.google-apps.drawing", R.drawable.pa);
        googleAppIconsLarge.put("application/vnd.google-apps.drawing", R.drawable.p_);
        googleAppIcons.put("application/vnd.google-apps.map", R.drawable.pi);
        googleAppIconsLarge.put("application/vnd.google-apps.map", R.drawable.ph);
        // Only these five extensions count for isCompressedFile and isArchive, a subset of the
        // ARCHIVE category list.
        compressedExtensions.addAll(Arrays.asList("zip", "xz", "gz", "tgz", "txz"));
    }
}
