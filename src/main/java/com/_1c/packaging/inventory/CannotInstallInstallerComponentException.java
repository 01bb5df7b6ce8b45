package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;

import javax.annotation.Nonnull;

public class CannotInstallInstallerComponentException extends InventoryStructureException {

    private final IInstallerComponentInstallationValidationResult installationError;
    private final ComponentKey installingComponentKey;

    public CannotInstallInstallerComponentException(IInstallerComponentInstallationValidationResult installationError,
            ComponentKey installingComponentKey) {
        super(IMessagesList.Messages.cannotInstallInstallerComponent(
            installingComponentKey, installationError.getTextErrorReport()
        ));
        this.installationError = installationError;
        this.installingComponentKey = installingComponentKey;
    }

    /**
     * @return why the installer component cannot be installed
     */
    @Nonnull
    public IInstallerComponentInstallationValidationResult getInstallationError() {
        return installationError;
    }

    /**
     * @return key of the installer component that was being installed
     */
    @Nonnull
    public ComponentKey getInstallingComponentKey() {
        return installingComponentKey;
    }
}
