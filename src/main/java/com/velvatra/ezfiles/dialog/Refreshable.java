package com.velvatra.ezfiles.dialog;

/**
 * A component whose state can be refreshed.
 */
public interface Refreshable {

  /**
   * Implementations reload whatever state they hold or show.
   */
  void refresh();
}
