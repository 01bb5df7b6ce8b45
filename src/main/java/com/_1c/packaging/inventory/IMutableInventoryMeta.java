package com._1c.packaging.inventory;

import com._1c.chassis.gears.env.Architecture;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;

import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Mutable-представление обобщающей информации о дистрибутивах.
 */
@NotThreadSafe
public interface IMutableInventoryMeta {

  /**
   * Регистрирует в реестре локаль.
   *
   * @param locale код локали (в формате <a href="http://www.ietf.org/rfc/rfc3066.txt">RFC 3066</a>)
   */
  void registerLocale(String locale);

  /**
   * Устанавливает путь к корню дистрибутивов.
   */
  void setProductsHome(Path home);

  /**
   * Возвращает mutable-представление дистрибутива. Если такого дистрибутива нет в реестре, добавляет его.
   *
   * @param key ключ дистрибутива, который нужно вернуть
   * @return mutable-представление дистрибутива
   */
  @Nonnull
  IMutableDistro installDistroIfAbsent(DistroKey key);

  /**
   * Возвращает mutable-представление дистрибутива. Если такого дистрибутива нет в реестре, возвращает пустой {@code Optional}.
   *
   * @param key ключ дистрибутива, который нужно вернуть
   * @return mutable-представление дистрибутива
   */
  @Nonnull
  Optional<IMutableDistro> getMutableDistro(DistroKey key);

  /**
   * Убирает из реестра указанный дистрибутив, ничего не делает, если такого дистрибутива нет в
   * реестре.
   */
  void uninstallDistroIfPresent(DistroKey key);

  /**
   * @return представление реестра, на основе которого сделано mutable-представление
   */
  @Nonnull
  IInventoryMeta view();

  /**
   * Возвращает mutable-представление компоненты установщика.
   *
   * @param architecture архитектура компоненты установщика, которую нужно вернуть
   * @return mutable-представление компоненты установщика или пустой {@code Optional}, если такой компоненты
   * установщика нет в реестре.
   */
  @Nonnull
  Optional<IMutableInstallerComponent> getMutableInstallerComponent(Architecture architecture);

  /**
   * Overload for the model architecture type; the one above takes the chassis environment
   * architecture, and callers holding either type need no conversion.
   */
  @Nonnull
  Optional<IMutableInstallerComponent> getMutableInstallerComponent(
      com._1c.packaging.model.shared.Architecture architecture
  );

  /**
   * Устанавливает в реестре указанную версию компоненты установщика, если таковая
   * еще не установлена.
   *
   * @param version версия компоненты установщика
   * @param os      операционная система компоненты установщика
   * @param arch    архитектура компоненты установщика
   * @return {@link IMutableInstallerComponent}
   */
  @Nonnull
  IMutableInstallerComponent installInstallerComponentIfAbsent(
      SemanticVersion version,
      OsType os,
      com._1c.packaging.model.shared.Architecture arch
  );

  /**
   * Убирает из реестра указанную версию компоненты установщика, ничего не делает, если такой версии
   * компоненты установщика нет в реестре.
   *
   * @param version версия компоненты установщика
   */
  void uninstallInstallerComponentIfPresent(
      SemanticVersion version,
      OsType os,
      com._1c.packaging.model.shared.Architecture arch
  );

  /**
   * Проверяет запрошенную версию компоненты установщика на возможность установки.
   *
   * @param version     версия компоненты установщика
   * @param os          операционная система компоненты установщика
   * @param architecture архитектура компоненты установщика
   * @return результат валидации
   */
  @Nonnull
  IInstallerComponentInstallationValidationResult canInstallInstallerComponent(
      SemanticVersion version,
      OsType os,
      com._1c.packaging.model.shared.Architecture architecture
  );
}
