package com._1c.packaging.inventory;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Read-only access to the files recorded for an installed item.
 */
@NotThreadSafe
public interface IInstalledFilesContainer {

  /**
   * @param relativeFilePathName the recorded name of the file
   * @return SHA-1 of the file as it is now, or empty if it does not exist
   * @throws InterruptedException if the thread was interrupted while reading
   */
  @Nonnull
  Optional<String> getActualFileSha1(String relativeFilePathName) throws InterruptedException;

  /**
   * Same lookup without reacting to interruption. Empty when the file no longer exists.
   */
  @Nonnull
  Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName);

  /**
   * Visits the recorded files in name order.
   */
  void snapshotAction(IFileSnapshotVisitor visitor) throws InterruptedException;

  /**
   * Same walk as snapshotAction, with a visitor that cannot throw InterruptedException.
   */
  void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor visitor);
}
