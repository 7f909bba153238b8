/*
 * Represents one Google Drive item as a FileItem by wrapping an optional Drive API File model, the
 * path it was reached by, and an optional parent item. Most queries read from the wrapped model
 * and fall back to path-based answers when it is null. The path "/" with no model stands for the
 * Drive root, which counts as an existing folder with the id "root". The MIME type and the
 * modification time are each worked out once and then cached in fields.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;
import com.google.api.services.drive.model.File;

import java.util.AbstractMap;

public class GoogleDriveFile extends FileItem {
  private String path;
  private File driveFile;
  private boolean folder;
  private GoogleDriveFile parent;
  private String mimeType;
  private Long cachedModified;

  public GoogleDriveFile(GoogleDriveProvider provider, String path) {
    this(provider, null, null, path);
  }

  public GoogleDriveFile(GoogleDriveProvider provider, GoogleDriveFile parent, String path) {
    this(provider, parent, null, path);
  }

  /**
   * The folder flag is fixed here. The path "/" is always a folder whatever the model says. Any
   * other path is a folder only when its model carries the Drive folder MIME type, so a null model
   * at another path is a plain file.
   */
  public GoogleDriveFile(GoogleDriveProvider provider, GoogleDriveFile parent, File file,
                         String path) {
    super(provider);

    this.parent = parent;

    driveFile = file;
    this.path = path;

    if ("/".equals(path)) {
      folder = true;
    } else {
      folder = file != null && file.getMimeType().equals("application/vnd.google-apps.folder");
    }
  }

  public String getDriveId() {
    return driveFile == null ? null : driveFile.getId();
  }

  public String getDriveTitle() {
    return driveFile == null ? null : driveFile.getTitle();
  }

  @Override
  public String getParentPath() {
    // A supplied parent object takes precedence, so the path string is parsed only when no parent
    // was given.
    if (parent != null) {
      return parent.getPath();
    }

    return PathUtils.getParentPath(path);
  }

  @Override
  public String getName() {
    // The name comes from the Drive model when there is one; otherwise it is the last segment of
    // the path.
    return driveFile != null ? GoogleDriveProvider.getFileName(driveFile) :
            PathUtils.getFileName(path);
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public int hashCode() {
    // The Drive model is treated as a map here, so items with a model hash by its content and
    // items without one hash by path.
    AbstractMap map = driveFile;
    return map != null ? map.hashCode() : path.hashCode();
  }

  @Override
  public boolean isDirectory() {
    return folder;
  }

  @Override
  public boolean isReadOnly() {
    // With no model the item is reported as writable, not read-only.
    return driveFile != null && !driveFile.getCapabilities().getCanEdit();
  }

  @Override
  public boolean canRead() {
    // Without a model this is false, and that includes the bare root "/".
    return driveFile != null && driveFile.getCapabilities().getCanDownload().booleanValue();
  }

  @Override
  public boolean isHidden() {
    return false;
  }

  @Override
  public boolean isSymlink() {
    return false;
  }

  @Override
  public boolean exists() {
    // The bare root always exists. Any other item needs a model that is not trashed, so a trashed
    // file and a model-less non-root path both report false.
    if (driveFile == null && "/".equals(path)) {
      return true;
    }

    if (driveFile != null && !driveFile.getLabels().getTrashed()) {
      return true;
    }
    // The file does not exist.
    return false;
  }

  public GoogleDriveFile getParent() {
    return parent;
  }

  @Override
  public long getSize() {
    // Missing models and models without a size both report 0 rather than failing.
    if (driveFile == null || driveFile.getFileSize() == null) {
      return 0;
    }

    return driveFile.getFileSize().longValue();
  }

  @Override
  public long getLastModified() {
    // Computed on the first call only; -1 marks an item without a model.
    if (cachedModified == null) {
      if (driveFile != null) {
        cachedModified = driveFile.getModifiedDate().getValue();
      } else {
        cachedModified = -1L;
      }
    }

    return cachedModified;
  }

  public File getDriveFile() {
    return driveFile;
  }

  @Override
  public int getChildCount(boolean countHidden) {
    if (!isDirectory()) {
      // Non-folders return -2, a value kept apart from any real item count.
      return -2;
    }

    return this.getItemCount();
  }

  @Override
  public String getMimeType() {
    // The model's type is used first and a FileUtils guess second. If both give null, the field
    // stays null and the next call tries again.
    if (mimeType == null) {
      if (driveFile != null) {
        mimeType = driveFile.getMimeType();
      }

      if (mimeType == null) {
        mimeType = FileUtils.resolveMime(this, "");
      }
    }

    return mimeType;
  }

  public boolean isGoogleAppsFile() {
    String mime = getMimeType();
    // Drive folders share this prefix too, which is why getSizeText checks the folder flag before
    // this.
    return mime != null && mime.startsWith("application/vnd.google-apps.");
  }

  /**
   * The Drive web page of the item (Google Apps documents open there); null without a DriveFile.
   */
  public String getUrl() {
    return driveFile == null ? null : driveFile.getAlternateLink();
  }

  @Override
  public String getSizeText(boolean preferItemCount) {
    if (!folder && isGoogleAppsFile()) {
      // Google Apps documents get an empty label.
      return "";
    }

    return super.getSizeText(preferItemCount);
  }

  @Override
  public String getId() {
    // The model id is used first, then "root" for the bare root. Any other item without a model
    // files an error report with a stack trace, logs it, and returns null.
    if (driveFile != null) {
      return driveFile.getId();
    } else if ("/".equals(path)) {
      return "root";
    } else {
      ReportBuilder builder = Reporter.create();
      builder.error("GDID");
      builder.withStackTrace();
      builder.send();

      AssertUtils.debugLog("getFileId called but file is not exists.");
    }

    return null;
  }

  @Override
  protected Drawable getIcon(Context context, boolean thumbs) {
    final Drawable mimeIcon = FileTypes.getMimeIcon(context, getMimeType(), thumbs);
    if (mimeIcon != null) {
      return mimeIcon;
    }

    return super.getIcon(context, thumbs);
  }

  @Override
  public int compareTo(FileItem another) {
    try {
      // Items are ordered by file id. Items without an id sort first.
      String id = getId();
      String otherId = another.getId();
      // Null ids sort first: two nulls compare equal, a null id on this side gives -1, and a null
      // id on the other side gives 1. Any exception thrown while comparing also gives -1.
      if (id == null || otherId == null) {
        return id == null ? (otherId == null ? 0 : -1) : 1;
      }
      return id.compareTo(otherId);
    } catch (Exception e) {
    }
    return -1;
  }
}
