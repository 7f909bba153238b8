/*
 * Wraps jcifs SMB1 operations for one SmbFileHelper, addressing each provider path as a URL under
 * a base URL. setAuth supplies the base URL and credentials that every later call passes to open,
 * so it comes before any file operation. Each operation opens a jcifs SmbFile for the path, calls
 * one jcifs method and turns any SmbException into the app's exceptions through convertException.
 * getFile and listFiles build the app's SmbFile items bound to the owning helper.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.NetworkException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SMB1 access through jcifs for one SmbFileHelper. URLs are the session's base URL
 * ("smb://server[:port]") followed by the provider path; folders end with a separator.
 */
class Smb1Client {
    /**
     * Handed to every SmbFile item this client creates, so the items refer back to the same
     * helper.
     */
    private final SmbFileHelper owner;
    private jcifs.smb.NtlmPasswordAuthentication auth;
    private String baseUrl;

    Smb1Client(SmbFileHelper owner) {
        this.owner = owner;
    }

    void setAuth(jcifs.smb.NtlmPasswordAuthentication auth, String baseUrl) {
        this.auth = auth;
        this.baseUrl = baseUrl;
    }

    /**
     * The directory flag adds the trailing separator, because jcifs treats a URL without it as a
     * file.
     */
    private String toUrl(String path, boolean directory) {
        String url = SmbFileHelper.joinPath(baseUrl, PathUtils.addLeadingSeparator(path));
        if (directory) {
            url = PathUtils.addTrailingSeparator(url);
        }
        return url;
    }

    private jcifs.smb.SmbFile open(String path, boolean directory) throws FileException {
        try {
            return new jcifs.smb.SmbFile(toUrl(path, directory), auth);
        } catch (MalformedURLException e) {
            throw new FileException("bad smb path " + path, e);
        }
    }

    private jcifs.smb.SmbFile open(FileItem item) throws FileException {
        // The root path is always opened as a folder URL, whatever the item reports about itself.
        return open(item.getPath(), item.isDirectory() || "/".equals(item.getPath()));
    }

    /** Maps jcifs errors to the app's exceptions. */
    static FileException convertException(String where, jcifs.smb.SmbException e) {
        // The checks run in order: login and access failures become permission errors, missing
        // names and shares become storage errors, and only then does an IOException root cause
        // mark a network error; anything else gets the generic wrapping.
        int status = e.getNtStatus();
        if (status == jcifs.smb.NtStatus.NT_STATUS_ACCESS_DENIED
                || status == jcifs.smb.NtStatus.NT_STATUS_LOGON_FAILURE
                || status == jcifs.smb.NtStatus.NT_STATUS_WRONG_PASSWORD) {
            return new PermissionDeniedException(where, e);
        }
        if (status == jcifs.smb.NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND
                || status == jcifs.smb.NtStatus.NT_STATUS_OBJECT_PATH_NOT_FOUND
                || status == jcifs.smb.NtStatus.NT_STATUS_NO_SUCH_FILE
                || status == jcifs.smb.NtStatus.NT_STATUS_BAD_NETWORK_NAME) {
            return new StorageException(e);
        }
        if (e.getRootCause() instanceof IOException) {
            return new NetworkException(where, e);
        }
        return FileExceptionMapper.wrapException(where, e);
    }

    SmbFile getFile(String path) throws FileException {
        // The root is answered without a network call. By the argument order used below, it
        // exists, is a folder, has size 0 and time -1, is not hidden, and gets true in the slot
        // that elsewhere holds !canWrite.
        if ("/".equals(path)) {
            return new SmbFile(owner, "/", true, true, 0, -1, false, true);
        }
        // Opened as a file URL because it is not yet known whether the path is a folder.
        jcifs.smb.SmbFile file = open(path, false);
        try {
            if (!file.exists()) {
                // A missing entry comes back as an item built from the path alone rather than as
                // an exception.
                return new SmbFile(owner, path);
            }
            boolean directory = file.isDirectory();
            return new SmbFile(owner, path, true, directory, directory ? 0 : file.length(), file.lastModified(),
                    file.isHidden(), !file.canWrite());
        } catch (jcifs.smb.SmbException e) {
            throw convertException("smb1 getFile", e);
        }
    }

    List<FileItem> listFiles(FileItem directory) throws FileException {
        String dirPath = directory.getPath();
        jcifs.smb.SmbFile dir = open(dirPath, true);
        List<FileItem> children = new ArrayList<>();
        try {
            for (jcifs.smb.SmbFile child : dir.listFiles()) {
                String name = child.getName();
                // jcifs ends folder and share names with a separator, which is removed before the
                // name is joined onto the parent path.
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                int type = child.getType();
                // Printers, pipes and the hidden admin shares ("IPC$", "C$") are not folders to browse.
                if (type == jcifs.smb.SmbFile.TYPE_PRINTER || type == jcifs.smb.SmbFile.TYPE_NAMED_PIPE
                        || type == jcifs.smb.SmbFile.TYPE_COMM || (type == jcifs.smb.SmbFile.TYPE_SHARE && name.endsWith("$"))) {
                    continue;
                }
                if (PathUtils.isDotOrDotDot(name) || name.length() == 0) {
                    continue;
                }
                String path = PathUtils.joinPath(dirPath, name);
                // Shares become folders with size 0 and time -1 and are not queried for hidden or
                // write flags.
                if (type == jcifs.smb.SmbFile.TYPE_SHARE) {
                    children.add(new SmbFile(owner, path, true, true, 0, -1, false, false));
                } else {
                    // For folders the size is reported as 0 instead of being asked from the
                    // server.
                    boolean isDir = child.isDirectory();
                    children.add(new SmbFile(owner, path, true, isDir, isDir ? 0 : child.length(), child.lastModified(),
                            child.isHidden(), !child.canWrite()));
                }
            }
        } catch (jcifs.smb.SmbException e) {
            throw convertException("smb1 listFiles", e);
        }
        return children;
    }

    InputStream openInputStreamAt(FileItem file, long skipBytes) throws FileException {
        try {
            InputStream in = open(file.getPath(), false).getInputStream();
            long remaining = skipBytes;
            // skip may move fewer bytes than asked, so it repeats; a return of 0 or less ends the
            // loop, leaving the stream short of the target, as when skipping 150 bytes of a
            // 100-byte file.
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                if (skipped <= 0) {
                    break;
                }
                remaining -= skipped;
            }
            return in;
        } catch (jcifs.smb.SmbException e) {
            throw convertException("smb1 openInputStream", e);
        } catch (IOException e) {
            throw FileExceptionMapper.wrapException("smb1 openInputStream", e);
        }
    }

    /**
     * Unlike the other operations, jcifs errors here pass up unconverted as IOException.
     */
    OutputStream openOutputStream(FileItem file) throws IOException, FileException {
        return open(file.getPath(), false).getOutputStream();
    }

    void setLastModified(FileItem file, long time) throws FileException {
        try {
            open(file).setLastModified(time);
        } catch (jcifs.smb.SmbException e) {
            throw convertException("smb1 setLastModified", e);
        }
    }

    void delete(FileItem file) throws FileException {
        try {
            open(file).delete();
        } catch (jcifs.smb.SmbException e) {
            throw convertException("smb1 delete", e);
        }
    }

    void move(FileItem from, FileItem to) throws FileException {
        try {
            // The destination uses the source's directory flag, so a folder is renamed to a URL
            // that also ends with a separator.
            open(from).renameTo(open(to.getPath(), from.isDirectory()));
        } catch (jcifs.smb.SmbException e) {
            throw convertException("smb1 move", e);
        }
    }

    /**
     * Failures come back only as false, with the stack trace printed; the cause is not passed on.
     */
    boolean createFolder(FileItem folder) {
        try {
            open(folder.getPath(), true).mkdir();
            return true;
        } catch (jcifs.smb.SmbException | FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false in the same way when the server refuses to create the file.
     */
    boolean createFile(FileItem file) {
        try {
            open(file.getPath(), false).createNewFile();
            return true;
        } catch (jcifs.smb.SmbException | FileException e) {
            e.printStackTrace();
            return false;
        }
    }
}
