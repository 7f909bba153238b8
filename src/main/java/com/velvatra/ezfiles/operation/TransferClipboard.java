/*
 * Process-wide clipboard that holds one pending copy, move or save until a destination is chosen.
 * setMoveSources or setSaveData first clears any previous contents and stores the sources.
 * setDestination then stores the target directory and marks the command FILLED, after which
 * createTask builds either a SaveOperation or a CopyMoveTask from the stored state and clears it.
 * Both sessions are acquired when stored and released by clear. Save items are closed by clear
 * only when no task was created, because a created SaveOperation closes them in its own cleanup.
 */
package com.velvatra.ezfiles.operation;

import android.content.Intent;

import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;

import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.util.List;

public class TransferClipboard extends Command {
  private static TransferClipboard instance = null;
  
  public static enum TransferMode {
    COPY, MOVE, SAVE;
  }

  public static TransferClipboard getInstance() {
    if (instance == null)
      instance = new TransferClipboard();
    return instance;
  }

  private FileSession sourceSession;
  private FileSession destinationSession;
  private FileItem origin;
  private FileItem destination;
  private List<FileItem> sources;
  private List<SaveOperation.SaveItem> saveItems;
  private TransferMode mode;
  private Intent intent;
  private boolean targetReady;
  private boolean started;

  @Override
  public CommandTask createTask() {
    CommandTask task;
    if (mode == TransferMode.SAVE)
      task = new SaveOperation(getListener(), intent, saveItems, destinationSession, destination);
    else
      task = new CopyMoveTask(getListener(), sources, sourceSession, destinationSession, destination, isMove());
    // started is set before clear so that the save items handed to the new task are not closed.
    started = true;
    clear();
    return task;
  }
  
  public void clear() {
    intent = null;
    if (saveItems != null && !started) {
      for (SaveOperation.SaveItem item : saveItems)
        item.close();
    }
    started = false;
    saveItems = null;
    origin = null;
    sources = null;
    destination = null;
    targetReady = false;
    if (sourceSession != null) {
      sourceSession.release();
      sourceSession = null;
    }
    if (destinationSession != null) {
      destinationSession.release();
      destinationSession = null;
    }
  }
  
  public boolean isValidTarget(FileItem target) {
    // Only a move whose target is equivalent to the origin folder, as judged by FileUtils, is
    // checked, and it fails when the paths match; for example, moving out of /a back into /a
    // returns false. Copies, saves and a missing origin always pass.
    if (origin == null || target == null || !isMove() || 
        !FileUtils.isEquivalentEntry(origin, target))
      return true;
    return !PathUtils.isSameFilePath(origin.getAbsolutePath(), target.getAbsolutePath());
  }

  public void setMoveSources(FileSession session, FileItem parent, List<FileItem> items, boolean move) {
    clear();
    sourceSession = session;
    sourceSession.acquire();
    origin = parent;
    sources = items;
    if (move)
      mode = TransferMode.MOVE;
    else
      mode = TransferMode.COPY;
    started = false;
  }
  
  public void setSaveData(Intent intent, List<SaveOperation.SaveItem> items) {
    clear();
    this.intent = intent;
    saveItems = items;
    mode = TransferMode.SAVE;
    started = false;
  }

  public void setDestination(FileSession session, FileItem item, CommandListener listener) {
    // The destination must be a directory; the session acquired here is released by clear, which
    // createTask calls.
    Preconditions.checkArgument(item.isDirectory());
    destinationSession = session;
    destinationSession.acquire();
    destination = item;
    setListener(listener);
    targetReady = true;
    setState(CommandState.FILLED);
  }
  
  /**
   * True only when every item's lowercase extension is in the category and, for a move or copy, no
   * item is a directory; an empty list gives true and a missing list gives false.
   */
  public boolean allMatch(FileCategory2 category) {
    boolean match = true;
    if (isSave()) {
      if (saveItems == null)
        return false;
      for (SaveOperation.SaveItem item : saveItems) {
        String ext = PathUtils.getExtensionLowerCase(item.getName());
        match &= FileTypes.hasExtension(ext, category);
        if (match == false)
          break;
      }
    } else {
      if (sources == null)
        return false;
      for (FileItem item : sources) {
        match &= item.isDirectory() == false && 
          FileTypes.hasExtension(PathUtils.getExtensionLowerCase(item.getName()), category);
        if (match == false)
          break;
      }
    }
    return match;
  }

  public boolean hasItems() {
    // A stored save intent counts as content on its own.
    if (intent != null)
      return true;
    return sources != null && sources.size() > 0;
  }

  public boolean isMove() {
    return mode == TransferMode.MOVE;
  }
  
  public boolean isSave() {
    return mode == TransferMode.SAVE;
  }

  public boolean canPaste() {
    // Pasting is possible only while items are held and no destination has been set yet.
    return hasItems() && !targetReady;
  }
}
