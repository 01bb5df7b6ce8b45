package com._1c.packaging.inventory;

/**
 * Called once per recorded file.
 */
public interface IFileSnapshotVisitor {
  /**
   * A visitor may throw InterruptedException, which snapshotAction also declares.
   */
  void visit(String pathName, IFileMeta meta) throws InterruptedException;
}
