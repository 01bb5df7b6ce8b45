/*
 * Computes an immutable diff between two inventory versions covering installer components,
 * distributions, and products with their component sets. The static factory reads each non-null
 * version's metadata into plain sets and maps through the private populate helper. It then derives
 * every difference by set arithmetic on keys, treating a null version as empty. The private
 * constructor only wraps the results in unmodifiable views and the getters return those views, so
 * all work happens once in create.
 */
package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Класс, содержайщий разницу между версиями
 */
@Immutable
public final class InventoryVersionsDiff {
    /**
     * Keys of installer components found in the previous version but not in the current one.
     */
    private final Set<ComponentKey> uninstalledInstallers;
    /**
     * Keys of installer components found in the current version but not in the previous one.
     */
    private final Set<ComponentKey> installedInstallers;

    /**
     * Distro keys present only in the current version (registered) and, in the next field, only in
     * the previous one (unregistered).
     */
    private final Set<DistroKey> registeredDistros;
    private final Set<DistroKey> unregisteredDistros;

    /**
     * Products whose key exists only in the current version, each mapped to its full current
     * component set; the next field is the mirror for products that exist only in the previous
     * version.
     */
    private final Map<ProductKey, Set<ComponentKey>> installedProductsToInstalledComponents;
    private final Map<ProductKey, Set<ComponentKey>> uninstalledProductsToUninstalledComponents;

    /**
     * Products present in both versions whose component sets differ, mapped to the components
     * added in the current version; the next field maps the same products to the components
     * removed. Both maps always share one key set, and a value may be empty when a product only
     * gained or only lost components.
     */
    private final Map<ProductKey, Set<ComponentKey>> modifiedProductsToInstalledComponents;
    private final Map<ProductKey, Set<ComponentKey>> modifiedProductsToUninstalledComponents;

    /**
     * Either argument may be null; a null side contributes no installers, products or distros. So
     * create(null, v) reports everything in v as installed or registered, create(v, null) reports
     * everything as removed, and create(null, null) gives all-empty results.
     */
    public static InventoryVersionsDiff create(@Nullable IInventoryVersion previousVersion,
                                               @Nullable IInventoryVersion currentVersion) {

        // These defaults stay empty when currentVersion is null; otherwise the populate helper
        // fills the two collections in place and returns the installer list.
        List<IInstallerComponent> currentInstallerComponents = Collections.emptyList();
        Map<ProductKey, HashSet<ComponentKey>> currentVersionProducts = new HashMap<>();
        Set<DistroKey> currentVersionDistros = new HashSet<>();
        if (currentVersion != null) {
            currentInstallerComponents = populateVersionDistrosAndProductsAndGetInstallers(currentVersion,
                                                                                           currentVersionProducts,
                                                                                           currentVersionDistros);
        }

        List<IInstallerComponent> previousInstallerComponents = Collections.emptyList();
        Map<ProductKey, HashSet<ComponentKey>> previousVersionProducts = new HashMap<>();
        Set<DistroKey> previousVersionDistros = new HashSet<>();
        if (previousVersion != null) {
            previousInstallerComponents = populateVersionDistrosAndProductsAndGetInstallers(previousVersion,
                                                                                            previousVersionProducts,
                                                                                            previousVersionDistros);
        }

        // Installers are compared by key only, so an installer whose key is unchanged counts as
        // neither installed nor uninstalled; duplicate keys in one list collapse into one set
        // entry.
        Set<ComponentKey> currentInstallerComponentKeys = currentInstallerComponents.stream()
                                                                                    .map(IInstallerComponent::getKey)
                                                                                    .collect(Collectors.toSet());
        Set<ComponentKey> previousInstallerComponentsKeys = previousInstallerComponents.stream()
                                                                                       .map(IInstallerComponent::getKey)
                                                                                       .collect(Collectors.toSet());
        // Example: previous installers {A, B} and current {B, C} give uninstalled {A} here and
        // installed {C} below.
        Set<ComponentKey> uninstalledInstallerKeys = previousInstallerComponentsKeys.stream()
                                                                                    .filter(
                                                                                      key -> !currentInstallerComponentKeys
                                                                                        .contains(
                                                                                          key))
                                                                                    .collect(Collectors.toSet());
        Set<ComponentKey> installedInstallerKeys = currentInstallerComponentKeys.stream()
                                                                                .filter(key -> !previousInstallerComponentsKeys
                                                                                  .contains(key))
                                                                                .collect(Collectors.toSet());

        // A distro present in both versions appears in neither result set.
        Set<DistroKey> registeredDistros = currentVersionDistros.stream()
                                                                .filter(d -> !previousVersionDistros.contains(d))
                                                                .collect(Collectors.toSet());
        Set<DistroKey> unregisteredDistros = previousVersionDistros.stream()
                                                                   .filter(d -> !currentVersionDistros.contains(d))
                                                                   .collect(Collectors.toSet());

        // Membership is decided by product key alone, and the value is the product's whole current
        // component set, not a difference. toMap meets no duplicate key because the keys come from
        // a map, and no null value because populate stores a new set for every product.
        Map<ProductKey, Set<ComponentKey>> installedProductsToInstalledComponents = currentVersionProducts.entrySet()
                                                                                                          .stream()
                                                                                                          .filter(
                                                                                                            e -> !previousVersionProducts
                                                                                                              .keySet()
                                                                                                              .contains(
                                                                                                                e.getKey()))
                                                                                                          .collect(
                                                                                                            Collectors
                                                                                                              .toMap(
                                                                                                                Map.Entry::getKey,
                                                                                                                Map.Entry::getValue));

        // Mirror of the step above: products found only in the previous version keep their full
        // previous component set.
        Map<ProductKey, Set<ComponentKey>> uninstalledProductsToUninstalledComponents = previousVersionProducts.entrySet()
                                                                                                               .stream()
                                                                                                               .filter(
                                                                                                                 e -> !currentVersionProducts
                                                                                                                   .keySet()
                                                                                                                   .contains(
                                                                                                                     e.getKey()))
                                                                                                               .collect(
                                                                                                                 Collectors
                                                                                                                   .toMap(
                                                                                                                     Map.Entry::getKey,
                                                                                                                     Map.Entry::getValue));

        // Products present on both sides are only candidates; the next step keeps those whose
        // component sets are not identical.
        final Set<ProductKey> probablyModifiedProducts = currentVersionProducts.keySet()
                                                                               .stream()
                                                                               .filter(pk -> previousVersionProducts
                                                                                 .keySet()
                                                                                 .contains(pk))
                                                                               .collect(Collectors.toSet());
        // A symmetric difference is empty exactly when both sets hold the same keys, so a product
        // with an unchanged set stays out of both modified maps. Example: previous {x, y} and
        // current {y, z} give {x, z}, so the product is kept.
        final Set<ProductKey> modifiedProducts = probablyModifiedProducts.stream()
                                                                         .filter(pk -> !Sets.symmetricDifference(
                                                                           currentVersionProducts
                                                                             .get(pk),
                                                                           previousVersionProducts
                                                                             .get(pk))
                                                                                            .isEmpty())
                                                                         .collect(Collectors.toSet());
        // Sets.difference returns a live view over the two source sets, and copyInto materializes
        // it into a standalone HashSet; continuing the example, this map gets {z} for the product.
        final Map<ProductKey, Set<ComponentKey>> modifiedProductsToInstalledComponents = new HashMap<>();
        modifiedProducts.forEach(pk -> modifiedProductsToInstalledComponents
          .put(pk, Sets.difference(currentVersionProducts.get(pk), previousVersionProducts.get(pk))
                       .copyInto(new HashSet<>())));

        // The removed side for the same products; in the example this map gets {x}.
        final Map<ProductKey, Set<ComponentKey>> modifiedProductsToUninstalledComponents = new HashMap<>();
        modifiedProducts.forEach(pk -> modifiedProductsToUninstalledComponents
          .put(pk, Sets.difference(previousVersionProducts.get(pk), currentVersionProducts.get(pk))
                       .copyInto(new HashSet<>())));

        return new InventoryVersionsDiff(uninstalledInstallerKeys, installedInstallerKeys, registeredDistros,
                                         unregisteredDistros, installedProductsToInstalledComponents,
                                         uninstalledProductsToUninstalledComponents,
                                         modifiedProductsToInstalledComponents,
                                         modifiedProductsToUninstalledComponents);
    }

    /**
     * Fills versionProducts with each product's component keys and versionDistros with each distro
     * key, then returns the metadata's installer components. Both collections must be mutable
     * because they are written in place, and a later product with a key equal to an earlier one
     * replaces its entry.
     */
    @Nonnull
    private static List<IInstallerComponent> populateVersionDistrosAndProductsAndGetInstallers(
      IInventoryVersion version,
      Map<ProductKey, HashSet<ComponentKey>> versionProducts,
      Set<DistroKey> versionDistros) {

        IInventoryMeta metadata = version.getMetadataUninterruptibly();

        metadata.productsStream().forEach(p -> {
            // Wrapping the collected keys in a new HashSet guarantees the value matches the map's
            // declared HashSet value type, whatever set type toSet produces.
            final HashSet<ComponentKey> set = new HashSet<>(p.getComponents()
                                                            .stream().map(IComponent::getKey).collect(
                Collectors.toSet()));
            versionProducts.put(p.getKey(), set);
        });
        metadata.distrosStream().map(IDistro::getKey).forEach(versionDistros::add);

        return metadata.getInstallerComponents();
    }

    /**
     * Each argument is wrapped in an unmodifiable view, not copied, so the view reflects its
     * backing collection; create passes collections it no longer touches.
     * Collections.unmodifiableSet and unmodifiableMap reject null, so no field can be null.
     */
    private InventoryVersionsDiff(
      Set<ComponentKey> uninstalledInstallers,
      Set<ComponentKey> installedInstallers,
      Set<DistroKey> registeredDistros,
      Set<DistroKey> unregisteredDistros,
      Map<ProductKey, Set<ComponentKey>> installedProductsToInstalledComponents,
      Map<ProductKey, Set<ComponentKey>> uninstalledProductsToUninstalledComponents,
      Map<ProductKey, Set<ComponentKey>> modifiedProductsToInstalledComponents,
      Map<ProductKey, Set<ComponentKey>> modifiedProductsToUninstalledComponents
    ) {

        this.uninstalledInstallers = Collections.unmodifiableSet(uninstalledInstallers);
        this.installedInstallers = Collections.unmodifiableSet(installedInstallers);
        this.registeredDistros = Collections.unmodifiableSet(registeredDistros);
        this.unregisteredDistros = Collections.unmodifiableSet(unregisteredDistros);
        this.installedProductsToInstalledComponents = Collections.unmodifiableMap(
          installedProductsToInstalledComponents);
        this.uninstalledProductsToUninstalledComponents = Collections.unmodifiableMap(
          uninstalledProductsToUninstalledComponents);
        this.modifiedProductsToInstalledComponents = Collections.unmodifiableMap(
          modifiedProductsToInstalledComponents);
        this.modifiedProductsToUninstalledComponents = Collections.unmodifiableMap(
          modifiedProductsToUninstalledComponents);
    }

    /**
     * Like every getter here, this returns the read-only view, whose add or remove calls throw
     * UnsupportedOperationException.
     */
    @Nonnull
    public Set<ComponentKey> getUninstalledInstallers() {
        return uninstalledInstallers;
    }

    @Nonnull
    public Set<ComponentKey> getInstalledInstallers() {
        return installedInstallers;
    }

    public Set<DistroKey> getRegisteredDistros() {
        return registeredDistros;
    }

    public Set<DistroKey> getUnregisteredDistros() {
        return unregisteredDistros;
    }

    public Map<ProductKey, Set<ComponentKey>> getInstalledProductsToInstalledComponents() {
        return installedProductsToInstalledComponents;
    }

    public Map<ProductKey, Set<ComponentKey>> getUninstalledProductsToUninstalledComponents() {
        return uninstalledProductsToUninstalledComponents;
    }

    public Map<ProductKey, Set<ComponentKey>> getModifiedProductsToInstalledComponents() {
        return modifiedProductsToInstalledComponents;
    }

    public Map<ProductKey, Set<ComponentKey>> getModifiedProductsToUninstalledComponents() {
        return modifiedProductsToUninstalledComponents;
    }
}
