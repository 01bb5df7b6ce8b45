package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Write side of the installed files container.
 */
@NotThreadSafe
public interface IMutableInstalledFilesContainer {
  /**
   * Records one installed file; a file of the same name is replaced.
   */
  void addFileMeta(String pathName, String sha1, FileType type, boolean modifiable);
}
