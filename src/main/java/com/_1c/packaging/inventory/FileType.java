package com._1c.packaging.inventory;

/**
 * Kind of an installed file entry.
 */
public enum FileType {
  /**
   * This kind is returned by IFileMeta.getType next to the recorded SHA-1.
   */
  FILE,
  DIRECTORY
}
