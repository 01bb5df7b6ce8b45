/*
 * Exception for a failed component installation check. The constructor builds its message from the
 * component key and the validation result's text report. It keeps both objects so callers can read
 * them through the getters or the debug string.
 */
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;

import javax.annotation.Nonnull;

public class CannotInstallComponentException extends InventoryStructureException {

  private final IComponentInstallationValidationResult installationError;
  private final ComponentKey installingComponentKey;

  public CannotInstallComponentException(IComponentInstallationValidationResult installationError,
      ComponentKey installingComponentKey) {
    // The message is built from installationError before the fields are set, so passing a null
    // validation result throws a NullPointerException here.
    super(IMessagesList.Messages.cannotInstallComponent(
        installingComponentKey, installationError.getTextErrorReport()
    ));
    this.installationError = installationError;
    this.installingComponentKey = installingComponentKey;
  }

  /**
   * @return информация об ошибке установки компоненты
   */
  @Nonnull
  public IComponentInstallationValidationResult getInstallationError() {
    return installationError;
  }

  /**
   * @return ключ компоненты, которую пытались установить
   */
  @Nonnull
  public ComponentKey getInstallingComponentKey() {
    return installingComponentKey;
  }

  public String debugDescription() {
    return "CannotInstallComponentException [" +
        "installationError=[" + installationError + ']' +
        ", installingComponentKey=[" + installingComponentKey + ']' +
        ']';
  }
}
