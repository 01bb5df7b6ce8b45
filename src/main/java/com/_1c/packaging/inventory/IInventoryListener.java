package com._1c.packaging.inventory;

/**
 * Listens for changes of the current inventory version.
 */
public interface IInventoryListener {

  /**
   * Called after a commit and after an activation.
   *
   * @param diff the difference from the old current version to the new one
   */
  void inventoryChanged(InventoryVersionsDiff diff);
}
