/*
 * Finds the activities that can handle a list of intents and orders them for display. queryTargets
 * runs each intent through PackageManager.queryIntentActivities. On newer SDKs it drops matches
 * whose filter lacks CATEGORY_DEFAULT, and it drops any that are not exported and enabled. It
 * merges the rest into one IntentTarget per component, which keeps every intent and ResolveInfo
 * that reached it. sortTargets orders the targets with IntentComparator using the last choice and
 * usage counts from ResolverPrefs, and loadIcon fetches icons at the launcher's large icon
 * density. The static package sets are built lazily on first use and shared by all instances.
 */
package com.velvatra.ezfiles.cache2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.ResolverPrefs;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Uses the PackageManager to find the activities that can handle a set of intents,
 * loads their icons and sorts them.
 */
public class IntentResolver {

    /**
     * A component that handles one or more of the resolved intents.
     */
    public static final class IntentTarget {

        /**
         * Intents that resolved to this target
         */
        private final List<Intent> intents = new ArrayList<Intent>();

        /**
         * Parallel to intents: addIntent appends to both, so the same index pairs an intent with
         * the ResolveInfo it produced.
         */
        private final List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();

        /**
         * Component that the target opens
         */
        public final ComponentName component;

        private boolean defaultTarget;


        /**
         * True if the first intent had an http data URI
         */
        private boolean webIntent;
        /**
         * Cached by loadLabel2 after the first load.
         */
        private CharSequence label;

        private boolean browsable;

        /**
         * Only the exact scheme "http" marks the target as web and browsable; "https" or no data
         * leaves both false.
         */
        public IntentTarget(ComponentName component, Intent baseIntent, ResolveInfo info) {
            this.component = component;
            addIntent(baseIntent, info);
            if (baseIntent.getData() != null &&
                    "http".equals(baseIntent.getData().getScheme())) {
                webIntent = true;
                browsable = true;
            }
        }

        public void addIntent(Intent intent, ResolveInfo info) {
            intents.add(intent);
            resolveInfos.add(info);
        }

        public int intentCount() {
            return intents.size();
        }

        /**
         * A negative index gives null; an index past the end throws from ArrayList.
         */
        public Intent intentAt(int index) {
            return index >= 0 ? intents.get(index) : null;
        }

        public CharSequence loadLabel2(PackageManager pm) {
            // The label comes from the first ResolveInfo and is loaded once. The constructor
            // always adds one, so the list is never empty here.
            if (label == null && resolveInfos.size() > 0) {
                label = resolveInfos.get(0).loadLabel(pm);
            }
            return label;
        }

        public ResolveInfo resolveInfoAt(int index) {
            return index >= 0 ? resolveInfos.get(index) : null;
        }

        public boolean isWebIntent() {
            return webIntent;
        }

        public boolean isDefaultTarget() {
            return defaultTarget;
        }

        /**
         * Can be changed later on its own; webIntent stays as the constructor set it.
         */
        public void setBrowsable(boolean browsable) {
            this.browsable = browsable;
        }

        public boolean isBrowsable() {
            return browsable;
        }
    }

    private static final Logger log = Logger.getLogger("FileManager.IntentResolver");
    /**
     * initSets creates launcherComponents empty.
     */
    private static HashSet<String> launcherComponents;
    private static HashSet<String> pdfViewerPackages;
    private static HashSet<String> codeEditorPackages;
    private static HashSet<ComponentName> exemptPackages;

    /**
     * Rebuilds all four sets at once. Every accessor below calls it when the set it reads is still
     * null. The context is used only for this app's package name in the exempt component.
     */
    private static void initSets(Context context) {
        launcherComponents = new HashSet<String>();

        pdfViewerPackages = new HashSet<String>();
        pdfViewerPackages.add("com.google.android.apps.pdfviewer");
        pdfViewerPackages.add("com.google.android.apps.docs");

        codeEditorPackages = new HashSet<String>();
        codeEditorPackages.add("com.foxdebug.acodefree");
        codeEditorPackages.add("com.foxdebug.acode");

        exemptPackages = new HashSet<ComponentName>();
        exemptPackages.add(new ComponentName(context.getPackageName(), "com.velvatra.ezfiles.activity.LaunchESFileActivity"));
    }

    /**
     * True only for components in exemptPackages, which holds this app's LaunchESFileActivity.
     * mergeResolveInfos uses it to keep that activity out of the targets.
     */
    public static boolean isLauncherActivity(Context context, ComponentName name) {
        if (exemptPackages == null) {
            initSets(context);
        }
        return exemptPackages.contains(name);
    }

    public static boolean isExemptPackage(Context context, ComponentName name) {
        // Reads launcherComponents, which initSets leaves empty, so this returns false for every
        // name.
        if (launcherComponents == null) {
            initSets(context);
        }
        return launcherComponents.contains(name.getPackageName());
    }

    public static boolean isPdfViewer(Context context, ComponentName name) {
        if (pdfViewerPackages == null) {
            initSets(context);
        }
        // Matches on package name alone, so any activity of a listed package counts.
        return pdfViewerPackages.contains(name.getPackageName());
    }

    public static boolean isCodeEditor(Context context, ComponentName name) {
        if (codeEditorPackages == null) {
            initSets(context);
        }
        return codeEditorPackages.contains(name.getPackageName());
    }

    /**
     * Matches by package and class name taken from activityInfo, so info.activityInfo must be
     * non-null.
     */
    private static boolean matchesTarget(ResolveInfo info, IntentTarget target) {
        ActivityInfo ai = info.activityInfo;
        return ai.packageName.equals(target.component.getPackageName()) &&
                ai.name.equals(target.component.getClassName());
    }

    /**
     * For each ResolveInfo, it either attaches the intent to the existing target for the same
     * component or creates a new target. For example, if intent A resolves to X and Y and intent B
     * resolves to Y and Z, the result is X(A), Y(A, B), Z(B). targetCount is read before the loop,
     * so targets added during this call are not searched: a component listed twice in one resolves
     * list yields two targets.
     */
    public void mergeResolveInfos(List<IntentTarget> targets, Intent intent, List<ResolveInfo> resolves) {
        final int count = resolves.size();
        final int targetCount = targets.size();

        for (int i = 0; i < count; i++) {

            final ResolveInfo info = resolves.get(i);
            boolean found = false;
            for (int j = 0; j < targetCount; j++) {
                IntentTarget target = targets.get(j);
                if (matchesTarget(info, target)) {
                    target.addIntent(intent, info);
                    found = true;
                    break;
                }
            }
            if (!found) {
                ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                // appContext is used here because mergeResolveInfos receives no context.
                if (!isLauncherActivity(appContext, name)) {
                    targets.add(new IntentTarget(name, intent, info));
                }
            }
        }
    }

    /**
     * Returns null for null resources or a missing resource. An IndexOutOfBoundsException is
     * reported once through Reporter, then also yields null.
     */
    Drawable loadIconForDensity(Resources res, int resourceId) {
        if (res == null) {
            return null;
        }

        try {
            return res.getDrawableForDensity(resourceId, launcherIconDensity);
        } catch (Resources.NotFoundException e) {
        } catch (IndexOutOfBoundsException e) {
            // Report the failure and fall back to no icon.
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.error("App Launcher Icon Load Error");
            report.setThrowable(e);
            report.send();
        }
        return null;
    }

    /**
     * Gets a list of IntentTargets that offer to handle the intents passed.
     * Each intent is resolved in turn and targets for the same component are merged.
     * It returns NULL if the list of intents is empty.
     *
     * @param filterTargets    whether the resolved intent filters are requested
     * @param useDefaultIntent whether the activities' meta-data is requested
     * @param intents          the list of intents we want to resolve
     */
    public List<IntentTarget> queryTargets(final boolean filterTargets, boolean useDefaultIntent,
                                           final List<Intent> intents) {
        // Stays null when the intent list is empty, so callers get null rather than an empty list.
        List<IntentTarget> results = null;
        final int count = intents.size();

        for (int i = 0; i < count; i++) {
            Intent intent = intents.get(i);

            int componentFlags = useDefaultIntent ? PackageManager.GET_META_DATA : 0;
            componentFlags |= filterTargets ? PackageManager.GET_RESOLVED_FILTER : 0;
            // On newer SDKs MATCH_ALL also returns non-default activities, so the loop below
            // filters for CATEGORY_DEFAULT by hand; older SDKs get that filtering from
            // MATCH_DEFAULT_ONLY.
            componentFlags |= SdkVersions.isSdkAtLeast23Gate4() ? PackageManager.MATCH_ALL :
                    PackageManager.MATCH_DEFAULT_ONLY;

            List<ResolveInfo> resolves = packageManager.queryIntentActivities(intent, componentFlags);
            // Removes activities without CATEGORY_DEFAULT and activities that are not exported or not enabled
            for (int j = resolves.size() - 1; j >= 0; j--) {
                ResolveInfo info = resolves.get(j);
                if (SdkVersions.isSdkAtLeast23Gate4() && info.filter != null) { // Check the category of the intent filter and remove apps without CATEGORY_DEFAULT
                    Iterator<String> iter = info.filter.categoriesIterator();
                    // A filter with no categories iterator is kept.
                    if (iter != null) {
                        boolean correctCategory = false;
                        while (iter.hasNext()) {
                            final String category = iter.next();
                            if (Intent.CATEGORY_DEFAULT.equals(category)) {
                                correctCategory = true;
                            }
                        }
                        if (!correctCategory) {
                            resolves.remove(j);
                            // Skips the exported check, because index j no longer holds the
                            // removed entry.
                            continue;
                        }
                    }
                }

                // Entries without activityInfo pass this check unchanged.
                if (info.activityInfo != null) {
                    if (!info.activityInfo.exported || !info.activityInfo.isEnabled()) {
                        resolves.remove(j);
                    }
                }
            }
            if (resolves != null) {
                if (results == null) {
                    results = new ArrayList<IntentTarget>();
                }
                // Every intent merges into the same results list, so the order of the intents sets
                // the order of the targets before sorting.
                mergeResolveInfos(results, intent, resolves);
            }
        }
        return results;
    }

    /**
     * Gets an icon for use in a list of IntentTargets.
     *
     * @param info bundle containing icon information.
     * @return a drawable that is the icon or null if the icon cannot be loaded
     */
    public Drawable loadIcon(ResolveInfo info) {
        // Tries three sources in order. First comes info.icon from the resources of
        // resolvePackageName. Next is getIconResource from the activity's own package. Last is the
        // application icon. A NameNotFoundException in either of the first two steps is logged and
        // falls through to the application icon.
        Drawable icon = null;
        try {
            final String packageName = info.resolvePackageName;
            if (packageName != null && info.icon != 0) {
                icon = loadIconForDensity(packageManager.getResourcesForApplication(packageName), info.icon);
                if (icon != null) {
                    return icon;
                }
            }
            int resId = info.getIconResource();
            if (resId != 0 && info.activityInfo != null) {
                icon = loadIconForDensity(packageManager.getResourcesForApplication(
                                info.activityInfo.packageName),
                        resId);
                if (icon != null) {
                    return icon;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.severe("Couldn't find resources for package");
        }

        if (info.activityInfo != null) {
            // This fallback loads through ApplicationInfo.loadIcon, not at launcherIconDensity.
            ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;
            if (applicationInfo != null) {
                return applicationInfo.loadIcon(packageManager);
            }
        }
        return null;
    }

    Context appContext;
    PackageManager packageManager;
    int launcherIconDensity;

    public IntentResolver(Context context) {
        // The application context is kept for isLauncherActivity calls made from
        // mergeResolveInfos.
        appContext = context.getApplicationContext();
        packageManager = context.getPackageManager();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // All icons from loadIconForDensity use this density.
        launcherIconDensity = activityManager.getLauncherLargeIconDensity();
    }

    /**
     * Orders targets by five rules, each applied only when the earlier rules tie. The last
     * selected component comes first. For a known scheme, filters matching at host to path level
     * come next, then this app's own package. After that come filters that declare the exact MIME
     * type, and finally higher usage counts.
     */
    class IntentComparator implements Comparator<IntentTarget> {

        ComponentName defaultComponent;
        Map<String, ?> usageCounts;
        boolean isWebUri;
        String mimeType;

        /**
         * Preferences are read once here, not per comparison. uri must be non-null because
         * getScheme is called on it.
         */
        IntentComparator(Context context, Uri uri, String action, String mimeType) {
            isWebUri = FileIntents.isKnownScheme(uri);
            usageCounts = ResolverPrefs.getAllFrequencies(context);
            this.mimeType = mimeType;
            defaultComponent = ResolverPrefs.getLastSelected(context, action, mimeType, uri.getScheme());
        }

        @Override
        public int compare(IntentTarget lhs, IntentTarget rhs) {
            // Compares only each target's first ResolveInfo; the constructor guarantees one
            // exists.
            ResolveInfo lhsResolve = lhs.resolveInfoAt(0);
            ResolveInfo rhsResolve = rhs.resolveInfoAt(0);

            // The last selected component is placed before everything else.
            if (defaultComponent != null) {
                boolean lhsDef = defaultComponent.equals(lhs.component);
                boolean rhsDef = defaultComponent.equals(rhs.component);
                if (lhsDef != rhsDef) {
                    return lhsDef ? -1 : 1;
                }
            }

            if (isWebUri) {
                boolean lhsHandled = hasPreferredMatch(lhsResolve.match);
                boolean rhsHandled = hasPreferredMatch(rhsResolve.match);
                if (lhsHandled != rhsHandled) {
                    return lhsHandled ? -1 : 1;
                }
            }


            boolean lhsIsOurs = isOwnApp(lhs.component);
            boolean rhsIsOurs = isOwnApp(rhs.component);
            if (lhsIsOurs != rhsIsOurs) {
                return lhsIsOurs ? -1 : 1;
            }

            boolean lhsHasMime = hasMimeType(lhsResolve);
            boolean rhsHasMime = hasMimeType(rhsResolve);
            if (lhsHasMime != rhsHasMime) {
                return lhsHasMime ? -1 : 1;
            }

            String lhsCount = lhs.component.flattenToString();
            String rhsCount = rhs.component.flattenToString();
            Object lhsObj = usageCounts.get(lhsCount);
            Object rhsObj = usageCounts.get(rhsCount);
            // Counts are keyed by the flattened component name; a missing or non-numeric value
            // counts as 0.
            int lhsUsage = lhsObj instanceof Number ? ((Number) lhsObj).intValue() : 0;
            int rhsUsage = rhsObj instanceof Number ? ((Number) rhsObj).intValue() : 0;

            // Higher usage sorts first: lhs 5 and rhs 2 give -3, so lhs goes ahead.
            int diff = rhsUsage - lhsUsage;
            if (diff != 0) {
                return diff;
            }

            // A full tie keeps the earlier order, since Collections.sort is stable.
            return 0;
        }

        final boolean hasPreferredMatch(int match) {
            // SCHEME | HOST equals MATCH_CATEGORY_HOST, so the range runs from host through port
            // to path. A scheme-only match (0x200000) falls below it and a type-level match above
            // it.
            final int MATCH_HAS_LEAST = IntentFilter.MATCH_CATEGORY_SCHEME | IntentFilter.MATCH_CATEGORY_HOST;
            final int MATCH_HAS_MOST = IntentFilter.MATCH_CATEGORY_PATH;
            // The mask strips the adjustment bits and keeps only the category.
            int category = (match & IntentFilter.MATCH_CATEGORY_MASK);
            return category >= MATCH_HAS_LEAST && category <= MATCH_HAS_MOST;
        }


        final boolean isOwnApp(ComponentName component) {
            String pkg = component.getPackageName();
            // Compares against a fixed package string, not the running context's package.
            return "com.ezfilemanager.file.explorer".equals(pkg);
        }


        final boolean hasMimeType(ResolveInfo info) {
            if (info.filter == null) {
                return false;
            }
            final int typeCount = info.filter.countDataTypes();
            for (int i = 0; i < typeCount; i++) {
                String mimeType = info.filter.getDataType(i);
                if (mimeType != null && mimeType.equals(this.mimeType)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Sorts the list in place. If Collections.sort throws IllegalArgumentException because it
     * detects a comparator contract breach, the error is reported and not rethrown.
     */
    public void sortTargets(Context context, Uri data, String action, String mimeType, List<IntentTarget> targets) {
        IntentComparator comparator = new IntentComparator(context, data, action, mimeType);
        try {
            Collections.sort(targets, comparator);
        } catch (IllegalArgumentException e) {
            ReportBuilder report = Reporter.create();
            report.error("IntentResolver Comparator");
            report.setThrowable(e);
            report.send();
        }
    }
}
