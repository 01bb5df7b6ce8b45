package com._1c.packaging.inventory;

/**
 * Called once per recorded shortcut.
 */
public interface IInstalledShortcutsVisitor {
  /**
   * relativePath is relative to the known folder given first.
   */
  void visit(String knownFolderName, String relativePath);
}
