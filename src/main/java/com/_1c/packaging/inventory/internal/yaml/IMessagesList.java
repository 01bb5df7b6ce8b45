/*
 * Declares the localizable texts reported when saving inventory snapshots and attributes is
 * interrupted, when file processing is interrupted, and when an inventory file has an invalid
 * format. Each method returns one text, whose annotation gives the default English wording.
 */
package com._1c.packaging.inventory.internal.yaml;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
/* package */interface IMessagesList
{
    /**
     * The single instance callers read messages through, made by the factory from this interface.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Components attributes save has been interrupted.") //$NON-NLS-1$
    String componentsAttributesSaveInterrupted();

    @DefaultString("Components snapshot save has been interrupted.") //$NON-NLS-1$
    String componentsSnapshotSaveInterrupted();

    @DefaultString("Installer component snapshot save has been interrupted.") //$NON-NLS-1$
    String installerComponentSnapshotSaveInterrupted();

    @DefaultString("Installer components attributes save has been interrupted.") //$NON-NLS-1$
    String installerComponentsAttributesSaveInterrupted();

    @DefaultString("Product snapshot save has been interrupted.") //$NON-NLS-1$
    String productSnapshotSaveInterrupted();

    /**
     * The {0} placeholder receives the file argument.
     */
    @DefaultString("Invalid format of inventory file {0}.") //$NON-NLS-1$
    String invalidFileFormat(String file);

    @DefaultString("Files processing has been interrupted.") //$NON-NLS-1$
    String filesProcessingInterrupted();
}
