package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An installed distro.
 */
public interface IDistro {

  /**
   * The key identifies the distro. The id, version, OS and architecture below are its parts.
   */
  @Nonnull
  DistroKey getKey();

  @Nonnull
  String getId();

  @Nonnull
  SemanticVersion getVersion();

  @Nonnull
  OsType getOs();

  @Nonnull
  Architecture getArch();

  /**
   * @return where the distro was installed from, or {@code null} if unknown
   */
  @Nullable
  IDistroSource getSource();

  /**
   * @return the installed products of the distro
   */
  @Nonnull
  Collection<IProduct> getProducts();

  /**
   * Empty when the distro holds no product with this key.
   */
  @Nonnull
  Optional<IProduct> findProduct(ProductKey key);

  /**
   * The localized getters return the text for the locale, else the English one.
   *
   * @param locale code of the locale (<a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return the name, the distro id when there is none
   */
  @Nonnull
  String getName(String locale);

  /**
   * In Distro this and the two getters below return an empty string when no text is set. getName
   * instead falls back to the id.
   */
  @Nonnull
  String getDescription(String locale);

  @Nonnull
  String getHomeUrl(String locale);

  @Nonnull
  String getVendor(String locale);
}
