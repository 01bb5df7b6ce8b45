package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * A file of the inventory is not in the expected format.
 */
public class InventoryFileFormatException extends InventoryConsistencyException {

    /**
     * The cause may be null, as AttributeDoesNotExistException passes it.
     */
    public InventoryFileFormatException(Path file, String message, Throwable cause) {
        super(file, message, cause);
    }
}
