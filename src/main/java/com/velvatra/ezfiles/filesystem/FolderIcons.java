/*
 * Classifies folders on shared storage by their path relative to the storage root, so callers can
 * show a special icon or the icon of an app tied to the folder. Three static tables keyed by
 * lowercased relative paths with a leading slash are filled once when the class loads: folders
 * with their own icon resource, folders mapped to one or more package names, and folders that are
 * only marked as known. resolveIcon checks the exact path at shallow depth, resolveIconDeep walks
 * from at most two levels down back to the top and looks only for app folders, and isKnownFolder
 * tests membership in any table.
 */
package com.velvatra.ezfiles.filesystem;

import android.text.TextUtils;

import com.explorer.filemanager.file.explorer.ex.R;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FolderIcons {
    /**
     * Folders that isKnownFolder accepts but that get no icon and no package.
     */
    private static final Set<String> skipPaths = new HashSet<>();
    /**
     * Relative path to drawable resource id; keys are lowercased, so every lookup must lowercase
     * its key too.
     */
    private static final Map<String, Integer> iconIds = new HashMap<>();
    /**
     * Relative path to candidate package names; more than one name means any of those apps may be
     * tied to the folder.
     */
    private static final Map<String, String[]> appPackages = new HashMap<>();

    static {
        // All writes to the three tables happen here at class load; the other methods only read
        // them.
        populateTables();
    }

    private static void populateTables() {
        // Keys are written in display case and lowercased here so they match the lowercased lookup
        // keys.
        skipPaths.add("/Android".toLowerCase());
        skipPaths.add("/backups".toLowerCase());
        skipPaths.add("/backup".toLowerCase());
        skipPaths.add("/Ringtones".toLowerCase());
        skipPaths.add("/Podcasts".toLowerCase());
        skipPaths.add("/Alarms".toLowerCase());
        skipPaths.add("/Notifications".toLowerCase());
        skipPaths.add("/dianxin".toLowerCase());
        skipPaths.add("/LOST.DIR".toLowerCase());
        skipPaths.add("/com.facebook.katana".toLowerCase());
        skipPaths.add("/com.facebook.orca".toLowerCase());
        skipPaths.add("/MIUI".toLowerCase());

        // Icons
        iconIds.put("/Download".toLowerCase(), R.drawable.l7);
        iconIds.put("/Downloads".toLowerCase(), R.drawable.l7);

        iconIds.put("/DCIM".toLowerCase(), R.drawable.l3);
        iconIds.put("/DCIM/Camera".toLowerCase(), R.drawable.l3);
        iconIds.put("/DCIM/100ANDRO".toLowerCase(), R.drawable.l3);
        iconIds.put("/DCIM/100MEDIA".toLowerCase(), R.drawable.l3);
        iconIds.put("/DCIM/Screenshots".toLowerCase(), R.drawable.lk);
        iconIds.put("/Pictures/Screenshots".toLowerCase(), R.drawable.lk);
        iconIds.put("/backups/apps".toLowerCase(), R.drawable.l0);

        iconIds.put("/Photos".toLowerCase(), R.drawable.lc);
        iconIds.put("/Pictures".toLowerCase(), R.drawable.lc);
        iconIds.put("/Images".toLowerCase(), R.drawable.lc);

        iconIds.put("/My music".toLowerCase(), R.drawable.lf);
        iconIds.put("/Music".toLowerCase(), R.drawable.lf);
        iconIds.put("/Musik".toLowerCase(), R.drawable.lf);
        iconIds.put("/Musica".toLowerCase(), R.drawable.lf);
        iconIds.put("/Musicas".toLowerCase(), R.drawable.lf);
        iconIds.put("/Música".toLowerCase(), R.drawable.lf);

        // Already lowercase, so no conversion is applied.
        iconIds.put("/bluetooth", R.drawable.l2);

        iconIds.put("/Movie".toLowerCase(), R.drawable.lq);
        iconIds.put("/Movies".toLowerCase(), R.drawable.lq);
        iconIds.put("/Video".toLowerCase(), R.drawable.lq);
        iconIds.put("/Videos".toLowerCase(), R.drawable.lq);

        iconIds.put("/My Documents".toLowerCase(), R.drawable.l6);
        iconIds.put("/Document".toLowerCase(), R.drawable.l6);
        iconIds.put("/Documents".toLowerCase(), R.drawable.l6);
        iconIds.put("/Documentos".toLowerCase(), R.drawable.l6);

        iconIds.put("/mp3".toLowerCase(), R.drawable.lf);
        iconIds.put("/audio".toLowerCase(), R.drawable.lf);

        iconIds.put("/Voice Recorder".toLowerCase(), R.drawable.ln);
        iconIds.put("/VoiceRecorder".toLowerCase(), R.drawable.ln);

        // Apps
        appPackages.put("/WhatsApp".toLowerCase(), new String[]{"com.whatsapp"});
        appPackages.put("/WhatsApp Business".toLowerCase(), new String[]{"com.whatsapp.w4b"});
        appPackages.put("/UCDownloads".toLowerCase(), new String[]{"com.UCMobile.intl", "com.uc.browser.en"});
        appPackages.put("/SHAREit".toLowerCase(), new String[]{"com.lenovo.anyshare.gps"});
        appPackages.put("/VidMate".toLowerCase(), new String[]{"com.nemo.vidmate"});
        appPackages.put("/snaptube".toLowerCase(), new String[]{"com.snaptube.premium"});
        appPackages.put("/Telegram".toLowerCase(), new String[]{"org.telegram.messenger"});
        appPackages.put("/Xender".toLowerCase(), new String[]{"cn.xender"});
        appPackages.put("/MEGA".toLowerCase(), new String[]{"mega.privacy.android.app"});
        appPackages.put("/Videoder".toLowerCase(), new String[]{"com.rahul.videoderbeta"});
        appPackages.put("/viber".toLowerCase(), new String[]{"com.viber.voip"});
        appPackages.put("/Tumblr".toLowerCase(), new String[]{"com.tumblr"});
        appPackages.put("/VK".toLowerCase(), new String[]{"com.vkontakte.android"});
        appPackages.put("/Clipbox".toLowerCase(), new String[]{"jp.co.granks.clipbox"});
        appPackages.put("/Clipboxes".toLowerCase(), new String[]{"jp.co.granks.clipboxes"});
        appPackages.put("/zapya".toLowerCase(), new String[]{"com.dewmobile.kuaiya.play"});
        appPackages.put("/4SHARED.COM".toLowerCase(), new String[]{"com.forshared"});
        appPackages.put("/PicsArt".toLowerCase(), new String[]{"com.picsart.studio"});
        appPackages.put("/CamScanner".toLowerCase(), new String[]{"com.intsig.camscanner", "com.intsig.camscannerhd"});
        appPackages.put("/Snapchat".toLowerCase(), new String[]{"com.snapchat.android"});

        appPackages.put("/KakaoTalkDownload".toLowerCase(), new String[]{"com.kakao.talk"});
        appPackages.put("/KineMaster".toLowerCase(), new String[]{"com.nexstreaming.app.kinemasterfree"});
        appPackages.put("/Snapseed".toLowerCase(), new String[]{"com.niksoftware.snapseed"});
        appPackages.put("/NaverMusic".toLowerCase(), new String[]{"com.nhn.android.music"});
        appPackages.put("/Naver".toLowerCase(), new String[]{"com.nhn.android.search"});
        appPackages.put("/DSaudio".toLowerCase(), new String[]{"com.synology.DSaudio"});
        appPackages.put("/DSvideo".toLowerCase(), new String[]{"com.synology.dsvideo"});
        appPackages.put("/BUSSID".toLowerCase(), new String[]{"com.maleo.bussimulatorid"});
        appPackages.put("/ADM".toLowerCase(), new String[]{"com.dv.adm", "com.dv.adm.pay", "com.dv.adm.old"});

        // Apps, inner folders

        appPackages.put("/DCIM/Video Editor".toLowerCase(), new String[]{"com.sec.android.app.vepreload"});
        appPackages.put("/DCIM/Facebook".toLowerCase(), new String[]{"com.facebook.katana"});
        appPackages.put("/DCIM/100PINT".toLowerCase(), new String[]{"com.pinterest"});

        appPackages.put("/Pictures/Twitter".toLowerCase(), new String[]{"com.twitter.android"});
        appPackages.put("/Pictures/LINE".toLowerCase(), new String[]{"jp.naver.line.android", "com.linecorp.linelite"});
        appPackages.put("/Pictures/LINE_MOVIE".toLowerCase(), new String[]{"jp.naver.line.android", "com.linecorp.linelite"});
        appPackages.put("/Pictures/KakaoTalk".toLowerCase(), new String[]{"com.kakao.talk"});
        appPackages.put("/Pictures/Messenger".toLowerCase(), new String[]{"com.facebook.orca"});
        appPackages.put("/Pictures/Hangouts".toLowerCase(), new String[]{"com.google.android.talk"});
        appPackages.put("/Pictures/Instagram".toLowerCase(), new String[]{"com.instagram.android"});
        appPackages.put("/Pictures/Office Lens".toLowerCase(), new String[]{"com.microsoft.office.officelens"});
        appPackages.put("/Pictures/PicsArt".toLowerCase(), new String[]{"com.picsart.studio"});

        appPackages.put("/Movies/Messenger".toLowerCase(), new String[]{"com.facebook.orca"});
    }

    /**
     * Result of a lookup: either an icon resource id with null packageNames, or icon 0 together
     * with the matching package names.
     */
    public static class IconResult {
        public String[] packageNames;
        public int icon; // resource ID

        IconResult(int icon, String[] packageNames) {
            this.icon = icon;
            this.packageNames = packageNames;
        }
    }

    /**
     * @return null if nothing
     */
    public static IconResult resolveIcon(FileItem item) {
        // Only FileEntry items have a base location to measure the relative path against; any
        // other item gets null.
        if (!(item instanceof FileEntry)) return null;

        // The item's key is made relative to its base location; a null result ends the lookup.
        String pathKey = PathUtils.toRelativePath(((FileEntry) item).getBaseLocation(), item.getKey(),
                item.isDirectory());
        if (pathKey == null) return null;

        int slashes = FileUtils.countSlashes(pathKey);

        String pathKeyLC = pathKey;
        // Shallow paths are looked up exactly, icon table first, so a path in both tables gets the
        // icon. For example "/Downloads" lowercases to "/downloads", hits the icon table and
        // returns that icon id with no packages.
        switch (slashes) {
            case 0:
            case 1: {
                pathKeyLC = pathKeyLC.toLowerCase();
                Integer tmpIconId = iconIds.get(pathKeyLC);
                if (tmpIconId != null) {
                    return new IconResult(tmpIconId, null);
                }

                String[] packageNames = appPackages.get(pathKeyLC);
                if (packageNames != null) {
                    return new IconResult(0, packageNames);
                }

                break;
            }

            // At this depth only app-data folders under /android match, and the folder's own name
            // is taken as the package name.
            case 2:
                pathKeyLC = pathKeyLC.toLowerCase();
                if (isAndroidDataPath(pathKeyLC)) {
                    String pkgName = item.getName();
                    if (pkgName != null) {
                        return new IconResult(0, new String[]{pkgName});
                    }
                }
                break;
        }

        return null; // nothing
    }

    // Walks from at most two levels deep up to the top level, looking for a known app folder
    public static IconResult resolveIconDeep(FileItem item) {
        // Unlike resolveIcon, this method consults only the package table and the app-data rule,
        // never the icon ids.
        if (!(item instanceof FileEntry)) return null;

        try {
            String pathKey = PathUtils.toRelativePath(((FileEntry) item).getBaseLocation(), item.getKey(),
                    item.isDirectory());
            if (pathKey == null) return null;

            int slashes = FileUtils.countSlashes(pathKey);
            // Capping the depth at 2 keeps the walk from starting more than two segments down.
            if (slashes > 2) slashes = 2;

            String segments;
            String segmentsLC;
            // The longest prefix is tried first, so a nested package entry wins over a shorter
            // top-level one on the same path.
            for (int squash = slashes; squash >= 0; squash--) {
                segments = PathUtils.getLeadingSegments(pathKey, squash);
                segmentsLC = segments.toLowerCase();

                String[] packageNames = appPackages.get(segmentsLC);
                if (packageNames != null) {
                    return new IconResult(0, packageNames);
                }

                // The app-data rule is checked only for the two-segment prefix, whose last segment
                // is taken as the package name; an empty name is skipped.
                if (squash == 2 && isAndroidDataPath(segmentsLC)) {
                    String packageName = PathUtils.getFileName(segments);
                    if (!TextUtils.isEmpty(packageName)) {
                        return new IconResult(0, new String[]{packageName});
                    }
                }
            }
        } catch (Exception ex) {
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.critical("folder map icon");
            report.setThrowable(ex);
            report.send();
        }

        return null; // nothing
    }

    private static boolean isAndroidDataPath(String pathKeyLC) {
        // Expects an already lowercased path; this first check rejects anything outside /android/
        // before the four subfolder prefixes are tested.
        if (!pathKeyLC.startsWith("/android/")) return false;

        return pathKeyLC.startsWith("/android/data/")
                || pathKeyLC.startsWith("/android/media/")
                || pathKeyLC.startsWith("/android/obb/")
                || pathKeyLC.startsWith("/android/sandbox/");
    }

    public static boolean isKnownFolder(String pathSmall) {
        if (pathSmall == null) return false;

        // The caller passes a relative path without its leading slash; it is lowercased and
        // prefixed to match the table keys. For example "Download" becomes "/download", which is
        // in the icon table, so the result is true.
        pathSmall = "/" + pathSmall.toLowerCase();

        if (iconIds.containsKey(pathSmall)) {
            return true;
        }

        if (appPackages.containsKey(pathSmall)) {
            return true;
        }

        return skipPaths.contains(pathSmall);
    }
}
