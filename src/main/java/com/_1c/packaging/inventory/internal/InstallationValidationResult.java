/*
 * Carries the outcome of an installation check as a list of messages, one per broken rule, and the
 * component and product result subclasses share it. An empty list means the installation is fine.
 * The text report is then the localized ok message; otherwise it is every message joined line by
 * line.
 */
package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.IComponentInstallationValidationResult;
import com._1c.packaging.inventory.IProductInstallationValidationResult;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Result of a product or component installation check: one message per broken rule.
 */
abstract class InstallationValidationResult {
    private final List<String> messages;

    private InstallationValidationResult(List<String> messages) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // alter the result; a null list or a null element fails here.
        this.messages = List.copyOf(messages);
    }

    public boolean isInstallationOk() {
        return messages.isEmpty();
    }

    @Nonnull
    public String getTextErrorReport() {
        // For messages "a" and "b" the report is "a", the platform line separator, then "b".
        return isInstallationOk() ? IMessagesList.Messages.ok() : String.join(System.lineSeparator(), messages);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + getTextErrorReport() + ']';
    }

    static final class ComponentResult extends InstallationValidationResult
            implements IComponentInstallationValidationResult {
        ComponentResult(List<String> messages) {
            super(messages);
        }
    }

    static final class ProductResult extends InstallationValidationResult
            implements IProductInstallationValidationResult {
        ProductResult(List<String> messages) {
            super(messages);
        }
    }
}
