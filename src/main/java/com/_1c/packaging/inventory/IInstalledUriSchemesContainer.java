/*
 * Exposes stored URI schemes through a visitor, plus a check for whether any exist.
 */
package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IInstalledUriSchemesContainer {
  void forEachUriScheme(IInstalledUriSchemesVisitor visitor);

  boolean hasUriSchemes();
}
