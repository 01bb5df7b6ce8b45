/*
 * Wraps an IOException raised while reading or writing an inventory file, keeping the file for
 * getFile.
 */
package com._1c.packaging.inventory;

import java.io.IOException;
import java.nio.file.Path;

public class InventoryFileIoException extends InventoryConsistencyException {

    public InventoryFileIoException(Path file, IOException cause) {
        super(file, IMessagesList.Messages.inventoryFileIo(file), cause);
    }
}
