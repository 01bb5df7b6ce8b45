package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Read-only access to the shortcuts recorded for an installed item.
 */
@NotThreadSafe
public interface IInstalledShortcutsContainer {
  void forEachShortcut(IInstalledShortcutsVisitor visitor);

  /**
   * Lets callers skip forEachShortcut when nothing was recorded.
   */
  boolean hasShortcuts();
}
