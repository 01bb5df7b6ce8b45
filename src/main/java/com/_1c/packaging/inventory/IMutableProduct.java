package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.internal.ProductRequiredAttributes;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Изменяемое представление {@link IProduct продукта}.
 */
@NotThreadSafe
public interface IMutableProduct
    extends ILocalizable,
    IMutableInstalledFilesContainer,
    IMutableShortcutsContainer,
    IMutableUriSchemesContainer,
    IMutableMacosApplicationsContainer {

  /**
   * Возвращает mutable-представление компоненты. Если такой компоненты нет в продукте, добавляет ее.
   *
   * @param key        ключ компоненты, которую нужно вернуть
   * @param attributes неизменные атрибуты компоненты
   * @return mutable-представление компоненты
   */
  @Nonnull
  IMutableComponent installComponentIfAbsent(
      ComponentKey key,
      IMutableComponent.IRequiredAttributes attributes
  );

  /**
   * Возвращает mutable-представление компоненты.
   *
   * @param key ключ компоненты, которую нужно вернуть
   * @return mutable-представление компоненты или пустой {@code Optional}, если такой компоненты нет в продукте
   */
  @Nonnull
  Optional<IMutableComponent> getMutableComponent(ComponentKey key);

  /**
   * Убирает из продукта указанную компоненту, ничего не делает, если такой компоненты нет в продукте.
   *
   * @param key ключ компоненты, которую нужно удалить
   */
  void uninstallComponentIfPresent(ComponentKey key);

  /**
   * Проверяет возможность установки компоненты.
   *
   * @param key        ключ компоненты, которую нужно установить
   * @param attributes неизменные атрибуты компоненты
   * @return результат валидации
   */
  @Nonnull
  IComponentInstallationValidationResult canInstallComponent(
      ComponentKey key,
      IMutableComponent.IRequiredAttributes attributes
  );

  /**
   * Устанавливает путь к логотипу продукта
   *
   * @param path путь
   */
  void setLogoImagePath(@Nullable String path);

  /**
   * @return представление этого продукта
   */
  @Nonnull
  IProduct view();

  /**
   * Each call returns a new builder, so attribute sets built from it are not shared.
   */
  @Nonnull
  static IRequiredAttributesBuilder attributesBuilder() {
    return new ProductRequiredAttributes.ProductRequiredAttributesBuilder();
  }

  interface IRequiredAttributes {
    /**
     * @return период определения срока авторских прав продукта
     */
    @Nonnull
    CopyrightPeriod getCopyrightPeriod();

    /**
     * @return собственный размер ресурсов продукта на диске
     */
    @Nonnull
    ByteSize getOwnSize();

    /**
     * @return время установки продукта
     */
    @Nonnull
    ZonedDateTime getInstalledAt();
  }

  interface IRequiredAttributesBuilder {
    /**
     * This overload and the next one accept either a parsed value or its string form.
     */
    @Nonnull
    IRequiredAttributesBuilder copyrightPeriod(CopyrightPeriod copyrightPeriod);

    @Nonnull
    IRequiredAttributesBuilder copyrightPeriod(String copyrightPeriod);

    /**
     * Takes the size as text; the ByteSize overload below takes an already parsed value.
     */
    @Nonnull
    IRequiredAttributesBuilder ownSize(String ownSize);

    @Nonnull
    IRequiredAttributesBuilder ownSize(ByteSize ownSize);

    @Nonnull
    IRequiredAttributesBuilder installedAt(ZonedDateTime installedAt);

    @Nonnull
    IRequiredAttributes build();
  }
}
