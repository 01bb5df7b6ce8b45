package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ProductKey;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Mutable view of a {@link IDistro distro}.
 */
@NotThreadSafe
public interface IMutableDistro extends ILocalizable {

  /**
   * Returns the product, installing it first if the distro has none with this key.
   *
   * @param key        key of the product
   * @param attributes fixed attributes of the product
   * @return mutable view of the product
   * @throws CannotInstallProductException if the product cannot be installed
   */
  @Nonnull
  IMutableProduct installProductIfAbsent(ProductKey key, IMutableProduct.IRequiredAttributes attributes);

  /**
   * Empty when absent. Unlike installProductIfAbsent, this never installs.
   */
  @Nonnull
  Optional<IMutableProduct> getMutableProduct(ProductKey key);

  /**
   * Removes the product with its components; does nothing if there is none.
   */
  void uninstallProductIfPresent(ProductKey key);

  /**
   * Checks without installing. In Distro, installProductIfAbsent returns an already-present
   * product before this check runs, and throws when the result is not ok.
   */
  @Nonnull
  IProductInstallationValidationResult canInstallProduct(ProductKey key,
      IMutableProduct.IRequiredAttributes attributes);

  /**
   * A null source clears it, and getSource then returns null.
   */
  void setSource(@Nullable IDistroSource source);

  /**
   * In Distro the view is the object itself, so it reflects later changes.
   */
  @Nonnull
  IDistro view();
}
