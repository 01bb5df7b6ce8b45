/*
 * Mutable side that records a macOS application name; mutable products and components extend it.
 */
package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IMutableMacosApplicationsContainer {
  void setMacosApplicationFileMeta(String macosApplication);
}
