package com._1c.packaging.inventory;

/**
 * How a component is included into a distro.
 */
public enum InclusionType {
  /**
   * The component is delivered within the distro.
   */
  INCLUDED,
  /**
   * The component is delivered apart from the distro.
   */
  EXTERNAL
}
