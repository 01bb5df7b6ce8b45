/*
 * Reports that an inventory file could not be accessed for lack of permission, keeping the file
 * and the AccessDeniedException as cause.
 */
package com._1c.packaging.inventory;

import java.nio.file.AccessDeniedException;
import java.nio.file.Path;

public class InventoryAccessDeniedException extends InventoryConsistencyException {

    public InventoryAccessDeniedException(Path file, AccessDeniedException cause) {
        super(file, IMessagesList.Messages.inventoryAccessDenied(file), cause);
    }
}
