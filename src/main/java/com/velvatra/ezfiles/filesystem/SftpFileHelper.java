package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.velvatra.ezfiles.AppInitializer;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.DeviceInfo;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.listener.ConnectionCallback;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.CorruptFileException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.MessageException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.ObjectPool;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;
import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class SftpFileHelper extends ThumbnailSource {
    
    private static final Logger LOG = Logger.getLogger("FileManager.SftpFileHelper");

    static SftpAccountStore instance;
    private String host;
    private int port;
    private String initialPath;
    private String privateKey;
    private String user;
    private String password;
    private Session mainSession;
    private Session auxSession;
    private ChannelPool mainPool;
    private ChannelPool auxPool;
    private AtomicInteger mainUserCount;
    private AtomicInteger auxUserCount;

    private final Object lock = new Object();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable idleTimeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (isIdle()) {
                    LOG.fine("SFTP session idle timeout disconnect");
                    disconnect();
                }
            }
        }
    };

    static Session openSession(String user, String password, String host, int port, String privateKey) throws JSchException {
        try {
            JSch jsch = new JSch();
            if (privateKey != null) {
                byte[] pass = null;
                if (!TextUtils.isEmpty(password)) {
                    pass = password.getBytes("UTF-8");
                }
                byte[] keyBytes = null;
                if (!TextUtils.isEmpty(privateKey)) {
                    keyBytes = privateKey.getBytes("UTF-8");
                }
                jsch.addIdentity("name", keyBytes, null, pass);
            }
            // A host's key is trusted at its first connect and kept in known_hosts; a later
            // connect that gets another key is refused before the password is sent.
            File knownHosts = new File(AppInitializer.getInstance().getContext().getFilesDir(), "known_hosts");
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getPath());
            String hostId = port == 22 ? host : "[" + host + "]:" + port;
            Session session = jsch.getSession(user, host, port);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(hostId, null).length > 0 ? "yes" : "no");
            session.setConfig(config);
            if (privateKey == null) {
                session.setPassword(password);
            }
            session.connect();
            return session;
        } catch (UnsupportedEncodingException e) {
            throw new JSchException("unsupported encoding", e);
        } catch (IOException e) {
            throw new JSchException("known hosts unavailable", e);
        }
    }

    public static boolean isPrivateKeyFile(FileSession fileSession, FileItem fileItem) {
        boolean isKey = false;
        if (fileItem.getSize() > 524288) {
            return false;
        }
        InputStream openInputStreamAt = null;
        try {
            openInputStreamAt = fileSession.openInputStream(fileItem, 0);
            KeyPair keyPair = KeyPair.load(new JSch(), StreamUtils.readBytes(openInputStreamAt, (int) fileItem.getSize()), null);
            if (keyPair != null) {
                isKey = true;
            }
            return isKey;
        } catch (JSchException | FileException | IOException e) {
            e.printStackTrace();
            return false;
        } catch (OutOfMemoryError e) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.critical("SSH KEY OOM");
            builder.setThrowable(e);
            builder.send();
            return false;
        } catch (RuntimeException e) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.critical("SSH KEY RUNTIME");
            builder.setThrowable(e);
            builder.send();
            return false;
        } finally {
            if (openInputStreamAt != null) {
                StreamUtils.closeQuietly(openInputStreamAt);
            }
        }
    }

    public static int getDefaultPort() {
        return 22;
    }

    public static SftpAccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new SftpAccountStore(context.getApplicationContext());
        }
        return instance;
    }

    public static String parseKeyHeader(String keyText) {
        String defaultHeader = "########";
        try {
            String readLine = new BufferedReader(new StringReader(keyText)).readLine();
            if (readLine == null) {
                return defaultHeader;
            }
            readLine = readLine.replaceAll("-", "").trim();
            return readLine.startsWith("BEGIN") ? readLine.substring(5).trim() : readLine;
        } catch (IOException e) {
            return defaultHeader;
        }
    }

    public SftpFileHelper() {
        JSch.setConfig("StrictHostKeyChecking", "no");
    }

    @Override
    public boolean canCreate(FileItem directory) {
        return createFile(directory);
    }

    @Override
    public boolean canMove(FileItem targetDirectory) {
        return true;
    }

    private void cancelIdleTimeout() {
        mainHandler.removeCallbacks(idleTimeoutTask);
    }

    @Override
    public void writeFile(final FileItem targetDirectory, StreamSource sourceStream, String mimeType, final long fileSize, Long lastModified, boolean overwriteExisting, final Cancellable cancellable, final ProgressCallback progress) throws FileException, BareException {
        Preconditions.checkArgument(!targetDirectory.isDirectory());
        ChannelWrapper channelWrapper = getAuxChannel();
        InputStream inputStream = null;
        try {
            inputStream = sourceStream.open();
            channelWrapper.upload(inputStream, targetDirectory.getPath(), new SftpProgressMonitor() {
                long transferred = 0;

                @Override
                public void init(int op, String src, String dest, long max) {
                    transferred = 0;
                }

                @Override
                public boolean count(long count) {
                    transferred += count;
                    if (progress != null) {
                        progress.onProgress(transferred, fileSize);
                    }
                    return cancellable == null || !cancellable.isCancelled();
                }

                @Override
                public void end() {

                }
            });
            if (cancellable != null && cancellable.isCancelled()) {
                throw new BareException();
            } else if (lastModified != null && lastModified > 0) {
                try {
                    channelWrapper.setModificationTime(targetDirectory.getPath(), (int) (lastModified / 1000));
                } catch (Exception e) {
                }
            }
        } catch (SftpException e3) {
            throw convertException("sftp writeFile", e3);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            channelWrapper.release();
        }
    }

    private ChannelWrapper getAuxChannel() throws FileException {
        return getChannelWrapper(false);
    }

    private ChannelWrapper getChannelWrapper(boolean primary) throws FileException {
        try {
            ChannelSftp ch;
            synchronized (lock) {
                ensureConnected(primary);
                ChannelPool pool = primary ? mainPool : auxPool;
                ch = pool.acquireChannel();
                if (ch == null) {
                    throw new FileException("open channel returns null");
                }
                cancelIdleTimeout();
                if (primary) {
                    mainUserCount.incrementAndGet();
                    return new ChannelWrapper(pool, ch, mainUserCount);
                }
                auxUserCount.incrementAndGet();
                return new ChannelWrapper(pool, ch, auxUserCount);
            }
        } catch (JSchException e) {
            throw FileExceptionMapper.wrapException("getChannelWrapper", e);
        } catch (MessageException e2) {
            throw new FileException(e2.getMessage(), e2);
        }
    }

    private ChannelWrapper getMainChannel() throws FileException {
        return getChannelWrapper(true);
    }

    public void setInitialPath(String initialPath) {
        if (TextUtils.isEmpty(initialPath)) {
            this.initialPath = getRootDirectory();
        } else {
            this.initialPath = initialPath;
        }
    }

    @Override
    public boolean isConnected() {
        return mainSession != null && mainSession.isConnected();
    }

    public String getHomePath() throws FileException {
        ChannelWrapper channelWrapper = getMainChannel();
        try {
            return channelWrapper.getHomeDir();
        } catch (SftpException e) {
            throw convertException("getHomePath", e);
        } finally {
            channelWrapper.release();
        }
    }

    @Override
    public void disconnect() {
        cancelIdleTimeout();
        if (mainSession != null && mainSession.isConnected()) {
            mainSession.disconnect();
        }
        if (auxSession != null && auxSession.isConnected()) {
            auxSession.disconnect();
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress) throws FileException, BareException {
        writeFile(target, createItemStream(source), source.getMimeType(), source.getSize(), source.getLastModified(), false, cancellable, progress);
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        if (!directory.isDirectory()) {
            throw new StorageException();
        }
        Preconditions.checkNotNull(directory.getParentPath());
        String dirPath = directory.getPath();
        ChannelWrapper channelWrapper = getMainChannel();
        List<FileItem> children = new ArrayList<>();
        try {
            Iterator it = channelWrapper.listDirectory(dirPath).iterator();
            while (it.hasNext()) {
                Object entry = it.next();
                if (entry instanceof ChannelSftp.LsEntry) {
                    ChannelSftp.LsEntry lsEntry = (ChannelSftp.LsEntry) entry;
                    String name = lsEntry.getFilename();
                    if (!PathUtils.isDotOrDotDot(name)) {
                        children.add(new SftpFile(this, channelWrapper, lsEntry.getAttrs(), PathUtils.joinPath(dirPath, name)));
                    }
                }
            }
            return children;
        } catch (SftpException e) {
            if (e.id == 3) {
                throw new PermissionDeniedException(e);
            }
            if (e.id == 4) {
                channelWrapper.closeChannel();
                throw new CorruptFileException(e);
            }
            channelWrapper.closeChannel();
            throw convertException("listChildren", e);
        } finally {
            channelWrapper.release();
        }
    }

    @Override
    public void connect(Activity activity, Fragment fragment, ItemSource.Listener listener) {
        try {
            new ConnectTask(getContext(), this, listener, getRootIndex()).execute(new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onRetain();
                listener.onComplete(false, e.getMessage());
            }
        }
    }

    @Override
    public void moveFile(final FileItem source, FileItem target, Cancellable cancellable, final ProgressCallback progress) throws FileException {
        Preconditions.checkArgument(!target.isDirectory());
        ChannelWrapper channelWrapper = getMainChannel();
        try {
            final long size = source.getSize();
            channelWrapper.rename(source.getPath(), target.getPath());
            if (progress != null) {
                progress.onProgress(size, size);
            }
        } catch (SftpException e) {
            e.printStackTrace();
            throw convertException("moveFile 2", e);
        } finally {
            channelWrapper.release();
        }
    }

    void storeConnectionParams(String user, String password, String host, int port, String privateKey) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
        this.privateKey = privateKey;
    }

    @Override
    public InputStream openStream(String path, String mimeType) {
        return openThumbnail(path, mimeType);
    }

    @Override
    public String getRootPath() {
        return initialPath;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public String getThumbnailPath(FileItem item) {
        FileCategory2 category = item.getCategory();
        if (FileCategory2.IMAGE == category || FileCategory2.VIDEO == category) {
            return FileUtils.buildUri(item);
        }
        return null;
    }

    @Override
    public boolean createFolder(FileItem targetDirectory) {
        ChannelWrapper channelWrapper = null;
        boolean success = true;
        try {
            channelWrapper = getMainChannel();
            channelWrapper.deleteFile(targetDirectory.getPath());
        } catch (SftpException e) {
            success = false;
            e.printStackTrace();
        } catch (FileException e2) {
            e2.printStackTrace();
            success = false;
        } finally {
            if (channelWrapper != null) {
                channelWrapper.release();
            }
        }
        return success;
    }

    @Override
    public void deleteRecursively(FileItem f) throws FileException {
        if (f.isDirectory() && !f.isSymlink()) { // a link goes, not its target's files
            for (FileItem child : listFiles(f)) {
                deleteRecursively(child);
            }
        }
        deleteFile(f);
    }

    @Override
    public boolean isSymlinkSupported() {
        return false;
    }

    private void setMainSession(Session session) {
        synchronized (lock) {
            mainSession = session;
            mainUserCount = new AtomicInteger(0);
            try {
                mainSession.setServerAliveInterval(15000);
            } catch (JSchException e) {
            }
            mainPool = new ChannelPool(mainSession);
            scheduleIdleTimeout();
        }
    }

    private void setAuxSession(Session session) {
        synchronized (lock) {
            auxSession = session;
            auxUserCount = new AtomicInteger(0);
            try {
                auxSession.setServerAliveInterval(15000);
            } catch (JSchException e) {
            }
            auxPool = new ChannelPool(auxSession);
            scheduleIdleTimeout();
        }
    }

    private boolean isIdle() {
        boolean auxIdle = true;
        boolean mainIdle = mainUserCount == null || mainUserCount.get() == 0;
        if (auxUserCount != null && auxUserCount.get() != 0) {
            auxIdle = false;
        }
        return mainIdle && auxIdle;
    }

    private void scheduleIdleTimeout() {
        mainHandler.removeCallbacks(idleTimeoutTask);
        if (isIdle()) {
            mainHandler.postDelayed(idleTimeoutTask, 180000);
        }
    }

    private void ensureConnected(boolean primary) throws JSchException {
        Session session = primary ? mainSession : auxSession;
        if (session == null || !session.isConnected()) {
            LOG.fine("SFTP session created");
            session = openSession(user, password, host, port, privateKey);
            if (primary) {
                setMainSession(session);
            } else {
                setAuxSession(session);
            }
        }
    }

    private FileException convertException(String location, SftpException e) {
        if (e.id == 3) {
            return new PermissionDeniedException(location, e);
        }
        return e.id == 2 ? new StorageException(e) : FileExceptionMapper.wrapException(location, e);
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        FileItem fi;
        ChannelWrapper channelWrapper = getMainChannel();
        try {
            fi = new SftpFile(this, channelWrapper, channelWrapper.getAttributes(path), path);
            return fi;
        } catch (SftpException e) {
            e.printStackTrace();
            if (e.id == 2) {
                fi = new SftpFile(this, path);
                return fi;
            } else if (e.id == 4) {
                channelWrapper.closeChannel();
                throw new FileException(e);
            } else {
                throw convertException("getFileInfo", e);
            }
        } finally {
            channelWrapper.release();
        }
    }

    @Override
    public void deleteFile(FileItem item) throws FileException {
        ChannelWrapper channelWrapper = getMainChannel();
        try {
            if (channelWrapper.getAttributes(item.getPath()).isDir()) {
                channelWrapper.removeDirectory(item.getPath());
            } else {
                channelWrapper.removeFile(item.getPath());
            }
        } catch (SftpException e) {
            e.printStackTrace();
            throw convertException("delete", e);
        } finally {
            channelWrapper.release();
        }
    }

    @Override
    public InputStream openInputStreamAt(FileItem selection, long skip) throws FileException {
        ChannelWrapper channelWrapper = getMainChannel();
        try {
            return new ChannelInputStream(channelWrapper, channelWrapper.openInputStream(selection.getPath(), skip));
        } catch (SftpException e) {
            channelWrapper.release();
            throw convertException("sftp getInputStream", e);
        }
    }

    @Override
    synchronized void scanDirectory(FileItem folder, String query, boolean showHidden, SearchCallback callback, Cancellable cancellable) throws FileException {
        searchTree(folder, query, showHidden, callback, cancellable);
    }

    @Override
    public int compareNames(String a, String b) {
        return -1;
    }

    public static class SftpAccountStore extends AbstractFileTask {

        Context context;
        StringCipher cipher;

        void saveAccount(int index, DeviceInfo deviceInfo) {
            boolean isNew = index >= getAccountCount();
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version_" + index, 2).putString("host_" + index, deviceInfo.getPath()).putInt("port_" + index, deviceInfo.getPosition()).putString("username_" + index, deviceInfo.getSummary()).putString("password_" + index, cipher.encryptAes(deviceInfo.getPath(), deviceInfo.getIconUri()));
            editor.putString("initialPath_" + index, deviceInfo.getSubtitle()).putString("name_" + index, deviceInfo.getCategory());
            if (isNew) {
                editor.putLong("created_" + index, System.currentTimeMillis());
            }
            if (isNew) {
                editor.putInt("count", index + 1);
            }
            editor.commit();
            editor = context.getSharedPreferences("SFTPKeyPrefs", 0).edit();
            editor.putString("privateKey_" + index, deviceInfo.getMimeType());
            editor.commit();
        }

        public List<HistoryEntry> getRoots() {
            List<HistoryEntry> list = new ArrayList<>();
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", 0);
            int count = prefs.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                String host = prefs.getString("host_" + i, null);
                if (host != null) {
                    list.add(getItem(i));
                }
            }
            return list;
        }

        @Override
        public void startLoad(final int index, final DeviceInfo deviceInfo, final ConnectionCallback callback, boolean async) {
            int targetPos = index;
            // -100 appends the account after the existing ones
            if (targetPos == -100) {
                targetPos = getAccountCount();
            }
            if (async) {
                final int savedPos = targetPos;
                ItemSource.Listener listener = new ItemSource.Listener() {
                    @Override
                    public void onComplete(boolean success, Object result) {
                        if (success) {
                            saveAccount(savedPos, deviceInfo);
                            FileSession session = FileSessionFactory.getSession(StorageLocation.SFTP, savedPos);
                            new ThumbnailTask(session.getFileSystem()).executeParallel(new Long[0]);
                            callback.onSuccess(StorageLocation.SFTP, savedPos);
                            return;
                        }
                        callback.onError(StorageLocation.SFTP, deviceInfo.getPath(), deviceInfo.getPosition(), deviceInfo.getSummary(), null);
                    }

                    @Override
                    public void onRetain() {
                        callback.onConnecting(StorageLocation.SFTP);
                    }
                };
                new ConnectTask(deviceInfo, listener).execute(new Object[0]);
                return;
            }
            saveAccount(targetPos, deviceInfo);
            callback.onSuccess(StorageLocation.SFTP, targetPos);
        }

        SftpAccountStore(Context context) {
            this.context = context;
            cipher = new StringCipher("File Manager SFTPHelper Cipher");
        }

        int getAccountCount() {
            return context.getSharedPreferences("SFTPPrefs", 0).getInt("count", 0);
        }

        @Override
        public HistoryEntry getItem(int index) {
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", 0);
            String name = prefs.getString("name_" + index, null);
            String host = prefs.getString("username_" + index, "anonymous");
            String initialPath = prefs.getString("initialPath_" + index, null);
            long created = prefs.getLong("created_" + index, 0);
            return new HistoryEntry(StorageLocation.SFTP, index, name, host, initialPath, created);
        }

        @Override
        public void removeAccount(int index) {
            SharedPreferences.Editor editor = context.getSharedPreferences("SFTPPrefs", 0).edit();
            editor.remove("version_" + index).remove("name_" + index).remove("host_" + index).remove("port_" + index).remove("username_" + index).remove("password_" + index).remove("initialPath_" + index).remove("name_" + index).remove("created_" + index);
            editor.commit();
            editor = context.getSharedPreferences("SFTPKeyPrefs", 0).edit();
            editor.remove("privateKey_" + index);
            editor.commit();
        }

        @Override
        public DeviceInfo createLoader(int index) {
            DeviceInfo device = new DeviceInfo();
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", 0);
            int version = prefs.getInt("version_" + index, 0);
            String host = prefs.getString("host_" + index, "");
            device.setPath(host);
            device.setPosition(prefs.getInt("port_" + index, SftpFileHelper.getDefaultPort()));
            device.setSummary(prefs.getString("username_" + index, "anonymous"));
            String password = prefs.getString("password_" + index, "");
            if (version == 2) {
                device.setIconUri(cipher.decryptAes(host, password));
            } else {
                device.setIconUri(cipher.decryptDes(password));
            }
            device.setSubtitle(prefs.getString("initialPath_" + index, null));
            device.setCategory(prefs.getString("name_" + index, ""));
            SharedPreferences pref2 = context.getSharedPreferences("SFTPKeyPrefs", 0);
            device.setMimeType(pref2.getString("privateKey_" + index, null));
            return device;
        }
    }

    private static class ConnectTask extends PriorityAsyncTask<Object, Void, Boolean> {

        SftpFileHelper helper;
        ItemSource.Listener callback;
        String host;
        String homePath;
        String password;
        int port;
        String privateKey;
        String user;

        public ConnectTask(DeviceInfo loader, ItemSource.Listener callback) {
            super(Priority.HIGHER);
            this.callback = callback;
            loadConnection(loader);
        }

        private void loadConnection(DeviceInfo loader) {
            host = loader.getPath();
            port = loader.getPosition();
            user = loader.getSummary();
            password = loader.getIconUri();
            homePath = loader.getSubtitle();
            privateKey = loader.getMimeType();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onRetain();
            }
        }

        @Override
        protected Boolean doInBackground(Object... arg0) {
            try {
                Session session = SftpFileHelper.openSession(user, password, host, port, privateKey);
                if (helper != null) {
                    helper.setMainSession(session);
                    helper.storeConnectionParams(user, password, host, port, privateKey);
                    if (homePath == null) {
                        try {
                            homePath = helper.getHomePath();
                        } catch (FileException e) {
                        }
                    }
                    helper.setInitialPath(homePath);
                } else {
                    session.disconnect();
                }
                return Boolean.TRUE;
            } catch (JSchException e2) {
                e2.printStackTrace();
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (callback != null) {
                if (!TextUtils.isEmpty(homePath)) {
                    homePath = PathUtils.addLeadingSeparator(homePath);
                }
                callback.onComplete(success, this.homePath);
            }
        }

        public ConnectTask(Context context, SftpFileHelper helper, ItemSource.Listener callback, int index) {
            super(Priority.HIGHER);
            this.helper = helper;
            this.callback = callback;
            loadConnection(getInstance(context).createLoader(index));
        }
    }

    class ChannelWrapper {

        ChannelSftp channel;
        AtomicInteger userCount;
        ChannelPool pool;

        // Escapes the characters that ChannelSftp would treat as glob patterns
        String escapeGlob(String path) {
            int nFix = 0;
            for (int i = 0; i < path.length(); i++) {
                char ch = path.charAt(i);
                if (ch == '\\' || ch == '?' || ch == '*') {
                    nFix++;
                }
            }
            if (nFix == 0) {
                return path;
            }
            StringBuffer sb = new StringBuffer(path.length() + nFix);
            for (int i = 0; i < path.length(); i++) {
                char ch = path.charAt(i);
                if (ch == '\\' || ch == '?' || ch == '*') {
                    sb.append('\\');
                }
                sb.append(ch);
            }
            return sb.toString();
        }

        ChannelWrapper(ChannelPool pool, ChannelSftp channel, AtomicInteger userCount) {
            this.pool = pool;
            this.channel = channel;
            this.userCount = userCount;
        }

        InputStream openInputStream(String path, long start) throws SftpException {
            return channel.get(escapeGlob(path), null, start);
        }

        String getHomeDir() throws SftpException {
            return channel.getHome();
        }

        Vector listDirectory(String path) throws SftpException {
            return channel.ls(escapeGlob(path));
        }

        SftpATTRS getAttributes(String path) throws SftpException {
            return channel.lstat(escapeGlob(path));
        }

        SftpATTRS getLinkAttributes(String path) throws SftpException {
            return channel.stat(escapeGlob(path));
        }

        void deleteFile(String path) throws SftpException {
            channel.mkdir(path);
        }

        void removeFile(String path) throws SftpException {
            channel.rm(escapeGlob(path));
        }

        void removeDirectory(String path) throws SftpException {
            channel.rmdir(escapeGlob(path));
        }

        void setModificationTime(String path, int modificationTime) throws SftpException {
            channel.setMtime(escapeGlob(path), modificationTime);
        }

        void upload(InputStream src, String dst, SftpProgressMonitor monitor) throws SftpException {
            channel.put(src, escapeGlob(dst), monitor, ChannelSftp.OVERWRITE);
        }

        void release() {
            int userCount = this.userCount.decrementAndGet();
            pool.releaseChannel(channel);
            if (userCount <= 0) {
                scheduleIdleTimeout();
            }
        }

        void closeChannel() {
            channel.disconnect();
        }

        void rename(String oldPath, String newPath) throws SftpException {
            channel.rename(escapeGlob(oldPath), escapeGlob(newPath));
        }
    }

    static class ChannelPool extends ObjectPool<ChannelSftp> {

        Session session;

        public ChannelPool(Session session) {
            this.session = session;
        }

        @Override
        protected ChannelSftp create() throws MessageException {
            try {
                return (ChannelSftp) this.session.openChannel("sftp");
            } catch (JSchException e) {
                ReportBuilder builder = Reporter.create();
                builder.error("SFTP CHANNEL OPEN ERROR 2");
                builder.setThrowable(e);
                builder.send();
                throw new MessageException("Could not open channel", e);
            }
        }

        @Override
        protected void dispose(ChannelSftp channel) {
            channel.disconnect();
        }

        public ChannelSftp acquireChannel() throws MessageException {
            try {
                ChannelSftp channel = super.acquire();
                if (channel.isClosed()) {
                    channel = create();
                }
                if (!channel.isConnected()) {
                    channel.connect();
                }
                return channel;
            } catch (JSchException e) {
                e.printStackTrace();
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.error("SFTP CHANNEL OPEN ERROR 1");
                builder.setThrowable(e);
                builder.send();
                throw new MessageException("Could not acquire channel", e);
            }
        }

        public void releaseChannel(ChannelSftp channel) {
            if (channel == null) {
                LOG.severe("Null channel object error");
            } else if (channel.isConnected()) {
                super.release(channel);
            }
        }
    }

    class ChannelInputStream extends FileInputBase {

        boolean closed = false;
        ChannelWrapper wrapper;

        ChannelInputStream(ChannelWrapper wrapper, InputStream stream) {
            super(stream);
            this.wrapper = wrapper;
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                super.close();
                wrapper.release();
                closed = true;
            }
        }
    }
}
