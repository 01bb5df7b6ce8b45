package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * The version being edited, see {@link IInventory#createNewVersion}.
 */
public interface IMutableInventoryVersion extends IInventoryVersion {

  /**
   * @return the editable metadata of the version
   */
  @Nonnull
  IMutableInventoryMeta getMutableMetadata();
}
