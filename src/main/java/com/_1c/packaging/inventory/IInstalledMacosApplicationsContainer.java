/*
 * Exposes stored macOS application names through a visitor, plus a check for whether any exist.
 */
package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IInstalledMacosApplicationsContainer {
  void forEachMacosApplication(IInstalledMacosApplicationsVisitor visitor);

  boolean hasMacosApplications();
}
