/*
 * Backs the file browser with FTP and FTPS servers. FtpProfileStore reads and writes server
 * profiles as index-suffixed keys in shared preferences and keeps nearby-device entries in memory;
 * ConnectTask logs in on a background thread and either only tests a profile or installs it
 * through setClient. Info, listing, rename, delete and folder creation share one control
 * connection under lock, which getClient reopens when a NOOP fails, while downloads and uploads
 * each open and close a connection of their own. connect must have succeeded before any file call,
 * since a null profile throws InvalidStateException.
 */
package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.DeviceInfo;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.InvalidStateException;
import com.velvatra.ezfiles.exception.NetworkException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.listener.ConnectionCallback;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.service.TransferServiceName;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * FTP and FTPS servers over commons-net's FTPClient, with FtpSystemParserFactory choosing the
 * listing parser. Listings and metadata go over one control connection; every download or upload
 * opens its own connection, closed with its stream. Saved servers live in "FTPPrefs" (the same
 * DeviceInfo slots ServerEditDialog fills); servers of nearby devices found by ServerFragment get
 * temporary entries that are not saved.
 */
public class FtpProvider extends ThumbnailSource {

    private static final Logger LOG = Logger.getLogger("FileManager.FtpProvider");

    /** Temporary (nearby device) entries are numbered from here. */
    static final int TEMPORARY_BASE = 100000;

    /**
     * Created lazily by getInstance and shared by every provider.
     */
    private static FtpProfileStore store;

    /**
     * Shared by all providers and the store; every access synchronizes on the map itself.
     */
    private static final Map<Integer, DeviceInfo> temporaryEntries = new HashMap<>();

    /**
     * Guards mainClient and the profile swap, so only one command at a time runs on the control
     * connection.
     */
    private final Object lock = new Object();
    private FTPClient mainClient;
    /**
     * Null until setClient runs; every file operation checks it first.
     */
    private DeviceInfo profile;
    private String initialPath;

    public static FtpProfileStore getInstance(Context context) {
        if (store == null) {
            store = new FtpProfileStore(context.getApplicationContext());
        }
        return store;
    }

    /**
     * Any index from 100000 up is temporary, for example 100002.
     */
    public static boolean isTemporary(int index) {
        return index >= TEMPORARY_BASE;
    }

    /** Entries of a nearby device's server; they are only usable while connected. */
    public static boolean hasServer(int index) {
        synchronized (temporaryEntries) {
            return isTemporary(index) && temporaryEntries.containsKey(index);
        }
    }

    public static int getDefaultPort() {
        return 21;
    }

    /**
     * Keeps FTP servers in "FTPPrefs". DeviceInfo slots: path host, position port, summary user,
     * iconUri password, subtitle initial path, category name, enabled active mode, visible
     * implicit TLS, heading charset, selected FTPS.
     */
    public static class FtpProfileStore extends AbstractFileTask {
        Context context;
        StringCipher cipher;

        FtpProfileStore(Context context) {
            this.context = context;
            cipher = new StringCipher("File Manager FTPHelper Cipher");
        }

        /**
         * One past the highest slot ever saved, not the number of live servers, because
         * removeAccount never lowers it.
         */
        int getCount() {
            return context.getSharedPreferences("FTPPrefs", 0).getInt("count", 0);
        }

        @Override
        public DeviceInfo createLoader(int index) {
            // A live temporary entry is returned as is; a removed one falls through to the
            // preference read and gets defaults (empty host, port 21, user "anonymous").
            if (isTemporary(index)) {
                synchronized (temporaryEntries) {
                    DeviceInfo entry = temporaryEntries.get(index);
                    if (entry != null) {
                        return entry;
                    }
                }
            }
            DeviceInfo entry = new DeviceInfo();
            SharedPreferences prefs = context.getSharedPreferences("FTPPrefs", 0);
            // Version 2 profiles are decrypted with AES keyed by the host; any other value,
            // including 0 when the key is absent, uses the DES path.
            int version = prefs.getInt("version_" + index, 0);
            String host = prefs.getString("host_" + index, "");
            entry.setPath(host);
            entry.setPosition(prefs.getInt("port_" + index, getDefaultPort()));
            entry.setSummary(prefs.getString("username_" + index, "anonymous"));
            String password = prefs.getString("password_" + index, "");
            if (version == 2) {
                entry.setIconUri(cipher.decryptAes(host, password));
            } else {
                entry.setIconUri(cipher.decryptDes(password));
            }
            entry.setSubtitle(prefs.getString("initialPath_" + index, null));
            entry.setCategory(prefs.getString("name_" + index, ""));
            entry.setEnabled(prefs.getBoolean("activeMode_" + index, false));
            entry.setVisible(prefs.getBoolean("implicitTls_" + index, false));
            entry.setHeading(prefs.getString("charset_" + index, null));
            entry.setSelected(prefs.getBoolean("encryption_" + index, false));
            return entry;
        }

        void saveProfile(int index, DeviceInfo entry) {
            SharedPreferences prefs = context.getSharedPreferences("FTPPrefs", 0);
            // A slot at or past count is new: saving index 3 with count 3 sets count to 4 and
            // stamps created_3, while re-saving index 1 keeps both.
            boolean isNew = index >= prefs.getInt("count", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // Always writes version 2, so re-saving an older profile rewrites its password in the
            // AES form.
            editor.putInt("version_" + index, 2)
                    .putString("host_" + index, entry.getPath())
                    .putInt("port_" + index, entry.getPosition())
                    .putString("username_" + index, entry.getSummary())
                    .putString("password_" + index, cipher.encryptAes(entry.getPath(), entry.getIconUri()))
                    .putString("initialPath_" + index, entry.getSubtitle())
                    .putString("name_" + index, entry.getCategory())
                    .putBoolean("activeMode_" + index, entry.isEnabled())
                    .putBoolean("implicitTls_" + index, entry.isVisible())
                    .putString("charset_" + index, entry.getHeading())
                    .putBoolean("encryption_" + index, entry.isSelected());
            if (isNew) {
                editor.putLong("created_" + index, System.currentTimeMillis());
                editor.putInt("count", index + 1);
            }
            // commit writes synchronously, so a following getCount already sees the new count.
            editor.commit();
        }

        @Override
        public void startLoad(int index, final DeviceInfo entry, final ConnectionCallback callback, boolean async) {
            // -100 appends a new server after the saved ones.
            final int target = index == -100 ? getCount() : index;
            // The non-async path saves without testing a login and reports success right away.
            if (!async) {
                saveProfile(target, entry);
                callback.onSuccess(StorageLocation.FTP, target);
                return;
            }
            // A null owner makes the task only test the login and close the client.
            new ConnectTask(null, entry, new ItemSource.Listener() {
                @Override
                public void onRetain() {
                    callback.onConnecting(StorageLocation.FTP);
                }

                @Override
                public void onComplete(boolean success, Object result) {
                    if (success) {
                        // Temporary entries are never written to preferences; only saved slots
                        // are.
                        if (!isTemporary(target)) {
                            saveProfile(target, entry);
                        }
                        // getSession returns the cached session of this slot, creating it on first
                        // use.
                        FileSession session = FileSessionFactory.getSession(StorageLocation.FTP, target);
                        // An open session of this slot still holds the old settings.
                        if (session.isConnected()) {
                            // Closes the slot's current control connection before success is
                            // reported.
                            session.getFileSystem().disconnect();
                        }
                        callback.onSuccess(StorageLocation.FTP, target);
                    } else {
                        // The message is passed only when the task result is a String, which
                        // ConnectTask sets from the exception message.
                        callback.onError(StorageLocation.FTP, entry.getPath(), entry.getPosition(), entry.getSummary(),
                                result instanceof String ? (String) result : null);
                    }
                }
            }).execute();
        }

        public List<HistoryEntry> getRoots() {
            List<HistoryEntry> list = new ArrayList<>();
            SharedPreferences prefs = context.getSharedPreferences("FTPPrefs", 0);
            int count = prefs.getInt("count", 0);
            // Slots whose host key was removed are skipped: count 3 with slot 1 deleted lists
            // slots 0 and 2.
            for (int i = 0; i < count; i++) {
                if (prefs.getString("host_" + i, null) != null) {
                    list.add(getItem(i));
                }
            }
            return list;
        }

        @Override
        public HistoryEntry getItem(int index) {
            if (isTemporary(index)) {
                // Temporary items show the device name, carry no initial path and a created time
                // of 0.
                DeviceInfo entry = createLoader(index);
                return new HistoryEntry(StorageLocation.FTP, index, entry.getCategory(), entry.getPath(), null, 0);
            }
            SharedPreferences prefs = context.getSharedPreferences("FTPPrefs", 0);
            String name = prefs.getString("name_" + index, null);
            String host = prefs.getString("host_" + index, null);
            String initialPath = prefs.getString("initialPath_" + index, null);
            long created = prefs.getLong("created_" + index, 0);
            // The display name falls back to the host when no name was saved.
            return new HistoryEntry(StorageLocation.FTP, index, TextUtils.isEmpty(name) ? host : name, host, initialPath, created);
        }

        @Override
        public void removeAccount(int index) {
            if (isTemporary(index)) {
                synchronized (temporaryEntries) {
                    temporaryEntries.remove(index);
                }
                return;
            }
            // count is left as is, so appends with -100 use getCount and never reuse a freed slot.
            context.getSharedPreferences("FTPPrefs", 0).edit()
                    .remove("version_" + index).remove("name_" + index).remove("host_" + index)
                    .remove("port_" + index).remove("username_" + index).remove("password_" + index)
                    .remove("initialPath_" + index).remove("activeMode_" + index).remove("implicitTls_" + index)
                    .remove("charset_" + index).remove("encryption_" + index).remove("created_" + index)
                    .commit();
        }

        /**
         * Adds a temporary entry for the server of a nearby device; the user name is this
         * device's model and the password the passcode shown on the other device.
         */
        public int createEntry(TransferServiceName device, String model, String password) {
            synchronized (temporaryEntries) {
                // A device already present keeps its index and has its entry replaced, so a retry
                // carries the new passcode; 0 cannot collide because temporary indices start at
                // 100000.
                int index = indexOfDevice(device);
                if (index == 0) {
                    // Starts at base plus size and steps past taken keys: with 100000 and 100002
                    // present, 100002 is tried first and 100003 is used.
                    index = TEMPORARY_BASE + temporaryEntries.size();
                    while (temporaryEntries.containsKey(index)) {
                        index++;
                    }
                }
                DeviceInfo entry = new DeviceInfo();
                entry.setPath(device.getAddress().getHostAddress());
                entry.setPosition(device.getPort());
                entry.setSummary(model);
                entry.setIconUri(password);
                entry.setCategory(device.getDeviceName());
                // The label holds the service name that indexOfDevice matches on.
                entry.setLabel(device.getServiceName());
                temporaryEntries.put(index, entry);
                return index;
            }
        }

        /** The temporary entry of a device, or 0 when there is none. */
        public int indexOfDevice(TransferServiceName device) {
            synchronized (temporaryEntries) {
                for (Map.Entry<Integer, DeviceInfo> e : temporaryEntries.entrySet()) {
                    // Linear scan; the first entry whose label equals the device's service name
                    // wins.
                    if (device.getServiceName().equals(e.getValue().getLabel())) {
                        return e.getKey();
                    }
                }
            }
            return 0;
        }
    }

    // ---- connection

    /** Opens and logs in a control connection for the profile. */
    static FTPClient openClient(DeviceInfo profile) throws IOException {
        FTPClient client;
        if (profile.isSelected()) {
            // isSelected picks FTPS, and isVisible is passed as the implicit-TLS flag of
            // FTPSClient.
            client = new FTPSClient(profile.isVisible());
        } else {
            client = new FTPClient();
        }
        // Listings are parsed through FtpSystemParserFactory instead of the default factory.
        client.setParserFactory(new FtpSystemParserFactory());
        // An empty charset slot means UTF-8 on the control connection.
        client.setControlEncoding(TextUtils.isEmpty(profile.getHeading()) ? "UTF-8" : profile.getHeading());
        // 15 s to connect and 30 s default socket timeout, in milliseconds.
        client.setConnectTimeout(15000);
        client.setDefaultTimeout(30000);
        // A port of 0 or below falls back to 21.
        int port = profile.getPosition() > 0 ? profile.getPosition() : getDefaultPort();
        client.connect(profile.getPath(), port);
        // A greeting that is not a 2xx reply closes the socket and throws with the server's text.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new IOException("FTP server refused connection: " + reply);
        }
        String user = profile.getSummary();
        String password = profile.getIconUri();
        // An empty user logs in as "anonymous", and a null password is sent as "".
        if (TextUtils.isEmpty(user)) {
            user = "anonymous";
        }
        if (!client.login(user, password != null ? password : "")) {
            String reply = client.getReplyString();
            try {
                client.disconnect();
            } catch (IOException e) {
                // ignore
            }
            throw new IOException("FTP login failed: " + reply);
        }
        if (client instanceof FTPSClient) {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }
        // isEnabled chooses active mode, otherwise passive; the mode applies to each later data
        // connection.
        if (profile.isEnabled()) {
            client.enterLocalActiveMode();
        } else {
            client.enterLocalPassiveMode();
        }
        // Binary type keeps file bytes unchanged by ASCII line-ending conversion.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    static void closeClient(FTPClient client) {
        // Accepts null; each step swallows its IOException so disconnect is always attempted after
        // a failed logout.
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.logout();
            }
        } catch (IOException e) {
            // ignore
        }
        try {
            client.disconnect();
        } catch (IOException e) {
            // ignore
        }
    }

    private static class ConnectTask extends PriorityAsyncTask<Object, Void, Boolean> {
        final FtpProvider owner;
        final DeviceInfo profile;
        final ItemSource.Listener callback;
        String result;

        ConnectTask(FtpProvider owner, DeviceInfo profile, ItemSource.Listener callback) {
            // Runs at HIGHER priority in PriorityAsyncTask.
            super(Priority.HIGHER);
            this.owner = owner;
            this.profile = profile;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onRetain();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                FTPClient client = openClient(profile);
                if (owner == null) {
                    closeClient(client);
                    return Boolean.TRUE;
                }
                // The initial path is the saved one, or else the server's working directory right
                // after login.
                String path = profile.getSubtitle();
                if (TextUtils.isEmpty(path)) {
                    path = client.printWorkingDirectory();
                }
                // setClient closes any previous control connection before keeping this one.
                owner.setClient(profile, client, path);
                // On success result carries the root path to the listener; on failure it carries
                // the exception message.
                result = owner.getRootPath();
                return Boolean.TRUE;
            } catch (IOException | RuntimeException e) {
                LOG.warning("FTP connect failed: " + e);
                result = e.getMessage();
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (callback != null) {
                callback.onComplete(success, result);
            }
            // a nearby device's entry keeps the passcode tried: a failed one is not kept, once the
            // callback has named the device
            if (!success && owner != null && isTemporary(owner.getRootIndex())) {
                getInstance(owner.getContext()).removeAccount(owner.getRootIndex());
            }
        }
    }

    void setClient(DeviceInfo profile, FTPClient client, String initialPath) {
        synchronized (lock) {
            // The previous connection is closed before being replaced.
            closeClient(mainClient);
            this.profile = profile;
            this.mainClient = client;
            // An empty path means the root directory; otherwise a leading separator is added, so
            // "pub" becomes "/pub".
            this.initialPath = TextUtils.isEmpty(initialPath) ? getRootDirectory() : PathUtils.addLeadingSeparator(initialPath);
        }
    }

    @Override
    public void connect(Activity activity, Fragment fragment, ItemSource.Listener listener) {
        // The profile is reloaded by root index on every call, so settings saved since then are
        // used.
        new ConnectTask(this, getInstance(getContext()).createLoader(getRootIndex()), listener).execute();
    }

    @Override
    public boolean isConnected() {
        synchronized (lock) {
            return mainClient != null && mainClient.isConnected();
        }
    }

    @Override
    public void disconnect() {
        synchronized (lock) {
            // profile stays set, so a later getClient logs in again with it.
            closeClient(mainClient);
            mainClient = null;
        }
    }

    @Override
    public String getRootPath() {
        return initialPath != null ? initialPath : getRootDirectory();
    }

    /** The control connection, logged in again when the server dropped it. */
    private FTPClient getClient() throws FileException {
        if (profile == null) {
            throw new InvalidStateException("Not connected : ftp");
        }
        // Reopens when there is no client, the socket is closed or a NOOP fails, which costs one
        // NOOP round trip per call.
        if (mainClient == null || !mainClient.isConnected() || !isAlive(mainClient)) {
            closeClient(mainClient);
            try {
                mainClient = openClient(profile);
            } catch (IOException e) {
                // Cleared so the next call tries to log in again.
                mainClient = null;
                throw new NetworkException("ftp reconnect", e);
            }
        }
        return mainClient;
    }

    private static boolean isAlive(FTPClient client) {
        try {
            return client.sendNoOp();
        } catch (IOException e) {
            return false;
        }
    }

    private FileException convertException(String where, FTPClient client, IOException e) {
        int reply = client != null ? client.getReplyCode() : 0;
        // 530 and 532 are the FTP not-logged-in and need-account replies; 550 is file unavailable.
        if (reply == 530 || reply == 532) {
            return new PermissionDeniedException(where, e);
        }
        if (reply == 550) {
            return new StorageException(e);
        }
        // Any other reply goes to the generic IOException mapping.
        return FileExceptionMapper.wrapException(where, e);
    }

    private FileException replyException(String where, FTPClient client) {
        int reply = client.getReplyCode();
        String message = where + ": " + client.getReplyString();
        if (reply == 530 || reply == 532) {
            return new PermissionDeniedException(message);
        }
        if (reply == 550) {
            return new StorageException(message);
        }
        return new FileException(message);
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        // The root is built without contacting the server.
        if ("/".equals(path)) {
            return new FtpFile(this, "/");
        }
        synchronized (lock) {
            FTPClient client = getClient();
            try {
                FTPFile entry = null;
                // Uses MLST only when the server advertises it; a null result falls back to
                // listing the parent and matching the name.
                if (client.hasFeature("MLST")) {
                    entry = client.mlistFile(path);
                }
                if (entry == null) {
                    String name = PathUtils.getFileName(path);
                    FTPFile[] siblings = client.listFiles(PathUtils.getParentPath(path));
                    if (siblings != null) {
                        for (FTPFile sibling : siblings) {
                            if (sibling != null && name.equals(sibling.getName())) {
                                entry = sibling;
                                break;
                            }
                        }
                    }
                }
                // entry may still be null, which gives a non-existing item.
                return new FtpFile(this, path, entry);
            } catch (IOException e) {
                throw convertException("ftp getFileInfo", client, e);
            }
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        if (!directory.isDirectory()) {
            throw new StorageException();
        }
        String dirPath = directory.getPath();
        synchronized (lock) {
            FTPClient client = getClient();
            try {
                FTPFile[] entries = client.listFiles(dirPath);
                // Null, or empty with a non-2xx reply, is a failure; empty with a positive reply
                // is an empty folder.
                if (entries == null || (entries.length == 0 && !FTPReply.isPositiveCompletion(client.getReplyCode()))) {
                    throw replyException("ftp listFiles", client);
                }
                List<FileItem> children = new ArrayList<>();
                for (FTPFile entry : entries) {
                    if (entry == null || entry.getName() == null) {
                        continue;
                    }
                    // Only the last segment of the entry name is kept and joined to dirPath.
                    String name = PathUtils.getLastSegment(entry.getName());
                    // "." and ".." and empty names are left out of the children.
                    if (PathUtils.isDotOrDotDot(name) || name.length() == 0) {
                        continue;
                    }
                    children.add(new FtpFile(this, PathUtils.joinPath(dirPath, name), entry));
                }
                return children;
            } catch (IOException e) {
                throw convertException("ftp listFiles", client, e);
            }
        }
    }

    /** A download over its own connection; closing the stream ends the transfer and the connection. */
    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        // Reads profile without lock and opens a separate connection, so a download does not block
        // the control connection.
        if (profile == null) {
            throw new InvalidStateException("Not connected : ftp");
        }
        final FTPClient client;
        try {
            client = openClient(profile);
        } catch (IOException e) {
            throw new NetworkException("ftp open", e);
        }
        try {
            if (offset > 0) {
                // REST before RETR makes the server start at offset, for resumed reads.
                client.setRestartOffset(offset);
            }
            InputStream in = client.retrieveFileStream(file.getPath());
            // Null means the server refused RETR; the reply text is taken before the connection
            // closes.
            if (in == null) {
                FileException error = replyException("ftp download", client);
                closeClient(client);
                throw error;
            }
            return new FilterInputStream(in) {
                boolean closed;

                @Override
                public void close() throws IOException {
                    // A second close does nothing, so the transfer reply is never read twice.
                    if (closed) {
                        return;
                    }
                    closed = true;
                    try {
                        super.close();
                        // The final transfer reply is read only after the data stream closes;
                        // finally still closes the connection if that read fails.
                        client.completePendingCommand();
                    } finally {
                        closeClient(client);
                    }
                }
            };
        } catch (IOException e) {
            // Failures before the stream is handed out close the connection here, since no caller
            // will.
            closeClient(client);
            throw convertException("ftp download", client, e);
        }
    }

    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        if (profile == null) {
            throw new InvalidStateException("Not connected : ftp");
        }
        FTPClient client;
        try {
            client = openClient(profile);
        } catch (IOException e) {
            throw new NetworkException("ftp upload", e);
        }
        InputStream in = null;
        try {
            in = input.open();
            // Each upload uses its own connection, opened above and closed in finally.
            OutputStream out = client.storeFileStream(target.getPath());
            if (out == null) {
                throw replyException("ftp upload", client);
            }
            try {
                StreamUtils.copyWithProgress(in, out, size, cancellable, progress);
            } finally {
                // out must close before completePendingCommand, as the server sends the final
                // reply only after the data connection ends.
                out.close();
            }
            if (!client.completePendingCommand()) {
                throw replyException("ftp upload", client);
            }
            if (lastModified != null && lastModified >= 0) {
                // MFMT time is yyyyMMddHHmmss in GMT; 0 ms becomes "19700101000000", and 0 passes
                // the >= 0 check.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    client.setModificationTime(target.getPath(), format.format(new Date(lastModified)));
                } catch (IOException e) {
                    // Servers without MFMT keep the upload time.
                }
            }
        } catch (IOException e) {
            if (e.getCause() instanceof BareException) {
                // An IOException caused by a BareException is rethrown as that BareException
                // rather than mapped.
                throw (BareException) e.getCause();
            }
            throw convertException("ftp upload", client, e);
        } finally {
            // The input stream and the connection are closed on every path.
            StreamUtils.closeQuietly(in);
            closeClient(client);
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        // Reads the source through createItemStream and uploads it, passing on its size and
        // modification time.
        writeFile(target, createItemStream(source), source.getMimeType(), source.getSize(), source.getLastModified(),
                false, cancellable, progress);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        synchronized (lock) {
            FTPClient client = getClient();
            try {
                long size = source.getSize();
                // A server-side rename moves no bytes, so progress jumps straight to complete.
                if (!client.rename(source.getPath(), target.getPath())) {
                    throw replyException("ftp rename", client);
                }
                if (progress != null) {
                    progress.onProgress(size, size);
                }
            } catch (IOException e) {
                throw convertException("ftp rename", client, e);
            }
        }
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        synchronized (lock) {
            FTPClient client = getClient();
            try {
                // RMD for folders and DELE for files, chosen by the item's isDirectory.
                boolean done = file.isDirectory() ? client.removeDirectory(file.getPath()) : client.deleteFile(file.getPath());
                if (!done) {
                    throw replyException("ftp delete", client);
                }
            } catch (IOException e) {
                throw convertException("ftp delete", client, e);
            }
        }
    }

    @Override
    public boolean createFolder(FileItem folder) {
        synchronized (lock) {
            try {
                // false on any failure, including when no connection can be opened.
                return getClient().makeDirectory(folder.getPath());
            } catch (IOException | FileException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public boolean canCreate(FileItem file) {
        return createFile(file);
    }

    @Override
    public boolean canMove(FileItem target) {
        return true;
    }

    @Override
    public int compareNames(String first, String second) {
        return -1;
    }

    @Override
    public String getThumbnailPath(FileItem file) {
        FileCategory2 category = file.getCategory();
        // Only images and videos get a thumbnail path, built as the item's URI.
        if (FileCategory2.IMAGE == category || FileCategory2.VIDEO == category) {
            return FileUtils.buildUri(file);
        }
        return null;
    }

    @Override
    public InputStream openStream(String path, String mimeType) {
        return openThumbnail(path, mimeType);
    }

    @Override
    public boolean isCacheable() {
        // FTP items are not kept in the cache.
        return false;
    }

    /**
     * Synchronized on the provider itself, separate from lock, so one scan runs at a time per
     * provider.
     */
    @Override
    synchronized void scanDirectory(FileItem folder, String query, boolean showHidden, SearchCallback callback,
                                    Cancellable cancellable) throws FileException {
        searchTree(folder, query, showHidden, callback, cancellable);
    }
}
