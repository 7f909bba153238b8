/*
 * Collects the apps and listener through start, which marks the command FILLED; createTask then
 * passes both to a new AppBackupTask and drops its own reference to the list.
 */
package com.velvatra.ezfiles.operation;

import com.velvatra.ezfiles.apps.AppItem;

import java.util.List;

public class AppBackupStarter extends Command {
  private List<AppItem> files;

  public static AppBackupStarter create() {
    return new AppBackupStarter();
  }

  @Override
  public CommandTask createTask() {
    CommandTask task = new AppBackupTask(getListener(), files);
    clear();
    return task;
  }
  
  public void clear() {
    files = null;
  }
  
  public void start(List<AppItem> files, CommandListener listener) {
    this.files = files;
    setListener(listener);
    setState(CommandState.FILLED);
  }
}
