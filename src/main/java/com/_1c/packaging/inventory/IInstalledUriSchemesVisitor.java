/*
 * Callback that receives a single URI scheme string per call.
 */
package com._1c.packaging.inventory;

public interface IInstalledUriSchemesVisitor {
  void visit(String uriScheme);
}
