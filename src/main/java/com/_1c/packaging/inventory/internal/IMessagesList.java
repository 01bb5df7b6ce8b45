/*
 * Declares the localizable user-facing texts of the inventory package. Each method returns a
 * string whose default English text is given by @DefaultString, and the {0} and {1} placeholders
 * match the method's parameters by position. All callers reach the texts through the shared
 * Messages constant, which LocalizableFactory builds from this interface. The interface is
 * package-private, so only this package uses it.
 */
package com._1c.packaging.inventory.internal;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.ProductKey;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
/* package */interface IMessagesList
{
    /**
     * Created once, when the interface is initialized, and shared by every caller in the package.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Ok") //$NON-NLS-1$
    String ok();

    /**
     * The installer validation result fills this text with the ComponentKey of the component that
     * is already installed.
     */
    @DefaultString("Duplicate component already installed: {0}.") //$NON-NLS-1$
    String sameComponentAlreadyInstalled(ComponentKey component);

    @DefaultString("Duplicate product already installed: {0}.") //$NON-NLS-1$
    String sameProductAlreadyInstalled(ProductKey product);

    /**
     * The installer validator passes the display name of the machine's current OS here, not the OS
     * named in the rejected key.
     */
    @DefaultString("Cannot install on OS other then current machine OS: {0}.") //$NON-NLS-1$
    String cannotInstallOnOsOtherThenCurrentMachine(String currentOs);

    @DefaultString("Cannot install \"anyos\" and {0} builds alongside.") //$NON-NLS-1$
    String cannotInstallAnyAndSpecialOsAtOnce(String specialOsName);

    @DefaultString("Cannot install \"anyarch\" and {0} builds alongside.") //$NON-NLS-1$
    String cannotInstallAnyAndSpecialArchAtOnce(String specialArchName);

    /**
     * The second argument is already-formatted text, so the caller is responsible for building and
     * joining the hints.
     */
    @DefaultString("Component {0} conflicts with already installed components: {1}.") //$NON-NLS-1$
    String componentVersionsConflict(ComponentKey conflictingComponentKey, String hints);

    @DefaultString("Component ID \"{0}\" cannot be used in inventory.") //$NON-NLS-1$
    String componentIdProhibited(String fileName);

    /**
     * Takes no argument, so the resulting text does not say which architectures differ.
     */
    @DefaultString("Architecture mismatch detected.") //$NON-NLS-1$
    String cannotInstallOnArchMismatch();

    /**
     * This message and the ones after it name operations that can be interrupted. Many of them
     * match load and save steps that IPersister declares with InterruptedException.
     */
    @DefaultString("The metadata extraction has been interrupted.") //$NON-NLS-1$
    String metadataExtractionInterrupted();

    @DefaultString("Attributes metadata extraction has been interrupted.") //$NON-NLS-1$
    String attributesMetadataLoadInterrupted();

    @DefaultString("Product snapshot load has been interrupted.") //$NON-NLS-1$
    String productSnapshotLoadInterrupted();

    @DefaultString("Component attributes load has been interrupted.") //$NON-NLS-1$
    String componentsAttributesLoadInterrupted();

    @DefaultString("Component snapshot load has been interrupted.") //$NON-NLS-1$
    String componentsSnapshotLoadInterrupted();

    @DefaultString("Component attributes save has been interrupted.") //$NON-NLS-1$
    String componentAttributesSaveInterrupted();

    @DefaultString("Descriptions load has been interrupted.") //$NON-NLS-1$
    String descriptionsLoadInterrupted();

    @DefaultString("Metadata load has been interrupted.") //$NON-NLS-1$
    String metaLoadInterrupted();

    @DefaultString("File SHA1 calculation has been interrupted.") //$NON-NLS-1$
    String actualFileSha1CalculationInterrupted();

    @DefaultString("New inventory version creation has been interrupted.") //$NON-NLS-1$
    String newVersionCreationInterrupted();

    @DefaultString("New inventory version commit has been interrupted.") //$NON-NLS-1$
    String newVersionCommitInterrupted();

    @DefaultString("Files processing has been interrupted.") //$NON-NLS-1$
    String filesProcessingInterrupted();

    /**
     * Takes all the unsupported features as a single string that the caller has already joined.
     */
    @DefaultString("Cannot create inventory version with unsupported features: {0}.") //$NON-NLS-1$
    String cannotCreateInventoryVersionFeaturesMismatch(String unsupportedFeatures);
}
