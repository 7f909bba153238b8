/*
 * Provides a WebDAV storage backend plus a store of connection profiles kept in the "WebDAVPrefs"
 * shared preferences, with keys suffixed by an integer location id (for example "host_<id>").
 * ConnectTask reads a profile, builds a client, and probes the server with a depth-0 listing. On
 * success it hands the base URL, base path and client to its owning WebDavFile, which then counts
 * as connected. File operations turn item paths into encoded URLs with buildUrl, map server status
 * codes to FileException subclasses, and convert listing hrefs back into paths with toRemotePath.
 * Uploads remember, per profile, whether the Expect-continue mode should be used.
 */
package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.DeviceInfo;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.listener.ConnectionCallback;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.FileTooLargeException;
import com.velvatra.ezfiles.exception.InvalidStateException;
import com.velvatra.ezfiles.exception.NoSpaceException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;
import com.norvoro.sodex.gms.common.internal.Preconditions;
import http.UrlParser;
import webdav.ResourceFactory;
import webdav.WebDavClient;
import webdav.WebDavResource;
import core.modules.webdav.exception.WebDavException;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WebDavFile extends ThumbnailSource {
  /**
   * A single process-wide store, created lazily by getInstance.
   */
  static WebDavStore store;

  /**
   * Caches the result of getFileInfo("/") so that later root lookups skip the network.
   */
  FileItem rootFile;

  /**
   * Set to true by setClient after a successful probe. WebDavStore clears it when a forced
   * reconnect saves new settings for the same slot.
   */
  boolean connected;

  // These paths are unescaped (or raw).
  String baseUrl, basePath;

  /**
   * Stays null until a ConnectTask with this object as owner succeeds. openStream and getFileInfo
   * check for that.
   */
  WebDavClient client;

  protected PriorityAsyncTask connectTask;

  private static class ConnectTask extends PriorityAsyncTask<Object, Void, Boolean> {
    String host;
    int port;
    String username;
    String password;
    boolean encrypted;
    String initialPath;
    boolean ignoreCert;

    WebDavFile owner;
    WebDavException error;

    ItemSource.Listener callback;

    /**
     * Loads the stored profile for the id and attaches results to fs. The other constructor has no
     * owner, so it only checks settings and attaches nothing.
     */
    public ConnectTask(Context context, WebDavFile fs, int id, ItemSource.Listener cb) {
      super(PriorityAsyncTask.Priority.HIGHER);

      this.owner = fs;
      this.callback = cb;

      DeviceInfo entry = getInstance(context).createLoader(id);
      loadProfile(entry);
    }

    public ConnectTask(Context context, DeviceInfo entry, ItemSource.Listener cb) {
      super(PriorityAsyncTask.Priority.HIGHER);

      this.callback = cb;
      loadProfile(entry);
    }

    /**
     * Maps DeviceInfo fields to profile fields: path is the host, position the port, summary the
     * username, iconUri the password, selected means HTTPS, subtitle is the initial path, and
     * expanded means certificate errors are ignored. createLoader and saveProfile use the same
     * mapping.
     */
    private void loadProfile(DeviceInfo loader) {
      host = loader.getPath();
      port = loader.getPosition();
      username = loader.getSummary();
      password = loader.getIconUri();
      encrypted = loader.isSelected();
      initialPath = loader.getSubtitle();
      ignoreCert = loader.isExpanded();
    }

    @Override
    protected void onPreExecute() {
      // Runs before the background work, so listeners always see onRetain before onComplete.
      if (callback != null) {
        callback.onRetain();
      }
    }

    @Override
    protected Boolean doInBackground(Object... args) {
      String requestUrl;
      WebDavClient client = ResourceFactory.create(username, password, ignoreCert, 12000L);
      client.setVerbose(true);

      if (encrypted) {
        requestUrl = "https://" + host + ":" + port;
      } else {
        requestUrl = "http://" + host + ":" + port;
      }

      String basePath = null;
      // basePath stays null without an initial path. When it is set, toRemotePath strips it from
      // every href.
      if (!TextUtils.isEmpty(initialPath)) {
        basePath = PathUtils.addLeadingSeparator(initialPath);
        requestUrl += basePath;
      }

      String testUrl = requestUrl + "/";
      try {
        // Reject URLs that cannot be parsed before contacting the server.
        if (UrlParser.parse(testUrl) == null) {
          // error stays null on this path, so the callback receives false with no error object.
          return Boolean.FALSE;
        }

        // The depth-0 listing serves as a reachability and login check; a failure surfaces as a
        // WebDavException.
        client.listChildren(testUrl, 0);
        // Profile-test tasks have no owner, so a success there changes no WebDavFile.
        if (owner != null) {
          owner.setBasePaths(requestUrl, basePath);
          owner.setClient(client);
        }
        return Boolean.TRUE;
      } catch (WebDavException e) {
        // Only WebDavException is caught here. Its value is handed to the callback in
        // onPostExecute.
        error = e;
        e.printStackTrace();
      }

      return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (callback != null) {
        callback.onComplete(result, error);
      }
    }
  }

  /**
   * Persists, lists and removes WebDAV connection profiles, and runs profile checks for new or
   * edited entries.
   */
  public static class WebDavStore extends AbstractFileTask {

    Context context;
    ConnectTask connectTask;

    StringCipher cipher;

    WebDavStore(Context context) {
      this.context = context;
      cipher = new StringCipher("YOUR_CIPHER_KEY");
    }

    /**
     * -100 stands for a new entry. For example, with a count of 3 the new profile takes slot 3.
     */
    int resolveIndex(int locationId) {
      // -100 stands for a new entry, which is appended after the existing ones.
      if (locationId == -100) {
        return getCount();
      }

      return locationId;
    }

    int getCount() {
      return context.getSharedPreferences("WebDAVPrefs", 0).getInt("count", 0);
    }

    @Override
    public DeviceInfo createLoader(int locationId) {
      DeviceInfo entry = new DeviceInfo();

      SharedPreferences prefs = context.getSharedPreferences("WebDAVPrefs", 0);
      // Entries of version 2 decrypt with AES, with the host passed alongside; older entries use
      // DES. saveProfile always writes version 2, so re-saving a profile moves it to AES.
      int version = prefs.getInt("version_" + locationId, 0);
      String host = prefs.getString("host_" + locationId, "");
      entry.setPath(host);
      // Absent keys fall back to port 443 from getDefaultPort, user "anonymous", and encryption 1,
      // meaning HTTPS.
      entry.setPosition(prefs.getInt("port_" + locationId, getDefaultPort()));
      entry.setSummary(prefs.getString("username_" + locationId, "anonymous"));
      String encryptedPassword = prefs.getString("password_" + locationId, "");
      if (version == 2) {
        entry.setIconUri(cipher.decryptAes(host, encryptedPassword));
      } else {
        entry.setIconUri(cipher.decryptDes(encryptedPassword));
      }

      entry.setSubtitle(prefs.getString("initialPath_" + locationId, null));
      int encryption = prefs.getInt("encryption_" + locationId, 1);
      if (encryption == 1) {
        entry.setSelected(true);
      } else {
        entry.setSelected(false);
      }
      entry.setExpanded(prefs.getBoolean("ignorecert_" + locationId, false));

      entry.setCategory(prefs.getString("name_" + locationId, ""));
      return entry;
    }

    @Override
    public void startLoad(int locationId, DeviceInfo entry, ConnectionCallback cb, boolean force) {
      // The slot is resolved once, before any task runs, so saving and the callbacks refer to the
      // same index.
      final int index = this.resolveIndex(locationId);
      // With force, the server is probed and the profile is saved only after a successful probe.
      // Without it, the profile is saved straight away without contacting the server.
      if (force) {
        connectTask = new ConnectTask(context, entry, new ItemSource.Listener() {
          @Override
          public void onRetain() {
            cb.onConnecting(StorageLocation.WEBDAV);
          }

          @Override
          public void onComplete(boolean result, Object error) {
            if (result) {
              saveProfile(index, entry);
              final StorageLocation loc = StorageLocation.WEBDAV;
              FileSession fs = FileSessionFactory.getSession(loc, index);
              // An already connected session for this slot is flagged as disconnected, so it no
              // longer counts as connected under the old settings.
              if (fs.isConnected()) {
                WebDavFile file = (WebDavFile) fs.getFileSystem();
                file.setConnected(false);
              }
              cb.onSuccess(loc, index);
            } else {
              // The message is taken only from an Exception. A null error, as with an unparsable
              // URL, gives a null message.
              String errorMessage = null;
              if (error instanceof Exception) {
                errorMessage = ((Exception) error).getMessage();
              }
              cb.onError(StorageLocation.WEBDAV, entry.getPath(), entry.getPosition(),
                      entry.getSummary(), errorMessage);
            }
          }
        });

        connectTask.execute();
      } else {
        saveProfile(index, entry);
        cb.onSuccess(StorageLocation.WEBDAV, index);
      }
    }

    void saveProfile(int id, DeviceInfo entry) {
      SharedPreferences prefs = context.getSharedPreferences("WebDAVPrefs", 0);
      // The entry is new when its id is at or beyond the stored count, and the count then becomes
      // id + 1. For example, count 3 and id 3 writes a creation time and sets the count to 4.
      boolean newEntry = id >= prefs.getInt("count", 0);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("version_" + id, 2).putString("host_" + id, entry.getPath())
              .putInt("port_" + id, entry.getPosition())
              .putString("username_" + id, entry.getSummary())
              .putString("password_" + id, cipher.encryptAes(entry.getPath(), entry.getIconUri()))
              .putString("name_" + id, entry.getCategory())
              .putString("initialPath_" + id, entry.getSubtitle())
              .putInt("encryption_" + id, entry.isSelected() ? 1 : 0)
              .putBoolean("ignorecert_" + id, entry.isExpanded());
      if (newEntry) {
        editor.putLong("created_" + id, System.currentTimeMillis());
      }
      if (newEntry) {
        editor.putInt("count", id + 1);
      }
      // commit writes synchronously, so the profile is on disk before the caller's onSuccess runs.
      editor.commit();
    }

    public List<HistoryEntry> getRoots() {
      List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
      SharedPreferences prefs = context.getSharedPreferences("WebDAVPrefs", 0);
      int count = prefs.getInt("count", 0);
      // Slots run from 0 to count - 1. Slots without a host, such as ones cleared by
      // removeAccount, are skipped.
      for (int i = 0; i < count; i++) {
        if (prefs.getString("host_" + i, null) != null) {
          entries.add(getItem(i));
        }
      }
      return entries;
    }

    @Override
    public HistoryEntry getItem(int locationId) {
      SharedPreferences prefs = context.getSharedPreferences("WebDAVPrefs", 0);
      String name = prefs.getString("name_" + locationId, null);
      String username = prefs.getString("username_" + locationId, "anonymous");
      long created = prefs.getLong("created_" + locationId, 0);
      return new HistoryEntry(StorageLocation.WEBDAV, locationId, name, username, null, created);
    }

    @Override
    public void removeAccount(int id) {
      // The count is left unchanged, so the other profiles keep their indices and the emptied slot
      // is skipped by getRoots.
      context.getSharedPreferences("WebDAVPrefs", 0).edit().remove("version_" + id)
              .remove("name_" + id).remove("host_" + id).remove("port_" + id)
              .remove("username_" + id).remove("password_" + id).remove("initialPath_" + id)
              .remove("encryption_" + id).remove("ignorecert_" + id).remove("created_" + id)
              .remove("expectcontinue_" + id).commit();
    }
  }

  /**
   * The application context is stored, so the static store is not tied to any Activity.
   */
  public static WebDavStore getInstance(Context context) {
    if (store == null) {
      store = new WebDavStore(context.getApplicationContext());
    }

    return store;
  }

  /**
   * Defaults to true: until a mode has been recorded, uploads first try with Expect-continue.
   */
  private boolean isExpectContinue() {
    SharedPreferences prefs = getContext().getSharedPreferences("WebDAVPrefs", 0);
    return prefs.getBoolean("expectcontinue_" + getRootIndex(), true);
  }

  /**
   * Reports whether a mode has been recorded at all. Once one exists, writeFileInternal no longer
   * changes it and no longer retries.
   */
  private boolean hasExpectContinue() {
    SharedPreferences prefs = getContext().getSharedPreferences("WebDAVPrefs", 0);
    return prefs.contains("expectcontinue_" + getRootIndex());
  }

  private void setExpectContinue(boolean flag) {
    getContext().getSharedPreferences("WebDAVPrefs", 0).edit()
            .putBoolean("expectcontinue_" + getRootIndex(), flag).apply();
  }

  private int pathStartIndex(String url) {
    int offset = url.indexOf("://") + 3;
    return url.indexOf("/", offset);
  }

  public static int getDefaultPort() {
    return 443;
  }

  /**
   * A status of 0 means no HTTP status was available, and that case goes to the generic wrapper.
   * 401 to 403 mean permission denied, 404 gives StorageException, 413 means too large, and 507
   * means no space. Any other status becomes a plain FileException. The path argument is only an
   * operation label.
   */
  private FileException mapException(String path, WebDavException e) {
    int statusCode = e.getStatusCode();
    switch (statusCode) {
      case 0:
        return FileExceptionMapper.wrapException(path, e);

      case 401:
      case 402:
      case 403:
        return new PermissionDeniedException(e);

      case 404:
        return new StorageException(e);

      case 413:
        return new FileTooLargeException(e);

      case 507:
        return new NoSpaceException(e);

      default:
        return new FileException(e);
    }
  }

  @Override
  public boolean accepts(FileItem file) {
    return true;
  }

  protected WebDavClient getClient() {
    return client;
  }

  @Override
  public void release() {

  }

  @Override
  public boolean createFolder(FileItem file) {
    try {
      getClient().createFolder(toUrl(file));
      return true;
    } catch (WebDavException e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public boolean canCreate(FileItem file) {
    return createFile(file);
  }

  @Override
  public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
    return openStream(toUrl(file), offset);
  }

  protected InputStream openStream(String url, long offset) throws FileException {
    HashMap headers = null;
    // A non-zero offset requests the rest of the file. For example, 1024 gives "bytes=1024-".
    if (offset != 0L) {
      headers = new HashMap();
      headers.put("Range", "bytes=" + offset + "-");
    }

    WebDavClient client = getClient();
    if (client == null) {
      throw new InvalidStateException("Not connected : webdav");
    }

    try {
      InputStream in;
      if (headers != null) {
        in = client.downloadWithHeaders(url, headers);
      } else {
        in = client.openStream(url);
      }

      return in;
    } catch (WebDavException e) {
      throw mapException("webdav getinputstream", e);
    }
  }

  @Override
  public InputStream openStream(String uri, String mimeType) {
    return openThumbnail(uri, mimeType);
  }

  @Override
  public String getThumbnailPath(FileItem file) {
    // Thumbnails are offered only for images and videos; every other category gets null.
    FileCategory2 category = file.getCategory();
    if (FileCategory2.IMAGE == category || FileCategory2.VIDEO == category) {
      return FileUtils.buildUri(file);
    }

    return null;
  }

  @Override
  public void writeFile(FileItem file, StreamSource ss, String mime, long expectedSize, Long t,
                        boolean truncate, Cancellable cancellable, ProgressCallback callback)
          throws FileException, BareException {
    // Reads the stored mode for this profile, or true if none has been stored yet.
    final boolean expect = this.isExpectContinue();
    writeFileInternal(file, ss, mime, expectedSize, t, truncate, cancellable, callback, expect);
  }

  private void writeFileInternal(FileItem file, StreamSource ss, String mime, long expectedSize,
                                 Long time2, boolean truncate, Cancellable cancellable,
                                 ProgressCallback callback, boolean expectContinue)
          throws FileException, BareException {
    // The target is a file path (new, or an existing file being overwritten), never a folder.
    Preconditions.checkState(!file.isDirectory());
    WebDavClient client = getClient();
    try {
      InputStream in = ss.open();
      // The wrapper reports progress from 0 to expectedSize and honours the cancellable.
      final InputStream stream = new ProgressInputStream(in, 0, expectedSize, cancellable, callback);
      client.upload(toUrl(file), stream, mime, expectContinue, expectedSize);

      // The first successful upload records the mode it used. After a fallback succeeds, false is
      // stored and later uploads skip Expect-continue.
      if (!hasExpectContinue()) {
        setExpectContinue(expectContinue);
      }
      if (time2 != null) {
        long time = time2.longValue();
        // WebDavFile does not support setting last modified of file, ignore it.
      }
    } catch (WebDavException e) {
      // A BareException found one or two causes deep is rethrown as it is instead of being mapped.
      if (e.getCause() instanceof BareException) {
        throw (BareException) e.getCause();
      }

      // If error is caused by socket timeout, then try it again without expect continue.
      if ((e.getCause() instanceof SocketTimeoutException) && expectContinue
              && !hasExpectContinue()) {
        this.writeFileInternal(file, ss, mime, expectedSize, time2, truncate, cancellable, callback,
                false);
        return;
      }

      if (e.getCause() != null && e.getCause().getCause() instanceof BareException) {
        throw (BareException) e.getCause().getCause();
      }

      throw mapException("webdav writeFile", e);
    }
  }

  @Override
  public void copyFile(FileItem src, FileItem dest, Cancellable cancellable,
                       ProgressCallback callback) throws FileException, BareException {
    Preconditions.checkState(!dest.isDirectory());

    try {
      final long size = src.getSize();
      // The copy is a single client call, so progress is reported once, as complete.
      getClient().copy(toUrl(src), toUrl(dest), false);
      if (callback != null) {
        callback.onProgress(size, size);
      }
    } catch (WebDavException e) {
      throw mapException("webdav copyFile", e);
    }
  }

  @Override
  public void moveFile(FileItem src, FileItem dest, Cancellable cancellable,
                       ProgressCallback callback) throws FileException {
    Preconditions.checkState(!dest.isDirectory());

    try {
      final long size = src.getSize();
      // Like copyFile, progress is reported once as complete after the single move call.
      getClient().move(toUrl(src), toUrl(dest), false);
      if (callback != null) {
        callback.onProgress(size, size);
      }
    } catch (WebDavException e) {
      throw mapException("webdav moveFile", e);
    }
  }

  @Override
  public boolean isSymlinkSupported() {
    return true;
  }

  protected PriorityAsyncTask createConnectTask(Activity activity, Fragment frag, WebDavFile fs,
                                                int id, ItemSource.Listener callback) {
    // The activity, fragment, fs and id arguments are unused; the task always targets this object
    // and its own root index.
    return new ConnectTask(getContext(), this, getRootIndex(), callback);
  }

  @Override
  public void connect(Activity activity, Fragment frag, ItemSource.Listener callback) {
    try {
      // A still-pending earlier attempt is cancelled before a new one starts.
      if (connectTask != null && !connectTask.isCancelled()) {
        connectTask.cancel();
      }

      connectTask = createConnectTask(activity, frag, this, getRootIndex(), callback);

      connectTask.execute();
    } catch (final Exception e) {
      e.printStackTrace();
      // Startup failures reach the callback in the same order a task would use: onRetain, then
      // onComplete(false, message).
      if (callback != null) {
        callback.onRetain();
        callback.onComplete(false, e.getMessage());
      }
    }
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }

  void setClient(WebDavClient client) {
    // Receiving a client is what marks the backend as connected.
    setConnected(true);
    this.client = client;
  }

  void setBasePaths(String baseUrl, String basePath) {
    this.baseUrl = baseUrl;
    this.basePath = basePath;
  }

  protected String toUrl(FileItem file) {
    // Folders get a trailing separator before encoding.
    return buildUrl(file.getAbsolutePath(), file.isDirectory());
  }

  protected String buildUrl(String path, boolean isDir) {
    String url = baseUrl + path;
    if (isDir) {
      url = PathUtils.addTrailingSeparator(url);
    }
    int end = pathStartIndex(url);
    String prefix = url.substring(0, end);
    String path1 = url.substring(end);
    Uri prefixUri = Uri.parse(prefix);
    Uri.Builder builder = new Uri.Builder();
    builder.scheme(prefixUri.getScheme());
    builder.encodedAuthority(prefixUri.getEncodedAuthority());
    builder.path(path1);
    return builder.build().toString();
  }

  /**
   * Reverses buildUrl. java.net.URI returns a decoded path, and Android Uri is the fallback when
   * parsing fails. The base path is then stripped. For example, href "/dav/a%20b/" with base
   * "/dav" gives "/a b/".
   */
  protected String toRemotePath(String url) throws FileException {
    String rawPath;
    try {
      URI uri = new URI(url);
      rawPath = uri.getPath();
    } catch (URISyntaxException e) {
      rawPath = Uri.parse(url).getPath();
    }

    if (rawPath != null) {
      if (!TextUtils.isEmpty(this.basePath)) {
        // Hrefs outside the base path cannot be mapped; they are reported once and rejected.
        if (!rawPath.startsWith(basePath)) {
          ReportBuilder builder = Reporter.create();
          builder.setOnce();
          builder.error("WEBDAV PATH ERROR");
          builder.setData("url:" + url + ",prefix:" + basePath + ",rawPath:" + rawPath);
          throw new FileException("Unknown URL");
        }
        rawPath = rawPath.substring(this.basePath.length());
      }

      return PathUtils.addLeadingSeparator(rawPath);
    } else {
      // A null path is reported and then falls through to the generic FileException below.
      ReportBuilder builder = Reporter.create();
      builder.setOnce();
      builder.critical("WEBDAV PATH NULL");
      builder.setData("url:" + url + ",prefix:" + baseUrl + "," + basePath);
    }

    throw new FileException();
  }

  protected List<WebDavResource> listResources(WebDavClient client, String path, int depth,
                                               boolean isDir) throws WebDavException {
    String url = buildUrl(path, isDir);
    return client.listFiltered(url, depth, false);
  }

  @Override
  public void deleteFile(FileItem file) throws FileException {
    deleteRecursively(file);
  }

  @Override
  public List<FileItem> listFiles(FileItem file) throws FileException {
    if (!file.exists()) {
      throw new StorageException();
    }

    // Listing requires an existing folder; a missing one throws before any request is sent.
    Preconditions.checkArgument(file.isDirectory());
    try {
      List<FileItem> children = new ArrayList<FileItem>();
      WebDavClient client = getClient();
      // A depth-1 listing includes the folder itself along with its direct children.
      List<WebDavResource> lis = listResources(client, file.getAbsolutePath(), 1, true);
      for (int i = 0; i < lis.size(); i++) {
        WebDavResource res = lis.get(i);
        String path = toRemotePath(res.getHref());
        // it contains current dir.
        if (PathUtils.addTrailingSeparator(file.getAbsolutePath())
                .equals(PathUtils.addTrailingSeparator(path))) {
          continue;
        }

        try {
          // Entries that fail to convert are dropped rather than failing the whole listing.
          children.add(new LocalFileEntry(this, res));
        } catch (FileException e) {
          // Ignore this exception.
        }
      }

      return children;
    } catch (WebDavException e) {
      throw mapException("webdav listChildren", e);
    }
  }

  @Override
  public void deleteRecursively(FileItem file) throws FileException {
    try {
      getClient().deleteResource(toUrl(file));
    } catch (WebDavException e) {
      if (e.getCause() instanceof ProtocolException) {
        // Only the exception message tells these statuses apart.
        if (e.getCause().getMessage() != null && (e.getCause().getMessage().contains("HTTP 204") || e
                .getCause().getMessage().contains("HTTP 205"))) {
          // Responses with status 204 or 205 are not treated as failures.
          return;
        }
      }

      e.printStackTrace();
      throw mapException("webdav deleteRecursively", e);
    }
  }

  @Override
  public FileItem getFileInfo(String filePath) throws FileException {
    boolean isRoot = filePath.equals("/");
    // The root is looked up on the server once; later calls reuse the cached entry.
    if (isRoot && rootFile != null) {
      return rootFile;
    }

    try {
      WebDavClient client = getClient();
      if (client == null) {
        throw new InvalidStateException("Not connected : webdav");
      }

      List<WebDavResource> lis = listResources(client, filePath, 0, false);
      // An empty result, like a 404, yields an entry built from the path alone. Such entries are
      // never cached as the root.
      if (lis.size() == 0) {
        return new LocalFileEntry(this, filePath);
      }

      LocalFileEntry file = new LocalFileEntry(this, lis.get(0));
      if (isRoot) {
        rootFile = file;
      }
      return file;
    } catch (WebDavException e) {
      if (e.getStatusCode() == 404) {
        return new LocalFileEntry(this, filePath);
      }

      throw mapException("webdav getfileinfo", e);
    }
  }

  @Override
  public int compareNames(String first, String second) {
    return -1;
  }

  @Override
  void scanDirectory(FileItem directory, String query, boolean recursive, SearchCallback callback,
                     Cancellable cancellable) throws FileException {
    // Searching is delegated entirely to the shared tree walk.
    searchTree(directory, query, recursive, callback, cancellable);
  }

}
