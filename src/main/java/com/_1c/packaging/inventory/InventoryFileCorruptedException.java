package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * A file of the inventory changed after it was written.
 */
public class InventoryFileCorruptedException extends InventoryConsistencyException {

    /**
     * Both SHA-1 values go into the message. No cause is attached, because the mismatch is
     * detected directly.
     */
    public InventoryFileCorruptedException(Path file, String actualSha1, String expectedSha1) {
        super(file, IMessagesList.Messages.inventoryFileCorrupted(file, actualSha1, expectedSha1));
    }
}
