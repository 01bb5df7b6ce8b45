package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Описывает компоненту продукта.
 */
@NotThreadSafe
public interface IComponent
    extends IInstalledFilesContainer,
    IInstalledShortcutsContainer,
    IInstalledUriSchemesContainer,
    IInstalledMacosApplicationsContainer {

  /**
   * @return ключ продукта, которому принадлежит компонента
   */
  @Nonnull
  ProductKey getProductKey();

  /**
   * @return ключ компоненты
   */
  @Nonnull
  ComponentKey getKey();

  /**
   * @return идентификатор компоненты
   */
  @Nonnull
  String getId();

  /**
   * @return версия компоненты
   */
  @Nonnull
  SemanticVersion getVersion();

  /**
   * @return операционная система компоненты
   */
  @Nonnull
  OsType getOs();

  /**
   * @return архитектура компоненты
   */
  @Nonnull
  Architecture getArch();

  /**
   * @return способ включения компоненты в дистрибутив
   */
  @Nonnull
  InclusionType getInclusionType();

  /**
   * @return тип пакета компоненты
   */
  @Nonnull
  PackageType getPackageType();

  /**
   * @return {@code true}, если компонента обязательна
   */
  boolean isRequired();

  /**
   * @return зависимости компоненты
   */
  @Nonnull
  Collection<IComponent> getDependencies();

  /**
   * @param componentKey ключ компоненты
   * @return {@code true}, если компонента зависит от компоненты с ключом {@code componentKey}
   */
  boolean dependsOn(ComponentKey componentKey);

  /**
   * Возвращает наименование компоненты на указанном языке. Если необходимый перевод отсутствует,
   * возвращается наименование на языке по умолчанию.
   *
   * @param locale код языка (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return наименование или локализованное наименование
   */
  @Nonnull
  String getName(String locale);

  /**
   * Возвращает краткое описание компоненты на указанном языке. Если необходимый перевод отсутствует,
   * возвращается описание на языке по умолчанию.
   *
   * @param locale код языка (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return описание или локализованное описание
   */
  @Nonnull
  String getDescription(String locale);

  /**
   * Возвращает URL сайта с описанием компоненты на указанном языке. Если необходимый перевод отсутствует, возвращается
   * URL по умолчанию.
   *
   * @param locale код языка (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return URL или локализованный URL
   */
  @Nonnull
  String getHomeUrl(String locale);

  /**
   * Возвращает имя поставщика на указанном языке. Если необходимый перевод отсутствует,
   * возвращается имя на языке по умолчанию.
   *
   * @param locale код языка (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return имя поставщика или локализованное имя поставщика
   */
  @Nonnull
  String getVendor(String locale);

  /**
   * @return информация о ring-модулях, которые доставляет компонента
   */
  @Nonnull
  List<RingModuleInfo> getRingModules();

  /**
   * @return пути к файлам компоненты
   */
  @Nonnull
  List<Path> getPaths();

  /**
   * @return размер ресурсов компоненты на диске
   */
  @Nonnull
  ByteSize getSize();

  /**
   * @return идентификатор группы, к которой относится компонента
   */
  @Nonnull
  Optional<String> getGroupId();

  /**
   * Возвращает наименование группы, к которой относится компонента.
   *
   * @param locale код языка (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   * @return наименование группы или локализованное наименование
   */
  @Nonnull
  String getGroupName(String locale);

  /**
   * @return информация о сервисах, которые доставляет компонента
   */
  @Nonnull
  List<ServiceInfo> getServices();
}
