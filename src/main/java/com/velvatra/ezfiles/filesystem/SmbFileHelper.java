/*
 * Connects to SMB file servers and routes each file operation to an SMB1 client or an SMB2 client,
 * depending on the protocol agreed at logon. Saved server profiles are stored in the "SMBPrefs"
 * shared preferences, where each key carries the account number as a suffix, and the static
 * profile store manages them. Logon runs in a background task: it resolves the host, picks a
 * protocol, tries several credential variants, and on success passes an SmbCredentials to the
 * helper through setSession. File operations read session.protocol through isSmb1/isSmb2, so
 * setSession must have run before most of them are called.
 */
package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.listener.ConnectionCallback;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.InvalidStateException;
import com.velvatra.ezfiles.exception.NetworkException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.cache2.DeviceInfo;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * File system backed by one SMB server account; getRootIndex supplies the account number used in
 * the per-account preference keys.
 */
public class SmbFileHelper extends ThumbnailSource {

    static final private Logger logger = Logger.getLogger("FileManager.SmbFileHelper");

    /**
     * Created lazily by getProfileStore and shared by all helpers and logon tasks.
     */
    private static SmbProfileStore profileStore;

    /**
     * Set only by setSession after a successful logon and null until then; isSmb1, isSmb2 and
     * getSessionHost dereference it.
     */
    private SmbCredentials session;
    /**
     * Returned as the root path; set from the profile's initial path, or from the root directory
     * when that path is empty.
     */
    private String serverName;
    /**
     * True after setSession; set false by disconnect and by startLoad when an open session for the
     * same mount is replaced.
     */
    private boolean connected; // use for session status

    Smb1Client smb1Client;
    /**
     * Created in init only when the SDK check passes, so it may stay null; releaseSmb2 checks for
     * that.
     */
    Smb2Client smb2Client;

    /**
     * Holds file info for the root path (serverName) only; setServerName clears it whenever the
     * root changes.
     */
    SmbFile cachedFileInfo;

    /**
     * Persists SMB profiles in "SMBPrefs", one group of suffixed keys per account number, with
     * "count" holding one past the highest index ever stored.
     */
    public static class SmbProfileStore extends AbstractFileTask {
        Context context;
        /**
         * Encrypts stored passwords; version 2 profiles use the AES methods keyed with the host,
         * and older profiles use the DES method.
         */
        StringCipher cipher;

        SmbProfileStore(Context context) {
            this.context = context;
            cipher = new StringCipher("File Manager SFTPHelper Cipher");
        }

        @Override
        public void removeAccount(int accountNumber) {
            Context ctx = context;
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("SMBPrefs", 0);
            sharedPreferences.edit()
                    .remove("version_" + accountNumber)
                    .remove("name_" + accountNumber)
                    .remove("domain_" + accountNumber)
                    .remove("host_" + accountNumber)
                    .remove("port_" + accountNumber)
                    .remove("username_" + accountNumber)
                    .remove("password_" + accountNumber)
                    .remove("initialPath_" + accountNumber)
                    .remove("created_" + accountNumber)
                    .remove("protocol_" + accountNumber)
                    .remove("lastResolvedIp_" + accountNumber)
                    .commit();
        }

        @Override
        public DeviceInfo createLoader(int accountNumber) {
            DeviceInfo loader = new DeviceInfo();

            Context ctx = context;
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("SMBPrefs", 0);
            int version = sharedPreferences.getInt("version_" + accountNumber, 0);
            loader.setLabel(sharedPreferences.getString("domain_" + accountNumber, ""));
            String host = sharedPreferences.getString("host_" + accountNumber, "");
            loader.setPath(host);
            loader.setPosition(sharedPreferences.getInt("port_" + accountNumber, 0));
            loader.setSummary(sharedPreferences.getString("username_" + accountNumber, "anonymous"));
            String password = sharedPreferences.getString("password_" + accountNumber, "");
            // storeProfile always writes version 2; a profile with no version key reads as 0 and
            // is decrypted with the DES method.
            if(version == 2) {
                loader.setIconUri(cipher.decryptAes(host, password));
            }else {
                loader.setIconUri(cipher.decryptDes(password));
            }

            loader.setSubtitle(sharedPreferences.getString("initialPath_" + accountNumber, null));

            loader.setCategory(sharedPreferences.getString("name_" + accountNumber, ""));
            loader.setDescription(sharedPreferences.getString("protocol_" + accountNumber, null));
            return loader;
        }

        @Override
        public void startLoad(int accountNumber, DeviceInfo loader, ConnectionCallback callback, boolean async) {

            // -100 asks for a new profile appended at the next index: with "count" at 3, the
            // account becomes 3.
            if (accountNumber == -100) {
                accountNumber = getProfileCount();
            }

            if (async) {
                final int finalUserNumber = accountNumber;
                new SmbLogonTask(context, loader, new ItemSource.Listener() {
                    @Override
                    public void onRetain() {
                        callback.onConnecting(StorageLocation.SMB);
                    }

                    @Override
                    public void onComplete(boolean success, Object result) {
                        // 로그인 성공하면 계정설정정보를 저장한다.
                        if (success) {
                            storeProfile(finalUserNumber, loader);
                            int mountId = finalUserNumber;

                            // If the helper for this mount is already connected, mark it
                            // disconnected and drop its SMB2 connection so it no longer reports a
                            // live session under the old settings.
                            StorageLocation type = StorageLocation.SMB;
                            FileSession fileSession = FileSessionFactory.getSession(type, mountId);
                            if (fileSession.isConnected()) {
                                SmbFileHelper helper = (SmbFileHelper) (fileSession.getFileSystem());
                                helper.setConnected(false);
                                helper.releaseSmb2();
                            }
                            callback.onSuccess(type, mountId);

                        } else {
                            // On failure, result is the task's comma-joined error text, which may
                            // be null.
                            String failMessage = null;
                            if (result instanceof String)
                                failMessage = (String) result;
                            callback.onError(StorageLocation.SMB, loader.getPath(), loader.getPosition(), loader.getSummary(), failMessage);
                        }
                    }
                }).execute();
            } else {
                storeProfile(accountNumber, loader);
                callback.onSuccess(StorageLocation.SMB, accountNumber);
            }
        }

        //account Id attached name list
        public List<HistoryEntry> getRoots() {
            // Walks indices 0 to count-1 and skips removed ones, so each entry's account id equals
            // its preference index.
            List<HistoryEntry> list = new ArrayList<>();

            Context ctx = context;
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("SMBPrefs", 0);

            int nCount = sharedPreferences.getInt("count", 0);
            for (int i = 0; i < nCount; i++) {
                String host = sharedPreferences.getString("host_" + i, null);
                if (host == null)
                    continue;

                HistoryEntry entry = getItem(i);

                list.add(entry);
            }
            return list;
        }

        @Override
        public HistoryEntry getItem(int accountId) {

            Context ctx = context;
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("SMBPrefs", 0);
            String name = sharedPreferences.getString("name_" + accountId, null);
            String summary = sharedPreferences.getString("username_" + accountId, "anonymous");
            String path = sharedPreferences.getString("initialPath_" + accountId, null);
            long lastModified = sharedPreferences.getLong("created_" + accountId, 0);

            return new HistoryEntry(StorageLocation.SMB, accountId, name, summary, path, lastModified);
        }

        /**
         * Writes a profile under accountNumber. Example: with "count" 3, index 3 is new, so its
         * created time is set and "count" becomes 4; index 1 overwrites its keys and keeps the
         * original created time. Index 5 would set "count" to 6, leaving 3 and 4 without a host so
         * getRoots skips them.
         */
        void storeProfile(int accountNumber, DeviceInfo loader) {
            Context ctx = context;
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("SMBPrefs", 0);
            boolean isNew = (accountNumber >= sharedPreferences.getInt("count", 0));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("version_" + accountNumber, 2)
                    .putString("domain_" + accountNumber, loader.getLabel())
                    .putString("host_" + accountNumber, loader.getPath())
                    .putString("username_" + accountNumber, loader.getSummary())
                    .putString("password_" + accountNumber, cipher.encryptAes(loader.getPath(), loader.getIconUri()))
                    .putString("initialPath_" + accountNumber, loader.getSubtitle())
                    .putString("protocol_" + accountNumber, loader.getDescription())
                    .putString("name_" + accountNumber, loader.getCategory());

            // A non-positive port removes the key, so createLoader reads 0 and the logon code uses
            // the library's default port.
            int port = loader.getPosition();
            if (port > 0)
                editor.putInt("port_" + accountNumber, port);
            else
                editor.remove("port_" + accountNumber);

            if (isNew)
                editor.putLong("created_" + accountNumber, System.currentTimeMillis());//created time

            if (isNew)
                editor.putInt("count", accountNumber + 1);
            editor.commit();
        }

        int getProfileCount() {
            return context.getSharedPreferences("SMBPrefs", 0).getInt("count", 0);
        }
    }

    /**
     * Background logon. One constructor takes an unsaved DeviceInfo and has no owner (used by
     * startLoad); the other loads a saved account and installs the session on its owner helper.
     */
    private static class SmbLogonTask extends PriorityAsyncTask<String, Void, Boolean> {
        String domain;
        String host;
        String initialPath;
        String username;
        String password;
        int port;
        WifiManager wifiManager;
        ItemSource.Listener callback;
        SmbFileHelper owner;
        String errorMessage;
        String protocol;

        public SmbLogonTask(Context context, DeviceInfo loader, ItemSource.Listener callback) {
            super(Priority.HIGHER);
            applyProfile(loader);

            this.callback = callback;

            // The Wi-Fi manager is read in doInBackground to choose the host name resolution
            // order.
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        public SmbLogonTask(Context context, SmbFileHelper owner, ItemSource.Listener callback, int accountNumber) {
            super(Priority.HIGHER);
            this.owner = owner;
            this.callback = callback;
            DeviceInfo loader = getProfileStore(context).createLoader(accountNumber);
            applyProfile(loader);

            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        private void applyProfile(DeviceInfo loader) {
            domain = loader.getLabel();
            host = loader.getPath();
            port = loader.getPosition();
            username = loader.getSummary();
            password = loader.getIconUri();
            initialPath = loader.getSubtitle();
            protocol = loader.getDescription();
        }

        /**
         * Tries one credential set. For SMB2 (or SMB1AND2) it connects with smbj and returns at
         * once when the protocol is SMB2 only. Otherwise it tries a jcifs SMB1 logon when an
         * address is known, returning combined credentials if SMB2 also worked. If SMB1 fails
         * after SMB2 succeeded, it returns SMB2-only credentials; otherwise it returns null. Each
         * failure is added to errorMessage.
         */
        private SmbCredentials tryLogon(SmbProtocol protocol, com.hierynomus.smbj.SMBClient smbContext, jcifs.UniAddress address, String host, int port, String domain, String username, String password) {
            jcifs.smb.NtlmPasswordAuthentication auth;
            // With domain, user and password all empty, jcifs anonymous authentication is used
            // instead of named credentials.
            if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                auth = jcifs.smb.NtlmPasswordAuthentication.ANONYMOUS;
            } else {
                auth = new jcifs.smb.NtlmPasswordAuthentication(domain, username, password);
            }

            boolean smb2connect = false;
            SmbCredentials smbCredentials = null;
            com.hierynomus.smbj.auth.AuthenticationContext smb2Creds = null;

            //SMB2
            if (protocol == SmbProtocol.SMB1AND2 || protocol == SmbProtocol.SMB2) {
                // "?" is the guest marker passed by doInBackground: SMB2 gets a blank domain, and
                // the uppercase "GUEST" user is swapped for a fixed account name, while the other
                // guest spellings pass through unchanged.
                if ("?".equals(domain)) {
                    smb2Creds = Smb2Client.createAuth("", "GUEST".equals(username) ? "SMB2GUESTTESTACCOUNT" : username, password);
                } else {
                    smb2Creds = Smb2Client.createAuth(domain, username, password);
                }
                try {
                    Smb2Client.connect(smbContext, host, port, smb2Creds);

                    smb2connect = true;

                    //SMB2 Only
                    if (protocol == SmbProtocol.SMB2) {
                        smbCredentials = new SmbCredentials(smb2Creds, host, port);
                        smbCredentials.auth = auth;
                        return smbCredentials;
                    }
                } catch (com.hierynomus.smbj.common.SMBRuntimeException | IOException e) {
                    appendError("SMB2 : " + e.getMessage());
                    e.printStackTrace();
                }
            }

            //Regardless of whether SMB2 is connected or not, try SMB1 as well
            if (address != null) {
                try {
                    // A port of 0 or less uses jcifs's default SMB port.
                    if (port > 0)
                        jcifs.smb.SmbSession.logon(address, port, auth);
                    else
                        jcifs.smb.SmbSession.logon(address, auth);

                    if (smb2connect)
                        smbCredentials = new SmbCredentials(smb2Creds, host, port, auth);
                    else
                        smbCredentials = new SmbCredentials(auth);
                    return smbCredentials;
                } catch (jcifs.smb.SmbException e) {
                    appendError("SMB1 : " + e.getMessage());
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    ReportBuilder report = Reporter.create();
                    report.error("SMB1 LOGON!!");
                    report.setThrowable(e);
                    report.send();
                }
            }

            // SMB1, 2 logon Fail, but smb2connect is true
            if (smb2connect) {
                smbCredentials = new SmbCredentials(smb2Creds, host, port);
                smbCredentials.auth = auth;
                return smbCredentials;
            }

            return null;
        }

        /**
         * Joins messages with commas, e.g. "SMB2 : refused,SMB1 : denied"; each guest attempt can
         * add more entries.
         */
        private void appendError(String errmsg) {
            if (errorMessage == null)
                errorMessage = errmsg;
            else
                errorMessage += "," + errmsg;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null)
                callback.onRetain();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Sets the jcifs option that disables plain-text passwords to "false"; jcifs Config is
            // process-wide, so the setting applies to all later jcifs use.
            jcifs.Config.setProperty(PLAIN_TEXT_PROPERTY, "false");

            // Guest mode applies only when the username is the literal "anonymous" (createLoader's
            // default) and the password is empty.
            boolean isGuest = "anonymous".equals(username) && TextUtils.isEmpty(password);

            // cached IP of the host
            String ip = null;
            // The IP cached from an earlier resolution, which serves as a fallback when resolving
            // the name fails.
            if (owner != null)
                ip = owner.getLastResolvedIp();

            jcifs.UniAddress address = null;
            try {
                boolean bIsWifiConnected = false;
                // The flag ends up false only when Wi-Fi is enabled, DHCP gave an address, and the
                // first DNS server is not a private or local address; in that case only DNS is
                // used. Otherwise LMHOSTS and broadcast are tried before DNS.
                if (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    DhcpInfo dhcp = wifiManager.getDhcpInfo();
                    if (dhcp == null || dhcp.ipAddress == 0 || isLocalIp(dhcp.dns1)) {
                        bIsWifiConnected = true;
                    } else {
                        bIsWifiConnected = false;
                    }
                } else {
                    bIsWifiConnected = true;
                }

                logger.fine("resolving " + host);

                jcifs.Config.setProperty("jcifs.resolveOrder", bIsWifiConnected ? "LMHOSTS,BCAST,DNS" : "DNS");
                address = jcifs.UniAddress.getByName(host, true);
                String resolvedIp = address.getHostAddress();

                // A freshly resolved IP replaces the cached one in preferences whenever it
                // differs.
                if (!TextUtils.isEmpty(resolvedIp)) {
                    if (owner != null && !resolvedIp.equals(ip)) {
                        // save resolved ip silently
                        owner.saveResolvedIp(resolvedIp);
                    }
                    ip = resolvedIp;
                } else if (!TextUtils.isEmpty(resolvedIp)) {
                    ip = resolvedIp;
                }
            } catch (UnknownHostException e) {
                // use cached IP if it's not empty
                if (TextUtils.isEmpty(ip)) {
                    e.printStackTrace();
                    appendError("Unknown Host : " + e.getMessage());
                    return false;
                }
            }

            //if host is not ip address try direct connection
            String shareHost = host;
            if (!TextUtils.isEmpty(ip)) {
                // connect to ip
                if (AndroidUtils.isVersionString(ip)) {
                    shareHost = ip;
                    try {
                        address = jcifs.UniAddress.getByName(ip);
                    } catch (UnknownHostException e) {
                    }
                }
            }

            // Last try to build an address from the IP; if this fails, address stays null and
            // tryLogon skips SMB1.
            if (address == null) {
                try {
                    address = jcifs.UniAddress.getByName(ip);
                } catch (UnknownHostException e) {
                }
            }

            com.hierynomus.smbj.SMBClient smbContext = null;
            com.hierynomus.smbj.session.Session smbSession = null;
            SmbProtocol smbProtocol;

            // With no saved protocol, SMB2 support is probed by opening a session to the IP; any
            // listed exception falls back to SMB1. The probe session only decides the protocol and
            // is closed after logon.
            if (protocol == null) {
                boolean useSmb2 = false;

                if (SdkVersions.isSdkAtLeast19Gate3() && !TextUtils.isEmpty(ip)) {
                    Exception exception = null;
                    try {
                        smbContext = Smb2Client.createClient();
                        smbSession = Smb2Client.openSession(smbContext, ip, port);
                        useSmb2 = true;
                        logger.fine("SMB2 detected");
                    } catch (com.hierynomus.smbj.common.SMBRuntimeException | IOException | IllegalArgumentException e) {
                        exception = e;
                    }

                    if (exception != null) {
                        exception.printStackTrace();

                        useSmb2 = false;
                        smbSession = null;
                        logger.fine("Fallback to SMB1");
                    }
                } else {
                    logger.fine("SMB1 used");
                }

                if (useSmb2) {
                    smbProtocol = SmbProtocol.SMB2;
                } else {
                    smbProtocol = SmbProtocol.SMB1;
                }
            } else {
                // Config가 있는 경우의 처리 분기
                if ("SMB1".equals(protocol)) {
                    smbProtocol = SmbProtocol.SMB1;
                    logger.fine("SMB1 selected");
                } else if ("SMB2".equals(protocol) && SdkVersions.isSdkAtLeast19Gate3() && !TextUtils.isEmpty(ip)) {
                    try {
                        smbProtocol = SmbProtocol.SMB2;
                        logger.fine("SMB2 selected");
                        smbContext = Smb2Client.createClient();
                        smbSession = Smb2Client.openSession(smbContext, ip, port);
                    } catch (com.hierynomus.smbj.common.SMBRuntimeException | IOException | IllegalArgumentException e) {
                        smbProtocol = SmbProtocol.SMB1;
                        logger.fine("Fallback to SMB1");
                    }
                } else {
                    smbProtocol = SmbProtocol.SMB1;
                    logger.fine("Fallback to SMB1");
                }
            }

            SmbCredentials creds = null;
            // Tries the guest marker with three spellings of the user name, then fully empty
            // credentials (jcifs anonymous), and stops at the first success.
            if (isGuest) {
                creds = tryLogon(smbProtocol, smbContext, address, ip, port, "?", "GUEST", "");

                if (creds == null)
                    creds = tryLogon(smbProtocol, smbContext, address, ip, port, "?", "Guest", "");

                if (creds == null)
                    creds = tryLogon(smbProtocol, smbContext, address, ip, port, "?", "guest", "");

                if (creds == null)
                    creds = tryLogon(smbProtocol, smbContext, address, ip, port, "", "", "");

            } else {
                // Empty user and password become null. An empty domain is replaced by the share
                // host and, if that fails, retried with no domain; e.g. domain "" and share host
                // "nas" tries domain "nas" first.
                String userId = username.length() > 0 ? username : null;
                String pw = this.password.length() > 0 ? this.password : null;

                String theDomain = domain.length() > 0 ? domain : shareHost;
                boolean hostTried = domain.length() == 0;

                creds = tryLogon(smbProtocol, smbContext, address, ip, port, theDomain, userId, pw);

                if (creds == null && hostTried) // if the server name as domain failed try without domain
                {
                    creds = tryLogon(smbProtocol, smbContext, address, ip, port, null, userId, pw);
                }
            }

            // The probe session and client are closed whatever the outcome; the returned
            // credentials keep auth data, host and port rather than this connection.
            if (smbSession != null) {
                try {
                    smbSession.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (smbContext != null) {
                try {
                    smbContext.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (creds != null) {
                //SMB1 Only Context Check
                if (creds.protocol == SmbProtocol.SMB1) {
                    //SMB1Only Client Check
                    String smb1Url = "smb://" + shareHost + "/";
                    try {
                        if (port > 0)
                            smb1Url = "smb://" + shareHost + ":" + port + "/";
                        jcifs.smb.SmbFile smb1UrlClient = new jcifs.smb.SmbFile(smb1Url, creds.auth);
                        Boolean isReachable = smb1UrlClient.exists();
                        if (isReachable == null) {
                            shareHost = host;
                        } else if (!isReachable) {
                            shareHost = host;
                        }
                    } catch (Exception e) {
                        shareHost = host;
                    }


                }

                if (port > 0)
                    creds.setUrl(String.format(Locale.US, "smb://%s:%s", shareHost, port));
                else
                    creds.setUrl(String.format(Locale.US, "smb://%s", shareHost));

                // Only a task created for a saved account has an owner; the startLoad task just
                // reports the result.
                if (owner != null) {
                    owner.setSession(creds);
                    owner.setServerName(initialPath);
                }
                return true;
            }

            return false;
        }

        boolean isLocalIp(int ip) {
            byte[] ipAddress = new byte[4];
            ipAddress[0] = (byte) (ip & 0xFF);
            ipAddress[1] = (byte) ((ip >> 8) & 0xFF);
            ipAddress[2] = (byte) ((ip >> 16) & 0xFF);
            ipAddress[3] = (byte) ((ip >> 24) & 0xFF);

            boolean rv;
            try {
                InetAddress inetAddress = InetAddress.getByAddress(ipAddress);
                rv = inetAddress.isSiteLocalAddress() || inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress();
            } catch (UnknownHostException e) {
                rv = false;
            }

            return rv;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                if (result) {
                    if (!TextUtils.isEmpty(initialPath)) {
                        initialPath = PathUtils.addLeadingSeparator(initialPath);
                    }
                    callback.onComplete(true, initialPath);
                } else {
                    callback.onComplete(false, errorMessage);
                }
            }
        }
    }

    /**
     * Two items share a share only when both are SMB, neither path is "/", and their first path
     * segments match: "/docs/a.txt" and "/docs/b" both give "docs".
     */
    public static boolean sameShare(FileItem item0, FileItem item1) {
        StorageLocation t0 = item0.getLocation();
        StorageLocation t1 = item1.getLocation();

        if (t0 == StorageLocation.SMB && t1 == StorageLocation.SMB) {
            String path0 = item0.getPath();
            String path1 = item1.getPath();
            if ("/".equals(path0) || "/".equals(path1))
                return false;
            String share0 = extractShareName(path0);
            String share1 = extractShareName(path1);
            return share0.equals(share1);
        } else {

            return false;
        }
    }

    /**
     * Walks the cause chain starting from e's cause; a TimeoutException anywhere gives a
     * NetworkException, otherwise the generic mapper decides. The walk stops at a null cause or
     * one that points to itself.
     */
    private FileException toSmbException(String st, IOException e) {
        Throwable th = e.getCause();
        FileException exception = null;
        while (th != null) {
            if (th instanceof TimeoutException) {
                exception = new NetworkException(st, e);
                break;
            }
            Throwable cause = th.getCause();
            if (th != cause)
                th = cause;
            else
                th = null;
        }

        if (exception == null)
            exception = FileExceptionMapper.wrapException(st, e);
        return exception;
    }

    /**
     * Only the SMB2 connection is closed; the SMB1 client keeps its settings.
     */
    private void releaseSmb2() {
        if(smb2Client != null)
            smb2Client.disconnect();
    }

    /**
     * Keeps the application context rather than the caller's, since the store outlives any single
     * screen.
     */
    public static SmbProfileStore getProfileStore(Context ctx) {
        if (profileStore == null)
            profileStore = new SmbProfileStore(ctx.getApplicationContext());

        return profileStore;
    }

    /**
     * Per-account key via getRootIndex; null when no IP has been saved yet.
     */
    private String getLastResolvedIp() {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("SMBPrefs", 0);
        return prefs.getString("lastResolvedIp_" + getRootIndex(), null);
    }

    /**
     * Expects a path starting with "/": "/docs/a" gives "docs", and "/docs" gives "docs".
     */
    private static String extractShareName(String path) {
        int index = path.indexOf("/", 1);
        if (index == -1)
            return path.substring(1);
        return path.substring(1, index);
    }

    /**
     * Plain concatenation with no separator added: "nas" plus "/share" gives "nas/share".
     */
    static String joinPath(String root, String path) {
        return root + path;
    }

    /**
     * Uses apply, so the write happens asynchronously, unlike the profile store's commit calls.
     */
    private void saveResolvedIp(String ip) {
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences("SMBPrefs", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastResolvedIp_" + getRootIndex(), ip);
        editor.apply();
    }

    // SMB Specific Variables
    private static final String PLAIN_TEXT_PROPERTY = "jcifs.smb.client.disablePlainTextPasswords";
    /**
     * When true, SMB1AND2 sessions are routed to SMB2 by isSmb1; when false, they are routed to
     * SMB1.
     */
    private boolean preferSmb1;

    /**
     * SMB1 always counts; SMB1AND2 counts only while preferSmb1 is false. SMB2 never counts.
     */
    private boolean isSmb1() {
        if(preferSmb1) {
            return session.protocol == SmbProtocol.SMB1;
        }else {
            return session.protocol == SmbProtocol.SMB1 || session.protocol == SmbProtocol.SMB1AND2;
        }
    }

    /**
     * True for SMB2 and for combined sessions; openInputStreamAt uses this to try SMB2 first.
     */
    private boolean isSmb2() {
        return session.protocol == SmbProtocol.SMB2 || session.protocol == SmbProtocol.SMB1AND2;
    }

    @Override
    public String getRootPath() {
        return serverName;
    }

    @Override
    public void init(Context context, StorageVolume2 volume) {
        super.init(context, volume);

        smb1Client = new Smb1Client(this);
        if (SdkVersions.isSdkAtLeast19Gate3())
            smb2Client = new Smb2Client(this);
    }

    @Override
    public boolean accepts(FileItem file) {
        if (file == null)
            return false;

        return !PathUtils.isRoot(file);
    }

    @Override
    public int compareNames(String name1, String name2) {
        return -1;
    }

    String getSessionHost() {
        return session.host;
    }

    @Override
    public SmbFile getFileInfo(String path) throws FileException {

        if(path == null) {
            ReportBuilder report = Reporter.create();
            report.error("SMBGFI!!!:");
            report.withStackTrace();
            report.setData("smbtype:" + session.protocol.name());
            report.send();
        }
        final boolean needCache = path.equals(this.serverName);
        if (needCache && cachedFileInfo != null)
            return cachedFileInfo;

        if (getSession() == null) {
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.critical("NOT CONNECT CALL GET FILE INFO");
            report.withStackTrace();
            report.send();
            throw new InvalidStateException("Not connected to server");
        }

        SmbFile file;
        if (isSmb1()) {
            file = smb1Client.getFile(path);
        } else {
            file = smb2Client.getFile(path);
        }

        if (needCache)
            cachedFileInfo = file;

        return file;
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isSupported(FileItem item) {
        return true;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void disconnect() {
        setConnected(false);
        releaseSmb2();
    }

    @Override
    public void copyFile(FileItem fromFile, FileItem toFile, Cancellable signal, ProgressCallback callback) throws FileException, BareException {
        //use source file's size for progress display
        writeFile(toFile, createItemStream(fromFile), fromFile.getMimeType(), fromFile.getSize(), fromFile.getLastModified(), false, signal, callback);
    }

    @Override
    public String getThumbnailPath(FileItem file) {
        FileCategory2 type = file.getCategory();
        if (FileCategory2.IMAGE != type && FileCategory2.VIDEO != type)
            return null;

        return FileUtils.buildUri(file);
    }

    SmbCredentials getSession() {
        return session;
    }

    @Override
    public void connect(Activity activity, Fragment fragment, ItemSource.Listener callback) {
        try {
            SmbLogonTask logonTask = new SmbLogonTask(getContext(), this, callback, getRootIndex());
            logonTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onRetain();
                callback.onComplete(false, e.getMessage());
            }
        }
    }

    @Override
    public boolean createFolder(FileItem fileName) {
        return isSmb1() ? smb1Client.createFolder(fileName) : smb2Client.createFolder(fileName);
    }

    @Override
    public boolean canCreate(FileItem fileName) {
        // Delegates to the selected client's createFile.
        return isSmb1() ? smb1Client.createFile(fileName) : smb2Client.createFile(fileName);
    }

    String joinHostPath(String path) {
        return joinPath(getSessionHost(), path);
    }

    @Override
    public void moveFile(FileItem fromFile, FileItem toFile, Cancellable cancellable, ProgressCallback callback) throws FileException {
        com.norvoro.sodex.gms.common.internal.Preconditions.checkArgument(((SmbFile) toFile).isValid());

        long size = fromFile.getSize();
        if (isSmb1()) {
            smb1Client.move(fromFile, toFile);
        } else {
            smb2Client.rename(fromFile, toFile);
        }

        if (callback != null)
            callback.onProgress(size, size);
    }

    @Override
    public void writeFile(FileItem toFile, StreamSource stream, String mimeType, long size, Long lastModified, boolean makeFolder, Cancellable signal, ProgressCallback callback)
            throws FileException, BareException {

        InputStream from = null;
        OutputStream os = null;

        com.norvoro.sodex.gms.common.internal.Preconditions.checkArgument(((SmbFile) toFile).isValid());

        try {
            if (isSmb1()) {
                os = smb1Client.openOutputStream(toFile);
            } else {
                os = smb2Client.openOutputStream(toFile);
            }

            from = stream.open();

            StreamUtils.copyWithProgress(from, os, size, signal, callback);
        } catch (IOException e) {
            // check the SMB1 exception first
            if (e instanceof jcifs.smb.SmbException) {
                // A conversion that yields a more specific subclass is thrown as is; a plain
                // FileException falls through to the generic mapping below.
                FileException smb1Exception = Smb1Client.convertException("smb1 writeFile", (jcifs.smb.SmbException) e);
                if (!FileException.class.equals(smb1Exception.getClass()))
                    throw smb1Exception;
            }

            // smbj API errors arrive wrapped as the cause of an IOException and get their own
            // storage mapping.
            if (!isSmb1() && e.getCause() instanceof com.hierynomus.mssmb2.SMBApiException)
                throw Smb2Client.toStorageException(e);

            throw toSmbException("smb write file", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                }
            }
        }

        // Setting the modified time is best effort: failures are only printed, so a completed
        // write is not reported as failed. A null or negative time is skipped.
        try {
            if (lastModified != null && lastModified >= 0) {
                if (isSmb1()) {
                    smb1Client.setLastModified(toFile, lastModified);
                } else {
                    smb2Client.setLastModified(toFile, lastModified);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        if (isSmb1()) {
            smb1Client.delete(file);
        } else {
            smb2Client.delete(file);
        }
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long skipBytes) throws FileException {
        if (getSession() == null) {
            throw new InvalidStateException("Not connected to server");
        }

        if (isSmb2()) {
            try {
                return smb2Client.openInputStream(file, skipBytes);
            } catch (FileException e) {
                if (isSmb1())
                    return smb1Client.openInputStreamAt(file, skipBytes);
                else
                    throw e;
            }
        } else {
            return smb1Client.openInputStreamAt(file, skipBytes);
        }
    }

    @Override
    synchronized void scanDirectory(FileItem file, String filter, boolean regex, SearchCallback callback, Cancellable cancellable) throws FileException {
        searchTree(file, filter, regex, callback, cancellable);
    }

    public void setServerName(String serverName) {
        // An empty name falls back to the root directory; the cached root info is cleared in both
        // branches because it belongs to the previous root.
        if (TextUtils.isEmpty(serverName)) {
            this.serverName = getRootDirectory();
            cachedFileInfo = null;
        } else {
            this.serverName = serverName;
            cachedFileInfo = null;
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem file) throws FileException {
        if (!((SmbFile) file).isValid())
            throw new StorageException();

        com.norvoro.sodex.gms.common.internal.Preconditions.checkState(file.isDirectory());

        if (isSmb1()) {
            return smb1Client.listFiles(file);
        } else {
            return smb2Client.listFiles(file);
        }
    }

    @Override
    public InputStream openStream(String src, String size) {
        return openThumbnail(src, size);
    }

    /**
     * Marks the helper connected and gives the SMB1 client its authentication and host for SMB1
     * and combined sessions; SMB2-only sessions leave the SMB1 client as it was.
     */
    void setSession(SmbCredentials session) {
        setConnected(true);
        this.session = session;
        if (session.protocol == SmbProtocol.SMB1 || session.protocol == SmbProtocol.SMB1AND2) {
            smb1Client.setAuth(session.auth, session.host);
        }
    }

    void setConnected(boolean bConnected) {
        connected = bConnected;
    }

    /**
     * SMB1AND2 is produced by tryLogon when both the SMB2 connect and the SMB1 logon succeed.
     */
    public enum SmbProtocol {
        SMB1, SMB1AND2, SMB2
    }
}
