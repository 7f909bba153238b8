/*
 * Tracks which local storage locations are available and writable: main storage, the SD card, a
 * USB mount, a raw USB device, and extra SD or USB volumes and documents. It also keeps recycle
 * bin statistics for main storage and the SD card. Mount broadcasts, USB attach and detach
 * broadcasts, and the volume state listener all end in refreshAll, which re-reads each location.
 * Each status is recorded through setStatus, which queues the location in pendingChanges only when
 * its status differs. sendStatusChangedBroadcast then drains that queue into one local broadcast.
 * initialize must run before getInstance. Recycle bin sizes are cached per location in SizeInfo
 * and recounted only when the bin folder's last-modified time changes.
 */
package com.velvatra.ezfiles.cache2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.velvatra.ezfiles.ApplicationReporter;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.UsbStorageManager;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileStats;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.RecycleBinFileInfo;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.storage.MountVolume;
import com.velvatra.ezfiles.storage.ProgressHolder;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.storage.StorageVolumeCallbackRegistrar;
import com.velvatra.ezfiles.storage.VolumeCompatV23;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.velvatra.ezfiles.util.RootShellUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import com.norvoro.sodex.gms.common.internal.Preconditions;

public class LocalManager {
	private final static Logger logger = FileManagerLog.getLogger(LocalManager.class);
	/**
	 * Set once by initialize and never replaced, so the first context passed there is the one used
	 * for receivers and USB probing.
	 */
	private static LocalManager instance;

	private Context context;
	/**
	 * Guards init so the receivers and the volume listener are registered at most once per
	 * instance.
	 */
	private boolean started;

	private String mainPath;
	private StorageVolumes.VolumeInfo2 mainVolume;

	private StorageVolumes.VolumeInfo2 sdcardVolume;

	private String usbMountPath;
	/**
	 * Starts true, so isUsbMountReady reports writable until a refresh or mount event checks the
	 * directory and finds it not writable.
	 */
	private boolean usbMountWritable = true;
	/**
	 * Set true only by onUsbAttached after a successful detach, and cleared by any USB attach
	 * broadcast; while it is true, raw USB storage is reported as not available.
	 */
	private boolean usbAttached;
	/**
	 * Set true whenever a USB mount, volume or document location is recorded as AVAILABLE. Nothing
	 * in this class sets it back to false, and while it is true the raw USB location is reported
	 * as not available.
	 */
	private boolean usbVolumeMounted;

	/**
	 * Maps each volume uuid to the id built by getVolumeId, so that uuid keeps one StorageVolume2
	 * key across refreshes.
	 */
	private HashMap<String, Integer> uuidIds = new HashMap<>();
	/**
	 * Accumulates every volume seen so far. updateVolumes never removes entries; it only marks
	 * missing ones NOT_AVAILABLE, so the same VolumeInfo2 objects survive across refreshes.
	 */
	private List<StorageVolumes.VolumeInfo2> volumes = new ArrayList<>();
	/**
	 * Holds only non-standard locations (extra SD volumes and documents, USB volumes and
	 * documents). Its keys feed getLocationKeys, getUsbVolumes, getSdcardVolumes and
	 * getUsbLocations.
	 */
	private HashMap<StorageVolume2, StorageVolumes.VolumeInfo2> locationVolumes = new HashMap<>();

	/**
	 * Roots of USBVOLUME volumes, so the mount receiver can tell them apart from a plain USB mount
	 * path and leave their status to updateVolumes.
	 */
	private HashSet<String> usbVolumePaths = new HashSet<>();

	/**
	 * One-shot flag consumed by refreshUsbRaw and refreshUsb. The receivers, the listener and
	 * onUsbAttached set it so the next refresh probes the raw USB device again instead of
	 * returning early.
	 */
	private boolean needsRefresh = true;

	private String sdcardPath;

	/**
	 * Locations whose status changed since the last broadcast. It is guarded by its own monitor
	 * because setStatus and sendStatusChangedBroadcast may run from receivers as well as from
	 * callers.
	 */
	private final ArrayList<StorageVolume2> pendingChanges = new ArrayList<>();

	/**
	 * A missing entry means the location has never been refreshed; getStatus returns null for it,
	 * and isLocationAvailable and isUsbMountReady use that null to trigger a refresh.
	 */
	private final HashMap<StorageVolume2, MediaState> locationStatus = new HashMap<>();

	private Boolean cachedFlag;

	/**
	 * -1 means no baseline yet, for getRecycleSizeDelta.
	 */
	private long lastRecycleSize = -1L;

	private HashMap<StorageVolume2, SizeInfo> locationStats = new HashMap<>();

	/**
	 * Ordered list searched by getLocationForPath. It is filled with four defaults on first use,
	 * and volume locations are appended after them, so the defaults are matched first.
	 */
	private final ArrayList<StorageVolume2> recycleLocations = new ArrayList<>();

	/**
	 * Serializes updateLocationSize and cleanupOldRecycleFiles, so the bin is never sized while
	 * entries are being deleted.
	 */
	private final Object lock = new Object();

	public LocalManager(Context context) {
		this.context = context;
		started = false;
	}

	/**
	 * Registers only when SdkVersions.isSdkAtLeast23Gate8 holds.
	 * VolumeCompatV23.registerStorageListener is tried first. Only if it returns false on SDK 30
	 * or later does the same listener go through StorageVolumeCallbackRegistrar instead.
	 */
	private void registerVolumeStateListener() {
		if (!SdkVersions.isSdkAtLeast23Gate8()) {
			return;
		}

		SdkVersions.ignoreSdkLevel(30);

		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

		ProgressHolder listener = new ProgressHolder() {
			@Override
			public void report(MountVolume mount, int from, int to, boolean usb) {
				logger.fine("on volume state changed : " + from + "," + to + "," + usb);
				// Reports that keep the same state are ignored.
				if (to == from) {
					return;
				}

				// Only target states 1, 2 and 3 cause a refresh; any other target is logged and
				// dropped.
				if (to == 1 || to == 2 || to == 3) {
					// For a USB volume, the USB check is reset and needsRefresh is set, so the
					// refreshAll below probes raw USB again instead of returning early.
					if (usb) {
						StorageVolumes.resetUsbCheck();
						needsRefresh = true;
					}

					refreshAll();
				}
			}
		};

		if (!VolumeCompatV23.registerStorageListener(sm, listener) && Build.VERSION.SDK_INT >= 30) {
			// fall back to the volume callback
			SdkVersions.ignoreSdkLevel(30);
			StorageVolumeCallbackRegistrar.registerVolumeCallback(context, sm, listener);
		}
	}

	/**
	 * Without a prior initialize call, this sends a critical report with a stack trace and still
	 * returns null, so callers must not assume a non-null result.
	 */
	public static LocalManager getInstance() {
		// LocalManager must be initialized before use
		if (instance == null) {
			ApplicationReporter.init(null);
			ReportBuilder builder = Reporter.create();
			builder.critical("LocalManager not initialized");
			builder.withStackTrace();
			builder.send();
		}

		return instance;
	}

	/**
	 * Merges a fresh volume list into volumes, reclassifies extra SD cards, and assigns each
	 * volume a location key, status and path. newVolumes is the caller's list and is changed here:
	 * matched entries are removed from it. getSdcardVolume may itself run refreshSdcard before the
	 * merge.
	 */
	private void updateVolumes(List<StorageVolumes.VolumeInfo2> newVolumes) {
		StorageVolumes.VolumeInfo2 sdcard = getSdcardVolume();
		if (sdcard.availability == MediaState.AVAILABLE) {
			// The multi-SD pass runs only when the primary SD card is AVAILABLE and the new list
			// holds more than one SDCARD volume.
			int sdcardCount = 0;
			for (StorageVolumes.VolumeInfo2 vol : newVolumes) {
				if (vol.volumeType == StorageLocation.SDCARD) {
					sdcardCount++;
				}
			}
			if (sdcardCount > 1) {
				// getCanonicalPath can throw IOException. The catch then ends the whole
				// reclassification loop, and the remaining volumes keep the type they were
				// reported with.
				try {
					for (StorageVolumes.VolumeInfo2 vol : newVolumes) {
						if (vol.volumeType == StorageLocation.SDCARD && !TextUtils.isEmpty(sdcard.uuid)
								&& !TextUtils.isEmpty(vol.uuid) && !sdcard.uuid.equals(vol.uuid)) {
							logger.fine("multi sd card check!!" + sdcard.uuid + " != " + vol.uuid);
							String mainPath = getMainPath();
							if (vol.root != null && mainPath != null) {
								// An SD volume whose uuid differs from the primary card's is a
								// separate card only if its root lies outside the main path and
								// the primary card's root, and its canonical path differs. Then it
								// is re-typed SDCARD_VOLUME, which gives it its own key in
								// getLocation.
								if (!vol.root.getAbsolutePath().startsWith(mainPath) && sdcard.root != null
										&& !vol.root.getAbsolutePath().startsWith(sdcard.root.getAbsolutePath())
										&& !vol.root.getCanonicalPath().equals(sdcard.root.getCanonicalPath())) {
									logger.fine("multi sd card detected!!");
									ReportBuilder builder = Reporter.create();
									builder.setOnce();
									builder.critical("MULTI SDCARD");
									builder.setData("1:" + sdcard.uuid + "," + sdcard.root.getAbsolutePath() + "," + "2:" + vol.uuid + "," + vol.root.getAbsolutePath());
									builder.send();

									// mark as a volume
									vol.volumeType = StorageLocation.SDCARD_VOLUME;
								}
							} else {
								// it should be a document type
								if (SdkVersions.isNougatOrLaterChromeOs()) {
									// If the volume has no root, or the main path is unknown, it
									// becomes SDCARD_DOCUMENT, but only when
									// isNougatOrLaterChromeOs holds.
									vol.volumeType = StorageLocation.SDCARD_DOCUMENT;
								}
							}
						}
					}
				} catch (IOException e) {
				}
			}
		}

		// Update old items
		for (StorageVolumes.VolumeInfo2 oldVolume : volumes) {
			// Matching needs the same type and either both uuids null or equal uuids.
			StorageVolumes.VolumeInfo2 newVolume = findMatchingVolume(newVolumes, oldVolume);
			if (newVolume == null) {
				// A volume that has disappeared stays in the list, marked not available, so its
				// key survives and the loop below records the status change.
				oldVolume.availability = MediaState.NOT_AVAILABLE;
				oldVolume.state = Environment.MEDIA_UNKNOWN;
			} else {
				// keep the existing item and copy the new values into it
				oldVolume.copyFrom(newVolume);
				// copyFrom keeps the existing object, so the references held in locationVolumes
				// see the new values. Removing the match from newVolumes stops addAll from
				// appending it a second time.
				newVolumes.remove(newVolume);
			}
		}

		// Add new items
		volumes.addAll(newVolumes);

		// assign locations
		for (StorageVolumes.VolumeInfo2 vol : volumes) {
			// Every volume must have a type; a null type is treated as unreachable.
			if (vol.volumeType != null) {
				StorageVolume2 loc = getLocation(vol);
				// Main storage and SD card statuses come from refreshMainStorage and
				// refreshSdcard, so they are skipped here.
				if (loc != StorageVolume2.mainStorage && loc != StorageVolume2.sdCard) {
					setStatus(loc, vol.availability);
					if (vol.volumeType == StorageLocation.SDCARD_VOLUME || vol.volumeType == StorageLocation.SDCARD_DOCUMENT) {
						// SD volumes and documents without a uuid are never put in
						// locationVolumes.
						if (vol.uuid != null) {
							if (sdcard.availability == MediaState.AVAILABLE) {
								// An entry with the same uuid as the primary card is a second view
								// of that card, so it is removed rather than registered.
								if (sdcard.uuid != null && vol.uuid != null && !sdcard.uuid.equals(vol.uuid)) {
									logger.fine("multi sd card added : " + loc + "," + vol.uuid);

									if (vol.volumeType == StorageLocation.SDCARD_VOLUME) {
										// Only SDCARD_VOLUME gets a path and a recycle list entry.
										// SDCARD_DOCUMENT is only registered.
										loc.setPath(vol.root.getAbsolutePath());
										addToRecycleList(loc);
									}
									locationVolumes.put(loc, vol);
								} else {
									// ignore it
									logger.fine("sd card document or volume is ignored");
									locationVolumes.remove(loc);
								}
							} else {
								// While the primary card is not available, only the document form
								// is registered, and only when isNougatOrLaterChromeOs holds.
								if (SdkVersions.isNougatOrLaterChromeOs() && vol.volumeType == StorageLocation.SDCARD_DOCUMENT) {
									locationVolumes.put(loc, vol);
								}
							}
						}
					} else if (vol.volumeType == StorageLocation.USBVOLUME) {
						// A USB volume's root becomes its location path and joins the recycle list
						// and usbVolumePaths. This assumes root is non-null for this type.
						String path = vol.root.getAbsolutePath();
						loc.setPath(path);

						addToRecycleList(loc);

						usbVolumePaths.add(path);
						locationVolumes.put(loc, vol);
					} else if (vol.volumeType == StorageLocation.USBDOCUMENT) {
						locationVolumes.put(loc, vol);
					} else if (isDocumentType(vol.volumeType) && SdkVersions.isSdkAtLeast24Gate3()) {
						if (vol.uuid != null) {
							locationVolumes.put(loc, vol);
						}
					}
				}
			} else {
				AssertUtils.failUnreachable();
			}
		}
	}

	/**
	 * Maps a volume to the numeric id used in its StorageVolume2 key. Standard locations and
	 * volumes without a uuid always get 0. Any other uuid gets the absolute value of its hash,
	 * stepped up past ids already taken. For example, if the hash gives 1234 and another uuid
	 * already holds 1234, this one gets 1235. Ids are remembered in uuidIds and never dropped, so
	 * a uuid keeps the same id for the life of this instance.
	 */
	private int getVolumeId(StorageVolumes.VolumeInfo2 vol) {
		if (vol.uuid == null) {
			if (vol.volumeType != StorageLocation.MAINSTORAGE) {
				// A missing uuid is expected only for main storage. Any other type is reported but
				// still gets 0, so it shares the id-0 key of its type.
				AssertUtils.reportUnreachable("no uuid : " + vol.volumeType);
			}

			return 0;
		}

		if (vol.volumeType != null && StorageVolume2.isStandard(vol.volumeType)) {
			// standard location can only have 0 id
			return 0;
		} else {
			final String uuid = vol.uuid;
			Integer id = uuidIds.get(uuid);
			if (id == null) {
				int newId = Math.abs(uuid.hashCode());
				// containsValue is a linear scan over all known ids. The loop ends at the first
				// free id.
				while (uuidIds.containsValue(newId)) {
					newId++;
				}

				id = newId;
				uuidIds.put(uuid, id);
			}

			return id;
		}
	}

	/**
	 * Builds the key from type and id, so a volume keeps one StorageVolume2 as long as its type
	 * and uuid do not change.
	 */
	private StorageVolume2 getLocation(StorageVolumes.VolumeInfo2 vol) {
		int id = getVolumeId(vol);

		return StorageVolume2.getOrCreate(vol.volumeType, id);
	}

	/**
	 * Returns the first volume of the same type with the same uuid, or with no uuid on both sides.
	 * For example, an old SDCARD_VOLUME with uuid X does not match a new SDCARD entry with uuid X.
	 * The old one is marked not available and the new one is appended.
	 */
	private StorageVolumes.VolumeInfo2 findMatchingVolume(List<StorageVolumes.VolumeInfo2> volumes, StorageVolumes.VolumeInfo2 oldVol) {
		String oldUuid = oldVol.uuid;
		for (StorageVolumes.VolumeInfo2 newVol : volumes) {
			if (oldUuid == null && newVol.uuid == null && oldVol.volumeType == newVol.volumeType) {
				return newVol;
			}

			if (oldUuid != null && oldUuid.equals(newVol.uuid) && oldVol.volumeType == newVol.volumeType) {
				return newVol;
			}
		}

		return null;
	}

	/**
	 * Used by refreshUsb to prefer a USB volume or document over the raw device.
	 */
	private boolean hasAvailableRemovable() {
		for (StorageVolumes.VolumeInfo2 info : volumes) {
			if (StorageLocation.isUsbMedia(info.volumeType) && info.availability == MediaState.AVAILABLE) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The receivers and the listener are registered before the first refreshAll, so an event that
	 * arrives during that first refresh still leads to another refresh.
	 */
	private void init() {
		if (!started) {
			started = true;
			registerMountReceiver();
			registerUsbReceiver();
			registerVolumeStateListener();

			refreshAll();
		}
	}

	/**
	 * Only the first call creates the instance; later calls are ignored whatever context they
	 * pass.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			instance = new LocalManager(context);
			instance.init();
		}
	}

	/**
	 * The defaults go in a fixed order: main storage, SD card, USB mount id 0, USB volume id 0.
	 * Because getLocationForPath returns the first match, they win over the volumes appended
	 * later. Callers hold the recycleLocations monitor.
	 */
	private void ensureDefaultLocations() {
		if (recycleLocations.size() == 0) {
			recycleLocations.add(StorageVolume2.mainStorage);
			recycleLocations.add(StorageVolume2.sdCard);

			recycleLocations.add(StorageVolume2.getOrCreate(StorageLocation.USBMOUNT, 0));
			recycleLocations.add(StorageVolume2.getOrCreate(StorageLocation.USBVOLUME, 0));
		}
	}

	/**
	 * SDCARD_DOCUMENT and USBDOCUMENT are not included; updateVolumes and refreshLocation handle
	 * them in their own branches.
	 */
	private boolean isDocumentType(StorageLocation type) {
		return type == StorageLocation.ODD_DOCUMENT || type == StorageLocation.CHROME_DOCUMENT || type == StorageLocation.UNKNOWN_DOCUMENT;
	}

	/**
	 * Readiness here means the SD card is writable, not just available; the card is refreshed
	 * first if it was never read.
	 */
	private boolean isSdcardReady() {
		if (sdcardVolume == null) {
			refreshSdcard();
		}

		return sdcardVolume.writable;
	}

	/**
	 * A null status means the mount was never refreshed. Otherwise this returns the last
	 * writability check, which starts as true.
	 */
	private boolean isUsbMountReady() {
		// ensure usb mount is refreshed
		if (getStatus(StorageVolume2.getOrCreate(StorageLocation.USBMOUNT, 0)) == null) {
			refreshUsbMount();
		}
		return usbMountWritable;
	}

	/**
	 * Adds each location at most once, and after the defaults, so a volume never takes precedence
	 * over them.
	 */
	private void addToRecycleList(StorageVolume2 loc) {
		synchronized (recycleLocations) {
			ensureDefaultLocations();

			if (!recycleLocations.contains(loc)) {
				recycleLocations.add(loc);
			}
		}
	}

	/**
	 * If the location is unknown, the volumes are refreshed first. A location still missing after
	 * that gives false.
	 */
	private boolean isUsbVolumeReady(StorageVolume2 loc) {
		if (!locationVolumes.containsKey(loc)) {
			refreshVolumes();
		}
		return isVolumeReady(loc);
	}

	/**
	 * Drains the queue under its monitor and sends the keys under CHANGED_STORAGES. Nothing is
	 * sent when the queue is empty. A location whose status changed twice before the flush appears
	 * twice.
	 */
	private void sendStatusChangedBroadcast() {
		synchronized (pendingChanges) {
			if (pendingChanges.size() > 0) {
				ArrayList<String> changes = new ArrayList<>();
				for (StorageVolume2 location : pendingChanges) {
					changes.add(location.getKey());
				}

				pendingChanges.clear();

				Intent intent = new Intent("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
				intent.putStringArrayListExtra("CHANGED_STORAGES", changes);

				LocalBroadcastHelper.getInstance().send(intent);

				logger.fine("Local Storage Status Changed : Send Broadcast " + changes.size() + " locations");
			}
		}
	}

	private boolean isVolumeReady(StorageVolume2 loc) {
		StorageVolumes.VolumeInfo2 info = locationVolumes.get(loc);
		if (info != null) {
			return info.writable;
		}
		return false;
	}

	/**
	 * USBSTORAGE refreshes raw USB and then, by falling through, main storage. The SD volume and
	 * document types refresh only when isSdkAtLeast24Gate8 holds.
	 */
	private void refreshLocation(StorageVolume2 loc) {
		switch (loc.getType()) {
		case USBMOUNT:
			refreshUsbMount();
			break;
		case USBSTORAGE:
			refreshUsb();
			// falls through
		case MAINSTORAGE:
			refreshMainStorage();
			break;
		case SDCARD:
			refreshSdcard();
			break;
		case USBVOLUME:
			refreshVolumes();
			break;
		case USBDOCUMENT:
			refreshVolumes();
			break;
		case SDCARD_VOLUME:
		case SDCARD_DOCUMENT:
		case ODD_DOCUMENT:
		case CHROME_DOCUMENT:
		case UNKNOWN_DOCUMENT:
			refreshSdcardVolumes();
			break;
		default:
			AssertUtils.failUnreachable();
			break;
		}
	}

	/**
	 * Does nothing unless hasSizeChanged reports a change; that call has already stored the new
	 * last-modified time. usedBytes and fileCount cover only the entries directly under the bin's
	 * root. If the root does not exist or a FileException occurs, the stats keep their old values,
	 * and computed keeps its old value too.
	 */
	private void updateLocationSize(StorageVolume2 loc) {
		synchronized (lock) {
			if (!hasSizeChanged(loc)) {
				return;
			}

			SizeInfo size = getStats(loc);
			String path = loc.getPath();
			long usedBytes = 0;
			if (path == null) {
				size.usedBytes = 0;
				size.fileCount = 0;
				size.computed = true;
				return;
			}

			FileSession session = FileSessionFactory.getSession(StorageAnalysis.toRecycleBinKey(loc));

			try {
				FileItem item = session.getItem(session.getRootPath());

				if (item.exists()) {
					List<FileItem> files = session.listFiles(item);
					long fileCount = 0;
					if (files != null) {
						for (FileItem file : files) {
							usedBytes += file.getSize();
							fileCount++;
						}
					}

					size.usedBytes = usedBytes;
					size.fileCount = fileCount;
					size.computed = true;
				}
			} catch (FileException e) {
			}
		}
	}

	/**
	 * Main storage's path is updated on every refresh, even when the volume is not available.
	 */
	private void refreshMainStorage() {
		mainVolume = StorageVolumes.getMainStorage();
		mainPath = StorageVolumes.getMainStoragePath();
		StorageVolume2.mainStorage.setPath(mainPath);

		setStatus(StorageVolume2.mainStorage, mainVolume.availability);
	}

	/**
	 * Stores the new status and compares it with the old one. For example, a first AVAILABLE on a
	 * location goes from null to AVAILABLE and is queued, while a repeated NOT_AVAILABLE is not
	 * queued again. Nothing is broadcast until sendStatusChangedBroadcast runs.
	 */
	private void setStatus(StorageVolume2 loc, MediaState state) {
		final MediaState old = locationStatus.put(loc, state);
		if (state == MediaState.AVAILABLE) {
			// usb volume is available
			switch (loc.getType()) {
			case USBMOUNT:
			case USBVOLUME:
			case USBDOCUMENT:
				usbVolumeMounted = true;
				break;
			default:
				break;
			}
		}

		if (old != state) {
			logger.fine("Local Storage Status Changed : " + loc + ":" + old + " -> " + state);

			synchronized (pendingChanges) {
				pendingChanges.add(loc);
			}
		}
	}

	/**
	 * The path is updated only when the card has a root, so an earlier path stays when the card
	 * disappears; the status is updated either way.
	 */
	private void refreshSdcard() {
		sdcardVolume = StorageVolumes.getSecondaryStorage();
		if (sdcardVolume.root != null) {
			sdcardPath = sdcardVolume.root.getAbsolutePath();
			StorageVolume2.sdCard.setPath(sdcardPath);
		}

		setStatus(StorageVolume2.sdCard, sdcardVolume.availability);
	}

	/**
	 * Allows exactly eleven location types; any other type hits failUnreachable before getStatus
	 * reads the map.
	 */
	private void checkType(StorageLocation type) {
		switch (type) {
		case USBMOUNT:
		case USBSTORAGE:
		case MAINSTORAGE:
		case SDCARD:
		case USBVOLUME:
		case USBDOCUMENT:
		case SDCARD_VOLUME:
		case SDCARD_DOCUMENT:
		case ODD_DOCUMENT:
		case CHROME_DOCUMENT:
		case UNKNOWN_DOCUMENT:
			break;
		default:
			AssertUtils.failUnreachable();
			break;
		}
	}

	/**
	 * A detected removable root takes precedence: it marks the USB mount available and raw USB
	 * storage, USB volume and USB document not available. It then broadcasts right away instead of
	 * waiting for the caller.
	 */
	private void refreshUsbMount() {
		if (StorageVolumes.isRemovableDetected()) {
			File mount = StorageVolumes.getRemovableRoot();
			if (mount != null) {
				usbMountPath = mount.getAbsolutePath();
				StorageVolume2.getOrCreate(StorageLocation.USBMOUNT, 0).setPath(usbMountPath);
				if (FileUtils.canWriteDir(usbMountPath)) {
					usbMountWritable = true;
				} else {
					usbMountWritable = false;
				}

				StorageVolume2 usbVolume = StorageVolume2.getOrCreate(StorageLocation.USBVOLUME, 0);
				StorageVolume2 usbDocument = StorageVolume2.getOrCreate(StorageLocation.USBDOCUMENT, 0);

				// usb mount is ready; usb storage and volume locations are unavailable
				setStatus(StorageVolume2.usbMount, MediaState.AVAILABLE);
				setStatus(StorageVolume2.usbStorage, MediaState.NOT_AVAILABLE);
				setStatus(usbVolume, MediaState.NOT_AVAILABLE);
				setStatus(usbDocument, MediaState.NOT_AVAILABLE);

				sendStatusChangedBroadcast();
				return;
			}

			// A removable device was reported but no root was found, so the mount counts as not
			// available.
			setStatus(StorageVolume2.usbMount, MediaState.NOT_AVAILABLE);
		} else {
			// not available
			setStatus(StorageVolume2.usbMount, MediaState.NOT_AVAILABLE);
		}
	}

	/**
	 * Runs once for each time needsRefresh is set. While a USB mount or volume has been seen, or
	 * usbAttached is set, raw USB is reported as not available without probing. Otherwise it is
	 * available only if UsbStorageManager finds a device.
	 */
	private void refreshUsbRaw() {
		// only changes the raw usb storage status
		if (!needsRefresh) {
			return;
		}

		needsRefresh = false;
		if (usbVolumeMounted || usbAttached) {
			setStatus(StorageVolume2.usbStorage, MediaState.NOT_AVAILABLE);
			return;
		}

		if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
			logger.fine("USB RAW DETECTED");
			setStatus(StorageVolume2.usbStorage, MediaState.AVAILABLE);
		} else {
			setStatus(StorageVolume2.usbStorage, MediaState.NOT_AVAILABLE);
		}
	}

	/**
	 * Below the isSdkAtLeast24Gate8 gate, the result depends on what is found. With an AVAILABLE
	 * USB volume the state is USB_VOLUMEDOCUMENT and raw storage is not available. With no volume
	 * but a found device the state is USB_RAW and raw storage is available, unless usbAttached or
	 * usbVolumeMounted is set.
	 */
	private void refreshUsb() {
		if (SdkVersions.isSdkAtLeast24Gate8()) {
			AssertUtils.debugLog("not reachable anymore");
			refreshAllVolumes();
			refreshUsbRaw();
		} else {
			if (!needsRefresh) {
				return;
			}

			needsRefresh = false;

			// When the USB mount is already available, refreshUsbMount has set raw storage, so
			// this returns; needsRefresh stays cleared.
			if (getStatus(StorageVolume2.getOrCreate(StorageLocation.USBMOUNT, 0)) == MediaState.AVAILABLE) {
				// usb mount found
				return;
			}

			UsbState state = null;
			if (SdkVersions.isSdkAtLeast23Gate8()) {
				refreshVolumes();
				if (hasAvailableRemovable()) {
					state = UsbState.USB_VOLUMEDOCUMENT;
				} else {
					if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
						state = UsbState.USB_RAW;
					} else {
						logger.fine("NO USB DETECTED");
					}
				}
			} else {
				if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
					state = UsbState.USB_RAW;
				}
			}

			if (state == UsbState.USB_RAW && !usbAttached && !usbVolumeMounted) {
				logger.fine("USB RAW DETECTED");
				setStatus(StorageVolume2.usbStorage, MediaState.AVAILABLE);
			} else {
				setStatus(StorageVolume2.usbStorage, MediaState.NOT_AVAILABLE);
			}
		}
	}

	/**
	 * From isSdkAtLeast24Gate8 on, every volume is read. Between the two gates, only USB volumes
	 * are read.
	 */
	private void refreshVolumes() {
		if (!SdkVersions.isSdkAtLeast23Gate8()) {
			// volumes are not available before this version
			AssertUtils.failUnreachable();
			return;
		}

		if (SdkVersions.isSdkAtLeast24Gate8()) {
			refreshAllVolumes();
		} else {
			updateVolumes(StorageVolumes.getUsbVolumes());
		}
	}

	private void refreshAllVolumes() {
		updateVolumes(StorageVolumes.getVolumes());
	}

	/**
	 * Does nothing below isSdkAtLeast24Gate8, so the SD volume statuses stay as they were.
	 */
	private void refreshSdcardVolumes() {
		if (SdkVersions.isSdkAtLeast24Gate8()) {
			refreshAllVolumes();
		}
	}

	/**
	 * On each mount or unmount broadcast, this first runs a full refresh, which flushes its own
	 * changes. It then refines the statuses from the intent's path, and the final flush carries
	 * only those refinements.
	 */
	private void registerMountReceiver() {
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StorageVolumes.clearUnknownStates();
				needsRefresh = true;

				refreshAll();

				LocalBroadcastHelper.getInstance().sendAction("local.intent.action.MOUNT_CHANGED");

				final String action = intent.getAction();

				final Uri uri = intent.getData();
				if (uri == null) {
					return;
				}

				String path = uri.getPath();
				if (path == null) {
					return;
				}

				if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
					// A USB volume's status comes from updateVolumes, so its path is only logged
					// here.
					if (usbVolumePaths.contains(path)) {
						logger.fine("Usb Volume Mounted");
					} else if (StorageVolumes.isUsbPath(path)) {
						// usb path
						boolean initial = (usbMountPath == null);

						usbMountPath = path;
						StorageVolume2.getOrCreate(StorageLocation.USBMOUNT, 0).setPath(usbMountPath);
						if (FileUtils.canWriteDir(usbMountPath)) {
							usbMountWritable = true;
						} else {
							usbMountWritable = false;
						}

						// Stores the mounted path as the removable root used by
						// StorageVolumes.getRemovableRoot in refreshUsbMount.
						StorageVolumes.setRemovableRoot(path);

						setStatus(StorageVolume2.usbMount, MediaState.AVAILABLE);
						setStatus(StorageVolume2.usbStorage, MediaState.NOT_AVAILABLE);

						final String parentPath = PathUtils.getParentPath(path);
						if (!"/storage".equals(parentPath) && !"/mnt".equals(parentPath) && initial) {
							ReportBuilder builder = Reporter.create();
							builder.setOnce();
							builder.debug("UNKNOWN USB MOUNT!!");
							builder.setData(path);
							builder.send();
						}
					} else if (path.equals(StorageVolumes.getSecondaryStoragePath())) {
						sdcardPath = path;

						StorageVolume2.sdCard.setPath(path);

						setStatus(StorageVolume2.sdCard, MediaState.AVAILABLE);
					} else if (path.equals(StorageVolumes.getMainStoragePath())) {
						setStatus(StorageVolume2.mainStorage, MediaState.AVAILABLE);
					}
				} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
					// The checks run in order: SD card, main storage, USB volume, USB mount; the
					// first matching path wins.
					if (path.equals(sdcardPath)) {
						setStatus(StorageVolume2.sdCard, MediaState.NOT_AVAILABLE);
					} else if (path.equals(mainPath)) {
						setStatus(StorageVolume2.mainStorage, MediaState.NOT_AVAILABLE);
					} else if (usbVolumePaths.contains(path)) {
						logger.fine("Usb Volume Unmounted");
					} else if (path.equals(usbMountPath)) {
						setStatus(StorageVolume2.usbMount, MediaState.NOT_AVAILABLE);
					}
				}

				sendStatusChangedBroadcast();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// These media intents carry a file URI, and an IntentFilter that names no data scheme
		// matches only intents without data.
		filter.addDataScheme("file");

		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Returns the live list, not a copy, so any caller that iterates it must hold the
	 * recycleLocations monitor, as getLocationForPath does.
	 */
	private List<StorageVolume2> getRecycleList() {
		synchronized (recycleLocations) {
			ensureDefaultLocations();
			return recycleLocations;
		}
	}

	/**
	 * Any broadcast with a device resets the cached USB space, and an attach clears usbAttached.
	 * Below the isSdkAtLeast23Gate8 gate with no removable detected, the refresh runs at once.
	 * Otherwise it is delayed: 6000 ms by default, 4000 ms for an attach below that gate on a
	 * non-Samsung device, and 1500 ms for a detach.
	 */
	private void registerUsbReceiver() {
		BroadcastReceiver usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				final String action = intent.getAction();

				final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					UsbStorageManager.getInstance().resetCachedSpace();
				}

				final boolean attaching = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action);
				if (attaching) {
					usbAttached = false;
				}

				if (!SdkVersions.isSdkAtLeast23Gate8() && !StorageVolumes.isRemovableDetected()) {
					needsRefresh = true;
					refreshAll();
				} else {
					// wait before refreshing since the usb device may still be probed
					int waitingTime = 6000;

					if (attaching) {
						if (!SdkVersions.isSdkAtLeast23Gate8() && !isSamsungDevice()) {
							waitingTime = 4000;
						}
					} else {
						waitingTime = 1500;
					}

					// The delayed runnable runs on the main looper. It signals the end of
					// detection, then clears unknown states and forces raw USB to be probed again
					// before refreshing.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							LocalBroadcastHelper.getInstance().sendAction("local.intent.action.USB_DETECTING_ENDED");
							StorageVolumes.clearUnknownStates();
							needsRefresh = true;
							refreshAll();
						}
					}, waitingTime);

					LocalBroadcastHelper.getInstance().sendAction("local.intent.action.USB_DETECTING_STARTED");
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(usbReceiver, filter);
	}

	/**
	 * Returns null for a location that has never been recorded.
	 */
	public MediaState getStatus(StorageVolume2 loc) {
		checkType(loc.getType());

		return locationStatus.get(loc);
	}

	/**
	 * Creates a zeroed SizeInfo on first use. The returned object is shared and changed in place
	 * by the sizing methods.
	 */
	SizeInfo getStats(StorageVolume2 loc) {
		if (!locationStats.containsKey(loc)) {
			locationStats.put(loc, new SizeInfo());
		}

		return locationStats.get(loc);
	}

	/**
	 * The path must be normalized. The first recycle location that holds the path wins,
	 * so the list order decides which location a path nested under two locations belongs to. With
	 * no match, the path falls back to system.
	 */
	public StorageVolume2 getLocationForPath(String path) {
		Preconditions.checkArgument(PathUtils.isNormalized(path));
		synchronized (recycleLocations) {
			for (StorageVolume2 loc : getRecycleList()) {
				// The trailing separator stops partial name matches. A location at /storage/abc
				// matches /storage/abc and /storage/abc/x, but not /storage/abcd.
				if (loc.getPath() != null && (path.equals(loc.getPath()) || path.startsWith(PathUtils.addTrailingSeparator(loc.getPath())))) {
					return loc;
				}
			}
		}

		return StorageVolume2.system;
	}

	public String getMainPath() {
		if (mainPath == null) {
			refreshMainStorage();
		}

		return mainPath;
	}

	/**
	 * Returns -1 when the stats cannot be read.
	 */
	public float getMainUsedPercent() {
		return getUsedPercent(StorageVolume2.mainStorage);
	}

	// number of files in the recycle bin
	public long getRecycleSize(StorageVolume2 loc) {
		if (loc == null) {
			if (!LocalManager.getInstance().isSdcardRecycleAvailable()) {
				return getStats(StorageVolume2.mainStorage).fileCount;
			} else {
				return getStats(StorageVolume2.mainStorage).fileCount
						+ getStats(StorageVolume2.sdCard).fileCount;
			}
		} else if (loc == StorageVolume2.mainStorage) {
			return getStats(StorageVolume2.mainStorage).fileCount;
		} else if (loc == StorageVolume2.sdCard) {
			return getStats(StorageVolume2.sdCard).fileCount;
		} else {
			ReportBuilder builder = Reporter.create();
			builder.critical("INVALID RECYCLE BIN LOCATION 3");
			builder.setData(loc.toString());
			builder.send();

			return 0;
		}
	}

	/**
	 * The first call, or a call with an unknown size, stores the size and returns 0. For example,
	 * a stored 1000 and a current 1500 return 500 and store 1500. A -1 result is also stored, so
	 * the next call returns 0 again.
	 */
	public long getRecycleSizeDelta() {
		long size = getRecycleBytes(null);

		if (lastRecycleSize == -1L || size == -1L) {
			// first call or size is unknown
			lastRecycleSize = size;
			return 0;
		}

		long delta = size - lastRecycleSize;
		lastRecycleSize = size;

		return delta;
	}

	// returns bytes of files in recycle bin, -1 if unknown
	public long getRecycleBytes(StorageVolume2 loc) {
		if (loc == null) {
			if (getStats(StorageVolume2.mainStorage).computed == false) {
				return -1L;
			}

			if (!LocalManager.getInstance().isSdcardRecycleAvailable()) {
				return getStats(StorageVolume2.mainStorage).usedBytes;
			} else {
				if (getStats(StorageVolume2.sdCard).computed == false) {
					return -1L;
				}

				return getStats(StorageVolume2.mainStorage).usedBytes
						+ getStats(StorageVolume2.sdCard).usedBytes;
			}
		} else if (loc == StorageVolume2.mainStorage) {
			if (getStats(StorageVolume2.mainStorage).computed == false) {
				return -1L;
			}

			return getStats(StorageVolume2.mainStorage).usedBytes;
		} else if (loc == StorageVolume2.sdCard) {
			if (getStats(StorageVolume2.sdCard).computed == false) {
				return -1L;
			}

			return getStats(StorageVolume2.sdCard).usedBytes;
		} else {
			ReportBuilder builder = Reporter.create();
			builder.critical("INVALID RECYCLE BIN LOCATION 2");
			builder.setData(loc.toString());
			builder.send();

			return -1L;
		}
	}

	public StorageVolumes.VolumeInfo2 getSdcardVolume() {
		if (sdcardVolume == null) {
			refreshSdcard();
		}

		return sdcardVolume;
	}

	/**
	 * Can return null if the card has never reported a root.
	 */
	public String getSdcardPath() {
		if (sdcardVolume == null) {
			refreshSdcard();
		}

		return sdcardPath;
	}

	public float getSdcardUsedPercent() {
		return getUsedPercent(StorageVolume2.sdCard);
	}

	/**
	 * Connects the session if needed, then computes used*100/total. For example, 30 GB used of 120
	 * GB gives 25.0. A zero total or a FileException gives -1.
	 */
	public float getUsedPercent(StorageVolume2 loc) {
		FileSession session;
		try {
			session = FileSessionFactory.getSession(loc);
			if (!session.isConnected()) {
				session.prepare(null);
			}

			FileStats st = session.getStats();
			if (st.totalSize != 0) {
				return (float) (st.usedSize * 100.0 / st.totalSize);
			}
		} catch (FileException e) {
		}

		return -1.0f;
	}

	/**
	 * The SD card label is read without a lazy refresh, so it is null until the card has been
	 * refreshed. Other locations take their label from locationVolumes.
	 */
	public String getLocationAlias(StorageVolume2 loc) {
		if (loc.getType() == StorageLocation.SDCARD) {
			if (sdcardVolume != null) {
				return sdcardVolume.volumeLabel;
			}
		} else {
			StorageVolumes.VolumeInfo2 volume = locationVolumes.get(loc);
			if (volume != null) {
				return volume.volumeLabel;
			}
		}

		return null;
	}

	/**
	 * Returns a copy of the keys, or null rather than an empty list when there are none.
	 */
	public List<StorageVolume2> getLocationKeys() {
		if (locationVolumes.size() > 0) {
			return new ArrayList<StorageVolume2>(locationVolumes.keySet());
		}

		return null;
	}

	public String getLocationUuid(StorageVolume2 loc) {
		if (loc.getType() == StorageLocation.SDCARD) {
			if (sdcardVolume != null) {
				return sdcardVolume.uuid;
			}
		} else {
			StorageVolumes.VolumeInfo2 volume = locationVolumes.get(loc);
			if (volume != null) {
				return volume.uuid;
			}
		}

		return null;
	}

	/**
	 * Only NO_DEVICE counts as absent; a card that is NOT_AVAILABLE still counts as present.
	 */
	public boolean isSdcardPresent() {
		MediaState status = getStatus(StorageVolume2.sdCard);
		if (status == null) {
			refreshSdcard();
			status = getStatus(StorageVolume2.sdCard);
		}

		return status != MediaState.NO_DEVICE;
	}

	/**
	 * Only the SD card, SD volume, USB volume and USB mount have a readiness check; every other
	 * type is treated as ready.
	 */
	public boolean isLocationReady(StorageVolume2 loc) {
		StorageLocation type = loc.getType();
		if (type == StorageLocation.SDCARD) {
			return isSdcardReady();
		} else if (type == StorageLocation.SDCARD_VOLUME) {
			return isVolumeReady(loc);
		} else if (type == StorageLocation.USBVOLUME) {
			return isUsbVolumeReady(loc);
		} else if (type == StorageLocation.USBMOUNT) {
			return isUsbMountReady();
		}

		return true;
	}

	/**
	 * A location that was never refreshed is refreshed once. If it still has no status, it is
	 * stored as NOT_AVAILABLE so later calls skip the refresh. That change is queued but not
	 * broadcast here.
	 */
	public boolean isLocationAvailable(StorageVolume2 loc) {
		MediaState status = getStatus(loc);
		if (status == null) {
			refreshLocation(loc);
			status = getStatus(loc);
			if (status == null) {
				setStatus(loc, MediaState.NOT_AVAILABLE);
			}
		}

		return status == MediaState.AVAILABLE;
	}

	/**
	 * A -1 from a failed read compares below any non-negative limit.
	 */
	public boolean isMainStorageFull(Context context) {
		return getMainUsedPercent() >= StorageVolumes.getCacheLimit(context);
	}

	public boolean isMainStorageDetected() {
		if (mainVolume == null) {
			refreshMainStorage();
		}

		// The result is the main volume's removable flag.
		return mainVolume.removable;
	}

	public boolean getCachedFlag() {
		// RootShellUtils.hasSuBinary runs on the first call only; later calls return the cached
		// answer.
		if (cachedFlag == null) {
			cachedFlag = RootShellUtils.hasSuBinary();
		}

		return cachedFlag;
	}

	public boolean isInternalOnly() {
		// True only when the main volume is flagged removable, the SD card reports NO_DEVICE, and
		// the SD volume is not removable.
		return LocalManager.getInstance().isMainStorageDetected()
				&& !LocalManager.getInstance().isSdcardPresent()
				&& !LocalManager.getInstance().isSdcardRemovable();
	}

	public boolean isSdcardRecycleAvailable() {
		return isLocationAvailable(StorageVolume2.sdCard);
	}

	public boolean isSdcardFull(Context context) {
		return getSdcardUsedPercent() >= StorageVolumes.getCacheLimit(context);
	}

	/**
	 * False below the isSdkAtLeast23Gate1 gate or when an SD card is present; otherwise the answer
	 * comes from StorageVolumes.isFallbackActive.
	 */
	public boolean canUseSdcardRecycle() {
		if (!SdkVersions.isSdkAtLeast23Gate1()) {
			return false;
		}
		if (getInstance().isSdcardPresent()) {
			return false;
		}

		return StorageVolumes.isFallbackActive();
	}

	public boolean isSdcardRemovable() {
		if (sdcardVolume == null) {
			refreshSdcard();
		}

		return sdcardVolume.removable;
	}

	boolean isSamsungDevice() {
		// The manufacturer check ignores case; the USB receiver uses it to choose a shorter attach
		// delay.
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Unlike getRecycleBytes, this recounts first through updateLocationSize, and it matches by
	 * type rather than by identity. Types other than main storage and SD card are reported and
	 * give -1.
	 */
	public long getUsedBytes(StorageVolume2 loc) {
		if (loc == null) {
			updateLocationSize(StorageVolume2.mainStorage);
			if (!LocalManager.getInstance().isSdcardRecycleAvailable()) {
				return getStats(StorageVolume2.mainStorage).usedBytes;
			} else {
				updateLocationSize(StorageVolume2.sdCard);
				return getStats(StorageVolume2.mainStorage).usedBytes
						+ getStats(StorageVolume2.sdCard).usedBytes;
			}
		} else if (loc.getType() == StorageLocation.MAINSTORAGE) {
			updateLocationSize(StorageVolume2.mainStorage);
			return getStats(StorageVolume2.mainStorage).usedBytes;
		} else if (loc.getType() == StorageLocation.SDCARD) {
			updateLocationSize(StorageVolume2.sdCard);
			return getStats(StorageVolume2.sdCard).usedBytes;
		} else {
			ReportBuilder builder = Reporter.create();
			builder.critical("INVALID RECYCLE BIN LOCATION 1");
			builder.setData(loc.toString());
			builder.send();

			return -1;
		}
	}

	/**
	 * Synchronized on the instance because receivers, the listener and callers all call it. Main
	 * storage and the SD card are read first, so updateVolumes sees a fresh card. On the older
	 * path, the USB mount is read before refreshUsb, which skips when the mount is available. All
	 * queued changes go out in one broadcast.
	 */
	public synchronized void refreshAll() {
		if (SdkVersions.isSdkAtLeast24Gate8()) {
			refreshMainStorage();
			refreshSdcard();
			refreshAllVolumes();
			refreshUsbRaw();
		} else {
			refreshMainStorage();
			refreshSdcard();
			refreshUsbMount();
			refreshUsb();
		}
		sendStatusChangedBroadcast();
	}

	/**
	 * Compares the recycle bin folder's last-modified time with the stored one and stores the new
	 * time on a change. For example, a stored 0 and a folder time of 5000 return true and store
	 * 5000. A location without a path compares 0. A FileException always counts as a change.
	 */
	boolean hasSizeChanged(StorageVolume2 loc) {
		SizeInfo info = getStats(loc);
		FileSession session = FileSessionFactory.getSession(StorageAnalysis.toRecycleBinKey(loc));

		try {
			// compare the recycle bin's last modified date
			long lastModified = 0;
			if (loc.getPath() != null) {
				lastModified = session.getItem(RecycleBinProvider.getRecycleBinPath(loc)).getLastModified();
			}

			if (lastModified == info.lastSeenBytes) {
				return false;
			} else {
				info.lastSeenBytes = lastModified;
				return true;
			}
		} catch (FileException e) {
			return true;
		}
	}

	// deletes recycle bin entries older than 60 days once the bin holds 2 GB or more
	public void cleanupOldRecycleFiles() {
		synchronized (lock) {
			long usedBytes = 0;

			FileSession session = FileSessionFactory.getSession(StorageAnalysis.toRecycleBinKey(null));
			try {
				List<RecycleBinFileInfo> toDelete = new ArrayList<>();

				FileItem rootBin = session.getItem(session.getRootPath());
				if (!rootBin.exists()) {
					return;
				}

				List<FileItem> files = session.listFiles(rootBin);
				if (files == null) {
					return;
				}

				for (FileItem fi : files) {
					if (fi instanceof RecycleBinFileInfo) {
						RecycleBinFileInfo file = (RecycleBinFileInfo) fi;
						usedBytes += file.getSize();

						// 60 days is 60*24*60*60*1000 = 5,184,000,000 ms.
						long duration = (60L * 24 * 60 * 60 * 1000);
						if (System.currentTimeMillis() - file.getLastModified() > duration) {
							file.getSize();
							toDelete.add(file);
						}
					} else {
						AssertUtils.failUnreachable();
					}
				}

				// The 2 GB threshold is 2*1024^3 = 2,147,483,648 bytes. It is measured over all
				// entries, not only the old ones, so old entries survive while the whole bin stays
				// under it.
				if (usedBytes < 2L * 1024 * 1024 * 1024) {
					return;
				}

				for (RecycleBinFileInfo deleting : toDelete) {
					FileItem metadataFile = session.getItem(deleting.getMetadata());
					FileItem parent = session.getItem(deleting.getParentPath());

					// Each old entry is removed through its metadata file and its parent
					// directory. A FileException stops the remaining deletions.
					session.deleteFile(metadataFile);
					session.deleteFile(parent);
				}
			} catch (FileException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Zeroing the stored time makes the next hasSizeChanged report a change unless the folder's
	 * time is also 0. The SD card is reset only while it is available.
	 */
	public void resetSizeCache() {
		getStats(StorageVolume2.mainStorage).lastSeenBytes = 0;

		if (getInstance().isSdcardRecycleAvailable()) {
			getStats(StorageVolume2.sdCard).lastSeenBytes = 0;
		}
	}

	/**
	 * computed stays false until the first successful count, and getRecycleBytes returns -1 until
	 * then.
	 */
	static class SizeInfo {
		boolean computed;

		// last modified time of the recycle bin folder
		long lastSeenBytes;

		// total size of the recycle bin entries
		long usedBytes;

		// number of recycle bin entries
		long fileCount;
	}

	/**
	 * Acts only when UsbStorageManager.detach returns true. It then hides raw USB through
	 * usbAttached and refreshes everything.
	 */
	public void onUsbAttached() {
		if (UsbStorageManager.getInstance().detach()) {
			usbAttached = true;
			needsRefresh = true;
			refreshAll();
		}
	}

	/**
	 * The state that refreshUsb works out before it sets the raw USB status.
	 */
	public enum UsbState {
		USB_RAW, USB_VOLUMEDOCUMENT
	}

	/**
	 * Despite the name, this collects only the three types accepted by isDocumentType that are
	 * AVAILABLE, and only under isSdkAtLeast24Gate3. It returns null rather than an empty list
	 * when none match.
	 */
	public List<StorageVolume2> getUsbVolumes() {
		List<StorageVolume2> volumes = null;

		for (StorageVolume2 loc : locationVolumes.keySet()) {
			if (SdkVersions.isSdkAtLeast24Gate3() && isDocumentType(loc.getType())
					&& getStatus(loc) == MediaState.AVAILABLE) {
				if (volumes == null) {
					volumes = new ArrayList<StorageVolume2>();
				}

				volumes.add(loc);
			}
		}

		return volumes;
	}

	/**
	 * Returns null rather than an empty list when no SD volume or document is available.
	 */
	public List<StorageVolume2> getSdcardVolumes() {
		List<StorageVolume2> volumes = null;

		for (StorageVolume2 loc : locationVolumes.keySet()) {
			if (loc.getType() == StorageLocation.SDCARD_DOCUMENT || loc.getType() == StorageLocation.SDCARD_VOLUME) {
				if (getStatus(loc) == MediaState.AVAILABLE) {
					if (volumes == null) {
						volumes = new ArrayList<StorageVolume2>();
					}

					volumes.add(loc);
				}
			}
		}

		return volumes;
	}

	/**
	 * Checks in order of precedence: an available USB mount alone, else every available USB volume
	 * or document, else raw USB storage. Returns null if none of them is available.
	 */
	public List<StorageVolume2> getUsbLocations() {
		StorageVolume2 usbMount = StorageVolume2.getOrCreate(StorageLocation.USBMOUNT, 0);
		StorageVolume2 usbStorage = StorageVolume2.getOrCreate(StorageLocation.USBSTORAGE, 0);

		List<StorageVolume2> usbLocations = null;

		if (getStatus(usbMount) == MediaState.AVAILABLE) {
			usbLocations = new ArrayList<StorageVolume2>();
			usbLocations.add(usbMount);
		} else {
			for (StorageVolume2 loc : locationVolumes.keySet()) {
				if (loc.getType() == StorageLocation.USBVOLUME || loc.getType() == StorageLocation.USBDOCUMENT) {
					if (getStatus(loc) == MediaState.AVAILABLE) {
						if (usbLocations == null) {
							usbLocations = new ArrayList<StorageVolume2>();
						}

						usbLocations.add(loc);
					}
				}
			}

			if (usbLocations == null) {
				if (getStatus(usbStorage) == MediaState.AVAILABLE) {
					usbLocations = new ArrayList<StorageVolume2>();
					usbLocations.add(usbStorage);
				}
			}
		}

		return usbLocations;
	}
}
