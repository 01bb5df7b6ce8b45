package com._1c.packaging.inventory;

/**
 * The inventory, or a change asked of it, breaks its structure.
 */
public class InventoryStructureException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare the whole exception hierarchy.
     */
    public InventoryStructureException(String message) {
        super(message);
    }

    public InventoryStructureException(String message, Throwable cause) {
        super(message, cause);
    }
}
