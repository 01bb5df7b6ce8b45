package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * An attribute of an inventory file has a value that cannot be read.
 */
public class InvalidValueException extends InventoryFileFormatException {

    /**
     * Used when the value cannot be parsed. The parse failure is kept as the cause.
     */
    public InvalidValueException(Path file, String attrName, String value, Throwable cause) {
        super(file, IMessagesList.Messages.invalidValue(file, attrName, value), cause);
    }

    /**
     * Used when the value has the wrong type. Only the class name is reported, with no cause.
     */
    public InvalidValueException(Path file, String attrName, String valueClassName) {
        super(file, IMessagesList.Messages.invalidValueType(file, attrName, valueClassName), null);
    }
}
