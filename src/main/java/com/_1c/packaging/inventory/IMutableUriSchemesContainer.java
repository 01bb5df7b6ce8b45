/*
 * Mutable side that adds a URI scheme; mutable products and components extend it.
 */
package com._1c.packaging.inventory;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public interface IMutableUriSchemesContainer {
  void addUriSchemeFileMeta(String uriScheme);
}
