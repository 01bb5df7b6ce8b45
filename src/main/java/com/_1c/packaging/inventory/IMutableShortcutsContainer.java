package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Write side of the shortcuts container.
 */
@NotThreadSafe
public interface IMutableShortcutsContainer {
  /**
   * Records one shortcut: the known folder it lies in and its path relative to that folder.
   */
  void addShortcutFileMeta(String knownFolderAbsolutePath, String relativePath);
}
