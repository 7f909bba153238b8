package com.velvatra.ezfiles.filesystem;

import android.net.Uri;

import com.velvatra.ezfiles.FileESFileApp;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.LocalManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the one FileSession of each volume. The session's provider is an instance of the
 * location's provider class (StorageLocation.getProviderClass), initialised with the application
 * context and the volume.
 */
public class FileSessionFactory {
    private static final Map<StorageVolume2, FileSession> sessions = new HashMap<>();

    private FileSessionFactory() {
    }

    public static FileSession getSession(StorageLocation location, int index) {
        return getSession(StorageVolume2.getOrCreate(location, index));
    }

    public static synchronized FileSession getSession(StorageVolume2 volume) {
        FileSession session = sessions.get(volume);
        if (session == null) {
            Class<? extends ThumbnailSource> providerClass = volume.getType().getProviderClass();
            if (providerClass == null) {
                throw new IllegalArgumentException("no provider for " + volume);
            }
            ThumbnailSource provider;
            try {
                provider = providerClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("cannot create provider for " + volume, e);
            }
            provider.init(FileESFileApp.getAppContext(), volume);
            session = new FileSession(provider, volume);
            sessions.put(volume, session);
        }
        return session;
    }

    /** The session of the local volume that holds the path (the system root for other paths). */
    public static FileSession forPath(String path) {
        StorageVolume2 volume = LocalManager.getInstance().getLocationForPath(path);
        if (volume == null) {
            volume = StorageVolume2.system;
        }
        return getSession(volume);
    }

    public static FileSession forFile(File file) {
        return forPath(file.getAbsolutePath());
    }

    /**
     * The archive viewer session of volume (ARCHIVE_VIEWER, index from ArchiveSource.detectType)
     * showing the archive behind an open file descriptor (archive type 3, read-only).
     */
    public static FileSession createFromDescriptor(StorageVolume2 volume, Uri archiveUri, String archiveName,
                                                   int fileDescriptor, int archiveType) {
        FileSession session = getSession(volume);
        ((ArchiveSource) session.getFileSystem()).setArchive(archiveUri, archiveName, fileDescriptor, null,
                archiveType);
        return session;
    }

    /** The archive viewer session showing a local archive file (archive types 1 and 2). */
    public static FileSession createFromRoot(StorageVolume2 volume, Uri archiveUri, FileEntry archiveRoot,
                                             int archiveType) {
        FileSession session = getSession(volume);
        ((ArchiveSource) session.getFileSystem()).setArchive(archiveUri, null, 0, archiveRoot, archiveType);
        return session;
    }
}
