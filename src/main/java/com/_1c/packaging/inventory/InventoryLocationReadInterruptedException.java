/*
 * Reports that reading the inventory location was interrupted, keeping the InterruptedException as
 * cause and the location path as the file.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;

public class InventoryLocationReadInterruptedException extends InventoryConsistencyException {

    public InventoryLocationReadInterruptedException(Path file, InterruptedException cause) {
        super(file, IMessagesList.Messages.inventoryLocationReadInterrupted(file), cause);
    }
}
