package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * Where a distro was installed from.
 */
public interface IDistroSource {

  @Nonnull
  SourceType getType();

  /**
   * A file path or a URL, as told by getType.
   */
  String getPath();

  /**
   * Kind of the source.
   */
  enum SourceType {
    FILE,
    URL
  }
}
