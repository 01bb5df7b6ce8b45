package com._1c.packaging.inventory;

/**
 * Whose installations an inventory records.
 */
public enum InventoryType {
  /**
   * Installations for all users of the machine.
   */
  SYSTEM,
  /**
   * Installations of the current user.
   */
  USER
}
