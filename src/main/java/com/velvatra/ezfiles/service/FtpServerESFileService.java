/*
 * Runs an Apache FtpServer over the primary external storage while a client is bound. onBind
 * stores the address, port and passcode from the intent and starts the server on its own thread;
 * onUnbind and onDestroy stop it. A shared lock guards the server, and the serverWanted flag lets
 * a stop that happens before the start thread runs keep that thread from starting a server. Logins
 * go through PasscodeUserManager, which makes a fresh user rooted at the storage directory.
 * SharedFileSystemView wraps every file it hands out in SharedFtpFile, which hides dot-files
 * according to the current setting.
 */
package com.velvatra.ezfiles.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.velvatra.ezfiles.FileManagerLog;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFileSystemView;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The device's FTP server (Apache FtpServer) that ServerFragment binds to share the primary
 * storage over Wi-Fi. The bind intent carries the address shown to the user, the port and the
 * passcode; the server starts when the first client binds and stops when it unbinds.
 * <p>
 * Any user name is accepted with the passcode as password; anonymous logins are refused. Hidden
 * files (names starting with '.') are listed only while setShowHiddenFiles(true) is in force.
 */
public class FtpServerESFileService extends Service {

    private static final Logger LOG = FileManagerLog.getLogger(FtpServerESFileService.class);

    public static final String EXTRA_IP_ADDRESS = "extra_ip_address";
    public static final String EXTRA_PORT_NUMBER = "extra_port_number";
    public static final String EXTRA_PASSWORD = "extra_password";

    /**
     * Called from the server's start thread, so receivers hop to their own thread.
     */
    public interface ServerCallback {
        void onStateChanged();

        void onError(String error);

        void onStopped();
    }

    public class LocalBinder extends Binder {
        public FtpServerESFileService getService() {
            return FtpServerESFileService.this;
        }
    }

    /**
     * Static and volatile so isServerRunning can answer without a binding; it is written only
     * while the lock is held.
     */
    private static volatile boolean serverRunning;

    private final IBinder binder = new LocalBinder();
    private final Object lock = new Object();
    /**
     * Set on bind before the start thread exists, and cleared by stopServer; startServer checks it
     * under the lock, so an unbind that wins the race means no server is started.
     */
    private volatile boolean serverWanted;
    /**
     * Guarded by lock; it is non-null only after start() has succeeded and until stopServer runs.
     */
    private FtpServer server;
    private ServerCallback callback;
    /**
     * Volatile because the server's connection threads read it in isHidden while a bound client
     * may change it.
     */
    private volatile boolean showHiddenFiles;
    private String ipAddress;
    private int port;
    private String password;
    private File rootDirectory;

    public static boolean isServerRunning() {
        return serverRunning;
    }

    public static String getServerUrl(String ip, int port) {
        return "ftp://" + ip + ":" + port;
    }

    public void setShowHiddenFiles(boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }

    public void setCallback(ServerCallback callback) {
        this.callback = callback;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The starting value comes from ServerSettings; setShowHiddenFiles changes it later, and
        // listings made after that follow the new value because isHidden reads the field on each
        // call.
        showHiddenFiles = ServerSettings.isShowHiddenFile(this);
        rootDirectory = Environment.getExternalStorageDirectory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        ipAddress = intent.getStringExtra(EXTRA_IP_ADDRESS);
        // A missing port extra gives 0, and that value is passed to the listener as it is.
        port = intent.getIntExtra(EXTRA_PORT_NUMBER, 0);
        password = intent.getStringExtra(EXTRA_PASSWORD);
        serverWanted = true;
        // The socket is opened off the calling thread so onBind returns the binder at once;
        // results come back through ServerCallback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startServer();
            }
        }, "FtpServerStart").start();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The server stops as soon as the binding ends, not when the service is destroyed.
        stopServer();
        return false;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    /**
     * Returns early if a server already exists or a stop has already cleared serverWanted. If
     * start() fails, server stays null and the client gets onError followed by onStopped, so a
     * later bind can try again.
     */
    private void startServer() {
        synchronized (lock) {
            if (server != null || !serverWanted) {
                return;
            }
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();
            // Bound on every interface: the address may be Wi-Fi, hotspot or Ethernet.
            listenerFactory.setPort(port);
            serverFactory.addListener("default", listenerFactory.createListener());
            ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
            connectionConfig.setAnonymousLoginEnabled(false);
            serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());
            serverFactory.setUserManager(new PasscodeUserManager());
            serverFactory.setFileSystem(new SharedFileSystemFactory());
            FtpServer newServer = serverFactory.createServer();
            try {
                newServer.start();
            } catch (FtpException | RuntimeException e) {
                LOG.warning("FTP server failed to start on port " + port + ": " + e);
                serverRunning = false;
                // The callback is read once into a local, so a concurrent setCallback(null) cannot
                // clear it between the check and the calls.
                ServerCallback cb = callback;
                if (cb != null) {
                    cb.onError(e.getMessage());
                    cb.onStopped();
                }
                return;
            }
            server = newServer;
            serverRunning = true;
            LOG.fine("FTP server started at " + getServerUrl(ipAddress, port) + " sharing " + rootDirectory);
        }
        // onStateChanged runs after the lock is released, so a stopServer call from another thread
        // is not held up while the receiver runs.
        ServerCallback cb = callback;
        if (cb != null) {
            cb.onStateChanged();
        }
    }

    /**
     * serverWanted is cleared even when no server exists, which stops a start thread that is still
     * waiting. onStopped fires only when a running server was stopped, so the second call that
     * onDestroy makes after an unbind does nothing.
     */
    private void stopServer() {
        synchronized (lock) {
            serverWanted = false;
            if (server == null) {
                return;
            }
            server.stop();
            server = null;
            serverRunning = false;
            LOG.fine("FTP server stopped");
        }
        ServerCallback cb = callback;
        if (cb != null) {
            cb.onStopped();
        }
    }

    /**
     * A new BaseUser is built on every call; none is kept. Each user is homed at the shared root,
     * can write, and has ConcurrentLoginPermission(0, 0), which sets no login limit.
     */
    private User createUser(String name) {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setHomeDirectory(rootDirectory.getAbsolutePath());
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        authorities.add(new ConcurrentLoginPermission(0, 0));
        user.setAuthorities(authorities);
        return user;
    }

    /**
     * Every user name is known; a login passes with the passcode as password.
     */
    private class PasscodeUserManager implements UserManager {

        @Override
        public User getUserByName(String name) {
            return createUser(name);
        }

        @Override
        public String[] getAllUserNames() {
            // Users are never stored, so the list is empty, doesExist answers true for any name,
            // and delete and save do nothing.
            return new String[0];
        }

        @Override
        public void delete(String name) {
        }

        @Override
        public void save(User user) {
        }

        @Override
        public boolean doesExist(String name) {
            return true;
        }

        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            // Only name and password logins are checked. Any other Authentication fails, and so
            // does a bind without a passcode extra, because password is then null. For example,
            // with passcode "1234" the login "bob"/"1234" gets a user named bob.
            if (authentication instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) authentication;
                if (password != null && password.equals(login.getPassword())) {
                    return createUser(login.getUsername());
                }
            }
            throw new AuthenticationFailedException("Authentication failed");
        }

        @Override
        public String getAdminName() {
            return null;
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }

    private class SharedFileSystemFactory implements FileSystemFactory {

        @Override
        public FileSystemView createFileSystemView(User user) throws FtpException {
            return new SharedFileSystemView(user);
        }
    }

    /**
     * The native view whose files follow the show-hidden setting.
     */
    private class SharedFileSystemView extends NativeFileSystemView {
        private final User user;

        SharedFileSystemView(User user) throws FtpException {
            // The false argument makes path lookups case-sensitive.
            super(user, false);
            this.user = user;
        }

        private FtpFile wrap(FtpFile file) {
            // Keeps the file's virtual path and physical File, but swaps in SharedFtpFile so that
            // isHidden and listFiles follow the setting.
            return new SharedFtpFile(file.getAbsolutePath(), (File) file.getPhysicalFile(), user);
        }

        @Override
        public FtpFile getHomeDirectory() {
            return wrap(super.getHomeDirectory());
        }

        @Override
        public FtpFile getWorkingDirectory() {
            return wrap(super.getWorkingDirectory());
        }

        @Override
        public FtpFile getFile(String file) {
            return wrap(super.getFile(file));
        }
    }

    private class SharedFtpFile extends NativeFtpFile {
        private final User user;

        SharedFtpFile(String fileName, File file, User user) {
            super(fileName, file, user);
            this.user = user;
        }

        @Override
        public boolean isHidden() {
            // For example, ".nomedia" is hidden while showHiddenFiles is false, and "Music" is
            // never hidden.
            return !showHiddenFiles && getName().startsWith(".");
        }

        @Override
        public List<FtpFile> listFiles() {
            List<FtpFile> children = super.listFiles();
            // A null from the native listing is passed through unchanged.
            if (children == null) {
                return null;
            }
            List<FtpFile> result = new ArrayList<FtpFile>(children.size());
            for (FtpFile child : children) {
                // Each child is wrapped as well, so listings further down the tree also filter;
                // hidden entries are left out, not just flagged.
                SharedFtpFile shared = new SharedFtpFile(child.getAbsolutePath(), (File) child.getPhysicalFile(), user);
                if (!shared.isHidden()) {
                    result.add(shared);
                }
            }
            return result;
        }
    }
}
