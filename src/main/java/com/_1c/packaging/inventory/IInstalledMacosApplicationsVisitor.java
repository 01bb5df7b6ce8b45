/*
 * Callback that receives a single macOS application name per call.
 */
package com._1c.packaging.inventory;

public interface IInstalledMacosApplicationsVisitor {
  void visit(String macosApplication);
}
