package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * What is recorded of one installed file.
 */
public interface IFileMeta {

  /**
   * @return SHA-1 of the file at installation time
   */
  @Nonnull
  String getSha1();

  /**
   * Tells file entries apart from directory entries in a snapshot.
   */
  @Nonnull
  FileType getType();

  /**
   * @return {@code true} if the file may change after installation
   */
  boolean isModifiable();
}
