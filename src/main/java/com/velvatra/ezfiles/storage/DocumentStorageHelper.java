/*
 * Moves a document between folders through its documents provider and, when the provider call
 * fails, checks whether the move happened anyway before reporting an error. It also builds
 * whole-volume access intents from a path or a volume uuid, and looks up the volume wrapper for a
 * path. moveDocument first calls an unstable provider client. If the provider process died, it
 * retries once on a stable client. On any failure it resolves the source and the expected target
 * through DocumentResolver.
 */
package com.velvatra.ezfiles.storage;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.filesystem.DocumentInfo;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;

@TargetApi(24)
public class DocumentStorageHelper {
    /**
     * Returns the URI that the provider reports for the moved document. If the call failed but the
     * target exists with the caller's size and lastModified, it returns the computed target URI
     * instead. Throws StorageException when both source and target resolve as missing, and
     * FileException for other failures.
     */
    public static Uri moveDocument(ContentResolver resolver, Uri sourceDocumentUri, Uri sourceParentDocumentUri, Uri targetParentDocumentUri, long size, long lastModified) throws FileException {
        // An unstable client lets the provider's death show up as DeadObjectException, so this
        // process is not killed along with the provider.
        ContentProviderClient contentProviderClient = resolver.acquireUnstableContentProviderClient(sourceDocumentUri.getAuthority());
        ContentProviderClient contentProviderClient2 = null;
        try {
            try {
                // Under the android:moveDocument method, the provider reads the document, its
                // current parent and the destination parent from these keys.
                Bundle bundle = new Bundle();
                bundle.putParcelable("uri", sourceDocumentUri);
                bundle.putParcelable("parentUri", sourceParentDocumentUri);
                bundle.putParcelable("android.content.extra.TARGET_URI", targetParentDocumentUri);
                try {
                    // A null client from the acquire call throws NullPointerException here, and so
                    // does a null result bundle on the next line; either one skips the retry and
                    // goes to the outer recovery catch.
                    Bundle moveDocument = contentProviderClient.call("android:moveDocument", null, bundle);
                    Uri uri = moveDocument.getParcelable("uri");
                    if (contentProviderClient != null) {
                        try {
                            contentProviderClient.release();
                        } catch (Exception e) {
                        }
                    }
                    if (contentProviderClient2 != null) {
                        try {
                            contentProviderClient2.release();
                        } catch (Exception e2) {
                        }
                    }
                    return uri;
                } catch (DeadObjectException e3) {
                    // The provider process died during the call, so the same extras are sent once
                    // more through a stable client; a second failure is handled by the outer
                    // catch.
                    contentProviderClient2 = resolver.acquireContentProviderClient(sourceDocumentUri.getAuthority());
                    if (contentProviderClient2 == null) {
                        throw new FileException("ContentProviderClient for documentFile == null");
                    } else {
                        Bundle moveDocument2 = contentProviderClient2.call("android:moveDocument", null, bundle);
                        ReportBuilder df = Reporter.create();
                        df.setOnce();
                        df.debug("DeadObjectException RETRY SUCCESS");
                        df.setData("MOVE");
                        df.send();
                        Uri uri2 = moveDocument2.getParcelable("uri");
                        if (contentProviderClient != null) {
                            try {
                                contentProviderClient.release();
                            } catch (Exception e4) {
                            }
                        }
                        if (contentProviderClient2 != null) {
                            try {
                                contentProviderClient2.release();
                            } catch (Exception e5) {
                            }
                        }
                        return uri2;
                    }
                }
            } finally {
                // Release failures are swallowed so they never replace the returned URI or the
                // exception in flight.
                if (contentProviderClient != null) {
                    try {
                        contentProviderClient.release();
                    } catch (Exception e8) {
                    }
                }
                if (contentProviderClient2 != null) {
                    try {
                        contentProviderClient2.release();
                    } catch (Exception e9) {
                    }
                }
            }
        } catch (Exception e10) {
            // Catches every failure from the call, the retry or a missing stable client, then
            // decides whether to recover the moved URI or rethrow.
            Uri uri3;
            DocumentResolver.ResolvedDocument resolved = null;
            try {
                e10.printStackTrace();
                // The move may have gone through even though the call failed: look for the document at its target
                DocumentResolver.ResolvedDocument sourceInfo = DocumentResolver.resolve(resolver, sourceDocumentUri);
                // Only a source that has vanished suggests the move happened. If the source is
                // still there, resolved stays null and the code ends in FileException.
                if (sourceInfo.status == DocumentResolver.STATUS_NOT_EXIST) {
                    uri3 = buildMovedDocumentUri(sourceDocumentUri, targetParentDocumentUri);
                    resolved = DocumentResolver.resolve(resolver, uri3);
                    if (resolved.status == DocumentResolver.STATUS_EXISTS) {
                        // On SDK 29 a NullPointerException, such as one from a null result bundle,
                        // counts as a finished move once the target exists, without the size and
                        // time check.
                        if (SdkVersions.isSdkExactly29() && (e10 instanceof NullPointerException)) {
                            return uri3;
                        }
                        DocumentInfo info = resolved.info;
                        // Both values must match exactly, so an unrelated file with the same name
                        // at the target is not taken for the moved one.
                        if (info != null && info.size == size && info.lastModified == lastModified) {
                            ReportBuilder df2 = Reporter.create();
                            df2.setOnce();
                            df2.critical("Move document target exist");
                            df2.setThrowable(e10);
                            df2.send();
                            return uri3;
                        }
                    }
                }
                // StorageException is thrown only when source and target were both resolved as
                // missing; any other combination of statuses yields FileException.
                if (sourceInfo.status == DocumentResolver.STATUS_NOT_EXIST && resolved != null && resolved.status == DocumentResolver.STATUS_NOT_EXIST) {
                    throw new StorageException("move document not exist : " + e10.getClass().getSimpleName() + ":" + e10.getMessage());
                } else {
                    throw new FileException("move document exception : " + e10.getClass().getSimpleName() + ":" + e10.getMessage());
                }
            } finally {
                if (contentProviderClient != null) {
                    try {
                        contentProviderClient.release();
                    } catch (Exception e17) {
                    }
                }
                if (contentProviderClient2 != null) {
                    try {
                        contentProviderClient2.release();
                    } catch (Exception e18) {
                    }
                }
            }
        }
    }

    /**
     * Returns an intent that asks for access to the whole volume holding the path (null directory
     * name), or null when no volume contains it.
     */
    public static Intent getStorageAccessIntent(Context context, String path) {
        StorageVolume volume = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(new File(path));
        if (volume == null) {
            return null;
        }
        return volume.createAccessIntent(null);
    }

    /**
     * Scans every storage volume for an equal uuid. A null argument or a volume without a uuid
     * never matches, so both cases end in null.
     */
    public static Intent getStorageAccessIntentByUuid(Context context, String uuid) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return null;
        }
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (uuid != null && uuid.equals(volume.getUuid())) {
                return volume.createAccessIntent(null);
            }
        }
        return null;
    }

    /**
     * Computes where the document should sit after the move: its leaf name appended to the target
     * parent's id, under the source's tree. For example, source id "primary:Download/a.txt" and
     * target parent id "primary:Music" give "primary:Music/a.txt". The source must be a tree
     * document URI for getTreeDocumentId to accept it.
     */
    private static Uri buildMovedDocumentUri(Uri sourceDocumentUri, Uri targetParentDocumentUri) {
        String sourceTreeDocumentId = DocumentsContract.getTreeDocumentId(sourceDocumentUri);
        return DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(sourceDocumentUri.getAuthority(), sourceTreeDocumentId), DocumentsContract.getDocumentId(targetParentDocumentUri) + "/" + getDocumentLeafId(sourceDocumentUri).substring(1));
    }

    /**
     * Returns the id's tail from its last "/" or ":", whichever comes later, with the separator
     * kept: "primary:Download/a.txt" gives "/a.txt". An id with neither separator gives index -1,
     * and substring throws StringIndexOutOfBoundsException.
     */
    private static String getDocumentLeafId(Uri docUri) {
        String documentId = DocumentsContract.getDocumentId(docUri);
        return documentId.substring(Math.max(documentId.lastIndexOf("/"), documentId.lastIndexOf(":")));
    }

    public static StorageVolumeBase getVolumeFromPath(Context context, String path) {
        return StorageVolumes.getVolume((StorageManager) context.getSystemService(Context.STORAGE_SERVICE), new File(path));
    }
}
