/*
 * Declares the localizable message templates used by this package's exceptions. LocalizableFactory
 * builds the implementation from the interface. Each method returns its @DefaultString text, with
 * the placeholders {0}, {1} and so on standing for the method's arguments in order.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

/**
 * Package-private, so only classes in this package can reach these messages.
 */
@Localizable
/* package */interface IMessagesList
{
    /**
     * The one shared instance that the exception constructors call, for example
     * IMessagesList.Messages.inventoryFileIo(file).
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    /**
     * The $NON-NLS-1$ markers keep Eclipse from flagging these literals as strings to externalize.
     */
    @DefaultString("Inventory file {0} is too big: {1} bytes.") //$NON-NLS-1$
    String inventoryFileTooBig(Path file, long size);

    @DefaultString("Cannot install product {0}: {1}") //$NON-NLS-1$
    String cannotInstallProduct(ProductKey productKey, String textErrorReport);

    @DefaultString("Cannot install component {0}: {1}") //$NON-NLS-1$
    String cannotInstallComponent(ComponentKey componentKey, String textErrorReport);

    @DefaultString("Cannot install installer component {0}: {1}") //$NON-NLS-1$
    String cannotInstallInstallerComponent(ComponentKey componentKey, String textErrorReport);

    /**
     * Placeholders need not follow parameter order: here {1}, the attribute name, appears before
     * {0}, the file.
     */
    @DefaultString("Attribute \"{1}\" does not exist in inventory file {0}.") //$NON-NLS-1$
    String attributeDoesNotExist(Path file, String attrName);

    /**
     * Four placeholders: the dependent component's id and version, then the missing dependency's
     * id and version.
     */
    @DefaultString("Component {0}:{1} depends on component {2}:{3}, which is not installed in its product.") //$NON-NLS-1$
    String brokenComponentDependency(String id, SemanticVersion version, String dependencyId,
            SemanticVersion dependencyVersion);

    @DefaultString("Attribute \"{1}\" of inventory file {0} has invalid value \"{2}\".") //$NON-NLS-1$
    String invalidValue(Path file, String attrName, String value);

    @DefaultString("Attribute \"{1}\" of inventory file {0} has value of invalid type {2}.") //$NON-NLS-1$
    String invalidValueType(Path file, String attrName, String valueClassName);

    @DefaultString("Invalid version format: {0}.") //$NON-NLS-1$
    String invalidVersionFormat(String version);

    @DefaultString("Access to inventory file {0} is denied.") //$NON-NLS-1$
    String inventoryAccessDenied(Path file);

    /**
     * The actual SHA-1 is argument {1} and the expected one is {2}, so swapping them at a call
     * site would invert the message.
     */
    @DefaultString("Inventory file {0} is corrupted: its SHA1 is {1}, expected {2}.") //$NON-NLS-1$
    String inventoryFileCorrupted(Path file, String actualSha1, String expectedSha1);

    @DefaultString("Inventory file {0} does not exist.") //$NON-NLS-1$
    String inventoryFileDoesNotExist(Path file);

    @DefaultString("Cannot read or write inventory file {0}.") //$NON-NLS-1$
    String inventoryFileIo(Path file);

    @DefaultString("Inventory file {0} is empty.") //$NON-NLS-1$
    String inventoryFileIsEmpty(Path file);

    @DefaultString("Inventory location {0} is locked.") //$NON-NLS-1$
    String inventoryLocationLocked(Path file);

    @DefaultString("Reading inventory location {0} has been interrupted.") //$NON-NLS-1$
    String inventoryLocationReadInterrupted(Path file);
}
