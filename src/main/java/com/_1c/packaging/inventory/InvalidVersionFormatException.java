package com._1c.packaging.inventory;

/**
 * The metadata format version cannot be read.
 */
public class InvalidVersionFormatException extends InventoryStructureException {

    /**
     * Carries no file, because it extends the structure exception rather than the consistency one.
     */
    public InvalidVersionFormatException(String version) {
        super(IMessagesList.Messages.invalidVersionFormat(version));
    }
}
