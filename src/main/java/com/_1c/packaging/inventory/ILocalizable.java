package com._1c.packaging.inventory;

import javax.annotation.Nullable;

/**
 * Holds localized texts by locale and key.
 */
public interface ILocalizable {

  /**
   * Sets the text of the key for the locale; a null text removes it.
   *
   * @param locale code of the locale (<a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @param name   key of the text
   * @param text   the text
   */
  void addLocalization(String locale, String name, @Nullable String text);

  /**
   * These keys are the ones Distro reads back in getName, getDescription, getHomeUrl and
   * getVendor.
   */
  default void setNameLocalization(String locale, @Nullable String text) {
    addLocalization(locale, "name", text);
  }

  default void setDescriptionLocalization(String locale, @Nullable String text) {
    addLocalization(locale, "description", text);
  }

  /**
   * The key is spelled "home-url" with a hyphen, the same spelling Distro reads.
   */
  default void setHomeUrlLocalization(String locale, @Nullable String text) {
    addLocalization(locale, "home-url", text);
  }

  default void setVendorLocalization(String locale, @Nullable String text) {
    addLocalization(locale, "vendor", text);
  }
}
