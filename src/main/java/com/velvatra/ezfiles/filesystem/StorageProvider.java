/*
 * Maps storage locations to the singleton helper for each cloud service or network protocol, and
 * gathers the saved roots of all of them. Concrete providers implement lookup, removal and
 * renaming of accounts keyed by account id. The static methods get instances through each class's
 * getInstance, or getProfileStore for SMB, passing the context.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.storage.SdkVersions;

import java.util.ArrayList;
import java.util.List;

abstract public class StorageProvider {
	abstract public HistoryEntry getItem(int accountId);
	abstract public void removeAccount(int accountId);
	abstract public void renameItem(int accountId, String alias);
	
	/**
	 * Returns null for any location that is not one of the five cloud types, including the
	 * protocol types handled by forProtocol.
	 */
	public static StorageProvider forType(Context ct, StorageLocation location) {
		if(location==StorageLocation.DROPBOX)
			return DropboxProvider.getInstance(ct);
		else if(location==StorageLocation.GOOGLEDRIVE)
			return GoogleDriveProvider.getInstance(ct);
		else if(location==StorageLocation.ONEDRIVE)
			return OneDriveProvider.getInstance(ct);
		else if(location==StorageLocation.YANDEX)
			return YandexProvider.getInstance(ct);
		else if(location==StorageLocation.BOX)
			return BoxProvider.getInstance(ct);
		
		return null;
	}
	
	public static List<HistoryEntry> listCloudRoots(Context ct) {
		List<HistoryEntry> items = new ArrayList<HistoryEntry>();
		// Roots are appended in a fixed order: Dropbox, Google Drive, OneDrive, Box, then Yandex,
		// so callers see them grouped by provider.
		List<HistoryEntry> providerRoots = DropboxProvider.getInstance(ct).getRoots();
		items.addAll(providerRoots);
		providerRoots = GoogleDriveProvider.getInstance(ct).getRoots();
		items.addAll(providerRoots);
		providerRoots = OneDriveProvider.getInstance(ct).getRoots();
		items.addAll(providerRoots);
		// Box roots are included only when SdkVersions.isSdkAtLeast16() is true.
		if(SdkVersions.isSdkAtLeast16()) {
			providerRoots = BoxProvider.getInstance(ct).getRoots();
			items.addAll(providerRoots);
		}
		providerRoots = YandexProvider.getInstance(ct).getRoots();
		items.addAll(providerRoots);
		
		return items;
	}
	
	/**
	 * Returns null for cloud locations and for any location other than FTP, SFTP, SMB and WebDAV.
	 */
	public static AbstractFileTask forProtocol(Context ct, StorageLocation location) {
		if(location==StorageLocation.FTP)
			return FtpProvider.getInstance(ct);
		else if(location==StorageLocation.SFTP)
			return SftpFileHelper.getInstance(ct);
		else if(location==StorageLocation.SMB)
			return SmbFileHelper.getProfileStore(ct);
		else if(location==StorageLocation.WEBDAV)
			return WebDavFile.getInstance(ct);
		
		return null;
	}
	
	/**
	 * Collects roots from all four protocol helpers in FTP, SFTP, SMB, WebDAV order, with no
	 * version check.
	 */
	public static List<HistoryEntry> listProtocolRoots(Context ct) {
		List<HistoryEntry> items = new ArrayList<HistoryEntry>();
		List<HistoryEntry> roots = FtpProvider.getInstance(ct).getRoots();
		items.addAll(roots);
		roots = SftpFileHelper.getInstance(ct).getRoots();
		items.addAll(roots);
		roots = SmbFileHelper.getProfileStore(ct).getRoots();
		items.addAll(roots);
		roots = WebDavFile.getInstance(ct).getRoots();
		items.addAll(roots);
		
		return items;
	}
}
