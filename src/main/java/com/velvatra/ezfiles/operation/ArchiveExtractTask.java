/*
 * Extracts a ZIP archive, or the one file inside a GZ or XZ stream, into a destination directory
 * as a cancellable command. onLaunch starts ArchiveOpenTask in the background, which makes sure
 * the destination is a directory, opens the archive and adds up the item and byte totals. On
 * success, processNextEntry runs one EntryExtractTask at a time, and each task's onPostExecute
 * either calls processNextEntry again or completes, so entries are handled strictly in sequence. A
 * target that already exists stops the task with a code that opens a conflict dialog, and the
 * user's choice reruns that entry or moves on. For ZIP, DateRestoreTask runs after the queue
 * empties; complete() then leads to onComplete, and onCleanup closes whatever was opened.
 */
package com.velvatra.ezfiles.operation;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.dialog.FileConflictDialogFragment;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.EncryptedFileException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.filesystem.ArchiveFile;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.ItemSource;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.InputStreamSource;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.zip.ZipException;

public class ArchiveExtractTask
  extends CommandTask
{
  /**
   * When true, extractEntry passes the saved conflictAction to each later entry instead of NORMAL,
   * so the user is not asked again; it is set from the dialog and reset in onLaunch and onCleanup.
   */
  private boolean applyToAll;
  private ArchiveTask.ArchiveFormat format;
  /**
   * Compressed archive size in bytes, read from the file channel; for GZ/XZ it is also the byte
   * total and the tick for the single output file.
   */
  private long archiveSize;
  /**
   * Destination of the entry now being extracted, rebuilt for every entry; null marks an entry
   * name with a ".." segment, which the extract task then records as FAILURE.
   */
  private String targetPath;
  private String destDir;
  /**
   * Null means every ZIP entry is extracted; otherwise each item is cast to ArchiveFile and
   * expanded with its children.
   */
  private List<FileItem> selectedFiles;
  private ConflictAction conflictAction;
  /**
   * Decompressor for GZ/XZ; it is read by the single write and then closed and set to null in
   * extractStreamEntry.
   */
  private org.apache.commons.compress.compressors.CompressorInputStream archiveStream;
  private ParcelFileDescriptor archiveDescriptor;
  private String archivePath;
  private String archiveName;
  /**
   * For GZ/XZ the first processNextEntry call starts the single extraction and the second one
   * completes the command.
   */
  private boolean started = false;
  private PriorityAsyncTask<Void, Void, Boolean> openTask;
  /**
   * Item resolved from targetPath for the current entry; it can be replaced by a refreshed or
   * uniquely named item, and getTargetPath and getTargetItem report it.
   */
  private FileItem currentFile;
  private FileSession fileSystem;
  /**
   * Directories created from ZIP entries, paired with their entry times; DateRestoreTask applies
   * these times once all entries are done.
   */
  private List<Map.Entry<FileItem, Long>> filesToDate = new ArrayList();
  private PriorityAsyncTask<Void, Void, Integer> extractTask;
  /**
   * FIFO queue of ZIP entries still to extract; when built from a selection, a directory entry is
   * queued before its children.
   */
  private Queue<ZipArchiveEntry> pendingEntries;
  private ZipFile zipFile;
  /**
   * True only when zipFile was opened from archivePath; onCleanup closes zipFile only in that
   * case, while the descriptor path is closed through openedFile.
   */
  private boolean ownsZipFile;
  /**
   * Raw input stream over the descriptor or path; onCleanup closes it separately from zipFile and
   * archiveStream.
   */
  private Closeable openedFile;
  
  public ArchiveExtractTask(Command.CommandListener paramCommandListener, ArchiveTask.ArchiveFormat paramArchiveFormat, String paramString1, ParcelFileDescriptor paramParcelFileDescriptor, String paramString2, FileSession paramFileSession, String paramString3, List<FileItem> paramList)
  {
    super(paramCommandListener);
      fileSystem = paramFileSession;
      selectedFiles = paramList;
      destDir = paramString3;
      archivePath = paramString2;
      archiveDescriptor = paramParcelFileDescriptor;


      // Paired with fileSystem.release() in onCleanup, so every constructed task holds the session
      // until cleanup.
      fileSystem.acquire();
      archiveName = paramString1;
      format = paramArchiveFormat;
      addItem(fileSystem.getVolume());
  }
  
  @Override
  public String getSourcePath()
  {
    // Returns an empty string instead of null, so callers get a value even when no path was given.
    if (archivePath == null) {
      return "";
    }
    return archivePath;
  }
  
  @Override
  public StorageVolume2 getSourceItem()
  {
    return null;
  }

  /**
   * Builds the conflict dialog for an entry whose extract task returned 1 or 2; the same entry is
   * passed on so that a chosen action can rerun it.
   */
  private void showConflictDialog(String paramString, final ZipArchiveEntry paramG0, final int paramInt)
  {
    final FileConflictDialogFragment localFileConflictDialogFragment = new FileConflictDialogFragment();
    Bundle localBundle = new Bundle();
    localBundle.putString("progressTypeString", getDescription());
    localBundle.putString("fileName", paramString);
    localBundle.putBoolean("applyToAll", true);
    localBundle.putInt("errCode", paramInt);
    // File date and size details are attached only for code 1 and only when a target item was
    // resolved; code 2 shows the name alone.
    if ((paramInt == 1) && (currentFile != null)) {
      if (paramG0 != null)
      {
        localBundle.putLong("new_file_date", paramG0.getTime());
        localBundle.putLong("new_file_size", paramG0.getSize());
        localBundle.putLong("old_file_date", currentFile.getLastModified());
        localBundle.putLong("old_file_size", currentFile.getSize());
      }
      else if (isStreamFormat())
      {
        org.apache.commons.compress.compressors.CompressorInputStream localA_2 = archiveStream;
        if ((localA_2 instanceof org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream))
        {
          org.apache.commons.compress.compressors.gzip.GzipParameters localA = ((org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream)localA_2).getMetaData();
          if ((localA != null) && (localA.getModificationTime() > 0L))
          {
            localBundle.putLong("new_file_date", localA.getModificationTime());
            localBundle.putLong("old_file_date", currentFile.getLastModified());
          }
        }
      }
    }
    localFileConflictDialogFragment.setArguments(localBundle);

    localFileConflictDialogFragment.setListener(new FileConflictDialogFragment.ConflictListener() {
        @Override
        public void onAction(ConflictAction action, boolean b)
        {
            // Both values are stored for every choice, so a later extractEntry reuses this action
            // when the apply-to-all box was ticked.
            applyToAll = b;
            conflictAction = action;

            try{

                switch (action)
                {
                    // OVERWRITE and RENAME rerun the same entry with the chosen action; targetPath
                    // still holds this entry's path, since no other entry has started.
                    case OVERWRITE:
                    case RENAME:
                        switch (format)
                        {
                            case XZ:
                            case GZ:
                            {
                                extractTask = createStreamTask(action);
                                extractTask.executeParallel(new Void[0]);
                                break;
                            }
                            case ZIP:
                            {
                                extractTask = createEntryTask(paramG0, action);
                                extractTask.executeParallel(new Void[0]);
                                break;
                            }
                            default:
                            {
                                AssertUtils.failUnreachable(); break;
                            }
                        }
                        break;
                    // SKIP counts this entry as one skipped item and moves on without running it
                    // again.
                    case SKIP:
                    {
                        getStats().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
                        processNextEntry();
                        break;
                    }

                    case CANCEL:
                    {
                        ArchiveExtractTask.this.cancel();
                        break;
                    }
                }

            }catch (Exception e)
            {
                // An exception thrown while starting the next step is only printed; no result is
                // recorded for the entry.
                e.printStackTrace();
            }

        }
    });

    getService().showDialog(this, localFileConflictDialogFragment);
  }
  
  /**
   * For GZ/XZ there is one output file, named after the archive with its compression suffix
   * removed, for example "report.txt.gz" becomes "report.txt".
   */
  private void startSingleStreamExtract()
  {
    String str = null;
    switch (format)
    {
    case XZ: 
      str = org.apache.commons.compress.compressors.xz.XZUtils.getUncompressedFilename(archiveName);
      break;
    case GZ: 
      str = org.apache.commons.compress.compressors.gzip.GzipUtils.getUncompressedFilename(archiveName);
      break;
    default: 
      AssertUtils.failUnreachable();
      str = org.apache.commons.compress.compressors.xz.XZUtils.getUncompressedFilename(archiveName);
    }
    targetPath = PathUtils.addLeadingSeparator(PathUtils.appendRelativePath(destDir, str));
    // The progress tick uses the compressed size, because the uncompressed size of a GZ/XZ stream
    // is not known in advance.
    getStats().onTick(archiveSize);
    // NORMAL makes an existing target return code 1, so the user is asked before anything is
    // overwritten.
    extractTask = createStreamTask(ConflictAction.NORMAL);
    extractTask.executeParallel(new Void[0]);
  }
  
  private void extractEntry(ZipArchiveEntry paramG0)
  {
    String entryName = paramG0.getName();
    // Entry names such as "a/../../b" would resolve outside destDir; nulling targetPath makes the
    // extract task record FAILURE for this entry without writing.
    if (hasParentReference(entryName)) {
      targetPath = null;
    } else {
      targetPath = PathUtils.addLeadingSeparator(PathUtils.appendRelativePath(destDir, entryName));
    }
    getStats().onTick(paramG0.getSize());
    // Only when the user ticked apply-to-all is the last choice reused; otherwise NORMAL lets each
    // conflict open its own dialog.
    if (applyToAll) {
      extractTask = createEntryTask(paramG0, conflictAction);
    } else {
      extractTask = createEntryTask(paramG0, CommandTask.ConflictAction.NORMAL);
    }
    extractTask.executeParallel(new Void[0]);
  }
  
  /**
   * Splits on both "/" and "\" and matches only exact ".." segments: "x\..\y" returns true, while
   * "..cfg/a" returns false; a null name returns false.
   */
  private static boolean hasParentReference(String paramString)
  {
    if (paramString == null) {
      return false;
    }
    for (String part : paramString.split("[/\\\\]")) {
      if ("..".equals(part)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Adds the ZIP entry that matches an ArchiveFile, then its children depth first, so a directory
   * is always queued before its contents.
   */
  private void collectEntries(ZipFile paramM0, Queue<ZipArchiveEntry> paramQueue, ArchiveFile paramArchiveFile)
  {
    if (paramArchiveFile == null) {
      return;
    }
    // Entries are looked up again by name in the open ZipFile; a missing entry is skipped without
    // counting its bytes or item.
    ZipArchiveEntry localB = paramM0.getEntry(paramArchiveFile.getEntry().getName());
    if (localB == null) {
      return;
    }
    paramQueue.add(localB);
    getStats().addTotalBytes(localB.getSize());
    getStats().addTotalItems(1);
    if (localB.isDirectory())
    {
      List<ArchiveFile> localList = paramArchiveFile.getChildren();
      if (localList != null)
      {
        Iterator<ArchiveFile> localIterator = localList.iterator();
        while (localIterator.hasNext())
        {
          ArchiveFile localArchiveFile = localIterator.next();
          collectEntries(paramM0, paramQueue, localArchiveFile);
        }
      }
    }
  }
  
  private EntryExtractTask createStreamTask(ConflictAction paramConflictAction)
  {
    String str = "";
    if (targetPath != null) {
      str = PathUtils.getFileName(targetPath);
    }
    return new EntryExtractTask(str, null, paramConflictAction);
  }
  
  /**
   * Fills pendingEntries and the byte and item totals, checking for cancellation before each
   * selected item or each ZIP entry; a cancel throws BareException, which makes the open step
   * fail.
   */
  private void collectAllEntries(ZipFile paramM0, Cancellable paramCancellable)
    throws BareException
  {
    pendingEntries = new LinkedList();
    if (selectedFiles != null) {
      for (FileItem localFileItem : selectedFiles)
      {
        if (paramCancellable.isCancelled()) {
          throw new BareException();
        }
        collectEntries(paramM0, pendingEntries, (ArchiveFile)localFileItem);
      }
    } else {
      // The item count sits in the loop's update clause, so it runs after each entry is queued and
      // its size added.
      for (Enumeration localEnumeration = paramM0.getEntries(); localEnumeration.hasMoreElements(); getStats().addTotalItems(1))
      {
        if (paramCancellable.isCancelled()) {
          throw new BareException();
        }
        ZipArchiveEntry localB = (ZipArchiveEntry)localEnumeration.nextElement();
        pendingEntries.add(localB);
        getStats().addTotalBytes(localB.getSize());
      }
    }
  }
  
  private EntryExtractTask createEntryTask(ZipArchiveEntry paramG0, ConflictAction paramConflictAction)
  {
    return new EntryExtractTask(paramG0.getName(), paramG0, paramConflictAction);
  }
  
  private boolean isStreamFormat()
  {
    return (format == ArchiveTask.ArchiveFormat.GZ) || (format == ArchiveTask.ArchiveFormat.XZ);
  }
  
  /**
   * Called after the archive is opened and after each finished entry; it picks the next step from
   * the format and the progress so far.
   */
  private void processNextEntry()
  {
    switch (format)
    {
    case GZ: 
    case XZ: 
      // The first call starts the one stream extraction; the call made after it finishes completes
      // the command.
      if (!started)
      {
        startSingleStreamExtract();
        started = true;
      }
      else
      {
        complete();
      }
      break;
    case ZIP: 
      // When the queue is empty or was never built, directory dates are restored before the
      // command completes.
      if ((pendingEntries != null) && (!pendingEntries.isEmpty()))
      {
        extractEntry(pendingEntries.poll());
      }
      else
      {
        DateRestoreTask dateRestoreTask = new DateRestoreTask();
        dateRestoreTask.executeParallel(new Void[0]);
      }
      break;
    }
  }
  
  @Override
  protected void onAbort()
  {
    // Records whether a background task was cancelled; that task's onCancelled then calls finish,
    // so finish is called here only when none was running.
    int i = 0;
    if (isRunning(openTask))
    {
      openTask.cancel();
      i = 1;
    }
    if (isRunning(extractTask))
    {
      extractTask.cancel();
      i = 1;
    }
    setResult(Command.CommandResult.CANCELLED);
    cancel();
    if (i == 0) {
      finish();
    }
  }
  
  @Override
  protected void onComplete()
  {
    int i = getStats().getTotalItems();
    int j = getStats().getSuccessCount();
    int k = getStats().getSkippedCount();
    // Success needs at least one item and every item either succeeded or was skipped: 5 items with
    // 3 successes and 2 skips give SUCCESS, while 0 items, as after a failed open, give FAILURE.
    if ((i != 0) && (i == j + k)) {
      setResult(Command.CommandResult.SUCCESS);
    } else {
      setResult(Command.CommandResult.FAILURE);
    }
    markFinished();
    finish();
  }
  
  @Override
  public void onLaunch()
  {
    // The apply-to-all choice is cleared before the background open starts, so a new run begins
    // with conflict prompts.
    markPrepared();
    applyToAll = false;
    openTask = new ArchiveOpenTask();
    openTask.executeParallel(new Void[0]);
  }
  
  @Override
  public void onFinish()
  {
    // Sends one analytics event with the result text and the session location code.
    String str = AnalyticsTracker.ResultText.toText(getResult());
    AnalyticsTracker.EventBuilder localEventBuilder = AnalyticsTracker.getInstance().createEvent("command", "file_extract");
    localEventBuilder.putString("result", str);
    localEventBuilder.putString("loc", fileSystem.getLocation().getCode());
    localEventBuilder.setTimestamp(getStats().getCountValue());
    localEventBuilder.send();
  }
  
  @Override
  public void onCleanup()
  {
    // Releases the session acquired in the constructor; the closes below each ignore their own
    // IOException so that one failure does not stop the rest.
    fileSystem.release();
    applyToAll = false;
    if (pendingEntries != null) {
      pendingEntries = null;
    }
    try
    {
      // A ZipFile opened over the descriptor's channel is not closed here; its underlying stream
      // is closed through openedFile below.
      if ((ownsZipFile) && (zipFile != null)) {
        zipFile.close();
      }
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    if (openedFile != null) {
      try
      {
        openedFile.close();
      }
      catch (IOException e){}
    }
    if (archiveDescriptor != null) {
      try
      {
        archiveDescriptor.close();
      }
      catch (IOException e){}
    }
    if (archiveStream != null) {
      try
      {
        archiveStream.close();
      }
      catch (IOException e){}
    }
  }
  
  @Override
  protected String getTargetName()
  {
    // Only a FAILURE result gives text, taken from the error text; every other result gives an
    // empty string.
    String str = "";
    switch (getResult())
    {
    case FAILURE: 
      str = getErrorText(false);
      break;
    }
    return str;
  }
  
  @Override
  public StorageVolume2 getTargetItem()
  {
    return currentFile == null ? null : currentFile.getStorageVolume();
  }
  
  @Override
  public String getTargetPath()
  {
    return currentFile == null ? "" : currentFile.getPath();
  }
  
  @Override
  public String getName()
  {
    return getTargetDisplay();
  }
  
  @Override
  public String getDescription()
  {
    return getContext().getString(R.string.rt);
  }
  
  @Override
  public String getSourceName()
  {
    // SUCCESS formats with the success count and destDir, FAILURE with archiveName, CANCELLED with
    // no arguments; any other result gives null.
    switch (getResult())
    {
    case SUCCESS: 
      return getContext().getResources().getQuantityString(R.plurals.f, getStats().getSuccessCount(), new Object[] {Integer.valueOf(getStats().getSuccessCount()), destDir });
    case FAILURE: 
      return getContext().getResources().getString(R.string.oj, new Object[] { archiveName });
    case CANCELLED: 
      return getContext().getResources().getString(R.string.cf);
    }
    return null;
  }
  
  @Override
  public int getType()
  {
    return 3;
  }
  
  private class ArchiveOpenTask
    extends PriorityAsyncTask<Void, Void, Boolean>
  {
    public ArchiveOpenTask()
    {
      super(PriorityAsyncTask.Priority.NORMAL);
    }

    @Override
    protected Boolean doInBackground(Void... paramVarArgs)
    {
      // The destination must exist as a directory or be creatable; both a failed creation and an
      // existing non-directory set error code 140 and stop before the archive is opened.
      try
      {
        FileItem localFileItem = fileSystem.getItem(destDir);
        if (!localFileItem.exists())
        {
          if (!fileSystem.createDirectory(localFileItem, false))
          {
            setErrorCode(140);

            return Boolean.FALSE;
          }
        }
        else if (!localFileItem.isDirectory())
        {
          setErrorCode(140);

          return Boolean.FALSE;
        }
      }
      catch (FileException fileException)
      {
        handleException(fileException);

        return Boolean.FALSE;
      }
      // Opens the archive for its format; a false result makes onPostExecute complete the command
      // at once.
      switch (format)
      {

      case ZIP:
        return Boolean.valueOf(openZipArchive());
      case XZ:
      case GZ:
        return Boolean.valueOf(openStreamArchive());
      default:
        AssertUtils.failUnreachable();
      }
      return Boolean.FALSE;
    }
    
    private boolean openZipArchive()
    {
      try
      {
        // With a descriptor, the charset is detected and the ZipFile is built over a FileChannel
        // of a stream kept in openedFile; otherwise it is opened from archivePath and owned by
        // this task.
        if (archiveDescriptor != null)
        {
          Charset charset = com.velvatra.ezfiles.util.ZipCharsetDetector.detect(archiveDescriptor.getFileDescriptor());
          FileInputStream localFileInputStream = new FileInputStream(archiveDescriptor.getFileDescriptor());
          openedFile = localFileInputStream;
          FileChannel localFileChannel = localFileInputStream.getChannel();
          archiveSize = localFileChannel.size();
          zipFile = new ZipFile(localFileChannel, charset.name());
          ownsZipFile = false;
        }
        else
        {
          File localFile = new File(archivePath);
          Charset charset = com.velvatra.ezfiles.util.ZipCharsetDetector.detect(localFile);
          archiveSize = localFile.length();
          zipFile = new ZipFile(localFile, charset.name());
          ownsZipFile = true;
        }
      }
      catch (ZipException zipException)
      {
        zipException.printStackTrace();
      }
      catch (IOException iOException)
      {
        iOException.printStackTrace();
      }
      catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException)
      {
        arrayIndexOutOfBoundsException.printStackTrace();
      }
      catch (RuntimeException runtimeException)
      {
        runtimeException.printStackTrace();
      }
      if (zipFile == null)
      {
        return Boolean.FALSE;
      }
      try
      {
        // This open task is passed as the Cancellable, so cancelling it stops entry collection
        // with BareException.
        collectAllEntries(zipFile, this);
      }
      catch (BareException bareException)
      {
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    }
    
    /**
     * Opens the compressed file from the descriptor or from archivePath and wraps it in a GZ or XZ
     * decompressor; any exception while opening or wrapping yields false.
     */
    private boolean openStreamArchive()
    {
      try
      {
        InputStream localInputStream;
        if (archiveDescriptor != null) {
          localInputStream = new FileInputStream(archiveDescriptor.getFileDescriptor());
        } else {
          localInputStream = new FileInputStream(archivePath);
        }
        openedFile = localInputStream;
        // The cast holds because both branches above create a FileInputStream.
        archiveSize = ((FileInputStream)localInputStream).getChannel().size();
        if (format == ArchiveTask.ArchiveFormat.GZ) {
          archiveStream = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(localInputStream);
        } else if (format == ArchiveTask.ArchiveFormat.XZ) {
          archiveStream = new org.apache.commons.compress.compressors.xz.XZCompressorInputStream(localInputStream);
        } else {
          AssertUtils.failUnreachable();
        }
        // A stream archive counts as one item whose byte total is the compressed size.
        getStats().addTotalBytes(archiveSize);
        getStats().addTotalItems(1);
        return true;
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
      return false;
    }
    
    /**
     * Finishes here because onAbort skips finish while this task is running.
     */
    @Override
    protected void onCancelled(Boolean paramBoolean)
    {
      ArchiveExtractTask.this.finish();
    }

    @Override
    protected void onPostExecute(Boolean paramBoolean)
    {
      // start() marks the command running before the first entry is processed; a failed open goes
      // straight to complete(), which onComplete reports as FAILURE.
      if (paramBoolean.booleanValue())
      {
        ArchiveExtractTask.this.start();
        processNextEntry();
      }
      else
      {
        ArchiveExtractTask.this.complete();
      }
    }
  }
  
  private class DateRestoreTask
    extends PriorityAsyncTask<Void, Void, Integer>
  {
    DateRestoreTask()
    {
      super(PriorityAsyncTask.Priority.NORMAL);
    }
    
    @Override
    protected Integer doInBackground(Void... paramVarArgs)
    {
      // Applies the saved entry times to the directories created during extraction, after every
      // entry has been written.
      Iterator localIterator = filesToDate.iterator();
      while (localIterator.hasNext())
      {
        Map.Entry localEntry = (Map.Entry)localIterator.next();
        FileItem localFileItem = (FileItem)localEntry.getKey();
        Long localLong = (Long)localEntry.getValue();
        // Times are set only on local items and only when the session's source is a
        // DocumentFileSystem; other entries in the list are left as they are.
        if (FileUtils.isLocalFile(localFileItem))
        {
          ItemSource localFileSystem = fileSystem.getFileSystem();
          if ((localFileSystem instanceof DocumentFileSystem)) {
            ((DocumentFileSystem)localFileSystem).setLastModified((FileEntry)localFileItem, localLong);
          }
        }
      }
      return null;
    }
    
    @Override
    protected void onPostExecute(Integer paramInteger)
    {
      ArchiveExtractTask.this.complete();
    }
  }
  
  private class EntryExtractTask
    extends PriorityAsyncTask<Void, Void, Integer>
  {
    /**
     * entry is null for GZ/XZ; resultCode is read in onPostExecute only when doInBackground
     * returns 0.
     */
    ZipArchiveEntry entry;
    ConflictAction conflictChoice;
    TaskProgress.TaskResult resultCode;
    boolean isDirectory;
    String entryName;
    
    EntryExtractTask(String paramString, ZipArchiveEntry paramG0, ConflictAction paramConflictAction)
    {
      super(PriorityAsyncTask.Priority.NORMAL);
      entry = paramG0;
      conflictChoice = paramConflictAction;
      // Stream tasks have no entry, so they are always treated as files.
      isDirectory = (paramG0 != null ? paramG0.isDirectory() : false);
      entryName = paramString;
    }

    // Returns 0 when done, 1 when the target already exists, 2 when the target exists with the other file type
    @Override
    protected Integer doInBackground(Void... paramVarArgs)
    {
      // A null targetPath means extractEntry rejected the entry name; it is counted as a failure
      // with nothing written.
      if (targetPath == null)
      {
        resultCode = TaskProgress.TaskResult.FAILURE;

        return Integer.valueOf(0);
      }
      try
      {
        currentFile = fileSystem.getItem(targetPath);
      }
      catch (FileException e)
      {
        currentFile = null;
        e.printStackTrace();
      }
      if (currentFile == null)
      {
        resultCode = TaskProgress.TaskResult.FAILURE;

        return Integer.valueOf(0);
      }
      // Progress is reported before any check or write, so the shown target already points at this
      // entry.
      notifyProgress(true);
      // Checks that the data this format needs is present before any file is touched.
      switch (format)
      {
        case ZIP:
          if (entry == null)
          {
            AssertUtils.failUnreachable();
            resultCode = TaskProgress.TaskResult.FAILURE;

            return Integer.valueOf(0);
          }
          break;

        case XZ:
        case GZ:
          if (archiveStream == null)
          {
            AssertUtils.failUnreachable();
            resultCode = TaskProgress.TaskResult.FAILURE;

            return Integer.valueOf(0);
          }
          break;
      default:
        AssertUtils.failUnreachable();
      }
      // Create the parent directory if it is missing

        try{

            // Resolves the parent of the target so that a missing parent can be created; a failure
            // to resolve or create it fails this entry only.
            FileItem ghostFileItem = fileSystem.getItem(currentFile.getParentPath());

            if(ghostFileItem != null && ghostFileItem.exists() == false && fileSystem.createDirectory(ghostFileItem, true) == false)
            {
                resultCode = TaskProgress.TaskResult.FAILURE;

                return Integer.valueOf(0);
            }


        }catch (FileException e)
        {
            resultCode = TaskProgress.TaskResult.FAILURE;
            return Integer.valueOf(0);
        }

      // Directory entries ignore conflictChoice: an existing file at the path returns 2, and an
      // existing directory counts as success without saving a date.
      if (isDirectory)
      {
        if (currentFile.exists())
        {
          if (!currentFile.isDirectory())
          {
            return Integer.valueOf(2);
          }
          else
          {
            resultCode = TaskProgress.TaskResult.SUCCESS;
            return Integer.valueOf(0);
          }
        }

        if (fileSystem.createDirectory(currentFile, false))
        {
          // Only directories this task created get their time restored later by DateRestoreTask.
          filesToDate.add(new AbstractMap.SimpleEntry(currentFile, Long.valueOf(entry.getTime())));
          resultCode = TaskProgress.TaskResult.SUCCESS;
        }
        else
        {
          resultCode = TaskProgress.TaskResult.FAILURE;
        }

        return Integer.valueOf(0);
      }



      try
      {




        // Conflicts are resolved before any read, so returning 1 or 2 leaves archiveStream unread
        // for the rerun after the dialog.
        if (currentFile.exists())
        {
          if (!currentFile.isDirectory())
          {
            switch (conflictChoice)
            {
              case OVERWRITE:
                try
                {
                  // After the delete, the item is fetched again so that the write below sees the
                  // new state of the path.
                  fileSystem.deleteFile(currentFile);
                  currentFile = fileSystem.getItem(currentFile.getAbsolutePath());
                }
                catch (FileException e)
                {
                  resultCode = TaskProgress.TaskResult.FAILURE;
                    return Integer.valueOf(0);
                }
                break;

              case SKIP:
                  resultCode = TaskProgress.TaskResult.SKIPPED;
                  return Integer.valueOf(0);
              case RENAME:
                // RENAME writes to a unique item from the session and keeps the existing file.
                currentFile = fileSystem.getUniqueFile(currentFile, false);
                break;

              // CANCEL stops the whole command and records this entry as skipped.
              case CANCEL:
                ArchiveExtractTask.this.cancel();
                resultCode = TaskProgress.TaskResult.SKIPPED;
                return Integer.valueOf(0);

              // NORMAL never overwrites; returning 1 hands the decision to the conflict dialog.
              case NORMAL:
                return Integer.valueOf(1);

              default:
                break;
            }
          }
          else
          {
              // A file entry whose target is an existing directory returns 2 whatever the choice.
              return Integer.valueOf(2);
          }
        }
        dispatchExtract(currentFile, ArchiveExtractTask.this.new ProgressListener());
        resultCode = TaskProgress.TaskResult.SUCCESS;
      }
      catch (BareException localBareException)
      {
        try
        {
          fileSystem.deleteFile(currentFile);
        }
        catch (FileException localFileException) {}
        resultCode = TaskProgress.TaskResult.FAILURE;
      }
      catch (FileException localFileException)
      {
        // Every FileException is passed to handleException; all except EncryptedFileException are
        // also reported once.
        handleException(localFileException);
        if (!(localFileException instanceof EncryptedFileException)) {
          ReportBuilder localReportBuilder = Reporter.create();
          localReportBuilder.setOnce();
          localReportBuilder.error("EXERR:");
          localReportBuilder.setThrowable(localFileException);
          localReportBuilder.send();
        }
        localFileException.printStackTrace();
        resultCode = TaskProgress.TaskResult.FAILURE;
      }

        return Integer.valueOf(0);
    }
    
    private void dispatchExtract(FileItem paramFileItem, ProgressCallback paramProgressCallback)
      throws FileException, BareException
    {
      switch (format)
      {
        case ZIP:
          extractZipEntry(paramFileItem, paramProgressCallback);
          break;
        case XZ:
        case GZ:
          extractStreamEntry(paramFileItem, paramProgressCallback);
          break;
        default:
          AssertUtils.failUnreachable();
      }
    }
    
    /**
     * Copies one ZIP entry into the target through the session, with this task as the Cancellable
     * and the entry's time as the modification time; the entry stream is closed in finally.
     */
    private void extractZipEntry(FileItem paramFileItem, ProgressCallback paramProgressCallback)
      throws FileException, BareException
    {
      ZipArchiveEntry localB = entry;
      InputStream localInputStream = null;
      try
      {
        localInputStream = zipFile.getInputStream(localB);
          long size = localB.getSize();
          if (size == -1L)
            size = -1L;

        fileSystem.writeFile(paramFileItem, new InputStreamSource(localInputStream, size), paramFileItem.getMimeType(), size, localB.getTime(), false, this, paramProgressCallback);
      }
      catch (IllegalStateException e)
      {
        // The report data joins the message, the command result name and whether the entry queue
        // is null.
        ReportBuilder reportBuilder = Reporter.create();
        reportBuilder.error("EXWRITE:");
        reportBuilder.setData(e.getMessage() + ":" + ArchiveExtractTask.this.getResult().name() + ":" + (pendingEntries == null));
        reportBuilder.send();

        throw new FileException(e);
      }
      catch (IOException e)
      {
        // IOExceptions are mapped to a FileException, which doInBackground handles and reports.
        throw FileExceptionMapper.mapException("extract write error", e);
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        ReportBuilder localReportBuilder3 = Reporter.create();
        localReportBuilder3.error("EOWF:");
        localReportBuilder3.setData(localB.getSize() + ":" + localB.getName());
        localReportBuilder3.send();

        throw new FileException(e);
      }
      finally
      {
              if (localInputStream != null) {
                try
                {
                  localInputStream.close();
                }
                catch (IOException e) { }
              }
      }

    }
    
    /**
     * Writes the whole decompressed stream as one file of unknown size (-1); a GZ header time
     * above zero becomes the file time, and XZ gives null.
     */
    private void extractStreamEntry(FileItem paramFileItem, ProgressCallback paramProgressCallback)
      throws FileException, BareException
    {
              InputStream localInputStream = null;
      try {
          Long localLong;
          org.apache.commons.compress.compressors.gzip.GzipParameters localParameters;
          if ((archiveStream instanceof org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream) &&
                  ((localParameters = ((org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream) archiveStream).getMetaData()) != null) && (localParameters.getModificationTime() > 0L))
          {
              localLong = Long.valueOf(localParameters.getModificationTime());
          }
          else {
              localLong = null;
          }
          localInputStream = archiveStream;

          // The stream is read to its end here, so it cannot serve a second write.
          fileSystem.writeFile(paramFileItem, new InputStreamSource(localInputStream, -1L), paramFileItem.getMimeType(), -1L, localLong, false, this, paramProgressCallback);
      }catch (RuntimeException localRuntimeException)
      {
          ReportBuilder localReportBuilder4 = Reporter.create();
          localReportBuilder4.setOnce();
          localReportBuilder4.error("Uncompressor runtime error");
          localReportBuilder4.setThrowable(localRuntimeException);
          localReportBuilder4.send();

          throw new FileException(localRuntimeException);
      }
      finally
      {
          // archiveStream is set to null only after a successful close; if the close fails it
          // stays set and onCleanup closes it again.
          if (localInputStream != null) {
              try
              {
                  localInputStream.close();
                  archiveStream = null;
              }
              catch (IOException e) { }
          }
      }
    }
    
    @Override
    protected void onPostExecute(Integer paramInteger)
    {
      // Codes 1 and 2 pause the queue until the dialog answers; code 0 records the result and
      // continues.
      int i = paramInteger.intValue();
      switch (i)
      {
      case 1: 
      case 2: 
        showConflictDialog(entryName, entry, i);
        break;
      case 0: 
        // Each finished entry counts as one item; failed entries with a non-empty name are also
        // listed by name.
        getStats().recordResult(resultCode, 1);
        if ((resultCode == TaskProgress.TaskResult.FAILURE) && (!TextUtils.isEmpty(entryName))) {
          getStats().addFailedName(entryName);
        }
        notifyProgress(true);
        // Error code 10 ends the command after this entry instead of going on to the next one.
        if (getErrorCode() == 10) {
          ArchiveExtractTask.this.complete();
        } else {
          processNextEntry();
        }
        break;
      }
    }
    
    /**
     * Finishes here because onAbort skips finish while a task is running.
     */
    @Override
    protected void onCancelled(Integer paramInteger)
    {
      ArchiveExtractTask.this.finish();
    }
  }
}
