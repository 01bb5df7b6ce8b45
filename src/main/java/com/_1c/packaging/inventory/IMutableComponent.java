package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.internal.ComponentRequiredAttributes;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Mutable-представление {@link IComponent компоненты}.
 */
@NotThreadSafe
public interface IMutableComponent
    extends ILocalizable,
    IMutableInstalledFilesContainer,
    IMutableShortcutsContainer,
    IMutableUriSchemesContainer,
    IMutableMacosApplicationsContainer {

  /**
   * Добавляет зависимость от указанной компоненты, ничего не делает, если такая зависимость уже существует.
   *
   * @param dependency компонента, от которой зависит текущая
   */
  void addDependencyIfAbsent(IMutableComponent dependency);

  /**
   * Удаляет зависимость от компоненты, если такая зависимость существует.
   *
   * @param dependency компонента, от которой зависит текущая
   */
  void removeDependencyIfPresent(IMutableComponent dependency);

  /**
   * Очищает все зависимости.
   */
  void clearDependencies();

  /**
   * Устанавливает информацию о ring-модулях.
   */
  void setRingModules(List<RingModuleInfo> ringModules);

  /**
   * Устанавливает информацию о сервисах, которые доставляет компонента.
   */
  void setServices(List<ServiceInfo> services);

  /**
   * Устанавливает пути к файлам компоненты.
   */
  void setPaths(List<Path> paths);

  /**
   * Устанавливает наименование группы.
   */
  void setGroupName(@Nullable String groupName);

  /**
   * Устанавливает локализованное наименование группы.
   */
  void setGroupNameLocalization(String locale, @Nullable String groupName);

  /**
   * @return представление этой компоненты
   */
  IComponent view();

  /**
   * Each call returns a new builder, so attribute sets built from it are not shared.
   */
  @Nonnull
  static IRequiredAttributesBuilder attributesBuilder() {
    return new ComponentRequiredAttributes.ComponentRequiredAttributesBuilder();
  }

  /**
   * Attributes fixed when a component is first installed and passed again when checking whether it
   * can be installed.
   */
  interface IRequiredAttributes {

    @Nonnull
    InclusionType getInclusionType();

    @Nonnull
    PackageType getPackageType();

    boolean isRequired();

    /**
     * This getter, unlike the others here, carries no non-null annotation.
     */
    ByteSize getSize();
  }

  /**
   * All setters return the builder so calls can be chained before build.
   */
  interface IRequiredAttributesBuilder {

    @Nonnull
    IRequiredAttributesBuilder inclusionType(InclusionType inclusionType);

    @Nonnull
    IRequiredAttributesBuilder packageType(PackageType packageType);

    @Nonnull
    IRequiredAttributesBuilder required(boolean required);

    @Nonnull
    IRequiredAttributesBuilder size(ByteSize size);

    @Nonnull
    IRequiredAttributes build();
  }
}
