/*
 * Selects a Java component from an inventory version's metadata, either by a major-version range
 * or by first finding the component that owns a given executable and then searching the products
 * that contain it. Both searches keep only components recognized by JavaComponentInfo and check
 * JavaFX, major version, architecture, and the OS reported by the injected environment. They
 * return the highest survivor by version.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.env.Architecture;
import com._1c.chassis.gears.env.IEnvironment;
import javax.annotation.Nullable;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Поиск компонент Java.
 */
public final class JavaComponentFinder {
    private final IEnvironment environment;

    /**
     * @param environment окружение
     */
    public JavaComponentFinder(IEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Возвращает самый верхний продходящий компонент Java. Если в диапазоне версий ничего не найдено,
     * верхняя граница не учитывается.
     *
     * @param inventoryVersion       инвентори
     * @param architecture           архитектура
     * @param mustContainJavaFx      должен ли содержать JavaFX
     * @param minimalMajorJavaVersion наименьшая версия java
     * @param maximumMajorJavaVersion наибольшая версия java
     * @return компонент Java
     */
    public Optional<IComponent> findJavaComponentByRange(
      IInventoryVersion inventoryVersion,
      Architecture architecture,
      boolean mustContainJavaFx,
      int minimalMajorJavaVersion,
      int maximumMajorJavaVersion) {

        IInventoryMeta metadata = inventoryVersion.getMetadataUninterruptibly();

        // The first pass honours both bounds inclusively and returns the highest matching version.
        Optional<IComponent> foundJavaComponent = metadata.componentsStream().filter(
            c -> isSuitableJavaComponent(c, architecture, mustContainJavaFx, minimalMajorJavaVersion,
                                         maximumMajorJavaVersion))
                                                          .max(Comparator.comparing(IComponent::getVersion));

        // The fallback drops only the upper bound, while the lower bound, OS, architecture and
        // JavaFX rules still apply. Example: with range 8..11 and only a 17 component, the first
        // pass is empty and 17 is returned here; with only a 7 component, both passes come back
        // empty.
        if (foundJavaComponent.isPresent()) {
            return foundJavaComponent;
        }
        return metadata.componentsStream().filter(
            c -> isSuitableJavaComponent(c, architecture, mustContainJavaFx, minimalMajorJavaVersion, null))
                       .max(Comparator.comparing(IComponent::getVersion));
    }

    /**
     * Возвращает компонент Java из продуктов, содержащих компонент, которому принадлежит файл.
     * Если файл не принадлежит никакому компоненту в инвентори, возвращает пустой optional.
     *
     * @param inventoryVersion  инвентори.
     * @param architecture      какая архитектура джава нужна
     * @param executableFile    исполняемый файл
     * @param minimalJavaVersion минимальная версия джава MAJOR
     * @param mustContainJavaFx нужно ли в java наличие JavaFX.
     */
    public Optional<IComponent> findJavaComponent(
      IInventoryVersion inventoryVersion,
      Architecture architecture,
      Path executableFile,
      int minimalJavaVersion,
      boolean mustContainJavaFx) {

        // Normalizing to an absolute path lets the startsWith check in getComponentByFile match
        // relative paths or paths with . and .. segments.
        final Path exeFile = executableFile.toAbsolutePath().normalize();
        IInventoryMeta metadata = inventoryVersion.getMetadataUninterruptibly();

        final Optional<IComponent> componentByFile = getComponentByFile(metadata, exeFile);
        if (!componentByFile.isPresent()) {
            return Optional.empty();
        }

        // Every product containing the owning component is searched, with no upper version bound
        // and no fallback; a Java component reached through several products is simply compared
        // again by max.
        return productsByComponent(metadata, componentByFile.get())
          .flatMap(this::findJavaComponentsInProduct)
          .filter(c -> isContainJavaFx(c, mustContainJavaFx))
          .filter(c -> c.getArch().equals(com._1c.packaging.model.shared.Architecture.fromGears(architecture)))
          .filter(c -> c.getOs().toGears().equals(environment.getOsType()))
          .filter(c -> c.getVersion().getMajor() >= minimalJavaVersion)
          .max(Comparator.comparing(IComponent::getVersion));
    }

    /**
     * Path.startsWith compares whole name elements, so a file under comp10 does not match a
     * component directory comp1; if several component directories contain the file, the first in
     * stream order wins.
     */
    private Optional<IComponent> getComponentByFile(IInventoryMeta metadata, Path file) {
        return metadata.componentsStream().filter(c -> file.startsWith(
            InstalledFilesLayout.getComponentDir(metadata.getProductsHome(), c.getKey())))
                       .findFirst();
    }

    private Stream<IProduct> productsByComponent(IInventoryMeta metadata, IComponent component) {
        return metadata.productsStream().filter(p -> p.findComponent(component.getKey()).isPresent());
    }

    private Stream<IComponent> findJavaComponentsInProduct(IProduct product) {
        return product.getComponents().stream()
                      .filter(c -> JavaComponentInfo.findByComponentId(c.getId())
                                                    .isPresent());
    }

    /**
     * Gives false for components not recognized as Java, and otherwise true unless JavaFX is
     * required and the package lacks it.
     */
    private boolean isContainJavaFx(IComponent c, boolean mustContainJavaFx) {
        return JavaComponentInfo.findByComponentId(c.getId())
                                .filter(javaInfo -> !mustContainJavaFx || javaInfo
                                  .getPackageDescription().containsJavaFx())
                                .isPresent();
    }

    /**
     * A null maximum means no upper bound. The method returns false at the first failed check: an
     * unrecognized id, missing JavaFX when required, a major version below the minimum or above a
     * non-null maximum, a different OS, or a different architecture.
     */
    boolean isSuitableJavaComponent(
      IComponent c, Architecture arch, boolean mustContainJavaFx,
      int minimalMajorJavaVersion,
      @Nullable Integer maximumJavaVersion) {
        com._1c.packaging.model.shared.Architecture requestedArchitecture = com._1c.packaging.model.shared.Architecture
          .fromGears(arch);
        final Optional<JavaComponentInfo> componentInfoOptional = JavaComponentInfo
          .findByComponentId(c.getId());
        if (!componentInfoOptional.isPresent()) {
            return false;
        }
        if (mustContainJavaFx) {
            if (!componentInfoOptional.get().getPackageDescription().containsJavaFx()) {
                return false;
            }
        }
        if (c.getVersion().getMajor() < minimalMajorJavaVersion) {
            return false;
        }
        if (maximumJavaVersion != null && c.getVersion().getMajor() > maximumJavaVersion) {
            return false;
        }
        if (c.getOs()
             .toGears() != environment.getOsType()) {
            return false;
        }
        if (c.getArch() != requestedArchitecture) {
            return false;
        }
        return true;
    }
}
