package com.velvatra.ezfiles.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.filesystem.FileUtils;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Representation of an application.
 */
public class AppItem {
	
	private PackageManager packageManager;
	private PackageInfo packageInfo;

	private String label;
	private Long apkSize;
	private File apkFile;
	private Long lastUpdateTime;
	private boolean selected;

	public AppItem(PackageManager pm, PackageInfo pkg) {
		super();
		this.packageManager = pm;
		this.packageInfo = pkg;
		this.selected = false;
	}

	/**
	 * Matches are exact and case-sensitive. Any other string gives null, so callers must handle a
	 * missing comparator.
	 */
	static public Comparator<AppItem> comparatorFor(String sortType) {
		if (sortType.equals("NameUp")) return new NameUpComparator();
		if (sortType.equals("NameDown")) return new NameDownComparator();
		if (sortType.equals("SizeUp")) return new SizeUpComparator();
		if (sortType.equals("SizeDown")) return new SizeDownComparator();
		if (sortType.equals("DateUp")) return new DateUpComparator();
		if (sortType.equals("DateDown")) return new DateDownComparator();
		return null;
	}

	/**
	 * Resolves the label, taking it from the given cache if the cached entry is still current.
	 * @return true if label was loaded from Android API and not from the cache.
	 */
	public boolean resolveLabel(HashMap<String, ApkInfoReader.CacheEntry> labelCache) {
		// Returns true only when the label was loaded from the package manager. It returns false
		// when the label was already set or came from the cache.
		if (this.label == null) {
			if (labelCache != null) {
				ApkInfoReader.CacheEntry e = labelCache.get(this.getPackageName());
				if (e != null) {
					// A cached label counts only if it was stored for this exact update time.
					// After the app is updated, the label is loaded again.
					if (e.getLastUpdateTime() == this.getLastUpdateTime()) {
						this.label = e.getLabel();
					}
				}
			}
			if (this.label == null) {
				this.label = this.packageInfo.applicationInfo.loadLabel(this.packageManager).toString();
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the apk file for this application.
	 */
	public File getApkFile() {
		if (this.apkFile == null) {
			this.apkFile = new File(this.packageInfo.applicationInfo.sourceDir);
		}
		return this.apkFile;
	}

	public String getFormattedDate(Context context) {
		return AndroidUtils.formatDateTimeLong(context, getLastUpdateTime());
	}

	public String getFormattedSize(Context context) {
		return FileUtils.formatSize(context, getApkSize());
	}

	/**
	 * Returns the icon for this application.
	 */
	public Drawable getIcon() {
		// The icon is not cached; each call loads it again.
		return this.packageInfo.applicationInfo.loadIcon(this.packageManager);
	}

	/**
	 * Returns the date of last update for this application.
	 */
	public long getLastUpdateTime() {
		// Read once from the package info and kept. A null value means not read yet.
		if (this.lastUpdateTime == null) {
			this.lastUpdateTime = this.packageInfo.lastUpdateTime;
		}
		return this.lastUpdateTime;
	}

	/**
	 * Returns the label for this application.
	 */
	public String getLabel() {
		// Passes no cache, so this path always asks the package manager.
		if (this.label == null) {
			resolveLabel(null);
		}
		return this.label;
	}

	/**
	 * Returns the package name for this application.
	 */
	public String getPackageName() {
		return this.packageInfo.packageName;
	}

	/**
	 * Returns apk size.
	 */
	public long getApkSize() {
		// Computed once and kept. File.length() gives 0 when the apk cannot be read.
		if (this.apkSize == null) {
			this.apkSize = this.getApkFile().length();
		}
		return this.apkSize;
	}

	/**
	 * Returns version name for this application.
	 */
	public String getVersionName() {
		return this.packageInfo.versionName;
	}

	/**
	 * Returns the data size of this application.
	 */
	public long getDataSize() {
		return ApkInfoReader.getDataSize(this.packageInfo);
	}

	/**
	 * Returns whether this application is selected for batch operation.
	 */
	public boolean isSelected() {
		return this.selected;
	}

	/**
	 * Returns whether this is a pre-installed application.
	 */
	public boolean isSystemApp() {
		return (this.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
	}

	/**
	 * Returns whether this is an updated system application or a non-system application.
	 */
	public boolean isUpdatable() {
		int flags = this.packageInfo.applicationInfo.flags;
		// False only for a system app that was never updated.
		return ((flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!= 0) || ((flags & ApplicationInfo.FLAG_SYSTEM)== 0);
	}

	/**
	 * User Application Comparator.
	 */
	static public class NameUpComparator implements Comparator<AppItem> {
		Collator collator;

		public NameUpComparator() {
			collator = Collator.getInstance();
			// Canonical decomposition makes precomposed and decomposed accented letters compare
			// alike. Tertiary strength keeps case and accent differences in the order.
			collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			collator.setStrength(Collator.TERTIARY);
		}

		@Override
		public int compare(AppItem l, AppItem r) {
			return this.collator.compare(l.getLabel(), r.getLabel());
		}
	}

	/**
	 * User Application Comparator.
	 */
	static public class NameDownComparator implements Comparator<AppItem> {
		Collator collator;

		public NameDownComparator() {
			collator = Collator.getInstance();
			collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			collator.setStrength(Collator.TERTIARY);
		}

		@Override
		public int compare(AppItem l, AppItem r) {
			// Arguments are swapped so labels sort in reverse.
			return this.collator.compare(r.getLabel(), l.getLabel());
		}
	}

	/**
	 * User Application Comparator.
	 */
	static public class SizeUpComparator implements Comparator<AppItem> {
		@Override
		public int compare(AppItem l, AppItem r) {
			// Smaller apk first.
			long ls = l.getApkSize();
			long rs = r.getApkSize();
			return ls < rs ? -1 : ls == rs ? 0 : 1;
		}
	}

	/**
	 * User Application Comparator.
	 */
	static public class SizeDownComparator implements Comparator<AppItem> {
		@Override
		public int compare(AppItem l, AppItem r) {
			// Larger apk first.
			long ls = l.getApkSize();
			long rs = r.getApkSize();
			return ls < rs ? 1 : ls == rs ? 0 : -1;
		}
	}

	/**
	 * User Application Comparator.
	 */
	static public class DateUpComparator implements Comparator<AppItem> {
		@Override
		public int compare(AppItem l, AppItem r) {
			long ld = l.getLastUpdateTime();
			long rd = r.getLastUpdateTime();
			// Always yields -1, 0 or 1, oldest first.
			return ld < rd ? -1 : ld == rd ? 0 : 1;
		}
	}

	/**
	 * User Application Comparator.
	 */
	static public class DateDownComparator implements Comparator<AppItem> {
		@Override
		public int compare(AppItem l, AppItem r) {
			long ld = l.getLastUpdateTime();
			long rd = r.getLastUpdateTime();
			// Newest first.
			return ld < rd ? 1 : ld == rd ? 0 : -1;
		}
	}

}
