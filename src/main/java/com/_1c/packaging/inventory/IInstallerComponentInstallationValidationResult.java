package com._1c.packaging.inventory;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Result of checking whether an installer component can be installed.
 */
public interface IInstallerComponentInstallationValidationResult {

  /**
   * @return the installer component already installed for the same architecture
   */
  @Nonnull
  Optional<IInstallerComponent> getDuplicate();

  /**
   * isWrongOs and isWrongArch each report one rule, and getDuplicate reports the duplicate rule.
   */
  boolean isWrongOs();

  boolean isWrongArch();

  boolean isInstallationOk();

  @Nonnull
  String getTextErrorReport();
}
