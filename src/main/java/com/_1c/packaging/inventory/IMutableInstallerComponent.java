package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Mutable-представление {@link IInstallerComponent компоненты установщика}.
 */
@NotThreadSafe
public interface IMutableInstallerComponent
    extends IMutableInstalledFilesContainer,
    IMutableShortcutsContainer,
    IMutableUriSchemesContainer,
    IMutableMacosApplicationsContainer {

  /**
   * @return представление этой компоненты установщика
   */
  @Nonnull
  IInstallerComponent view();

  /**
   * Устанавливает пути к файлам компоненты установщика.
   */
  void setPaths(List<Path> paths);
}
