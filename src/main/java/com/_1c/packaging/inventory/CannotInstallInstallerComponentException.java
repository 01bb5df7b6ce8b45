/*
 * Carries a failed installer-component validation result together with the key of the component
 * that was being installed. Its message is built from that key and from the result's text report.
 */
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;

import javax.annotation.Nonnull;

public class CannotInstallInstallerComponentException extends InventoryStructureException {

  private final IInstallerComponentInstallationValidationResult installationError;
  private final ComponentKey installingComponentKey;

  public CannotInstallInstallerComponentException(IInstallerComponentInstallationValidationResult installationError,
      ComponentKey installingComponentKey) {
    // The report is read here, so a null validation result fails with NullPointerException before
    // any field is set.
    super(IMessagesList.Messages.cannotInstallInstallerComponent(
        installingComponentKey, installationError.getTextErrorReport()
    ));
    this.installationError = installationError;
    this.installingComponentKey = installingComponentKey;
  }

  /**
   * @return информация об ошибке установки компоненты установщика
   */
  @Nonnull
  public IInstallerComponentInstallationValidationResult getInstallationError() {
    return installationError;
  }

  /**
   * @return ключ компоненты установщика, которую пытались установить
   */
  @Nonnull
  public ComponentKey getInstallingComponentKey() {
    return installingComponentKey;
  }
}
