/*
 * Consistency exception that reports an inventory file together with its size. The message comes
 * from the same builder as getLocalizedErrorMessage, and the size is kept for debugDescription.
 */
package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

import java.nio.file.Path;

public class InventoryFileTooBigException extends InventoryConsistencyException {
    private final long size;

    public InventoryFileTooBigException(Path file, long size) {
        super(file, IMessagesList.Messages.inventoryFileTooBig(file, size));
        this.size = size;
    }

    /**
     * Возвращает локализованное сообщение об ошибке.
     *
     * @param file path to file
     * @param size file size
     * @return сообщение об ошибке
     */
    @Nonnull
    public static String getLocalizedErrorMessage(Path file, long size) {
        // Static, so callers can produce the same text as the constructor for the same path and
        // size without creating an exception.
        return IMessagesList.Messages.inventoryFileTooBig(file, size);
    }

    public String debugDescription() {
        final StringBuilder sb = new StringBuilder("InventoryFileTooBigException [");
        sb.append("size=[").append(size).append(']');
        sb.append(", file=[").append(getFile()).append(']');
        sb.append(']');
        return sb.toString();
    }
}
