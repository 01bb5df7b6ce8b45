package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Описывает установленную версию продукта.
 */
public interface IProduct extends IInstalledFilesContainer, IInstalledShortcutsContainer,
    IInstalledUriSchemesContainer, IInstalledMacosApplicationsContainer {

  /**
   * @return ключ дистрибутива, которому принадлежит продукт
   */
  @Nonnull
  DistroKey getDistroKey();

  /**
   * @return ключ продукта
   */
  @Nonnull
  ProductKey getKey();

  /**
   * @return идентификатор продукта
   */
  @Nonnull
  String getId();

  /**
   * @return версия продукта
   */
  @Nonnull
  SemanticVersion getVersion();

  /**
   * @return операционная система продукта
   */
  @Nonnull
  OsType getOs();

  /**
   * @return архитектура продукта
   */
  @Nonnull
  Architecture getArch();

  /**
   * @return представления установленных компонент продукта
   */
  @Nonnull
  Collection<IComponent> getComponents();

  /**
   * @return представление компоненты
   */
  @Nonnull
  Optional<IComponent> findComponent(ComponentKey componentKey);

  /**
   * @return период определения срока авторских прав продукта
   */
  @Nonnull
  CopyrightPeriod getCopyrightPeriod();

  /**
   * Возвращает краткое описание продукта на указанном языке. Если необходимый перевод отсутствует,
   * возвращается описание на языке по умолчанию.
   *
   * @param locale код языка (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return описание или локализованное описание
   */
  @Nonnull
  String getDescription(String locale);

  /**
   * Возвращает URL сайта с описанием продукта на указанном языке. Если необходимый перевод отсутствует, возвращается
   * URL по умолчанию.
   *
   * @param locale код языка (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return URL или локализованный URL
   */
  @Nonnull
  String getHomeUrl(String locale);

  /**
   * @param locale код языка (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return наименование продукта на указанном языке
   */
  @Nonnull
  String getName(String locale);

  /**
   * @return имя производителя продукта (поставщика)
   */
  @Nonnull
  String getVendor(String locale);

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

  /**
   * Null when no logo path was set; the setter in the mutable product accepts null.
   */
  @Nullable
  String getLogoImagePath();

  /**
   * @return список групп компонент
   */
  @Nonnull
  Set<String> getComponentGroupNames();

  /**
   * @return список компонент в группе с указанным наименованием
   */
  @Nonnull
  Set<IComponent> getComponentsInGroup(String groupName);
}
