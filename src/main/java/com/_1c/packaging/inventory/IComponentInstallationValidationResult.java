package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * Result of checking whether a component can be installed into a product.
 */
public interface IComponentInstallationValidationResult {

  /**
   * When this is true, getTextErrorReport returns "Ok" instead of error lines.
   */
  boolean isInstallationOk();

  /**
   * @return one line per broken rule, or "Ok"
   */
  @Nonnull
  String getTextErrorReport();
}
