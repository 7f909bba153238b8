/*
 * Builds and launches Android intents for opening, sharing, attaching, editing and creating
 * shortcuts to files, and turns files into file-scheme, content-provider or local HTTP URIs. The
 * share, attach and edit paths all pass through createChooser, which uses the SDK gate and
 * hasFileUri to pick one of three routes. It can leave file URIs as they are, rewrite them into
 * provider URIs through convertFileUris, or, in compatibility mode on the legacy non-ChromeOS
 * gate, flatten the chooser with toPluginIntent for an external plugin package. The only shared
 * state is fileUriPluginCache, which isFileUriPluginInstalled fills on first use and
 * clearPluginCache resets.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.activity.ShortcutESFileActivity;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.provider.MyFileProvider;
import com.velvatra.ezfiles.service.HttpESFileServerService;
import com.velvatra.ezfiles.service.ServiceLocator;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.ResolverPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class FileIntents {

    /**
     * Records at fine level which route createChooser took and each URI that convertFileUris
     * rewrote.
     */
    private static final Logger logger = Logger.getLogger("FileManager.FileIntent");
    /**
     * Null means not checked yet. Once set, the cached answer is reused until clearPluginCache
     * nulls it, so installing or removing the plugin is only noticed after that reset.
     */
    private static Boolean fileUriPluginCache;

    /**
     * Opens the main activity with a custom analysis action. The volume travels as its type code
     * plus index rather than as a URI, so the receiver must rebuild the location from these two
     * extras.
     */
    public static Intent createAnalysisIntent(Context context, StorageVolume2 location) {
        Intent i = FileIntents.createMainIntent(context, "com.velvatra.ezfiles.OPEN_ANALYSIS", null);
        i.putExtra("LOCATION_NAME", location.getType().getCode());
        i.putExtra("LOCATION_KEY", location.getIndex());
        return i;
    }

    public static Uri getFileUriOf(FileItem fileItem) {
        return resolveUri(fileItem, false);
    }

    /**
     * Returns true as soon as any carried URI has the file scheme. It checks the data URI, a Uri
     * under MediaStore EXTRA_OUTPUT, and EXTRA_STREAM as either one Uri or a list. createChooser
     * relies on this check to decide whether a file URI needs rewriting or the plugin route; an
     * intent with none of these gives false.
     */
    private static boolean hasFileUri(Intent intent) {
        Uri uri = intent.getData();
        Bundle extra = intent.getExtras();
        if (uri != null && "file".equals(uri.getScheme())) {
            return true;
        }
        if (extra != null) {
            Object out = extra.get(android.provider.MediaStore.EXTRA_OUTPUT);
            if (out instanceof Uri) {
                uri = (Uri) out;
                if ("file".equals(uri.getScheme())) {
                    return true;
                }
            }
            Object obj = extra.get(Intent.EXTRA_STREAM);
            if (obj instanceof Uri) {
                uri = (Uri) obj;
                if ("file".equals(uri.getScheme())) {
                    return true;
                }
            } else if (obj instanceof ArrayList<?>) {
                for (Uri eu : (ArrayList<Uri>) obj) {
                    if ("file".equals(eu.getScheme())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether files with this extension are media the local HTTP server streams (audio or video). */
    public static boolean isServedExtension(String extension) {
        // A null extension counts as not served instead of failing.
        if (extension == null) {
            return false;
        }
        // Lowercasing first makes "MP4" and "mp4" map to the same category.
        FileCategory2 category = FileTypes.getCategory(extension.toLowerCase());
        return category == FileCategory2.VIDEO || category == FileCategory2.AUDIO;
    }

    public static boolean isViewIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction());
    }

    public static boolean isContentUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme());
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme());
    }

    public static boolean isFileUriPluginInstalled(Context context) {
        // The first call asks the package manager; every later call returns the cached Boolean
        // without a new lookup.
        if (fileUriPluginCache == null) {
            fileUriPluginCache = AndroidUtils.isPackageInstalled(context, "com.alphainventor.plugin.fileuri");
        }
        return fileUriPluginCache;
    }

    public static boolean isHtml(String mime) {
        // Matches only the exact string "html"; any other value, including null, gives false.
        if ("html".equals(mime)) {
            return true;
        }
        return false;
    }

    public static boolean isLocalHttpIntent(Intent intent) {
        if (intent != null && intent.getData() != null && "127.0.0.1".equals(intent.getData().getHost()) && "http".equals(intent.getData().getScheme())) {
            return true;
        }
        return false;
    }

    public static boolean isMxPlayerIntent(Intent intent) {
        // Only an explicit component is checked against the two fixed package names; an intent
        // targeted with setPackage alone returns false.
        if (intent.getComponent() == null) return false;
        if ("com.mxtech.videoplayer.ad".equals(intent.getComponent().getPackageName())) return true;
        if ("com.mxtech.videoplayer.pro".equals(intent.getComponent().getPackageName())) return true;
        return false;
    }

    public static boolean isKnownScheme(Uri uri) {
        // The scheme test is whatever FileUtils.isHttpScheme accepts; a null URI is false.
        if (uri == null) return false;
        return FileUtils.isHttpScheme(uri.getScheme());
    }

    /**
     * Re-delivers an incoming intent to the main activity by copying its action, type and extras,
     * but not its data URI or flags, and then applying its own flags. CLEAR_TOP with SINGLE_TOP
     * reuses a running main instance. FORWARD_RESULT passes any result the original caller expects
     * on to the main activity. A non-null caller is added as an extra for the receiver.
     */
    public static void relaunchMain(Context context, Intent intent, String caller) {
        Intent newIntent = new Intent(context, MainESFileActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        newIntent.setAction(intent.getAction());
        if (intent.getType() != null) {
            newIntent.setType(intent.getType());
        }
        if (intent.getExtras() != null) {
            newIntent.putExtras(intent.getExtras());
        }
        if (caller != null) {
            newIntent.putExtra("com.velvatra.plugin.extra.CALLING_PACKAGE", caller);
        }
        context.startActivity(newIntent);
    }

    public static void startSaveFile(Context context) {
        context.startActivity(FileIntents.createMainIntent(context, "com.velvatra.ezfiles.SAVE_FILE", null));
    }

    public static void startOpenFile(Context context, Uri uri) {
        context.startActivity(FileIntents.createMainIntent(context, "com.velvatra.ezfiles.OPEN_FILE", uri));
    }

    public static void startMain(Context context) {
        context.startActivity(createMainIntent(context, null, null));
    }

    public static void attachNode(Context context, FolderItem node) {
        // Folder items are sent as provider URIs, while attachFile sends a raw file-scheme URI and
        // leaves any conversion to createChooser.
        launchAttach(context, node.getMimeType(), providerUriOf(node));
    }

    public static void attachFile(Context context, String mime, File file) {
        launchAttach(context, mime, fileToUri(file));
    }

    public static void attachEntry(Context context, FileItem entry) {
        attachFile(context, entry.getMimeType(), entry.toFile());
    }

    /**
     * A blank MIME type falls back to application/octet-stream, so generic handlers still match.
     * The type is set on the intent and repeated in a "mimeType" extra. If nothing can handle the
     * chooser, a long toast replaces the crash.
     */
    private static void launchAttach(Context context, String mime, Uri uri) {
        if (mime == null || mime.trim().length() == 0) mime = "application/octet-stream";
        Intent i = new Intent("android.intent.action.ATTACH_DATA");
        i.setDataAndType(uri, mime);
        i.putExtra("mimeType", mime);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = createChooser(context, i, context.getString(R.string.sy));
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.qb, Toast.LENGTH_LONG).show();
        }
    }

    public static void shareNode(Context context, FolderItem node) {
        shareUri(context, node.getMimeType(), providerUriOf(node));
    }

    public static void shareEntry(Context context, FileItem entry) {
        shareFile(context, entry.getMimeType(), entry.toFile());
    }

    public static void shareUri(Context context, String mime, Uri uri) {
        shareStream(context, mime, uri, null, null);
    }

    public static void shareStream(Context context, String mime, Uri uri, String subject, String text) {
        Intent intent = new Intent();
        // On Lollipop and later, NEW_DOCUMENT gives the share target its own recents entry. Older
        // versions use CLEAR_WHEN_TASK_RESET, so the target is dropped when the task is reset from
        // the launcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Subject and text are added only when given; shareUri passes null for both, so it sends
        // the stream alone.
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Same octet-stream fallback as launchAttach. It is applied before the chooser wraps the
        // intent, so the chooser sees the final type.
        if (mime == null || mime.trim().length() == 0) mime = "application/octet-stream";
        intent.setType(mime);

        Intent chooser = createChooser(context, intent, context.getString(R.string.g3));

        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.qb, Toast.LENGTH_LONG).show();
        }
    }

    public static void shareFile(Context context, String mime, File f) {
        shareUri(context, mime, fileToUri(f));
    }

    /**
     * Every item must be a FileEntry. An empty list still sends an empty EXTRA_STREAM list.
     */
    public static void shareFiles(Context context, List<FileItem> flist) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // Every entry starts as a file-scheme URI; createChooser converts them on the gated SDK.
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (FileItem f : flist) {
            uriList.add(fileToUri(((FileEntry) f).getFile()));
        }
        intent.putExtra(Intent.EXTRA_STREAM, uriList);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // One MIME type covers the whole list, derived by FileUtils.commonMimeType from all items.
        intent.setType(FileUtils.commonMimeType(flist));
        Intent chooser = createChooser(context, intent, context.getString(R.string.g3));
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.qb, Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) { // TransactionTooLargeException
            // The report carries the URI count, for example "FILE NUMBER:500", so oversized
            // selections can be told apart from other runtime failures.
            Toast.makeText(context, R.string.go, Toast.LENGTH_LONG).show();
            ReportBuilder rb = Reporter.create();
            rb.error("MultipleShare TransactionTooLarge?");
            rb.setThrowable(e);
            rb.setData("FILE NUMBER:" + uriList.size());
            rb.send();
        }
    }

    public static void clearPluginCache() {
        // Forces the next isFileUriPluginInstalled call to query the package manager again.
        fileUriPluginCache = null;
    }

    /**
     * Flattens an intent into extras of a new intent addressed to the plugin package. The data (as
     * a string), type, action, target, nonzero flags and extras bundle each get their own key, and
     * only when present. With a component, both its package and class are sent; otherwise only the
     * setPackage name is sent, if there is one.
     */
    public static Intent toPluginIntent(Intent intent) {
        Intent pi = new Intent();
        pi.setPackage("com.alphainventor.plugin.fileuri");
        pi.setAction("com.velvatra.plugin.action.LAUNCH_FILE_URI");

        if (intent.getData() != null) {
            pi.putExtra("com.velvatra.plugin.extra.DATA", intent.getDataString());
        }
        if (intent.getType() != null) {
            pi.putExtra("com.velvatra.plugin.extra.TYPE", intent.getType());
        }
        if (intent.getAction() != null) {
            pi.putExtra("com.velvatra.plugin.extra.ACTION", intent.getAction());
        }
        if (intent.getComponent() != null) {
            pi.putExtra("com.velvatra.plugin.extra.PACKAGE_NAME", intent.getComponent().getPackageName());
            pi.putExtra("com.velvatra.plugin.extra.CLASS_NAME", intent.getComponent().getClassName());
        } else if (intent.getPackage() != null) {
            pi.putExtra("com.velvatra.plugin.extra.PACKAGE_NAME", intent.getPackage());
        }
        if (intent.getFlags() != 0) {
            pi.putExtra("com.velvatra.plugin.extra.FLAGS", intent.getFlags());
        }
        if (intent.getExtras() != null) {
            pi.putExtra("com.velvatra.plugin.extra.EXTRAS", intent.getExtras());
        }
        return pi;
    }

    /**
     * Works on a copy, so the caller's intent is unchanged. It inspects the same three places as
     * hasFileUri and replaces each file URI with a provider URI for the same path.
     */
    private static Intent convertFileUris(Context context, Intent intent) {
        Intent copied = new Intent(intent);
        Uri data = intent.getData();
        Bundle extra = intent.getExtras();
        if (isFileUri(data)) {
            Uri converted = providerFileUri(context, new File(data.getPath()));
            // setDataAndType keeps the original type, because setData alone would clear it.
            copied.setDataAndType(converted, intent.getType());
            logger.fine("convert intent data :" + converted);
        }
        if (extra != null) {
            Object out = extra.get(android.provider.MediaStore.EXTRA_OUTPUT);
            if (out instanceof Uri) {
                data = (Uri) out;
                if ("file".equals(data.getScheme())) {
                    Uri converted = providerFileUri(context, new File(data.getPath()));
                    copied.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, converted);
                    logger.fine("convert extra output :" + converted);
                }
            }
            Object obj = extra.get(Intent.EXTRA_STREAM);
            if (obj instanceof Uri) {
                data = (Uri) obj;
                if ("file".equals(data.getScheme())) {
                    Uri converted = providerFileUri(context, new File(data.getPath()));
                    copied.putExtra(Intent.EXTRA_STREAM, converted);
                    logger.fine("convert extra stream :" + converted);
                }
            } else if (obj instanceof ArrayList<?>) {
                ArrayList<Uri> uris = (ArrayList<Uri>) obj;
                ArrayList<Uri> convertedList = new ArrayList<Uri>();
                for (Uri eu : uris) {
                    if ("file".equals(eu.getScheme())) {
                        convertedList.add(providerFileUri(context, new File(eu.getPath())));
                    } else {
                        convertedList.add(eu);
                    }
                }
                logger.fine("convert extra stream : list uri");
                copied.putExtra(Intent.EXTRA_STREAM, convertedList);
            }
        }
        return copied;
    }

    public static Intent appDetailsIntent(String packageName) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Produces a package:<name> URI, which the settings action opens as that app's details
        // screen.
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }

    public static Intent createEditItemIntent(final Context context, FileEntry entry) {
        // Starts from a raw file-scheme URI with NEW_TASK set, and relies on createChooser to
        // convert it when the SDK gate requires it.
        Intent editIntent = createEditIntent(fileToUri(entry.toFile()), entry.getMimeType(), true);
        return createChooser(context, editIntent, context.getString(R.string.mo));
    }

    /**
     * The same URI is also placed under MediaStore EXTRA_OUTPUT, so a target that reads that extra
     * writes back to the source. This is why the write grant is added along with the read grant.
     */
    public static Intent createEditIntent(Uri uri, String mime, boolean isNewTask) {
        Intent i = new Intent(Intent.ACTION_EDIT);
        i.setDataAndType(uri, mime);
        if (isNewTask) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
        return i;
    }

    /**
     * Below the SDK 24 gate, or with no file URI, the intent is wrapped as is. Otherwise,
     * compatibility mode on the legacy non-ChromeOS gate flattens the whole chooser for the
     * plugin, so the plugin receives the chooser action with the original intent inside its
     * extras. The remaining case rewrites file URIs to provider URIs first.
     */
    private static Intent createChooser(Context context, Intent intent, CharSequence title) {
        Intent chooser;
        if (SdkVersions.isSdkAtLeast24Gate7() && hasFileUri(intent)) {
            if (ResolverPrefs.isCompatibilityMode(context) && SdkVersions.isLegacyNonChromeOs()) {
                chooser = toPluginIntent(Intent.createChooser(intent, title));
                logger.fine("Safe Intent : File Uri Plugin");
            } else {
                chooser = Intent.createChooser(convertFileUris(context, intent), title);
                logger.fine("Safe Intent : File Provider Uri");
            }
        } else {
            chooser = Intent.createChooser(intent, title);
            logger.fine("Safe Intent : File Uri");
        }
        return chooser;
    }

    /**
     * Provider URIs are forced when explicit is set, or when more than one file is passed on the
     * SDK gate; otherwise getShareUri chooses by SDK. Null URIs are skipped. Provider URIs are
     * granted to a non-empty selfPackageName up front, and a failed grant is ignored, so the
     * remaining files still go through.
     */
    public static Intent createMultiUriIntent(Context context, boolean explicit, String selfPackageName, List<FileItem> files) {
        boolean useProviderUri = false;
        List<Uri> uris = new ArrayList<Uri>();
        if (explicit || (SdkVersions.isSdkAtLeast24Gate5() && files.size() > 1)) useProviderUri = true;
        for (FileItem fit : files) {
            Uri u;
            if (useProviderUri) {
                u = providerFileUri(context, fit.toFile());
            } else {
                u = getShareUri(context, fit.toFile());
            }
            if (u != null) {
                uris.add(u);
                if (!TextUtils.isEmpty(selfPackageName) && MyFileProvider.isProviderUri(u)) {
                    try {
                        context.grantUriPermission(selfPackageName, u, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                    }
                }
            }
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (SdkVersions.isSdkAtLeast19()) {
            // On API 19 and later, the persistable flag lets the receiver keep access with
            // takePersistableUriPermission.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        // One URI becomes the data. Several become ClipData on the 16 gate, for example three
        // files give three items, while older versions keep only the first. With no usable URI,
        // the intent carries flags only.
        if (uris.size() == 1) {
            intent.setData(uris.get(0));
        } else if (uris.size() > 1) {
            if (SdkVersions.isSdkAtLeast16Gate3()) {
                ClipData clipData = ClipData.newUri(context.getContentResolver(), "", uris.get(0));
                if (uris.size() > 1) {
                    for (int i = 1; i < uris.size(); i++) {
                        clipData.addItem(new ClipData.Item(uris.get(i)));
                    }
                }
                intent.setClipData(clipData);
            } else {
                intent.setData(uris.get(0));
            }
        }
        return intent;
    }

    public static Intent createShortcutIntent(Context context, FileItem fileEntry) {
        Intent intent = new Intent(context, ShortcutESFileActivity.class);
        intent.setAction("com.velvatra.ezfiles.OPEN_SHORTCUT");
        // The data is a location URI built from the item's volume and path. NEW_TASK is needed
        // because a shortcut starts from outside the app's task.
        intent.setData(Uri.parse(FileUtils.buildLocationUri(fileEntry.getStorageVolume(), fileEntry.getPath())));
        intent.putExtra("IS_DIRECTORY", fileEntry.isDirectory());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public static Intent createDirectoryShortcutIntent(Context context, StorageVolume2 storage, String viewPath) {
        Intent intent = new Intent(context, ShortcutESFileActivity.class);
        intent.setAction("com.velvatra.ezfiles.OPEN_SHORTCUT");
        // A null or empty viewPath falls back to the storage root path.
        intent.setData(Uri.parse(FileUtils.buildLocationUri(storage, TextUtils.isEmpty(viewPath) ? storage.getPath() : viewPath)));
        intent.putExtra("IS_DIRECTORY", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public static Intent createViewPathIntent(String path) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // The data is whatever AndroidUtils.buildMarketUri builds from path, not a file URI.
        intent.setData(AndroidUtils.buildMarketUri(path));
        return intent;
    }

    public static Intent createViewIntent(Uri uri, String mime, boolean isNewTask) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // With no MIME type, only the data is set and the receiver must infer the type. Read and
        // write grants are added even for viewing.
        if (mime != null) {
            intent.setDataAndType(uri, mime);
        } else {
            intent.setData(uri);
        }
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static Uri providerUriOf(FolderItem node) {
        return MyFileProvider.getUriForFolderItem(node);
    }

    /**
     * On the SDK 24 gate, compatibility mode keeps raw file URIs and otherwise a provider URI is
     * used; below the gate a file URI is always returned.
     */
    public static Uri getUriForFile(Context context, File file) {
        if (SdkVersions.isSdkAtLeast24Gate7()) {
            if (ResolverPrefs.isCompatibilityMode(context)) {
                return fromFile(file);
            } else {
                return providerFileUri(context, file);
            }
        } else {
            return fromFile(file);
        }
    }

    public static ArrayList<Uri> getUriList(Context context, FileItem entry) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Folder items give one provider URI. Other entries give two forms of the same file: the
        // file-scheme URI first, then the provider URI.
        if (entry instanceof FolderItem) {
            uris.add(FileIntents.providerUriOf((FolderItem) entry));
        } else {
            uris.add(FileIntents.fileToUri(entry.toFile()));
            uris.add(FileIntents.providerFileUri(context, entry.toFile()));
        }
        return uris;
    }

    public static Uri getItemUri(FileItem item) {
        return resolveUri(item, false);
    }

    /**
     * Folder items always resolve through SafUtils.getDocumentUri. A local file on secondary
     * storage uses a document URI when forceProvider is set or the entry requires SAF, and if that
     * lookup throws, it drops to the file URI. Anything else reaches failUnreachable and returns
     * null if that returns.
     */
    public static Uri resolveUri(FileItem item, boolean forceProvider) {
        Uri uri;
        if (FileUtils.isFolderItem(item)) {
            try {
                uri = SafUtils.getDocumentUri(item);
                return uri;
            } catch (FileException fe) {
                AssertUtils.failUnreachable();
                return null;
            }
        } else {
            if (FileUtils.isLocalFile(item)) { // 로컬 파일
                if (DocumentFileSystem.isSecondaryStorageFile(item) && (forceProvider || ((FileEntry) item).isSafRequired())) {
                    try {
                        uri = SafUtils.getDocumentUri(item);
                        return uri;
                    } catch (FileException fe) {
                        // 아래의 file uri로 넘어감.
                    }
                }
                uri = Uri.fromFile(item.toFile());
                return uri;
            } else { // 로컬 파일 아님
                AssertUtils.failUnreachable();
                return null;
            }
        }
    }

    public static Uri providerFileUri(Context context, File file) {
        return MyFileProvider.getUriForFile(file);
    }

    public static Uri fromFile(File file) {
        return Uri.fromFile(file);
    }

    /**
     * plainFileUri and fileToUri both return the same file-scheme URI as fromFile.
     */
    public static Uri plainFileUri(File file) {
        return fromFile(file);
    }

    public static Uri fileToUri(File file) {
        return fromFile(file);
    }

    /**
     * Like getUriForFile but without the compatibility-mode check: on the gate it always gives a
     * provider URI.
     */
    public static Uri getShareUri(Context context, File file) {
        if (SdkVersions.isSdkAtLeast24Gate7()) {
            return providerFileUri(context, file);
        } else {
            return fromFile(file);
        }
    }

    /**
     * Builds an http URI on the port reported by ServiceLocator for the session item at the file's
     * path. It returns null when the item lookup throws FileException, so callers must handle
     * null.
     */
    public static Uri getHttpUri(Context context, File file) {
        int port = ServiceLocator.getInstance(context).getPort();
        FileSession session = FileSessionFactory.forFile(file);
        try {
            return HttpESFileServerService.buildUri(port, session.getItem(file.getPath()));
        } catch (FileException e) {
            return null;
        }
    }

    public static Intent createLauncherIntent(Context context) {
        // Reproduces a home-screen launch: MAIN action, LAUNCHER category and a new task.
        Intent i = new Intent(context, MainESFileActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * NEW_TASK allows starting from a non-activity context. CLEAR_TOP with SINGLE_TOP brings a
     * running main instance forward instead of stacking another one. A null action or null data is
     * left unset.
     */
    public static Intent createMainIntent(Context context, String action, Uri data) {
        Intent i = new Intent(context, MainESFileActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null) {
            i.setAction(action);
        }
        if (data != null) {
            i.setData(data);
        }
        return i;
    }

    public static Uri getShareableUri(FileItem fit) {
        Uri uri = null;
        // When isNeverSupported is false, or the item is on main storage, resolveUri decides.
        // Otherwise folder items get a provider URI, local files get a provider file URI, and any
        // other item stays null after failUnreachable.
        if (!SdkVersions.isNeverSupported() || fit.getLocation() == StorageLocation.MAINSTORAGE) {
            uri = resolveUri(fit, false);
        } else {
            if (FileUtils.isFolderItem(fit)) {
                uri = providerUriOf((FolderItem) fit);
            } else {
                if (FileUtils.isLocalFile(fit)) { // 로컬 파일
                    uri = providerFileUri(fit.getContext(), ((FileEntry) fit).getFile());

                } else {
                    AssertUtils.failUnreachable();
                }
            }
        }
        return uri;
    }

}
