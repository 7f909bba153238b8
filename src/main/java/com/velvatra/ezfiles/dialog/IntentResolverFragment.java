/*
 * Decides which app opens a file, content or http Uri. It either resolves silently from remembered
 * default rules or shows a dialog listing candidate apps. The static resolve entry point first
 * tries resolveIntent against stored ActionRecord rules. When that yields nothing, it creates this
 * dialog fragment with its parameters in the arguments Bundle and the sender as target fragment.
 * onAttach copies the arguments into fields, readArguments builds the view intents and queries
 * targets (and may finish at once), and buildDialog sorts, lists and preselects them. Every pick
 * goes through buildIntent, and the result is granted Uri permissions and handed to the target's
 * ResolverListener.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.DefaultsESFileSettingsActivity;
import com.velvatra.ezfiles.cache2.ActionRecord;
import com.velvatra.ezfiles.cache2.IntentResolver;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FolderItem;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.MediaStoreHelper;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.listener.ItemClickListener;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.service.HttpESFileServerService;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.ResolverPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Implements ConfirmListener because showResolveErrorDialog makes this fragment the target of the
 * ConfirmDialog, so the dialog's answer comes back through onConfirm and onDecline here.
 */
public class IntentResolverFragment extends BaseDialogFragment implements ConfirmDialog.ConfirmListener {

    private static final Logger LOG = Logger.getLogger("FileManager.FileIntent");

    /**
     * Argument keys are written by newInstance and read back in onAttach; both sides must use the
     * same keys, or onAttach reads nulls and defaults.
     */
    private static final String KEY_MIME_TYPE = "MIME_TYPE";
    private static final String KEY_URI = "URI";
    private static final String KEY_CONDITION = "CONDITION";
    private static final String KEY_OPEN_MIME_TYPE = "OPEN_MIME_TYPE";
    private static final String KEY_SHOW_CHOOSER = "SHOW_CHOOSER";
    private static final String KEY_NEW_TASK = "NEW_TASK";

    /**
     * onItemSelected treats LONG and CHOICE as select-only clicks that never launch; the other
     * types may launch the app right away.
     */
    enum ClickType {
        NORMAL,
        LONG,
        CHOICE,
        ICON
    }

    /**
     * The sender given to resolve must implement this. onResolved gets the final intent and the
     * request code, which resolve always sets to 0. onNotResolved fires when no app was found, and
     * onCancelled when the dialog is cancelled or the sender cannot show it.
     */
    public interface ResolverListener {

        void onResolved(int requestCode, Intent intent);

        void onNotResolved();

        void onCancelled();
    }

    /**
     * Set by getUriType, which tests file first, then FileIntents.isKnownScheme for HTTP, then
     * content, so a Uri matching both of the last two counts as HTTP.
     */
    public enum UriType {
        FILE,
        CONTENT,
        HTTP
    }

    /**
     * Created anew in onAttach; readArguments and buildDialog use it to query and sort targets.
     */
    IntentResolver resolverManager;

    ResolveAdapter adapter;

    /**
     * Filled in readArguments, sorted in place in buildDialog and handed to the adapter as the
     * same list, so adapter positions and indexes into this list match.
     */
    private List<IntentResolver.IntentTarget> resolveItems;

    private ListView listView;

    /**
     * Cached in onAttach from SdkVersions.isSdkAtLeast24Gate7. When true, buildIntent does not
     * pass a plain file Uri to another app unless the file uri plugin wraps it, and it swaps
     * provider Uris for MediaStore ones when it can.
     */
    boolean useScopedStorage;

    /**
     * -1 means nothing is selected. buildDialog sets it to the last selected app and
     * onItemSelected sets it on every click, so a second NORMAL tap on the same row launches.
     */
    private int checkedPosition = -1;

    UriType uriType;

    /**
     * uri, mimeType, openMimeType, showChooser and newTask all come from the arguments. mimeType
     * and fileExtension pick the preference key, and openMimeType is the type put on the view
     * intents.
     */
    Uri uri;
    String mimeType;
    String openMimeType;
    private String fileExtension;
    private ActionRecord.ActionType condition;
    boolean showChooser;
    boolean newTask;
    /**
     * True when the remembered last-selected component is among the listed targets. It enables the
     * buttons on show and lets a single tap launch.
     */
    boolean hasDefaultApp;

    // False when the mime type is generic and the extension is empty; then no default can be recorded.
    boolean needsChooser;

    /**
     * Returns false only when the mime type is generic and the extension is empty. For example, a
     * generic mime type with extension "" gives false, and the same mime type with "pdf" gives
     * true.
     */
    private static boolean needsChooser(String mime, String extension) {
        return !FileUtils.isGenericMime(mime) || !TextUtils.isEmpty(extension);
    }

    /**
     * Keeps all inputs in the arguments Bundle so they survive fragment recreation. The target
     * fragment and request code decide where the result goes.
     */
    private static IntentResolverFragment newInstance(Fragment sender, int requestCode, ActionRecord.ActionType condition,
                                                      Uri uri, String mime, String openMimeType, boolean showChooser, boolean newTask) {
        IntentResolverFragment fr = new IntentResolverFragment();
        Bundle arg = new Bundle();
        arg.putParcelable(KEY_URI, uri);
        arg.putString(KEY_MIME_TYPE, mime);
        arg.putString(KEY_OPEN_MIME_TYPE, openMimeType);
        arg.putBoolean(KEY_SHOW_CHOOSER, showChooser);
        arg.putBoolean(KEY_NEW_TASK, newTask);
        arg.putSerializable(KEY_CONDITION, condition);
        fr.setArguments(arg);
        fr.setTargetFragment(sender, requestCode);
        return fr;
    }

    /**
     * The positive button stays disabled whenever needsChooser is false, because its path records
     * a default rule and no rule key can be made without a specific mime type or an extension. The
     * negative button just follows enabled.
     */
    private void updateDialogButtons(AlertDialog dialog, boolean enabled) {
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (okButton != null) {
            if (!needsChooser) {
                okButton.setEnabled(false);
            } else {
                okButton.setEnabled(enabled);
            }
        }

        Button alwaysButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (alwaysButton != null) {
            alwaysButton.setEnabled(enabled);
        }
    }

    /**
     * Reports to the target fragment only if it implements ResolverListener; otherwise nothing is
     * reported.
     */
    private void notifyNotResolved() {
        LOG.fine("onIntentNotResolved");
        if (getTargetFragment() instanceof ResolverListener) {
            ((ResolverListener) getTargetFragment()).onNotResolved();
        }
    }

    /**
     * Returns the first record whose label and type both match. Callers pass a Uri scheme as the
     * label. For PLAY_VIDEO_IN_IMAGE_VIEWER it retries once with GENERAL, and the recursion stops
     * there because GENERAL has no further fallback.
     */
    private static ActionRecord findResolveRule(List<ActionRecord> records, ActionRecord.ActionType condition, String label) {
        for (ActionRecord rule : records) {
            if (rule.label.equals(label) && condition == (rule.type)) {
                return rule;
            }
        }

        if (condition == ActionRecord.ActionType.PLAY_VIDEO_IN_IMAGE_VIEWER) {
            return findResolveRule(records, ActionRecord.ActionType.GENERAL, label);
        }

        return null;
    }

    /**
     * Builds a view intent from a stored default rule without any UI, or returns null when no rule
     * applies or the recorded app no longer resolves. For an .html file Uri under scoped storage
     * without the plugin, it makes both an http Uri and a provider Uri. If an "http" rule exists
     * the http Uri wins; otherwise the rule for the provider Uri's scheme is used.
     */
    public static Intent resolveIntent(Context ctxt, ActionRecord.ActionType condition, Uri uri, String mime, boolean newTask) {
        List<ActionRecord> records = queryResolveRules(ctxt, uri, mime);
        if (records == null || records.size() == 0) {
            return null;
        }

        boolean scopedStorage = SdkVersions.isSdkAtLeast24Gate7();
        Uri tempUri = null;
        boolean fileUriPlugin = false;
        Uri httpUri = null;

        // With the file uri plugin, a file Uri can be opened directly
        if (FileIntents.isFileUri(uri) && scopedStorage) {
            if (FileIntents.isFileUriPluginInstalled(ctxt)) {
                // The plugin path is taken only if the stored "file" rule is enabled.
                // recordResolve stores enabled as true only when buildIntent used the plugin.
                ActionRecord fileRecord = findResolveRule(records, condition, "file");
                // File plugin can be selected by open with > Always option
                if (fileRecord != null && fileRecord.enabled) {
                    fileUriPlugin = true;
                }
            }

            // Without the plugin, the raw file Uri is replaced by a provider Uri. HTML files also
            // get an http Uri so a browser rule can be matched.
            if (!fileUriPlugin) {
                String ext = PathUtils.getExtensionLower(uri.getPath());
                // if browser selected, create http or file uri
                if (FileIntents.isHtml(ext)) {
                    httpUri = FileIntents.getHttpUri(ctxt, new File(uri.getPath()));
                }
                tempUri = getTempFileUri(ctxt, uri);
            }
        }

        // Falls back to the original Uri when no provider Uri was made, for example for content or
        // http input or when scoped storage is off.
        if (tempUri == null) {
            tempUri = uri;
        }

        ActionRecord resolveRule = null;
        Uri useUri = tempUri;

        // An http rule takes priority only when one exists; otherwise the lookup continues with
        // the scheme of useUri.
        if (httpUri != null) {
            resolveRule = findResolveRule(records, condition,
                    httpUri.getScheme());
            if (resolveRule != null) {
                useUri = httpUri;
            }
        }

        if (resolveRule == null) {
            resolveRule = findResolveRule(records, condition, useUri.getScheme());
        }

        if (resolveRule == null) {
            return null;
        }

        // The rule's summary is passed as the intent's type, and its recorded component makes the
        // intent explicit.
        Intent intent = FileIntents.createViewIntent(useUri, resolveRule.summary, newTask);
        intent.setComponent(resolveRule.component);

        // Checks that the recorded component still resolves. If the app was removed, null is
        // returned and resolve falls back to the dialog.
        if (intent.resolveActivityInfo(ctxt.getPackageManager(), 0) == null) {
            return null;
        }

        if (fileUriPlugin) {
            intent = FileIntents.toPluginIntent(intent);
        } else if (scopedStorage) {
            UriType uriType = getUriType(uri);
            UriType intentType = getUriType(useUri);
            // When the original was a file Uri but the rule matched a content Uri, the MediaStore
            // Uri for the path replaces the provider Uri if one is found.
            if (uriType == UriType.FILE && intentType == UriType.CONTENT) {
                Uri contentUri = MediaStoreHelper.getUriForPath(ctxt, uri.getPath());
                if (contentUri != null) {
                    intent.setData(contentUri);
                }
            }
        }

        // track
        trackAppResolved(mime, resolveRule.component.getPackageName());

        return intent;
    }

    /**
     * Wraps the file path of a file Uri in a provider Uri; the Uri must have a path.
     */
    private static Uri getTempFileUri(Context ctxt, Uri uri) {
        return FileIntents.providerFileUri(ctxt, new File(uri.getPath()));
    }

    /**
     * Returns a file Uri for a FileEntry and a provider Uri for a FolderItem. Any other FileItem
     * type is reported, and null is returned if the report call returns.
     */
    public static Uri getUriForFileInfo(FileItem info) {
        Uri useUri;
        if (info instanceof FileEntry) {
            useUri = FileIntents.fromFile(((FileEntry) info).getFile());
        } else if (info instanceof FolderItem) {
            useUri = FileIntents.providerUriOf((FolderItem) info);
        } else {
            useUri = null;
            AssertUtils.reportUnreachable("Not allowed fileinfo : "
                    + info.getClass().getName());
        }
        return useUri;
    }

    /**
     * Returns the stored rules for the mime type and the extension of the uri,
     * or null when the mime type is generic and the extension is empty.
     */
    private static List<ActionRecord> queryResolveRules(Context ctxt, Uri uri, String mime) {
        String ext = PathUtils.getExtensionLower(uri.getPath());
        if (FileUtils.isGenericMime(mime) && TextUtils.isEmpty(ext)) {
            // Use prompt for mime type is generic and extension is empty
            return null;
        }
        // The key comes from mime type and extension. recordResolve and buildDialog build the same
        // key, so stored defaults and last selections are found again here.
        String label = ResolverPrefs.pickOrFallback(mime, ext);
        return ResolverPrefs.getDefaultsFor(ctxt, label);
    }

    /**
     * Turns a picked target into the intent to deliver, or returns null when a file-type target
     * needs the absent file uri plugin; callers then show the error dialog. remember saves the
     * last selection. useOnce adds frequency 1 only, while otherwise scheme rules are recorded and
     * frequency 5 is added.
     */
    private Intent buildIntent(IntentResolver.IntentTarget target, boolean remember, boolean useOnce, boolean compatiibilityMode) {
        Context ctxt = getContext();

        Intent rootIntent = new Intent(target.intentAt(0));
        ResolveInfo info = target.resolveInfoAt(0);

        // When the first intent is http and a second one exists, code editors and targets not both
        // web and browsable get the second intent and its ResolveInfo. A browsable web target
        // keeps the http intent, following its checkbox in the row.
        if (rootIntent.getData() != null && "http".equals(rootIntent.getData().getScheme())
                && target.intentCount() > 1) {
             if (IntentResolver.isCodeEditor(ctxt, target.component)) {
                rootIntent = new Intent(target.intentAt(1));
                info = target.resolveInfoAt(1);
            } else if (target.isWebIntent() && target.isBrowsable()) {
                 // Browsable preference is supported
            } else {
                 // Prefer file intent here in case of http intent
                rootIntent = new Intent(target.intentAt(1));
                info = target.resolveInfoAt(1);
            }
        }

        Intent useIntent;
        boolean usePlugin = false;
        Intent pluginIntent = null;
        UriType targetType;

        // Default pseudo-targets are returned unchanged, with no component set, nothing recorded
        // and no tracking.
        if (target.isDefaultTarget()) {
            return target.intentAt(0);
        }

        rootIntent.setComponent(target.component);
        targetType = getUriType(rootIntent.getData());

        useIntent = rootIntent;

        // Under scoped storage a target reached by a file Uri only works through the plugin.
        // Without it, null is returned.
        if (useScopedStorage && targetType == UriType.FILE && getContext() != null) {
            if (FileIntents.isFileUriPluginInstalled(getContext())) {
                usePlugin = true;
            } else {
                // plugin not installed, unsupported behavior
                return null;
            }
        }

        if (usePlugin) {
            pluginIntent = FileIntents.toPluginIntent(rootIntent);
        }

        // In compatibility mode, prefer FileUri plugin intent
        if (compatiibilityMode && useScopedStorage
                && uriType == UriType.FILE && targetType == UriType.CONTENT) {

            if (!IntentResolver.isPdfViewer(ctxt, target.component) && target.intentCount() > 1) {
                Intent tryIntent = target.intentAt(1);
                UriType tryType = getUriType(tryIntent.getData());

                if (tryType == UriType.FILE) {
                    // plugin installed
                    if (FileIntents.isFileUriPluginInstalled(ctxt)) {
                        tryIntent.setComponent(target.component);
                        pluginIntent = FileIntents.toPluginIntent(tryIntent);
                        info = target.resolveInfoAt(1);
                        useIntent = tryIntent;
                        usePlugin = true;
                    }
                }
            }

        }

        // Without the plugin, a provider content Uri is swapped for the MediaStore Uri of the same
        // path when one exists; otherwise the provider Uri stays.
        if (useScopedStorage) {
            if (!usePlugin) {
                if (uriType == UriType.FILE && targetType == UriType.CONTENT) {
                    Uri contentUri = MediaStoreHelper.getUriForPath(getContext(), uri.getPath());
                    if (contentUri != null) {
                        useIntent.setData(contentUri);
                    }
                }
            }
        }

        // pluginIntent is the value returned; when no plugin wrapping happened it is simply
        // useIntent.
        if (pluginIntent == null) {
            pluginIntent = useIntent;
        }

        // track
        trackAppResolved(openMimeType, target.component.getPackageName());

        // The last selection is saved under the preference key, open mime type and scheme, and
        // buildDialog reads it back to preselect the row.
        if (remember) {
            // Set last selected rule
            String ruleType = ResolverPrefs.pickOrFallback(mimeType, fileExtension);
            ResolverPrefs.setLastSelected(ctxt, ruleType, openMimeType, uri.getScheme(), target.component);

            if (useOnce) {
                ResolverPrefs.addFrequency(ctxt, target.component, 1);
            } else {
                addSchemeAssociations(useIntent, info, usePlugin);
                ResolverPrefs.addFrequency(ctxt, target.component, 5);
            }
        }

        return pluginIntent;
    }

    /**
     * Classifies a Uri for buildIntent and the adapter. For a scheme none of the checks accept,
     * failUnreachable is called and null follows if it returns.
     */
    private static UriType getUriType(Uri uri) {
        if (FileIntents.isFileUri(uri)) {
            return UriType.FILE;
        } else if (FileIntents.isKnownScheme(uri)) {
            return UriType.HTTP;
        } else if (FileIntents.isContentUri(uri)) {
            return UriType.CONTENT;
        } else {
            AssertUtils.failUnreachable();
        }
        return null;

    }

    /**
     * Returns true only when a stored default rule resolves to an installed app. A false result
     * means there is no usable remembered default, not that no app can open the item.
     */
    public static boolean canOpenFile(Context ctxt, FileItem item, boolean useHttpServer) {
        Uri useUri;
        if (useHttpServer)
            useUri = HttpESFileServerService.buildUri(0, item);
        else
            useUri = FileIntents.getFileUriOf(item);

        return resolveIntent(ctxt, ActionRecord.ActionType.GENERAL, useUri, item.getMimeType(), true) != null;
    }

    /**
     * True only for a specific, non-directory mime type whose Uri path contains the GOOGLEDRIVE
     * storage code. recordResolve uses it to accept such Uris without an extension.
     */
    private boolean isDriveUri(String mime, Uri uri) {
        if (FileUtils.isGenericMime(mime) || FileUtils.isDirectoryMime(mime)|| uri == null || uri.getPath() == null) {
            return false;
        }
        if (uri.getPath().contains(StorageLocation.GOOGLEDRIVE.getCode())) {
            return true;
        }
        return false;

    }
    /**
     * resolve rejects other schemes, and addSchemeAssociations records rules only for these three.
     */
    private static boolean isSupportedScheme(String scheme) {
        if ("file".equals(scheme)
                || "content".equals(scheme)
                || "http".equals(scheme)) {
            return true;
        }
        return false;
    }

    private void onIntentResolved(Intent intent) {
        LOG.fine("onIntentResolved : " + intent);
        grantAndDeliver(getTargetFragment(), getTargetRequestCode(), intent);
    }

    /**
     * Grants read and write access on the data Uri to the target package before delivering. This
     * is skipped for intents without a component, such as default pseudo-targets. A
     * SecurityException from the grant is ignored so the intent is still delivered.
     */
    private static void grantAndDeliver(Fragment sender, int reqId, Intent intent) {
        if (sender != null && sender.getContext() != null && intent.getComponent() != null && intent.getData() != null) {
            // Explicitly grant permission
            try {
                sender.getContext().grantUriPermission(intent.getComponent().getPackageName(), intent.getData(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                // ignored
            }
        }

        if (sender instanceof ResolverListener) {
            ((ResolverListener) sender).onResolved(reqId, intent);
        }
    }

    /**
     * Entry point. It first tries a silent default via resolveIntent and falls back to showing
     * this dialog. Each outcome reaches the sender through one ResolverListener call, or through
     * the listener of the dialog it opens.
     */
    public static void resolve(Fragment sender, ActionRecord.ActionType condition, Uri uri, String mime, String openMimeType, boolean showChooser, boolean newTask) {
        int requestCode = 0;

        // Schemes other than file, content and http fail the precondition before anything else
        // runs.
        Preconditions.checkArgument(isSupportedScheme(uri.getScheme()));

        if (!(sender instanceof ResolverListener)) {
            AssertUtils.failUnreachable();
            return;
        }

        if (sender.getContext() == null) {
            LOG.severe("onIntentResolveCancelled : no context");
            ((ResolverListener) sender).onCancelled();
            return;
        }

        // Try auto resolve
        // showChooser is set for "Open with"
        if (!showChooser && AndroidUtils.equalsNullable(mime, openMimeType)) {
            Intent intent = IntentResolverFragment.resolveIntent(sender.getContext(), condition, uri, mime, newTask);
            // Retries the whole lookup with GENERAL when the video condition gave no intent.
            if (intent == null && condition == ActionRecord.ActionType.PLAY_VIDEO_IN_IMAGE_VIEWER) {
                // Retry with general condition, for video in image viewer case
                intent = IntentResolverFragment.resolveIntent(sender.getContext(), ActionRecord.ActionType.GENERAL, uri, mime, newTask);
            }
            if (intent != null) {
                LOG.fine("onIntentResolved by default : " + intent);
                grantAndDeliver(sender, requestCode, intent);
                return;
            }
        }

        // Checked only after auto-resolve fails, since a dialog needs a fragment that can show
        // one; otherwise the sender gets onCancelled.
        if (!AndroidUtils.isFragmentReady(sender, false)) {
            LOG.severe("onIntentResolveCancelled: not active state");
            ((ResolverListener) sender).onCancelled();
            return;
        }

        IntentResolverFragment fr = IntentResolverFragment.newInstance(sender, requestCode, condition, uri, mime, openMimeType, showChooser, newTask);
        AndroidUtils.showFragmentDialog(sender.getFragmentManager(), fr, "resolver", true);
    }

    /**
     * Decides whether a click launches or only selects. Launch happens for a non-LONG, non-CHOICE
     * click when it is a NORMAL tap with a default app or no chooser needed, when the row is
     * already checked, or when the row is a default target. For example, with no default, a first
     * tap on row 2 only enables the buttons and sets checkedPosition to 2; a second tap on row 2
     * launches.
     */
    private void onItemSelected(int position, ClickType type) {
        if (getContext() == null || getDialog() == null) {
            return;
        }

        Context context = getContext();
        AlertDialog dialog = (AlertDialog) getDialog();
        IntentResolver.IntentTarget target = adapter.getItem(position);

        if (!(type == ClickType.LONG || type == ClickType.CHOICE)
                && (type == ClickType.NORMAL && (hasDefaultApp
                || !needsChooser) || checkedPosition == position || target.isDefaultTarget())) {
            boolean compatibilityMode = ResolverPrefs.isCompatibilityMode(context);
            Intent intent = buildIntent(target, true, true, compatibilityMode);
            if (intent != null) {
                onIntentResolved(intent);
                dismissAllowingStateLoss();
            } else {
                showResolveErrorDialog();
            }
        } else {
            updateDialogButtons(dialog, true);
        }

        // A CHOICE click hits the row's indicator, not the row, so the row is marked checked here
        // explicitly.
        if (type != ClickType.NORMAL) {
            listView.setItemChecked(position, true);
        }

        // Updated even after a launch, so the next same-row tap is seen as a repeat.
        checkedPosition = position;
    }

    /**
     * Record default action
     */
    private void recordResolve(Context ctxt, String mimeType, ActionRecord.ActionType condition, String scheme,
                               String label, String extension, ComponentName component, boolean enabled, boolean alwaysApply) {
        // An empty extension is refused unless isDriveUri holds. A report with the mime type and
        // Uri is sent and nothing is stored, because the rule key would rest on the mime type
        // alone.
        if (TextUtils.isEmpty(extension) && !isDriveUri(mimeType, uri)) {
            ReportBuilder report = Reporter.create();
            report.begin();
            report.setName("RESOLVER INVALID EXTENSION");
            report.setContent("mimetype:" + mimeType + ",uri:" + uri);
            report.send();
            return;
        }

        // Uses the same key as queryResolveRules, so resolveIntent can find the stored rule later.
        String ruleType = ResolverPrefs.pickOrFallback(mimeType, extension);
        ResolverPrefs.addDefault(ctxt, ruleType, ActionRecord.create(condition, scheme,
                label, extension, component, enabled), alwaysApply);
    }

    /**
     * Records the main rule for the intent's scheme, enabled only when the plugin was used. HTML
     * files get an always-apply rule and nothing more. Otherwise each other supported scheme in
     * the app's intent filter gets a disabled rule. A filter with no data schemes counts as file
     * and content, and the main scheme is never recorded twice.
     */
    private void addSchemeAssociations(Intent intent, ResolveInfo info, boolean fileUriPlugin) {
        Context ctxt = getContext();

        // Multiple scheme rule
        List<String> schemes = new ArrayList<>();
        boolean alwaysApply = FileIntents.isHtml(fileExtension);

        recordResolve(ctxt, mimeType, condition, intent.getScheme(), openMimeType, fileExtension, intent.getComponent(),
                fileUriPlugin, alwaysApply);

        if (alwaysApply) {
            // Skip adding associations for web files
            return;
        }

        // With no intent filter, only the main rule above is recorded.
        if (info.filter == null) {
            return;
        }
        if (info.filter.countDataSchemes() == 0) {
            schemes.add("file");
            schemes.add("content");
        } else {
            for (int i = 0 ; i < info.filter.countDataSchemes() ; i++) {
                String scheme = info.filter.getDataScheme(i);
                if (isSupportedScheme(scheme)) {
                    schemes.add(scheme);
                }
            }
        }

        for (String scheme : schemes) {
            if (scheme != null && !scheme.equals(intent.getScheme())) {
                recordResolve(ctxt, mimeType, condition, scheme,
                        openMimeType, fileExtension, intent.getComponent(), false, false);
            }
        }
    }

    /**
     * Sends an analytics event with the opened type and the chosen package; it runs for both
     * silent and dialog resolutions.
     */
    private static void trackAppResolved(String openMime, String packageName) {
        AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("general", "app_resolved");
        builder.putString("type", openMime);
        builder.putString("result", packageName);
        builder.send();
    }

    /**
     * Does nothing once detached; reached from the compatibility indicator when the plugin is
     * installed.
     */
    private void openDefaultSettings() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), DefaultsESFileSettingsActivity.class);
        startActivity(intent);
    }

    private void notifyCancelled() {
        LOG.fine("onIntentResolveCancelled");
        if (getTargetFragment() instanceof ResolverListener) {
            ((ResolverListener) getTargetFragment()).onCancelled();
        }
    }

    /**
     * Targets this fragment so the confirm answer comes back to onConfirm, which opens the
     * plugin's store page.
     */
    private void showResolveErrorDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(0, R.string.or, R.string.mz,
                android.R.string.cancel, true);
        dialog.setTargetFragment(this, 0);
        AndroidUtils.showFragmentDialog(getFragmentManager(), dialog ,"fileuri", true);
    }

    /**
     * If no app can handle the store Uri, a toast is shown instead of crashing.
     */
    @Override
    public void onConfirm(ConfirmDialog dialog) {
        // Open the file uri plugin page in the store
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.plugin.fileuri"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.qb, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDecline(ConfirmDialog dialog) {
    }

    /**
     * Builds the view intents to query. For a file Uri under scoped storage the order is: an http
     * Uri for HTML files, then a provider Uri, then the raw file Uri. Other cases use only the
     * original Uri. Must run after onAttach, which sets the fields used here.
     */
    @Override
    public void readArguments() {
        super.readArguments();
        FragmentActivity activity = getActivity();
        List<Intent> intents = new ArrayList<>();

        if (uriType == UriType.FILE) {
            if (useScopedStorage) {
                // Query http (for web files), content and file Uri
                File file = new File(uri.getPath());
                String ext = PathUtils.getExtensionLower(uri.getPath());
                if (FileIntents.isHtml(ext)) {
                    Uri httpUri = FileIntents.getHttpUri(activity, file);
                    if (httpUri != null) {
                        intents.add(FileIntents.createViewIntent(httpUri, openMimeType, newTask));
                    }
                }
                intents.add(FileIntents.createViewIntent(FileIntents.providerFileUri(activity, file), openMimeType, newTask));
                intents.add(FileIntents.createViewIntent(uri, openMimeType, newTask));
            } else {
                intents.add(FileIntents.createViewIntent(uri, openMimeType, newTask));
            }
        } else {
            intents.add(FileIntents.createViewIntent(uri, openMimeType, newTask));
        }

        resolveItems = resolverManager.queryTargets(true, false, intents);

        // With no candidate app the target hears onNotResolved, and the fragment is dismissed
        // without ever showing a dialog.
        if (resolveItems == null || resolveItems.size() == 0) {
            notifyNotResolved();
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return;
        } else if (resolveItems.size() == 1 && !showChooser) {
            // If app to handle intent is only one, then launch intent automatically
            Intent intent = buildIntent(resolveItems.get(0), false, true, ResolverPrefs.isCompatibilityMode(activity));
            if (intent != null) {
                onIntentResolved(intent);
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Relies on resolveItems from readArguments. Sorting happens in place before the adapter is
     * built, so list positions, adapter items and the preselected index all refer to the same
     * order.
     */
    @Override
    public Dialog buildDialog() {
        final Context context = getActivity();

        // Set up adapter
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Reordering
        String ruleType = ResolverPrefs.pickOrFallback(mimeType, fileExtension);
        resolverManager.sortTargets(context, uri, ruleType, openMimeType, resolveItems);

        adapter = new ResolveAdapter(context, resolverManager, resolveItems);

        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_intent_resolver, null, false);

        listView = (ListView) layout.findViewById(R.id.list);
        adapter.setCompatibilityMode(ResolverPrefs.isCompatibilityMode(context));
        listView.setAdapter(adapter);

        // Set is default application
        hasDefaultApp = false;
        // If the last selected component appears in more than one row, the loop keeps going and
        // the last match stays checked.
        ComponentName lastSelected = ResolverPrefs.getLastSelected(context, ruleType, openMimeType, uri.getScheme());
        if (lastSelected != null) {
            for (int i = 0 ; i < resolveItems.size() ; i++) {
                IntentResolver.IntentTarget targetItem = resolveItems.get(i);

                if (lastSelected.equals(targetItem.component)) {
                    hasDefaultApp = true;
                    listView.setItemChecked(i, true);
                    checkedPosition = i;
                }
            }
        }

        // Null listeners here and real ones set in onShow keep AlertDialog from dismissing on
        // every button press, so an invalid pick or the error dialog can leave the list open.
        builder.setNegativeButton(R.string.a_, null);
        builder.setPositiveButton(R.string.a9, null);

        builder.setTitle(R.string.na);
        builder.setCancelable(true);

        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // The buttons only exist once the dialog is shown, so their listeners and enabled state
        // are set in this callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (getContext() == null) {
                            // already detched from context
                            return;
                        }

                        // A position of -1 (nothing checked) or out of range is reported and the
                        // click is ignored.
                        int pos = listView.getCheckedItemPosition();
                        if (pos >= 0 && pos < adapter.getCount()) {
                            // continue
                        } else {
                            ReportBuilder report = Reporter.create();
                            report.begin();
                            report.setName("RESOLVE DIALOG INEXT OUT OF BOUND");
                            report.setContent("pos:" + pos);
                            report.send();
                            return;
                        }
                        boolean compatibilityMode = ResolverPrefs.isCompatibilityMode(context);
                        // Remembers the choice without useOnce, so scheme rules are recorded and
                        // frequency 5 is added.
                        Intent intent = buildIntent(adapter.getItem(pos), true, false, compatibilityMode);

                        if (intent != null) {
                            onIntentResolved(intent);
                            dismissAllowingStateLoss();
                        } else {
                            showResolveErrorDialog();
                        }
                    }
                });
                Button always = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                always.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        if (getContext() == null) {
                            // already detched from context
                            return;
                        }

                        // Remembers only the last selection and adds frequency 1; no default rule
                        // is stored.
                        int pos = listView.getCheckedItemPosition();
                        boolean compatibilityMode = ResolverPrefs.isCompatibilityMode(context);
                        Intent intent = buildIntent(adapter.getItem(pos), true, true, compatibilityMode);
                        if (intent != null) {
                            onIntentResolved(intent);
                            dismissAllowingStateLoss();
                        } else {
                            showResolveErrorDialog();

                        }
                    }
                });

                // Buttons start disabled until a row is picked, unless a remembered app is already
                // preselected.
                if (!hasDefaultApp) {
                    updateDialogButtons(dialog, false);
                } else {
                    updateDialogButtons(dialog, true);
                }
            }
        });

        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> adapterView, View view, int position, long l) {
                onItemSelected(position, ClickType.NORMAL);
            }
        });

        // A long press opens the system app details page for the row's package. Returning true
        // consumes the press so no item click follows.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int row, long l) {

                // Open app manager
                if (getActivity() == null) {
                    // detached from the context already
                    return false;
                }
                IntentResolver.IntentTarget target = adapter.getItem(row);

                Intent intent;
                intent = FileIntents.appDetailsIntent(target.component.getPackageName());

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.qb, Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });

        return dialog;
    }

    /**
     * Reads every argument into fields before readArguments and buildDialog run. getArguments is
     * expected to hold the Bundle made by newInstance.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        useScopedStorage = SdkVersions.isSdkAtLeast24Gate7();
        resolverManager = new IntentResolver(context);

        Bundle b = getArguments();
        mimeType = b.getString(KEY_MIME_TYPE);
        condition = (ActionRecord.ActionType) b.getSerializable(KEY_CONDITION);
        openMimeType = b.getString(KEY_OPEN_MIME_TYPE);
        uri = b.getParcelable(KEY_URI);
        showChooser = b.getBoolean(KEY_SHOW_CHOOSER);
        newTask = b.getBoolean(KEY_NEW_TASK);

        uriType = getUriType(uri);

        // Cache some values for preference
        fileExtension = PathUtils.getExtensionLower(uri.getPath());
        // Computed once here from the lowercase extension of the Uri path.
        needsChooser = needsChooser(mimeType, fileExtension);
    }

    /**
     * Only a cancel (back or outside touch) notifies the target; dismissals after a launch go
     * through dismissAllowingStateLoss and do not call this.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancelled();
    }

    /**
     * Re-reads compatibility mode in case it changed in settings, for example after the indicator
     * opened default settings, so row indicators redraw.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Update adapter because of setting might change
        if (adapter != null) {
            adapter.setCompatibilityMode(ResolverPrefs.isCompatibilityMode(getContext()));
        }
    }

    /**
     * Holds the row views. Its compatibility indicator opens default settings when the plugin is
     * installed, or else offers the plugin install.
     */
    class ResolveViewHolder {

        ImageView icon;
        TextView label;
        View choiceIndicator;
        View compatibilityIndicator;
        CheckBox httpCheckBox;

        ResolveViewHolder(View v) {
            // Initialize the layout controls
            this.icon = (ImageView) v.findViewById(R.id.icon);
            this.label = (TextView) v.findViewById(android.R.id.text1);
            this.compatibilityIndicator = v.findViewById(R.id.need_compatibility_mode);
            this.choiceIndicator = v.findViewById(R.id.choice_indicator);
            this.httpCheckBox = (CheckBox) v.findViewById(R.id.use_http_scheme);
            this.httpCheckBox.setButtonDrawable(R.drawable.bs);

            compatibilityIndicator.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    if (getContext() == null) {
                        return;
                    }

                    // If file uri plugin is installed, open default settings
                    // If not installed, ask for installation
                    if (FileIntents.isFileUriPluginInstalled(getContext())) {
                        openDefaultSettings();
                    } else {
                        showResolveErrorDialog();
                    }
                }
            });
        }
    }

    /**
     * Shares the fragment's resolveItems list, so getItem positions match the ListView's checked
     * positions.
     */
    class ResolveAdapter extends BaseAdapter {

        private Context context;
        private PackageManager packageManager;
        private List<IntentResolver.IntentTarget> items;
        private boolean compatibilityMode;
        private IntentResolver resolverManager;
        ResolveAdapter(Context context, IntentResolver resolverManager, List<IntentResolver.IntentTarget> items) {
            this.context = context;
            this.packageManager = context.getPackageManager();
            this.items = items;
            this.resolverManager = resolverManager;
        }

        @Override
        public IntentResolver.IntentTarget getItem(int i) {
            return items.get(i);
        }

        /**
         * Redraws all rows, since the compatibility indicator depends on this flag.
         */
        public void setCompatibilityMode(boolean enabled) {
            compatibilityMode = enabled;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ResolveViewHolder holder;
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView != null) {
                holder = (ResolveViewHolder) convertView.getTag();
            } else {
                convertView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.item_intent_resolver, parent, false);
                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ResolveViewHolder(convertView);
                convertView.setTag(holder);
            }

            final IntentResolver.IntentTarget target = getItem(position);

            // Bind the data efficiently with the holder.

            if (target.isDefaultTarget()) {
                Intent intent = target.intentAt(0);

                holder.label.setText(intent.getIntExtra("title_resource", 0));
                holder.icon.setImageResource(intent.getIntExtra("icon_resource", 0));

                holder.compatibilityIndicator.setVisibility(View.GONE);
            } else {
                ResolveInfo info = target.resolveInfoAt(0);
                Intent intent = target.intentAt(0);

                holder.label.setText(target.loadLabel2(packageManager));

                Drawable icon = resolverManager.loadIcon(info);

                if (icon != null) {
                    // Icons get fixed 32 dp bounds so rows line up however large the app's
                    // drawable is.
                    int size = AndroidUtils.dpToPx(context, 32);
                    icon.setBounds(0, 0, size, size);
                }

                holder.icon.setImageDrawable(icon);

                // The indicator shows only with scoped storage, a file Uri original and
                // compatibility mode off, when the target's first intent uses a file Uri or its
                // package is exempt.
                boolean needsCompatibilityMode = useScopedStorage && uriType == UriType.FILE
                        && !compatibilityMode &&
                        (FileIntents.isFileUri(intent.getData()) ||
                                IntentResolver.isExemptPackage(context, target.component));

                if (needsCompatibilityMode) {
                    holder.compatibilityIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.compatibilityIndicator.setVisibility(View.GONE);
                }

                // Web targets with more than one intent get the http checkbox. The old listener is
                // cleared before setChecked so a recycled row does not change the previous target.
                // Toggling sets browsable, which buildIntent reads to pick the http or the file
                // intent.
                if (target.isWebIntent() && target.intentCount() > 1) {
                    // Give preference by scheme
                    holder.httpCheckBox.setVisibility(View.VISIBLE);
                    holder.httpCheckBox.setOnCheckedChangeListener(null);
                    holder.httpCheckBox.setChecked(target.isBrowsable());
                    holder.httpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            target.setBrowsable(b);
                        }
                    });
                } else {
                    // no scheme option
                    holder.httpCheckBox.setVisibility(View.GONE);
                    holder.httpCheckBox.setOnCheckedChangeListener(null);
                }
            }

            // Rebound on every getView so the click carries this row's current position, not the
            // position from when the view was recycled.
            holder.choiceIndicator.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    onItemSelected(position, ClickType.CHOICE);
                }
            });

            return convertView;
        }

    }
}
