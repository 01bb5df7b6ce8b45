package com._1c.packaging.inventory;

import java.nio.file.Path;

/**
 * A required attribute, or the value named, is missing from an inventory file.
 */
public class AttributeDoesNotExistException extends InventoryFileFormatException {

    /**
     * No cause is passed. The message names both the file and the attribute.
     */
    public AttributeDoesNotExistException(Path file, String attrName) {
        super(file, IMessagesList.Messages.attributeDoesNotExist(file, attrName), null);
    }
}
