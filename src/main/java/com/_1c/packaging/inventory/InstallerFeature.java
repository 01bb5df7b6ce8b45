/*
 * Value type for installer feature names, compared by name. Six known features are created once as
 * constants and indexed by name in a read-only map. create() lowercases its input and returns the
 * shared constant when the name is known, otherwise a new instance. Because equals and hashCode
 * use only the name, features work as set and map keys whichever way they were obtained.
 */
package com._1c.packaging.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Функция установщика.
 */

public final class InstallerFeature {

  /**
   * Функция "files".
   */
  private static final InstallerFeature FILES = new InstallerFeature("files");

  /**
   * Функция "paths".
   */
  private static final InstallerFeature PATHS = new InstallerFeature("paths");

  /**
   * Функция "ring_modules".
   */
  private static final InstallerFeature RING_MODULES = new InstallerFeature("ring_modules");

  /**
   * Функция "shortcuts".
   */
  private static final InstallerFeature SHORTCUTS = new InstallerFeature("shortcuts");

  /**
   * Функция "uri_schemes".
   */
  private static final InstallerFeature URI_SCHEMES = new InstallerFeature("uri_schemes");

  /**
   * Функция "chassis_app".
   */
  private static final InstallerFeature CHASSIS_APP = new InstallerFeature("chassis_app");

  /**
   * Поддерживаемые функции по имени.
   */
  private static final Map<String, InstallerFeature> SUPPORTED_FEATURES_MAP;

  /**
   * Holds the same six constants as the map values, copied into a new HashSet;
   * getSupportedFeatures returns it as is.
   */
  private static final Set<InstallerFeature> SUPPORTED_FEATURES;

  static {
    final Map<String, InstallerFeature> features = new HashMap<>();

    features.put(FILES.getName(), FILES);
    features.put(PATHS.getName(), PATHS);
    features.put(RING_MODULES.getName(), RING_MODULES);
    features.put(SHORTCUTS.getName(), SHORTCUTS);
    features.put(URI_SCHEMES.getName(), URI_SCHEMES);
    features.put(CHASSIS_APP.getName(), CHASSIS_APP);

    // Both collections are wrapped read-only, and the local map never escapes, so the shared set
    // and map cannot be changed after class initialization.
    SUPPORTED_FEATURES_MAP = Collections.unmodifiableMap(features);
    SUPPORTED_FEATURES = Collections.unmodifiableSet(new HashSet<>(features.values()));
  }

  /**
   * Возвращает экземпляр функции по её имени.
   *
   * @param feature имя функции
   * @return функция
   */
  @Nonnull
  public static InstallerFeature create(final String feature) {
    if (feature == null || feature.isEmpty()) {
      throw new IllegalArgumentException("feature name must not be null or empty");
    }

    // Locale.ROOT keeps lowercasing independent of the default locale. For example, "FILES"
    // becomes "files" and returns the FILES constant.
    final String lowerCaseName = feature.toLowerCase(Locale.ROOT);
    final InstallerFeature existing = SUPPORTED_FEATURES_MAP.get(lowerCaseName);

    if (existing != null) {
      return existing;
    }

    // An unknown name such as "Extra" yields a new instance named "extra". It is not in the
    // supported set, but it equals any other instance with that name.
    return new InstallerFeature(lowerCaseName);
  }

  /**
   * Возвращает список поддерживаемых функций.
   *
   * @return список поддерживаемых функций.
   */
  @Nonnull
  public static Set<InstallerFeature> getSupportedFeatures() {
    return SUPPORTED_FEATURES;
  }

  /**
   * Значение функции.
   */
  private final String name;

  private InstallerFeature(final String name) {
    this.name = name;
  }

  /**
   * Возвращает значение функции.
   *
   * @return значение функции
   */
  @Nonnull
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact classes; since the class is final, this behaves like an instanceof check.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final InstallerFeature that = (InstallerFeature) o;
    return name.equals(that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }

  @Override
  public String toString() {
    return "InstallerFeature{" +
        "name='" + name + '\'' +
        '}';
  }
}
