/*
 * Exception for a failed product installation check. The constructor builds its message from the
 * product key and the validation result's text report. It stores both objects for the getters and
 * for debugDescription.
 */
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ProductKey;

import javax.annotation.Nonnull;

public class CannotInstallProductException extends InventoryStructureException {

  private final IProductInstallationValidationResult installationError;
  private final ProductKey installingProductKey;

  public CannotInstallProductException(IProductInstallationValidationResult installationError,
      ProductKey installingProductKey) {
    // getTextErrorReport is called on the validation result before any field is assigned, so a
    // null result throws a NullPointerException during construction.
    super(IMessagesList.Messages.cannotInstallProduct(installingProductKey, installationError.getTextErrorReport()));
    this.installationError = installationError;
    this.installingProductKey = installingProductKey;
  }

  /**
   * @return информация об ошибке установки продукта
   */
  @Nonnull
  public IProductInstallationValidationResult getInstallationError() {
    return installationError;
  }

  /**
   * @return ключ продукта, который пытались установить
   */
  @Nonnull
  public ProductKey getInstallingProductKey() {
    return installingProductKey;
  }

  public String debugDescription() {
    return "CannotInstallProductException [" +
        "installationError=[" + installationError + ']' +
        ", installingProductKey=[" + installingProductKey + ']' +
        ']';
  }
}
