package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * A version of the inventory: one directory of the store holding a whole copy of the metadata.
 */
public interface IInventoryVersion {

  /**
   * @return the number of the version, which is also the name of its directory
   */
  int getNumber();

  /**
   * Loads the metadata of the version on the first call and returns the same object afterwards.
   *
   * @return the metadata of the version
   * @throws InterruptedException if the thread was interrupted while loading
   */
  @Nonnull
  IInventoryMeta getMetadata() throws InterruptedException;

  /**
   * Same as {@link #getMetadata()}, not reacting to interruption.
   *
   * @return the metadata of the version
   */
  @Nonnull
  IInventoryMeta getMetadataUninterruptibly();
}
