package com._1c.packaging.inventory;

/**
 * Called once per recorded file, not reacting to interruption.
 */
public interface IUninterruptibleFileSnapshotVisitor {
  /**
   * Cannot throw InterruptedException; used by snapshotActionUninterruptibly.
   */
  void visit(String pathName, IFileMeta meta);
}
