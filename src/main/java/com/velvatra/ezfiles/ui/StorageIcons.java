/*
 * Looks up the label, tint color, small icon and large icon for each StorageLocation, and how each
 * icon is drawn, in a static table filled once when the class loads. getIconResId,
 * getLargeIconResId and getLabelResId read that table. They override it for MAINSTORAGE and SDCARD
 * using ejectability and whether main storage was detected, and the two icon lookups also override
 * RECYCLE_BIN_CARD using a Boolean param. The Drawable builders take those ids and add tinting,
 * layered backgrounds and a fixed 24dp size. getFileDrawable separately chooses a folder icon,
 * adding a volume badge for entries that sit at a volume's root path.
 */
package com.velvatra.ezfiles.ui;

import static com.velvatra.ezfiles.ui.StorageIcons.IconShape.*;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import androidx.core.content.ContextCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.UiHelper;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.HashMap;

public class StorageIcons {

	/**
	 * SHAPE icons are tinted by the drawable builders, while IMAGE icons keep their own colors.
	 * NONE marks a missing icon, and CX_SHAPE is folded into SHAPE by the IconSpec constructor.
	 */
	enum IconShape {
		SHAPE,
		IMAGE,
		CX_SHAPE,
		NONE
	}

	/**
	 * Note the constructor order: label, color, icon, shape, large icon, overlay shape. The large
	 * icon comes after the small icon's shape.
	 */
	static class IconSpec {
		int labelRes;
		int colorRes;
		int iconRes;
		int largeIconRes;
		IconShape shape;
		IconShape overlayShape;

		IconSpec(int label, int color, int icon, IconShape shape, int largeIcon, IconShape overlayShape) {
			labelRes = label;
			colorRes = color;
			iconRes = icon;
			largeIconRes = largeIcon;
			this.shape = shape;
			this.overlayShape = overlayShape;

			// CX_SHAPE is stored as SHAPE
			if (shape == CX_SHAPE) {
				this.shape = SHAPE;
			}
			// So getIconDrawable and getLocationDrawable tint CX_SHAPE large icons exactly like
			// SHAPE ones.
			if (overlayShape == CX_SHAPE) {
				this.overlayShape = SHAPE;
			}
		}
	}

	/**
	 * A location that was never registered looks up to null.
	 */
	static HashMap<StorageLocation, IconSpec> iconSpecs;

	static {
		init();
	}

	private static void init() {
		iconSpecs = new HashMap<StorageLocation, IconSpec>();

		// A colorRes of 0, as for LOCAL, LIBRARY, the cloud providers and DEBUG, means the icon
		// carries no color of its own.
		register(StorageLocation.HOME, new IconSpec(R.string.ld, R.color.io, R.drawable.ib, CX_SHAPE, R.drawable.ib, CX_SHAPE));
		register(StorageLocation.LOCAL, new IconSpec(R.string.li, 0, R.drawable.kg, SHAPE, R.drawable.lh, SHAPE));
		register(StorageLocation.MAINSTORAGE, new IconSpec(R.string.lj, R.color.is, R.drawable.ic, CX_SHAPE, R.drawable.ic_storage_internal_large, CX_SHAPE));
		register(StorageLocation.SDCARD, new IconSpec(R.string.lt, R.color.j2, R.drawable.im, CX_SHAPE, R.drawable.ip, CX_SHAPE));
		register(StorageLocation.SYSTEM, new IconSpec(R.string.ly, R.color.j5, R.drawable.i8, CX_SHAPE, R.drawable.lo, CX_SHAPE));
		register(StorageLocation.DOWNLOAD, new IconSpec(R.string.l8, R.color.il, R.drawable.hq, CX_SHAPE, R.drawable.hr, CX_SHAPE));
		register(StorageLocation.CAMERA, new IconSpec(R.string.jl, R.color.ig, R.drawable.hn, CX_SHAPE, R.drawable.ho, CX_SHAPE));
		register(StorageLocation.USBMOUNT, new IconSpec(R.string.m2, R.color.j7, R.drawable.iu, CX_SHAPE, R.drawable.ix, CX_SHAPE));
		register(StorageLocation.USBVOLUME, new IconSpec(R.string.m2, R.color.j7, R.drawable.iu, CX_SHAPE, R.drawable.ix, CX_SHAPE));
		register(StorageLocation.SDCARD_VOLUME, new IconSpec(R.string.lt, R.color.j2, R.drawable.im, CX_SHAPE, R.drawable.ip, CX_SHAPE));
		register(StorageLocation.USBSTORAGE, new IconSpec(R.string.m2, R.color.j7, R.drawable.iv, CX_SHAPE, R.drawable.iw, CX_SHAPE));
		register(StorageLocation.USBDOCUMENT, new IconSpec(R.string.m2, R.color.j7, R.drawable.iu, CX_SHAPE, R.drawable.ix, CX_SHAPE));
		register(StorageLocation.SDCARD_DOCUMENT, new IconSpec(R.string.lt, R.color.j2, R.drawable.im, CX_SHAPE, R.drawable.ip, CX_SHAPE));
		register(StorageLocation.ODD_DOCUMENT, new IconSpec(R.string.lo, R.color.ix, R.drawable.ig, CX_SHAPE, R.drawable.ih, CX_SHAPE));
		register(StorageLocation.CHROME_DOCUMENT, new IconSpec(R.string.l5, R.color.ih, R.drawable.gv, CX_SHAPE, R.drawable.gw, CX_SHAPE));
		register(StorageLocation.UNKNOWN_DOCUMENT, new IconSpec(R.string.m1, R.color.j6, R.drawable.is, CX_SHAPE, R.drawable.it, CX_SHAPE));
		register(StorageLocation.LIBRARY, new IconSpec(R.string.lh, 0, R.drawable.kg, SHAPE, R.drawable.lh, SHAPE));
		register(StorageLocation.IMAGE, new IconSpec(R.string.le, R.color.ip, R.drawable.kc, SHAPE, R.drawable.lc, SHAPE));
		register(StorageLocation.VIDEO, new IconSpec(R.string.m3, R.color.j9, R.drawable.kv, SHAPE, R.drawable.lq, SHAPE));
		register(StorageLocation.AUDIO, new IconSpec(R.string.l3, R.color.it, R.drawable.ke, SHAPE, R.drawable.lf, SHAPE));
		register(StorageLocation.DOCUMENT, new IconSpec(R.string.l7, R.color.ik, R.drawable.k9, SHAPE, R.drawable.l6, SHAPE));
		register(StorageLocation.ARCHIVE, new IconSpec(R.string.l1, R.color.ie, R.drawable.k5, SHAPE, R.drawable.l1, SHAPE));
		register(StorageLocation.FAVORITE, new IconSpec(R.string.l_, R.color.im, R.drawable.ka, SHAPE, R.drawable.l8, SHAPE));
		register(StorageLocation.NEW_FILES, new IconSpec(R.string.lm, R.color.iv, R.drawable.kf, SHAPE, R.drawable.lg, SHAPE));
		register(StorageLocation.REMOTE, new IconSpec(R.string.ls, R.color.j1, R.drawable.kk, SHAPE, R.drawable.lj, SHAPE));
		register(StorageLocation.FTP, new IconSpec(R.string.la, R.color.iu, R.drawable.hu, CX_SHAPE, R.drawable.hv, CX_SHAPE));
		register(StorageLocation.SFTP, new IconSpec(R.string.lv, R.color.iu, R.drawable.i6, CX_SHAPE, R.drawable.i7, CX_SHAPE));
		register(StorageLocation.SMB, new IconSpec(R.string.lw, R.color.iu, R.drawable.hz, CX_SHAPE, R.drawable.i0, CX_SHAPE));
		register(StorageLocation.WEBDAV, new IconSpec(R.string.m4, R.color.iu, R.drawable.i_, CX_SHAPE, R.drawable.ia, CX_SHAPE));
		register(StorageLocation.LOCAL_NETWORK, new IconSpec(R.string.lg, R.color.iu, R.drawable.hz, CX_SHAPE, R.drawable.i0, CX_SHAPE));
		register(StorageLocation.CLOUD, new IconSpec(R.string.l6, R.color.ii, R.drawable.k8, SHAPE, R.drawable.l4, SHAPE));
		// A small IMAGE icon with a large SHAPE icon means the badge keeps its own colors while
		// the large icon is tinted.
		register(StorageLocation.DROPBOX, new IconSpec(R.string.l9, 0, R.drawable.bx, IMAGE, R.drawable.or, SHAPE));
		register(StorageLocation.GOOGLEDRIVE, new IconSpec(R.string.lc, 0, R.drawable.by, IMAGE, R.drawable.os, SHAPE));
		register(StorageLocation.ONEDRIVE, new IconSpec(R.string.ln, 0, R.drawable.bz, IMAGE, R.drawable.ot, SHAPE));
		register(StorageLocation.YANDEX, new IconSpec(R.string.m5, 0, R.drawable.c0, IMAGE, R.drawable.ou, SHAPE));
		register(StorageLocation.BOX, new IconSpec(R.string.l4, 0, R.drawable.bw, IMAGE, R.drawable.oq, SHAPE));
		register(StorageLocation.APP, new IconSpec(R.string.l0, R.color.id, R.drawable.k4, SHAPE, R.drawable.l0, SHAPE));
		register(StorageLocation.SERVER, new IconSpec(R.string.lu, R.color.j3, R.drawable.kn, SHAPE, R.drawable.ll, SHAPE));
		// The large icon is IMAGE, so it is drawn untinted even though the small icon is shaped.
		register(StorageLocation.ARCHIVE_VIEWER, new IconSpec(R.string.l2, R.color.ie, R.drawable.gx, CX_SHAPE, R.drawable.gy, IMAGE));
		register(StorageLocation.ADD_NETWORK, new IconSpec(R.string.ll, R.color.ib, R.drawable.k2, SHAPE, R.drawable.e1, SHAPE));
		register(StorageLocation.PREMIUM, new IconSpec(R.string.ul, R.color.iw, R.drawable.ee, SHAPE, R.drawable.ee, SHAPE));
		register(StorageLocation.DEBUG, new IconSpec(R.string.dm, 0, R.drawable.p7, IMAGE, R.drawable.p7, IMAGE));
		register(StorageLocation.STORAGE_ANALYSIS, new IconSpec(R.string.kz, R.color.ic, R.drawable.gt, CX_SHAPE, R.drawable.gu, CX_SHAPE));
		// These have no large icon. getLargeIconResId returns 0 for them, and getLocationDrawable
		// and getIconDrawable fall back to hx.
		register(StorageLocation.LARGE_FILES, new IconSpec(R.string.kt, R.color.ic, R.drawable.gt, CX_SHAPE, 0, NONE));
		register(StorageLocation.LARGE_FOLDERS, new IconSpec(R.string.kv, R.color.ic, R.drawable.gt, CX_SHAPE, 0, NONE));
		register(StorageLocation.APP_CACHES, new IconSpec(R.string.ak, R.color.ic, R.drawable.gt, CX_SHAPE, 0, NONE));
		register(StorageLocation.RECYCLE_BIN, new IconSpec(R.string.s4, R.color.j0, R.drawable.ii, CX_SHAPE, 0, NONE));
		// These ids are defaults only. getIconResId and getLargeIconResId choose RECYCLE_BIN_CARD
		// icons from param instead.
		register(StorageLocation.RECYCLE_BIN_CARD, new IconSpec(R.string.s4, R.color.j0, R.drawable.ii, CX_SHAPE, R.drawable.il, CX_SHAPE));
		register(StorageLocation.SEARCH_RESULT, new IconSpec(R.string.sl, R.color.iw, R.drawable.dw, CX_SHAPE, R.drawable.dw, CX_SHAPE));
		// All zeros, so getBadgeDrawable and getShapedBadgeDrawable return null for this location.
		register(StorageLocation.LAST, new IconSpec(0, 0, 0, NONE, 0, NONE));
	}

	private static void register(StorageLocation loc, IconSpec spec) {
		iconSpecs.put(loc, spec);
	}

	/**
	 * Four cases: hasFile with removable storage gives hw, hasFile alone gives hx, removable
	 * storage alone gives hs, and neither gives ht.
	 */
	private static int getDefaultIconResId(boolean hasFile, boolean isExternalRemovableStorage) {
		if (hasFile) {
			return isExternalRemovableStorage ? R.drawable.hw : R.drawable.hx;
		} else {
			return isExternalRemovableStorage ? R.drawable.hs : R.drawable.ht;
		}
	}

	/**
	 * param is only read for RECYCLE_BIN_CARD: Boolean.TRUE gives ij, and anything else, including
	 * null, gives ii. For SDCARD, ejectable with main storage detected gives im, and non-ejectable
	 * without it gives id. Any other location returns its registered iconRes.
	 */
	public static int getIconResId(StorageLocation loc, Object param) {
		IconSpec spec = iconSpecs.get(loc);

		if (loc == StorageLocation.MAINSTORAGE) {
			// Ejectability is read from the enum constant itself, not from a specific mounted
			// volume.
			boolean isEzfile = loc.isEjectable();
			if (isEzfile) {
				return R.drawable.im;
			} else {
				return R.drawable.ic;
			}
		}
		else if (loc == StorageLocation.SDCARD) {
			boolean isEzfile = loc.isEjectable();
			if (isEzfile) {
				boolean isAdoptable = LocalManager.getInstance().isMainStorageDetected();
				
				return isAdoptable ? R.drawable.im : R.drawable.in;
			} else {
				boolean isAdoptable = LocalManager.getInstance().isMainStorageDetected();
				
				return isAdoptable ? R.drawable.ic : R.drawable.id;
			}
		}
		else if (loc == StorageLocation.RECYCLE_BIN_CARD) {
			if (param instanceof Boolean && ((Boolean)param)) {
				return R.drawable.ij;
			} else {
				return R.drawable.ii;
			}
		} else {
			return spec.iconRes;
		}
	}

	/**
	 * Mirrors getIconResId with the large drawables. RECYCLE_BIN_CARD gives ik for Boolean.TRUE
	 * and il otherwise, and locations registered without a large icon return 0.
	 */
	public static int getLargeIconResId(StorageLocation loc, Object param) {
		IconSpec spec = iconSpecs.get(loc);

		if (loc == StorageLocation.MAINSTORAGE) {
			boolean isEzfile = loc.isEjectable();
			if (isEzfile) {
				return R.drawable.ip;
			} else {
				return R.drawable.ic_storage_internal_large;
			}
		}
		else if (loc == StorageLocation.SDCARD) {
			boolean isEzfile = loc.isEjectable();
			if (isEzfile) {
				boolean isAdoptable = LocalManager.getInstance().isMainStorageDetected();
				
				return isAdoptable ? R.drawable.ip : R.drawable.io;
			} else {
				boolean isAdoptable = LocalManager.getInstance().isMainStorageDetected();
				
				return isAdoptable ? R.drawable.ic_storage_internal_large : R.drawable.ie;
			}
		}
		else if (loc == StorageLocation.RECYCLE_BIN_CARD) {
			if (param instanceof Boolean && ((Boolean)param)) {
				return R.drawable.ik;
			} else {
				return R.drawable.il;
			}
		} else {
			return spec.largeIconRes;
		}
	}

	/**
	 * Only SDCARD is special-cased: ejectable gives lt, and otherwise lf.
	 */
	public static int getLabelResId(StorageLocation loc) {
		int resId = 0;

		if (loc == StorageLocation.SDCARD) {
			boolean isEzfile = loc.isEjectable();
			
			if (isEzfile) {
				resId = R.string.lt;
			} else {
				resId = R.string.lf;
			}
		} else {
			resId = iconSpecs.get(loc).labelRes;
		}

		return resId;
	}

	public static Drawable getIconDrawable(Context context, StorageLocation loc) {
		// true is boxed to Boolean.TRUE, so RECYCLE_BIN_CARD always gets ik here.
		int resId = StorageIcons.getLargeIconResId(loc, true);
		IconSpec spec = iconSpecs.get(loc);
		
		// A 0 id falls back to hx. mutate() keeps the tint below from changing other users of the
		// same drawable.
		Drawable res = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId != 0 ? resId : R.drawable.hx)).mutate();
		// Only SHAPE overlays, including those registered as CX_SHAPE, get the cw tint. IMAGE and
		// NONE keep their colors.
		if (spec.overlayShape == SHAPE)
			DrawableCompat.setTint(res, ContextCompat.getColor(context, R.color.cw));

		// The drawable gets square bounds of 24dp, converted to pixels, because callers that draw
		// it directly need those bounds.
		final int ICON_SIZE = AndroidUtils.dpToPx(context, 24);
		res.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
		return res;
	}

	/**
	 * Returns null for unregistered locations and for those with iconRes 0. SERVER and ADD_NETWORK
	 * are layered over am with the spec color and the ir color; every other location is layered
	 * over ao with no tint.
	 */
	public static Drawable getBadgeDrawable(Context context, StorageLocation loc, Object param) {
		Drawable res = null;
		IconSpec spec = iconSpecs.get(loc);
		if (spec != null && spec.iconRes != 0) {
			int iconResId = StorageIcons.getIconResId(loc, param);
			if ((loc == StorageLocation.SERVER) || (loc == StorageLocation.ADD_NETWORK)) {
				res = UiHelper.createTintedLayerDrawable(context,
							R.drawable.am,
							iconResId, spec.colorRes,
							R.color.ir);
			} else {
				res = UiHelper.createTintedLayerDrawable(context, R.drawable.ao, iconResId, 0, 0);
			}
		}

		return res;
	}

	/**
	 * Like getBadgeDrawable, but the choice comes from the spec's shape. SHAPE icons get the
	 * tinted am background, and IMAGE icons get the plain ao one.
	 */
	public static Drawable getShapedBadgeDrawable(Context context, StorageLocation loc, Object param) {
		Drawable res = null;
		IconSpec spec = iconSpecs.get(loc);
		if (spec != null && spec.iconRes != 0) {
			int iconResId = StorageIcons.getIconResId(loc, param);
			if (spec.shape == IconShape.SHAPE) {
				res = UiHelper.createTintedLayerDrawable(context,
						R.drawable.am,
						iconResId, spec.colorRes,
						R.color.ir);
			} else {
				res = UiHelper.createTintedLayerDrawable(context, R.drawable.ao, iconResId, 0, 0);
			}
		}

		return res;
	}

	/**
	 * Returns null for any location other than IMAGE, VIDEO and AUDIO.
	 */
	public static Drawable getMediaIcon(Context context, StorageLocation loc) {
		Drawable res = null;
		if (loc == StorageLocation.IMAGE) {
			res = ContextCompat.getDrawable(context, R.drawable.j2);
		} else if (loc == StorageLocation.VIDEO) {
			res = ContextCompat.getDrawable(context, R.drawable.j4);
		} else if (loc == StorageLocation.AUDIO) {
			res = ContextCompat.getDrawable(context, R.drawable.j3);
		}
		return res;
	}

	/**
	 * Like getIconDrawable, but a missing large icon is reported with the location code before
	 * falling back to hx. The tint is h6 when enabled and h5 when not.
	 */
	public static Drawable getLocationDrawable(final Context context, final StorageLocation loc, final boolean isEnable) {
		int resId = StorageIcons.getLargeIconResId(loc, true);
		IconSpec spec = iconSpecs.get(loc);
		
		// A 0 id skips loading altogether, so LARGE_FILES, LARGE_FOLDERS, APP_CACHES and
		// RECYCLE_BIN always report and fall back.
		Drawable res = resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
		if (res == null) {
			ReportBuilder lReportBuilder = Reporter.create();
			lReportBuilder.begin();
			lReportBuilder.setName("FAILED TO LOAD LOCATION ICON");
			lReportBuilder.setData("location:"+loc.getCode());
			lReportBuilder.send();
			res = ContextCompat.getDrawable(context, R.drawable.hx);
		}
		final Drawable drawable = DrawableCompat.wrap(res).mutate();
		if (spec.overlayShape == IconShape.SHAPE) {
			DrawableCompat.setTint(drawable, isEnable ? ContextCompat.getColor(context, R.color.h6) : ContextCompat.getColor(context, R.color.h5));
		}

		final int ICON_SIZE = AndroidUtils.dpToPx(context, 24);
		drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
		return drawable;
	}

	/**
	 * Layers labelIconResId over the default folder icon for these flags, tinting only the upper
	 * layer with ir.
	 */
	static private Drawable getFallbackDrawable(Context context, boolean hasFile, boolean isExternalRemovableStorage, int labelIconResId) {
		int iconResId = getDefaultIconResId(hasFile, isExternalRemovableStorage);
		return UiHelper.createTintedLayerDrawable(context, iconResId, labelIconResId, 0, R.color.ir);
	}

	/**
	 * A volume badge is added only for an entry located in SYSTEM or MAINSTORAGE whose path equals
	 * its base volume's path and whose location differs from the volume type. For example, a
	 * SYSTEM entry at an SD card root gets the jz badge. Every other case returns the plain
	 * default icon.
	 */
	public static Drawable getFileDrawable(Context context, FileItem file, boolean hasFile, boolean isExternalRemovableStorage) {
		if (file != null) {
			StorageLocation loc = file.getLocation();
			if (loc == StorageLocation.SYSTEM || loc == StorageLocation.MAINSTORAGE) {
				// For these two locations the FileItem must be a FileEntry, or this cast throws
				// ClassCastException.
				FileEntry entry = (FileEntry)file;
				StorageVolume2 volume = entry.getBaseLocation();
				String path = entry.getPath();
				
				if (file.getLocation() != volume.getType() && 
						path.equals(volume.getPath())) {
					switch (volume.getType()) {
						case MAINSTORAGE:
							return getFallbackDrawable(context, hasFile, isExternalRemovableStorage, R.drawable.k0);
						case SDCARD:
							return getFallbackDrawable(context, hasFile, isExternalRemovableStorage, R.drawable.jz);
						case SDCARD_VOLUME: {
							int sdVolumeIconId = R.drawable.jz;
							return getFallbackDrawable(context, hasFile, isExternalRemovableStorage, sdVolumeIconId);
						}
						case USBMOUNT:
						case USBVOLUME:
							return getFallbackDrawable(context, hasFile, isExternalRemovableStorage, R.drawable.k1);
						// Other volume types, such as SYSTEM itself, fall through to the plain
						// default icon.
						default:
							break;
					}
				}
			}
		}

		// Also reached when file is null.
		return ContextCompat.getDrawable(context, getDefaultIconResId(hasFile, isExternalRemovableStorage));
	}

}
