/*
 * Writes a list of shared items, which are URIs with descriptors or text, into a target directory
 * through a file session. onLaunch starts LoadItemsTask, which queues every item and totals the
 * sizes; its completion calls saveNext, which runs SaveItemsTask batches until the queue is empty
 * and then completes. A batch stops at a name conflict and returns 1 for an existing file or 2 for
 * a directory. The answer in the conflict dialog then launches a new batch that first applies the
 * chosen action to the pending item. The session is acquired in the constructor and released, with
 * every item closed, in onCleanup.
 */
package com.velvatra.ezfiles.operation;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.dialog.FileConflictDialogFragment;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.StreamSource;
import com.velvatra.ezfiles.filesystem.InputStreamSource;
import com.velvatra.ezfiles.filesystem.ParcelFileSource;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class SaveOperation extends CommandTask {
  private static final Logger logger = FileManagerLog.getLogger(SaveOperation.class);
  /**
   * All items passed in; kept after queuing so onCleanup can close each one and getSourceName can
   * count them.
   */
  private List<SaveItem> items;
  private LoadItemsTask loadTask;
  private SaveItemsTask saveTask;
  private FileSession session;
  private FileItem target;
  /**
   * Items still to save; filled by LoadItemsTask and popped one at a time by SaveItemsTask.
   */
  private LinkedList<SaveItem> queue;
  /**
   * Target entry for the item being saved, paired with currentItem as its source; both are read by
   * the dialog, the progress getters and failure recording.
   */
  private FileItem currentFile;
  private SaveItem currentItem;
  private String targetPath;
  private FileConflictDialogFragment dialog;
  /**
   * Comes from the dialog's apply-to-all flag and is never cleared; while it is true, an existing
   * file no longer stops a batch.
   */
  private boolean overwriteAll;
  private ConflictAction lastChoice;
  
  /**
   * Only the last segment of the item's name is kept, so a name like a/../b.txt becomes b.txt and
   * the joined path sits directly under the target directory. An empty name, ".", or ".." becomes
   * unknown_shared_file, and an empty target path throws.
   */
  private String resolveTargetPath(SaveItem item) {
    String base = target.getAbsolutePath();
    if (TextUtils.isEmpty(base))
      throw new IllegalArgumentException();
    String name = new File(item.getName()).getName();
    if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name))
      name = "unknown_shared_file";
    return PathUtils.joinPath(base, name);
  }
  
  public SaveOperation(Command.CommandListener listener, final Intent intent, List<SaveItem> items, FileSession session, FileItem target) {
    super(listener);
    this.items = items;
    this.session = session;
    this.target = target;
    // Acquired here and released in onCleanup, so the session stays held for the task's whole life
    // even after TransferClipboard.clear releases its own hold.
    session.acquire();
    addItem(session.getVolume());
  }
  
  private void saveNext() {
    // Called after loading and after each batch; a null or empty queue means every item has been
    // handled, so a final progress update is sent and the task completes. A mismatch between total
    // and processed bytes is only logged.
    if (queue == null || queue.isEmpty()) {
      notifyProgress(true);
      if (getStats().getTotalBytes() != getStats().getProcessedBytes())
        logger.severe("Total : " + getStats().getTotalBytes() + " != Progress : " + getStats().getProcessedBytes());
      complete();
    } else {
      saveTask = new SaveItemsTask();
      saveTask.executeParallel(new Void[0]);
    }
  }
  
  /**
   * error is the batch's return code, 1 or 2, passed on as errCode. The answer starts a new batch
   * whose first step applies the chosen action to currentFile instead of popping the next item.
   */
  private void showErrorDialog(int error) {
    dialog = new FileConflictDialogFragment();
    Bundle args = new Bundle();
    args.putString("progressTypeString", getDescription());
    args.putString("fileName", currentFile.getName());
    args.putBoolean("isDirectory", false);
    args.putInt("errCode", error);
    args.putBoolean("applyToAll", true);
    args.putBoolean("directoryRename", false);
    dialog.setArguments(args);
    dialog.setListener(new FileConflictDialogFragment.ConflictListener() {
      @Override
      public void onAction(ConflictAction action, boolean overwriteAll) {
        SaveOperation.this.overwriteAll = overwriteAll;
        SaveOperation.this.lastChoice = action;
        saveTask = new SaveItemsTask(true, action);
        saveTask.executeParallel(new Void[0]);
      }
    });
    getService().showDialog(this, dialog);
  }
  
  @Override
  protected void onAbort() {
    // nullify records whether a background task is still running to call finish from its
    // onCancelled. While the dialog waits, no batch runs, so onAbort calls finish directly.
    boolean nullify = false;
    if (isRunning(loadTask)) {
      loadTask.cancel();
      nullify |= true;
    }
    if (isRunning(saveTask)) {
      saveTask.cancel();
      nullify |= true;
    }
    if (dialog != null && dialog.isAdded()) {
      if (dialog.isResumed())
        dialog.dismiss();
      else
        dialog.setDismissPending(true);
    }
    setResult(Command.CommandResult.CANCELLED);
    cancel();
    if (nullify == false)
      finish();
  }
  
  @Override
  protected void onComplete() {
    // Skipped items count as handled: for example, 5 items with 3 saved and 2 skipped gives
    // SUCCESS, while any failure gives FAILURE.
    int successCount = getStats().getSuccessCount();
    int skipCount = getStats().getSkippedCount();
    if (getStats().getTotalItems() == successCount + skipCount)
      setResult(Command.CommandResult.SUCCESS);
    else
      setResult(Command.CommandResult.FAILURE);
    markFinished();
    finish();
  }
  
  @Override
  public void onLaunch() {
    markPrepared();
    // The target location code is captured here for the analytics event sent in onFinish.
    targetPath = target.getLocation().getCode();
    loadTask = new LoadItemsTask();
    loadTask.executeParallel(new Void[0]);
  }
  
  @Override
  public void onFinish() {
    String result = AnalyticsTracker.ResultText.toText(getResult());
    AnalyticsTracker.EventBuilder b = AnalyticsTracker.getInstance().createEvent(
      "command", "file_save"
    );
    b.putString("result", result);
    b.putString("tgt", targetPath);
    b.setTimestamp(getStats().getCountValue());
    b.send();
  }
  
  @Override
  public void onCleanup() {
    for (SaveItem item : items)
      item.close();
    session.release();
  }
  
  @Override
  public String getName() {
    return getTargetDisplay();
  }
  
  @Override
  public String getDescription() {
    return getContext().getString(R.string.ro);
  }

  @Override
  public String getSourceName() {
    switch (getResult()) {
      case SUCCESS:
        // A SUCCESS with no saves out of a non-empty list means every item was skipped, so the
        // message is left empty.
        if (getStats().getSuccessCount() == 0 && getStats().getTotalItems() != 0)
          return "";
        int count = items.size();
        if (count == 1) {
          String name = items.get(0).getName();
          return getContext().getResources().getString(R.string.o9, name, target.getAbsolutePath());
        } else {
          // count is passed both to choose the plural form and as the message's first argument.
          return getContext().getResources().getQuantityString(R.plurals.d, count, count, target.getAbsolutePath());
        }
      case FAILURE:
        return getContext().getResources().getString(R.string.o_);
      case CANCELLED:
        return getContext().getResources().getString(R.string.cf);
    }
    return null;
  }
  
  @Override
  public String getTargetName() {
    switch (getResult()) {
      case SUCCESS:
        return "";
      case FAILURE:
        return getErrorText(session.getLocation() == StorageLocation.SDCARD);
      default:
        return "";
    }
  }
  
  private class LoadItemsTask extends PriorityAsyncTask<Void, Void, Void> {
    public LoadItemsTask(
    ) {
      super(PriorityAsyncTask.Priority.NORMAL);
    }
    
    @Override
    protected Void doInBackground(Void... params) {
      // The queue is rebuilt on each load.
      queue = new LinkedList<SaveItem>();
      try {
        for (SaveItem item : items) {
          // Cancellation stops queuing by throwing BareException, which is caught just below,
          // leaving the queue and totals partly filled.
          if (isCancelled())
            throw new BareException();
          queue.offer(item);
          long size = item.getSize();
          // A size of -1 means unknown, for example for a URI without a descriptor; it switches
          // the stats to count mode and is still added to the byte total.
          if (size == -1)
            getStats().setCountMode(true);
          getStats().addTotalBytes(size);
          getStats().addTotalItems(1);
        }
      } catch (BareException e) {
        // a cancellation's stack trace isn't needed
      }
      return null;
    }
    
    @Override
    protected void onCancelled(Void result) {
      finish();
    }
    
    @Override
    protected void onPostExecute(Void result) {
      start();
      saveNext();
    }
  }
  
  private class SaveItemsTask extends PriorityAsyncTask<Void, Void, Integer> {
    /**
     * When choiceSet is true, the first loop step applies choice to the pending conflict before
     * popping anything; choice is also reused for later conflicts in this batch while overwriteAll
     * is set.
     */
    ConflictAction choice;
    boolean choiceSet;
    
    public SaveItemsTask() {
      this(false, ConflictAction.NORMAL);
    }
    
    public SaveItemsTask(boolean choiceSet, ConflictAction choice) {
      super(PriorityAsyncTask.Priority.NORMAL);
      this.choiceSet = choiceSet;
      this.choice = choice;
    }
    
    void copyItem(boolean keepBoth) {
      performCopy(keepBoth, this);
    }
    
    /**
     * OVERWRITE writes over currentFile, RENAME writes to the file from getUniqueFile so both
     * files are kept, SKIP only records the skip, and CANCEL aborts the task. Any other action,
     * such as the default NORMAL, matches no case and does nothing.
     */
    private void applyChoice(ConflictAction choice) {
      switch (choice) {
        case OVERWRITE:
          copyItem(false);
          break;
        case SKIP:
          getStats().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
          break;
        case RENAME:
          copyItem(true);
          break;
        case CANCEL:
          abort();
          break;
      }
    }

    /**
     * Items whose descriptor has an unknown declared length are read through the parcel file
     * descriptor; all others go through openStream, which throws IOException for a URI without a
     * descriptor, so such an item is recorded as a failure. The source is released in finally, and
     * the outcome is then recorded as SUCCESS or FAILURE.
     */
    private void performCopy(boolean keepBoth, Cancellable task) {
      boolean success = false;
      StreamSource in = null;
      try {
        try {
          if (keepBoth)
            currentFile = session.getUniqueFile(currentFile, false);
          notifyProgress(true);
          String mimeType = currentItem.getMimeType();
          long size = currentItem.getSize();
          if (currentItem.isUnknownLength()) {
            ParcelFileDescriptor fd = currentItem.openParcelFd();
            in = new ParcelFileSource(fd);
          } else {
            InputStream is = currentItem.openStream(getContext());
            in = new InputStreamSource(is, -1);
          }
          // The task is passed as the Cancellable so the write can observe cancellation, and
          // ProgressListener reports the bytes written.
          session.writeFile(
            currentFile, in, mimeType, size, null, true, task, new ProgressListener());
          success = true;
        } catch (SecurityException e) {
          e.printStackTrace();
          ReportBuilder b = Reporter.create();
          b.setOnce();
          b.critical("!! ClipboardSaveOperator SecurityException !!");
          b.setThrowable(e);
          b.send();
        } catch (IOException e) {
          e.printStackTrace();
        } catch (FileException e) {
          handleException(e);
          e.printStackTrace();
        } catch (BareException e) {
        }
      } finally {
        if (in != null)
          in.release();
      }
      if (success) {
        getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
      } else {
        getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
        getStats().addFailedName(currentFile.getName());
      }
    }

    @Override
    protected Integer doInBackground(Void... params) {
      // Each pass handles one item. The loop ends with 0 when the queue empties, or with 1 or 2 at
      // a conflict, leaving the conflicting item in currentItem and currentFile for the dialog.
      while (!isCancelled()) {
        if (choiceSet) {
          choiceSet = false;
          applyChoice(choice);
        } else {
          // The queue is non-empty here, because saveNext starts a batch only for a non-empty
          // queue and the loop breaks once the queue empties.
          currentItem = queue.pop();
          String path = resolveTargetPath(currentItem);
          FileException readError = null;
          // Reset first, so a failed lookup leaves it null and the failure is recorded under the
          // item's own name.
          currentFile = null;
          try {
            currentFile = session.getItem(path);
          } catch (FileException e) {
            readError = e;
            e.printStackTrace();
          }
          if (currentFile != null) {
            notifyProgress(true);
            if (currentFile.exists() == false) {
              copyItem(false);
            } else if (currentFile.isDirectory()) {
              return 2; // conflict with directory
            } else  if (overwriteAll == false) {
              return 1; // conflict due to existing file
            } else {
              // overwriteAll is set, so this batch's choice is applied without asking again.
              applyChoice(choice);
            }
          } else {
            if (readError != null)
              handleException(readError);
            getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
            getStats().addFailedName(currentItem.getName());
          }
        }
        if (queue.isEmpty())
          break;
      }
      return 0;
    }

    @Override
    protected void onCancelled(Integer result) {
      finish();
    }

    @Override
    protected void onPostExecute(Integer result) {
      // 0 means the queue is done, so saveNext completes the task; 1 or 2 opens the conflict
      // dialog with that code.
      if (result == 0)
        saveNext();
      else
        showErrorDialog(result);
    }
  }

  @Override
  public int getType() {
    return 12;
  }

  @Override
  public StorageVolume2 getSourceItem() {
    return null;
  }

  @Override
  public StorageVolume2 getTargetItem() {
    // The progress getters report the item currently being saved, or null or empty before the
    // first one.
    return currentFile == null ? null : currentFile.getStorageVolume();
  }

  @Override
  public String getSourcePath() {
    return currentItem == null ? "" : currentItem.getPath();
  }

  @Override
  public String getTargetPath() {
    return currentFile == null ? "" : currentFile.getPath();
  }
  
  /** This class is used to wrap file data supplied from different sources */
  public static class SaveItem {
    /**
     * A descriptor, when present, is what gets read; otherwise a uri alone cannot be opened, and
     * text items read from content.
     */
    public Uri uri;
    
    public byte[] content;
    public AssetFileDescriptor descriptor;
    public String mimeType;
    public String name;
    /**
     * Boxed so that null means not yet computed; getSize caches its answer here.
     */
    public Long size;
    
    public SaveItem(Uri uri, String mimeType, String name) {
      this.uri = uri;
      if (mimeType == null)
        this.mimeType = "application/octet-stream";
      else
        this.mimeType = mimeType;
      this.name = name;
      ensureName();
    }
    
    public SaveItem(String content, String name) {
      // Text is encoded with the platform default charset and saved as text/plain.
      this.content = content.getBytes(Charset.defaultCharset());
      mimeType = "text/plain";
      this.name = name;
      ensureName();
    }
    
    public SaveItem(Uri uri, AssetFileDescriptor descriptor, String mimeType, String name, long size) {
      this(uri, mimeType, name);
      this.descriptor = descriptor;
      // -1 leaves size null, so getSize works it out from the descriptor later.
      if (size != -1)
        this.size = size;
    }
    
    /**
     * An empty name is replaced with unknown_shared_file and reported along with the URI and MIME
     * type, so resolveTargetPath receives a non-empty name.
     */
    private void ensureName() {
      if (TextUtils.isEmpty(name)) {
        name = "unknown_shared_file";
        ReportBuilder b = Reporter.create();
        b.critical("Save filename empty");
        b.withStackTrace();
        b.setData(String.valueOf(uri) + " , " + mimeType);
        b.send();
      }
    }
    
    /**
     * True only for a descriptor whose declared length is negative, meaning the length is unknown;
     * such items are read through openParcelFd.
     */
    boolean isUnknownLength() {
      return descriptor != null && descriptor.getDeclaredLength() < 0L;
    }
    
    void close() {
      if (descriptor != null) {
        try {
          descriptor.close();
        } catch (IOException e) {}
      }
    }
    
    String getName() {
      return name;
    }
    
    /**
     * Checks the cached size, then the descriptor length, then -1 for a URI with no descriptor,
     * then the content length; for example, text "hello" gives 5.
     */
    long getSize() {
      if (size != null)
        return size;
      else if (uri != null && descriptor != null)
        size = descriptor.getLength();
      else if (uri != null)
        size = -1l;
      else
        size = (long) content.length;
      return size;
    }
    
    InputStream openStream(Context context) throws IOException {
      // The returned stream closes the descriptor when the stream is closed.
      if (descriptor != null)
        return new AssetFileDescriptor.AutoCloseInputStream(descriptor);
      else if (uri != null)
        throw new IOException("no asset file descriptor");
      return new ByteArrayInputStream(content);
    }
    
    String getMimeType() {
      return mimeType;
    }
    
    ParcelFileDescriptor openParcelFd() {
      return isUnknownLength() ? descriptor.getParcelFileDescriptor() : null;
    }
    
    String getPath() {
      // URI items report the URI's path, and text items report their name.
      return uri == null ? name : uri.getPath();
    }
  }
}
