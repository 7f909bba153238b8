/*
 * Backs up a list of apps in two background passes. The size pass adds each APK's byte length and
 * one item per app to the shared stats. The copy pass then copies between each app's APK file and
 * the path returned by extractApk, and records a success or failure per app. onLaunch starts the
 * size pass, the size pass's completion starts the copy pass, and the copy pass's completion calls
 * complete and so onComplete; if either pass is cancelled, its onCancelled calls finish instead.
 * The final result is SUCCESS only when every counted app succeeded.
 */
package com.velvatra.ezfiles.operation;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.io.File;
import java.util.List;

/**
 * Task used by the {@link AppBackupStarter} to backup selected apps.
 */
public class AppBackupTask extends CommandTask {
  /**
   * Apps to back up, iterated once by the size pass and again by the copy pass.
   */
  private List<AppItem> files;
  /**
   * Set on the copy thread for each app and read by getName, so the name stays empty until the
   * first copy begins.
   */
  private AppItem currentFile;
  private FileCopyTask copyTask;
  private SizeTallyTask sizeTask;
  
  public AppBackupTask(Command.CommandListener listener, List<AppItem> files) {
    super(listener);
    this.files = files;
    addItem(StorageVolume2.getOrCreate(StorageLocation.APP, 0));
  }

  @Override
  protected void onAbort() {
    // nullify records whether a pass was still running; that pass's onCancelled then calls finish,
    // so onAbort calls finish itself only when no pass is left to do it.
    boolean nullify = false;
    if (isRunning(sizeTask)) {
      sizeTask.cancel();
      nullify |= true;
    }
    if (isRunning(copyTask)) {
      copyTask.cancel();
      nullify |= true;
    }
    setResult(Command.CommandResult.CANCELLED);
    cancel();
    if (nullify == false)
      finish();
  }

  @Override
  protected void onComplete() {
    int successCount = getStats().getSuccessCount();
    // Every app counted by the size pass must have succeeded; for example, 3 apps with 2 successes
    // gives FAILURE.
    if (getStats().getTotalItems() == successCount)
      setResult(Command.CommandResult.SUCCESS);
    else
      setResult(Command.CommandResult.FAILURE);
    markFinished();
    finish();
  }

  @Override
  public void onLaunch() {
    markPrepared();
    // Sizing runs first so the totals exist before any copying, and progress can be measured
    // against them.
    sizeTask = new SizeTallyTask();
    sizeTask.executeParallel(new Void[0]);
  }
  
  @Override
  public void onFinish() {
    String result = AnalyticsTracker.ResultText.toText(getResult());
    AnalyticsTracker.EventBuilder b = AnalyticsTracker.getInstance().createEvent(
      "command", "app_backup"
    );
    b.putString("result", result);
    b.setTimestamp(getStats().getCountValue());
    b.send();
  }
  
  @Override
  public void onCleanup() {
  }

  @Override
  public String getName() {
    return currentFile == null ? "" : currentFile.getLabel();
  }

  @Override
  public String getDescription() {
    return getContext().getString(R.string.uf);
  }

  @Override
  public String getSourceName() {
    switch (getResult()) {
      case SUCCESS:
        // A single app picks one message and any other count picks the other, both given the
        // backup folder path.
        return files.size() == 1 ? 
          getContext().getResources().getString(R.string.o3, "/backups/apps") :
          getContext().getResources().getString(R.string.o2, "/backups/apps");
      case FAILURE:
        return getContext().getResources().getString(R.string.o4);
      case CANCELLED:
        return getContext().getResources().getString(R.string.cf);
    }
    // Results other than the three handled cases give null.
    return null;
  }

  @Override
  public String getTargetName() {
    switch (getResult()) {
      case SUCCESS:
        return "";
      case FAILURE:
        return getErrorText(false);
      default:
        return "";
    }
  }
  
  private class SizeTallyTask extends PriorityAsyncTask<Void, Void, Boolean> {
    public SizeTallyTask(
    ) {
      super(PriorityAsyncTask.Priority.NORMAL);
    }
    @Override
    protected Boolean doInBackground(Void... params) {
      // Runs off the main thread and fills the byte and item totals that onComplete later compares
      // success counts against.
      for (AppItem item : files) {
        getStats().addTotalBytes(item.getApkFile().length());
        getStats().addTotalItems(1);
      }
      return true;
    }

    @Override
    protected void onCancelled(Boolean result) {
      finish();
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Sizing is done, so the task is started and the copy pass is launched from here.
      start();
      copyTask = new FileCopyTask();
      copyTask.executeParallel(new Void[0]);
    }
  }
  
  private class FileCopyTask extends PriorityAsyncTask<Void, Void, Integer> {
    public FileCopyTask(
    ) {
      super(PriorityAsyncTask.Priority.NORMAL);
    }
    @Override
    protected Integer doInBackground(Void... params) {
      ApkInfoReader reader = ApkInfoReader.getInstance(getContext());
      FileSession session = FileSessionFactory.getSession(StorageLocation.SYSTEM, 0);
      // The session is held for the whole loop and released after it, and the reader is opened
      // before any extraction.
      session.acquire();
      reader.open();
      for (AppItem item : files) {
        // Cancellation is checked between apps; the task itself is also handed to copy as an
        // argument.
        if (isCancelled())
          break;
        boolean success = false;
        currentFile = item;
        File src = reader.extractApk(item);
        File dst = item.getApkFile();
        try {
          FileItem in = session.getItem(src.getAbsolutePath());
          FileItem out = session.getItem(dst.getAbsolutePath());
          // An existing file at the extracted path is deleted and the item is fetched again, so
          // the copy sees the path's state after the deletion.
          if (in.exists()) {
            session.deleteFile(in);
            in = session.getItem(src.getAbsolutePath());
          }
          session.copy(out, session, in, false, false, this, new ProgressListener());
          success = true;
        } catch (FileException e) {
          handleException(e);
          e.printStackTrace();
        } catch (BareException e) {
          
        }
        if (success) {
          getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
        } else {
          getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
          getStats().addFailedName(currentFile.getLabel());
        }
      }
      session.release();
      return 0;
    }

    @Override
    protected void onCancelled(Integer result) {
      finish();
    }

    @Override
    protected void onPostExecute(Integer result) {
      // A final progress update goes out before completing, after every app has a recorded result.
      notifyProgress(true);
      // Runs onComplete, which turns the recorded counts into the final result.
      AppBackupTask.this.complete();
    }
  }

  @Override
  public int getType() {
    return 11;
  }

  @Override
  public StorageVolume2 getSourceItem() {
    // This task reports no single source or target volume or path.
    return null;
  }

  @Override
  public StorageVolume2 getTargetItem() {
    return null;
  }

  @Override
  public String getSourcePath() {
    return "";
  }

  @Override
  public String getTargetPath() {
    return "";
  }
}
