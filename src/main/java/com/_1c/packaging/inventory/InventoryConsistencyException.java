package com._1c.packaging.inventory;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * A file of the inventory cannot be used.
 */
public class InventoryConsistencyException extends InventoryStructureException {
    /**
     * Set by every constructor, so each subclass names the file at fault.
     */
    private final Path file;

    /**
     * This constructor takes no cause and is used when the fault is found by checking content,
     * such as a SHA-1 mismatch or an empty file.
     */
    public InventoryConsistencyException(Path file, String message) {
        super(message);
        this.file = file;
    }

    public InventoryConsistencyException(Path file, String message, Throwable cause) {
        super(message, cause);
        this.file = file;
    }

    /**
     * @return the file at fault
     */
    @Nonnull
    public Path getFile() {
        return file;
    }
}
