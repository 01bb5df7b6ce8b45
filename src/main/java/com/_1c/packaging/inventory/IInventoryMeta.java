package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Обобщение информации о дистрибутивах.
 */
@NotThreadSafe
public interface IInventoryMeta {

  /**
   * Возвращает список представлений установленных дистрибутивов.
   *
   * @return список представлений установленных дистрибутивов
   */
  @Nonnull
  List<IDistro> getDistros();

  /**
   * Возвращает представление дистрибутива.
   *
   * @param distroKey ключ дистрибутива, который надо вернуть
   * @return {@link IDistro} или пустой {@code Optional}, если дистрибутив не установлен
   * @see IMutableInventoryMeta#getMutableDistro(DistroKey)
   */
  @Nonnull
  Optional<IDistro> findDistro(DistroKey distroKey);

  /**
   * Возвращает поток представлений установленных дистрибутивов.
   *
   * @return поток представлений установленных дистрибутивов
   */
  @Nonnull
  Stream<IDistro> distrosStream();

  /**
   * Возвращает поток представлений установленных продуктов.
   *
   * @return поток представлений установленных продуктов
   */
  @Nonnull
  Stream<IProduct> productsStream();

  /**
   * Возвращает поток представлений установленных компонент.
   *
   * @return поток представлений установленных компонент
   */
  @Nonnull
  Stream<IComponent> componentsStream();

  /**
   * Возвращает, установлена ли в реестре компонента с указанным {@link ComponentKey componentKey}.
   *
   * @param componentKey {@link ComponentKey}, установка которого в реестре проверяется
   *
   * @return {@code true}, если установлена
   */
  boolean componentExists(ComponentKey componentKey);

  /**
   * Возвращает, установлен ли в реестре продукт с указанным {@link ProductKey productKey}.
   *
   * @param productKey {@link ProductKey}, установка которого в реестре проверяется
   *
   * @return {@code true}, если установлен
   */
  boolean productExists(ProductKey productKey);

  /**
   * Возвращает представление компоненты установщика.
   *
   * @param architecture архитектура компоненты установщика, которую надо вернуть
   * @return {@link IInstallerComponent} или пустой {@code Optional}, если компонента не установлена
   * @see IMutableInventoryMeta#getMutableInstallerComponent(Architecture)
   */
  @Nonnull
  Optional<IInstallerComponent> getInstallerComponent(Architecture architecture);

  /**
   * Возвращает список представлений компонент установщика.
   *
   * @return список представлений компонент установщика
   */
  @Nonnull
  List<IInstallerComponent> getInstallerComponents();

  /**
   * Возвращает версию формата метаданных.
   *
   * @return версия формата метаданных
   */
  @Nonnull
  SemanticVersion getMetadataFormatVersion();

  /**
   * Возвращает время создания реестра.
   *
   * @return время создания реестра
   */
  @Nonnull
  ZonedDateTime getCreatedAt();

  /**
   * Возвращает имя приложения, создавшего реестр.
   *
   * @return имя приложения, создавшего реестр
   */
  @Nonnull
  String getCreatedBy();

  /**
   * @return путь к корню дистрибутивов
   */
  @Nonnull
  Path getProductsHome();

  /**
   * @return версия реестра
   */
  @Nonnull
  IInventoryVersion getVersion();

  /**
   * @return список доступных функций установщика
   */
  @Nonnull
  Set<InstallerFeature> getFeatures();
}
