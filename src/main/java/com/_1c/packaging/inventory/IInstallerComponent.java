package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Описывает компоненту установщика.
 */
@NotThreadSafe
public interface IInstallerComponent
    extends IInstalledFilesContainer,
    IInstalledShortcutsContainer,
    IInstalledUriSchemesContainer,
    IInstalledMacosApplicationsContainer {

  /**
   * Идентификатор компоненты установщика
   */
  String INSTALLER_ID = "1c-enterprise-installer";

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
   * @return пути к файлам компоненты
   */
  @Nonnull
  List<Path> getPaths();
}
