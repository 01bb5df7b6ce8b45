package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * The inventory location is held by another writer.
 */
public class InventoryLocationLockedException extends InventoryConsistencyException {

    /**
     * The path is the locked location rather than a single file.
     */
    public InventoryLocationLockedException(Path file) {
        super(file, IMessagesList.Messages.inventoryLocationLocked(file));
    }
}
