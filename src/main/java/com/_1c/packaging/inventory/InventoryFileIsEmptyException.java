/*
 * Reports that an inventory file exists but holds no content; no cause is attached.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

public class InventoryFileIsEmptyException extends InventoryConsistencyException {

    public InventoryFileIsEmptyException(Path file) {
        super(file, IMessagesList.Messages.inventoryFileIsEmpty(file));
    }
}
