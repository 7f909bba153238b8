/*
 * Gives one SmbFileHelper file access over SMB2/3 through smbj. getShare lazily builds the client,
 * connection and authenticated session from the owner's credentials and caches connected disk
 * shares by name. The file jobs split an item into a share name and a backslash path inside that
 * share, call a DiskShare operation, and turn smbj failures into the FileException family through
 * toFileException. The root "/" is not queried here: getFile synthesizes it and listFiles hands it
 * to an SMB1 client. The static helpers serve the logon task: an anonymous probe session and a
 * test logon that is closed again. getShare and disconnect are synchronized, but the file jobs
 * themselves are not.
 */
package com.velvatra.ezfiles.filesystem;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.NetworkException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.StorageException;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SMB2/3 access through smbj for one SmbFileHelper. One connection and session are kept per
 * helper and reopened when lost; shares are connected on first use. The server's share list is
 * not available over SMB2 without RPC, so the root is listed through SMB1 when the server allows
 * it.
 */
class Smb2Client {
    /**
     * Supplies credentials through getSession and is the provider of every SmbFile built here.
     */
    private final SmbFileHelper owner;
    /**
     * Client, connection and session are null until the first getShare and after closeQuietly, and
     * are always replaced together.
     */
    private SMBClient client;
    private Connection connection;
    private Session session;
    /**
     * Shares belong to the current session, so closeQuietly empties this cache whenever the
     * session is dropped.
     */
    private final Map<String, DiskShare> shares = new HashMap<>();

    Smb2Client(SmbFileHelper owner) {
        this.owner = owner;
    }

    // ---- logon helpers used by SmbLogonTask

    static AuthenticationContext createAuth(String domain, String username, String password) {
        // A null username becomes "" and a null password an empty char array; the domain is passed
        // through as given.
        return new AuthenticationContext(username != null ? username : "",
                password != null ? password.toCharArray() : new char[0], domain);
    }

    static SMBClient createClient() {
        return new SMBClient();
    }

    /** Opens an anonymous session, which tells whether the server speaks SMB2. */
    static Session openSession(SMBClient client, String host, int port) throws IOException {
        // A port of zero or less uses the library's default SMB port.
        Connection connection = port > 0 ? client.connect(host, port) : client.connect(host);
        // The caller owns the returned session and must close it and its connection.
        return connection.authenticate(AuthenticationContext.anonymous());
    }

    /** Logs on with the credentials and closes the session again. */
    static void connect(SMBClient client, String host, int port, AuthenticationContext auth) throws IOException {
        // A temporary client is created only when none is passed and is closed in the finally
        // block; a passed client stays open for the caller.
        boolean ownClient = client == null;
        if (ownClient) {
            client = createClient();
        }
        try {
            Connection connection = port > 0 ? client.connect(host, port) : client.connect(host);
            try {
                // A failed logon throws after the finally block has closed the connection.
                Session session = connection.authenticate(auth);
                session.close();
            } finally {
                connection.close();
            }
        } finally {
            if (ownClient) {
                client.close();
            }
        }
    }

    static FileException toStorageException(IOException e) {
        // smbj can wrap an API error as the cause of an IOException; its NT status is then mapped
        // like a runtime error, and any other IOException goes to the generic mapper.
        if (e.getCause() instanceof SMBApiException) {
            return toFileException("smb2", (SMBApiException) e.getCause());
        }
        return FileExceptionMapper.wrapException("smb2", e);
    }

    static FileException toFileException(String where, SMBRuntimeException e) {
        if (e instanceof SMBApiException) {
            NtStatus status = ((SMBApiException) e).getStatus();
            // Access denied and logon failure both become PermissionDeniedException.
            if (status == NtStatus.STATUS_ACCESS_DENIED || status == NtStatus.STATUS_LOGON_FAILURE) {
                return new PermissionDeniedException(where, e);
            }
            // Name, path or share not found map to StorageException, which carries no location
            // text.
            if (status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
                    || status == NtStatus.STATUS_NO_SUCH_FILE || status == NtStatus.STATUS_BAD_NETWORK_NAME) {
                return new StorageException(e);
            }
            return new FileException(where, e);
        }
        // Runtime errors without an NT status, such as transport failures, are reported as network
        // errors.
        return new NetworkException(where, e);
    }

    // ---- session

    private synchronized DiskShare getShare(String shareName) throws FileException {
        try {
            // Reconnects when nothing was opened yet, the transport dropped, or the session is
            // missing; closeQuietly first discards the stale client and shares.
            if (connection == null || !connection.isConnected() || session == null) {
                closeQuietly();
                SmbCredentials credentials = owner.getSession();
                // Credentials without smb2Auth, as from an SMB1-only logon, cannot be used here.
                if (credentials == null || credentials.smb2Auth == null) {
                    throw new FileException("Not connected to server");
                }
                client = createClient();
                connection = credentials.port > 0 ? client.connect(credentials.serverHost, credentials.port)
                        : client.connect(credentials.serverHost);
                session = connection.authenticate(credentials.smb2Auth);
            }
            DiskShare share = shares.get(shareName);
            // A cached share whose tree connect was lost is connected again and replaces the cache
            // entry.
            if (share == null || !share.isConnected()) {
                // connectShare may return a pipe or printer share; the cast then fails and is
                // reported by the ClassCastException handler below.
                share = (DiskShare) session.connectShare(shareName);
                shares.put(shareName, share);
            }
            return share;
        } catch (IOException e) {
            throw new NetworkException("smb2 connect", e);
        } catch (SMBRuntimeException e) {
            throw toFileException("smb2 connect", e);
        } catch (ClassCastException e) {
            throw new FileException("not a disk share: " + shareName, e);
        }
    }

    private static String toSmbPath(String pathInShare) {
        // For example "dir/a.txt" becomes "dir\a.txt"; the leading separator was already stripped
        // by the caller.
        return pathInShare.replace('/', '\\');
    }

    private static SmbFile asSmbFile(FileItem item) {
        // Other FileItem types return null and are split from getPath instead.
        return item instanceof SmbFile ? (SmbFile) item : null;
    }

    private static String shareOf(FileItem item) {
        SmbFile file = asSmbFile(item);
        if (file != null) {
            return file.getShareName();
        }
        String path = item.getPath();
        // Example "/docs/a/b.txt": the second slash is at index 5, so the share is "docs" and
        // pathInShareOf gives "a/b.txt"; "/docs" gives share "docs" and an empty path in share.
        int index = path.indexOf('/', 1);
        return index == -1 ? path.substring(1) : path.substring(1, index);
    }

    private static String pathInShareOf(FileItem item) {
        SmbFile file = asSmbFile(item);
        if (file != null) {
            return file.getPathInShare();
        }
        String path = item.getPath();
        int index = path.indexOf('/', 1);
        return index == -1 ? "" : path.substring(index + 1);
    }

    synchronized void disconnect() {
        closeQuietly();
    }

    /**
     * Each close step is guarded on its own, so a dead session does not stop the connection from
     * being closed; nulling the fields makes the next getShare rebuild everything.
     */
    private void closeQuietly() {
        shares.clear();
        try {
            if (session != null) {
                session.close();
            }
        } catch (Exception e) {
            // already gone
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            // already gone
        }
        if (client != null) {
            client.close();
        }
        session = null;
        connection = null;
        client = null;
    }

    // ---- file jobs

    SmbFile getFile(String path) throws FileException {
        // The probe only normalizes and splits the path; no server call is made.
        SmbFile probe = new SmbFile(owner, path);
        if ("/".equals(probe.getPath())) {
            // The root is synthetic: an existing, read-only directory with size 0 and lastModified
            // -1.
            return new SmbFile(owner, "/", true, true, 0, -1, false, true);
        }
        DiskShare share = getShare(probe.getShareName());
        String inShare = probe.getPathInShare();
        // The share itself is reported as an existing directory without a query; a missing share
        // has already failed in getShare.
        if (inShare.length() == 0) {
            return new SmbFile(owner, probe.getPath(), true, true, 0, -1, false, false);
        }
        try {
            FileAllInformation info = share.getFileInformation(toSmbPath(inShare));
            long attributes = info.getBasicInformation().getFileAttributes();
            // Attributes are a bitmask, so each flag is tested with a bitwise AND; a directory
            // that is also hidden has both bits set.
            boolean directory = (attributes & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
            return new SmbFile(owner, probe.getPath(), true, directory,
                    info.getStandardInformation().getEndOfFile(),
                    info.getBasicInformation().getLastWriteTime().toEpochMillis(),
                    (attributes & FileAttributes.FILE_ATTRIBUTE_HIDDEN.getValue()) != 0,
                    (attributes & FileAttributes.FILE_ATTRIBUTE_READONLY.getValue()) != 0);
        } catch (SMBApiException e) {
            NtStatus status = e.getStatus();
            // A missing item yields a non-existent SmbFile instead of an exception; every other
            // status is thrown.
            if (status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
                    || status == NtStatus.STATUS_NO_SUCH_FILE) {
                return new SmbFile(owner, probe.getPath());
            }
            throw toFileException("smb2 getFile", e);
        } catch (SMBRuntimeException e) {
            throw toFileException("smb2 getFile", e);
        }
    }

    List<FileItem> listFiles(FileItem directory) throws FileException {
        if ("/".equals(directory.getPath())) {
            // Shares can only be enumerated over SMB1 here.
            SmbCredentials credentials = owner.getSession();
            Smb1Client shareLister = new Smb1Client(owner);
            shareLister.setAuth(credentials.auth != null ? credentials.auth
                    : jcifs.smb.NtlmPasswordAuthentication.ANONYMOUS, credentials.host);
            return shareLister.listFiles(directory);
        }
        DiskShare share = getShare(shareOf(directory));
        String dirPath = directory.getPath();
        List<FileItem> children = new ArrayList<>();
        try {
            for (FileIdBothDirectoryInformation info : share.list(toSmbPath(pathInShareOf(directory)))) {
                String name = info.getFileName();
                // Server listings include "." and "..", which are not children.
                if (PathUtils.isDotOrDotDot(name)) {
                    continue;
                }
                long attributes = info.getFileAttributes();
                boolean isDir = (attributes & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
                // Child paths are built from the directory's full path, so they keep the "/share/"
                // prefix.
                children.add(new SmbFile(owner, PathUtils.joinPath(dirPath, name), true, isDir, info.getEndOfFile(),
                        info.getLastWriteTime().toEpochMillis(),
                        (attributes & FileAttributes.FILE_ATTRIBUTE_HIDDEN.getValue()) != 0,
                        (attributes & FileAttributes.FILE_ATTRIBUTE_READONLY.getValue()) != 0));
            }
        } catch (SMBRuntimeException e) {
            throw toFileException("smb2 listFiles", e);
        }
        return children;
    }

    private File openFile(FileItem item, boolean write) throws FileException {
        DiskShare share = getShare(shareOf(item));
        try {
            if (write) {
                // FILE_OVERWRITE_IF creates a missing file or truncates an existing one; other
                // openers may only read while it is open.
                return share.openFile(toSmbPath(pathInShareOf(item)),
                        EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.FILE_WRITE_ATTRIBUTES),
                        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                        SMB2CreateDisposition.FILE_OVERWRITE_IF,
                        EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
            }
            // FILE_OPEN requires the file to exist, and FILE_NON_DIRECTORY_FILE makes opening a
            // directory fail.
            return share.openFile(toSmbPath(pathInShareOf(item)),
                    EnumSet.of(AccessMask.GENERIC_READ),
                    EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE),
                    SMB2CreateDisposition.FILE_OPEN,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
        } catch (SMBRuntimeException e) {
            throw toFileException("smb2 open", e);
        }
    }

    InputStream openInputStream(FileItem file, long skipBytes) throws FileException {
        final File smbFile = openFile(file, false);
        // Closing the stream also releases the SMB handle, without waiting for the server's reply.
        InputStream in = new FilterInputStream(smbFile.getInputStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    smbFile.closeNoWait();
                }
            }
        };
        try {
            long remaining = skipBytes;
            // skip may return fewer bytes than asked, so it loops; when no progress is made, for
            // example past the end of the file, it stops and returns the stream wherever skipping
            // ended.
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                if (skipped <= 0) {
                    break;
                }
                remaining -= skipped;
            }
        } catch (IOException e) {
            // The stream is closed on failure so its handle is released before the error is
            // thrown.
            StreamUtils.closeQuietly(in);
            throw FileExceptionMapper.wrapException("smb2 openInputStream", e);
        }
        return in;
    }

    OutputStream openOutputStream(FileItem file) throws FileException {
        final File smbFile = openFile(file, true);
        return new FilterOutputStream(smbFile.getOutputStream()) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Passes the whole block straight through; FilterOutputStream's own version would
                // write it one byte at a time.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // Unlike the input side, this close waits for the server, after super.close
                    // has flushed the data.
                    smbFile.close();
                }
            }
        };
    }

    void setLastModified(FileItem file, long time) throws FileException {
        DiskShare share = getShare(shareOf(file));
        try {
            // Converts epoch milliseconds to the SMB FILETIME representation.
            FileTime fileTime = FileTime.ofEpochMillis(time);
            // Only the last write time is set: DONT_SET leaves creation, access and change times
            // alone, and attributes of 0 leave the file's attributes unchanged.
            share.setFileInformation(toSmbPath(pathInShareOf(file)), new FileBasicInformation(
                    FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET, fileTime,
                    FileBasicInformation.DONT_SET, 0));
        } catch (SMBRuntimeException e) {
            throw toFileException("smb2 setLastModified", e);
        }
    }

    void delete(FileItem file) throws FileException {
        DiskShare share = getShare(shareOf(file));
        try {
            // Chooses rmdir or rm from the item's cached directory flag, not from a fresh server
            // query.
            if (file.isDirectory()) {
                // Not recursive, so the directory must already be empty.
                share.rmdir(toSmbPath(pathInShareOf(file)), false);
            } else {
                share.rm(toSmbPath(pathInShareOf(file)));
            }
        } catch (SMBRuntimeException e) {
            throw toFileException("smb2 delete", e);
        }
    }

    /** Renames or moves inside one share. */
    void rename(FileItem from, FileItem to) throws FileException {
        // An SMB rename works only inside one share, so a move between shares is refused before
        // connecting.
        if (!shareOf(from).equals(shareOf(to))) {
            throw new FileException("smb2 rename across shares");
        }
        DiskShare share = getShare(shareOf(from));
        try {
            // DELETE access is needed to rename; the share flags let other handles stay open on
            // the file meanwhile.
            com.hierynomus.smbj.share.DiskEntry entry = share.open(toSmbPath(pathInShareOf(from)),
                    EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ),
                    EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_DELETE),
                    SMB2CreateDisposition.FILE_OPEN, null);
            try {
                // The target is a path from the share root, and an existing target is not
                // replaced, so the rename then fails.
                entry.rename(toSmbPath(pathInShareOf(to)), false);
            } finally {
                // The handle is closed even when the rename fails.
                entry.closeNoWait();
            }
        } catch (SMBRuntimeException e) {
            throw toFileException("smb2 rename", e);
        }
    }

    boolean createFolder(FileItem folder) {
        try {
            // Any failure, including a name that already exists, is printed and reported as false.
            getShare(shareOf(folder)).mkdir(toSmbPath(pathInShareOf(folder)));
            return true;
        } catch (FileException | SMBRuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    boolean createFile(FileItem file) {
        try {
            File created = getShare(shareOf(file)).openFile(toSmbPath(pathInShareOf(file)),
                    EnumSet.of(AccessMask.GENERIC_WRITE),
                    EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                    EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                    SMB2CreateDisposition.FILE_CREATE,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
            // The handle is closed at once, leaving an empty file behind.
            created.close();
            return true;
        } catch (FileException | SMBRuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }
}
