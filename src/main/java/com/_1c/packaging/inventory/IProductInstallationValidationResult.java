package com._1c.packaging.inventory;

import javax.annotation.Nonnull;

/**
 * Result of checking whether a product can be installed into a distro.
 */
public interface IProductInstallationValidationResult {

  /**
   * When false, getTextErrorReport lists each broken rule.
   */
  boolean isInstallationOk();

  /**
   * @return one line per broken rule, or "Ok"
   */
  @Nonnull
  String getTextErrorReport();
}
