/*
 * Shows a storage volume at its root as a list of analyzed media folders, and hands other listings
 * and deletions to the document-based base class. init resolves the session volume and its
 * StorageAnalysis instance. listFiles runs the analysis lazily at the root. deleteFile keeps the
 * analysis's folder list and used-size total in step with deletions under cached paths.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;

import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageAnalysis.SizedEntry;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.StorageException;

import java.util.ArrayList;
import java.util.List;

public class CachedFileSystem extends DocumentFileSystem {
	/**
	 * Resolves the volume from the file's own location key rather than the session, so it works
	 * for files on any volume.
	 */
	public static boolean isCached(FileItem file) {
		StorageVolume2 location = StorageAnalysis.locationFromKey(file.getLocationKey());
		String path = file.getPath();
		path = PathUtils.toRelativePath(location, path, true);
		return ApkInfoReader.isCachedPath(path);
	}
	
	/**
	 * Does the same test as isCached but against the session volume, so it needs init to have run
	 * first.
	 */
	boolean isCachedInSession(FileItem dir) {
		String path = dir.getPath();
		path = PathUtils.toRelativePath(session, path, true);
		
		return ApkInfoReader.isCachedPath(path);
	}
	
	StorageAnalysis cache;
	StorageVolume2 session;
	
	@Override
	public void init(Context ct, StorageVolume2 sn) {
		super.init(ct, sn);
		session = StorageAnalysis.locationFromKey(getRootIndex());
		cache = StorageAnalysis.getInstance(session);
	}
	
	@Override
	public List<FileItem> listFiles(FileItem path) throws FileException {
		if(PathUtils.isRoot(path)) {
			// Analysis runs synchronously on the first root listing and is skipped once it has
			// completed.
			if(!cache.isCompleted())
				cache.analyze();
			
			List<SizedEntry> data = cache.getMediaFolders();
			if(data==null)
				throw new StorageException();
			
			List<FileItem> items = new ArrayList<FileItem>();
			// Folders of size zero are skipped, so an empty media folder never shows at the root.
			for(SizedEntry e : data)
				if(e.getSize()!=0)
					items.add(createFile(cache.toRelativePath(e.getPath())));
			return items;

		}else {
			return super.listFiles(path);
		}
	}
	
	@Override
	public String getDisplayPath(FileItem item) {
		if(item==null)
			return null;
		
		// Directories under a cached path get an app-style URI for the session volume; files and
		// other directories get a local URI.
		if(item.isDirectory() && isCachedInSession(item))
			return FileUtils.buildAppUri(session, item);
		else
			return FileUtils.buildLocalUri(item);
	}
	
	@Override
	public void deleteFile(FileItem item) throws FileException {
		boolean isDir = item.isDirectory();
		List<SizedEntry> data = cache.getMediaFolders();
		boolean deletedSizeBack = false;
		if(isDir)
			deletedSizeBack = isCachedInSession(item);
		
		long size = 0;
		// The size is read before the delete and the entry is removed only after it, so a delete
		// that throws leaves the list and used size unchanged; if no entry matches, size stays 0
		// and nothing is removed.
		if(deletedSizeBack && cache.isCompleted()) {
			for(int i=0;i<data.size();i++) {
				SizedEntry e = data.get(i);
				if(cache.toRelativePath(e.getPath()).equals(item.getPath())) {
					size = e.getSize();
					break;
				}
			}
		}
		
		super.deleteFile(item);
		if(deletedSizeBack && cache.isCompleted()) {
			for(int i=0;i<data.size();i++) {
				SizedEntry e = data.get(i);
				if(cache.toRelativePath(e.getPath()).equals(item.getPath())) {
					data.remove(i);
					cache.subtractUsedSize(size);
					break;
				}
			}
		}
	}
}
