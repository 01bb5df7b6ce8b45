/*
 * Reports that an inventory file expected on disk is absent; it carries no cause.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

public class InventoryFileDoesNotExistException extends InventoryConsistencyException {

    public InventoryFileDoesNotExistException(Path file) {
        super(file, IMessagesList.Messages.inventoryFileDoesNotExist(file));
    }
}
