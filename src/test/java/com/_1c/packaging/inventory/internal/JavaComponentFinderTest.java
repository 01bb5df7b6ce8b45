/*
 * Checks JavaComponentFinder against a chosen inventory version rather than the current one:
 * version 1 holds jdk-full 11, jdk-standard 17 and an app, version 2 drops jdk-full, and every
 * query in the first test runs on version 1. Queries go either by architecture, a boolean flag and
 * two numbers, or by an executable path, and results are compared by component key. The second
 * test passes the executable as a path relative to the working directory.
 */
package com._1c.packaging.inventory.internal;

import static com._1c.packaging.inventory.internal.TestInventories.ENV;
import static com._1c.packaging.inventory.internal.TestInventories.componentAttributes;
import static com._1c.packaging.inventory.internal.TestInventories.componentKey;
import static com._1c.packaging.inventory.internal.TestInventories.distroKey;
import static com._1c.packaging.inventory.internal.TestInventories.inventory;
import static com._1c.packaging.inventory.internal.TestInventories.productAttributes;
import static com._1c.packaging.inventory.internal.TestInventories.productKey;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.chassis.gears.env.Architecture;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.JavaComponentFinder;
import com._1c.packaging.model.shared.ComponentKey;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaComponentFinderTest {

    private static final ComponentKey JDK_FULL_11 = componentKey("jdk-full", "11.0.2");
    private static final ComponentKey JDK_STANDARD_17 = componentKey("jdk-standard", "17.0.1");
    private static final ComponentKey APP = componentKey("app", "1.0.0");

    @Test
    void javaComponentsOfAnEarlierCommittedVersion(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        IMutableProduct product = inventory.createNewVersion(null).getMutableMetadata()
                .installDistroIfAbsent(distroKey("distro"))
                .installProductIfAbsent(productKey("product"), productAttributes());
        for (ComponentKey key : new ComponentKey[] {JDK_FULL_11, JDK_STANDARD_17, APP}) {
            product.installComponentIfAbsent(key, componentAttributes());
        }
        inventory.commitNewVersion();
        inventory.createNewVersion(inventory.getCurrentVersion()).getMutableMetadata()
                .getMutableDistro(distroKey("distro")).get().getMutableProduct(productKey("product")).get()
                .uninstallComponentIfPresent(JDK_FULL_11);
        inventory.commitNewVersion();
        // getPreviousVersion is version 1 here, the only version still holding jdk-full 11.
        IInventoryVersion first = inventory.getPreviousVersion();

        // The finder gets the fixed Linux x86_64 environment, and its queries take the
        // environment's Architecture type rather than the model one used in the keys.
        JavaComponentFinder finder = new JavaComponentFinder(ENV);
        // With the flag true jdk-full 11 is expected; with it false the standard 17 JDK is
        // expected for both 11, 21 and 12, 16.
        assertEquals(Optional.of(JDK_FULL_11), key(finder.findJavaComponentByRange(first, Architecture.X86_64, true, 8, 21)));
        assertEquals(Optional.of(JDK_STANDARD_17), key(finder.findJavaComponentByRange(first, Architecture.X86_64, false, 11, 21)));
        assertEquals(Optional.of(JDK_STANDARD_17), key(finder.findJavaComponentByRange(first, Architecture.X86_64, false, 12, 16)));
        // Every installed component is x86_64, so an ARM64 query finds nothing.
        assertEquals(Optional.empty(), key(finder.findJavaComponentByRange(first, Architecture.ARM64, false, 8, 21)));
        Path appDir = InstalledFilesLayout.getComponentDir(first.getMetadata().getProductsHome(), APP);
        // An executable inside the app component's directory yields jdk-full 11 for these
        // arguments, while a path under no component yields empty.
        assertEquals(Optional.of(JDK_FULL_11),
                key(finder.findJavaComponent(first, Architecture.X86_64, appDir.resolve("bin/app"), 11, true)));
        assertEquals(Optional.empty(),
                key(finder.findJavaComponent(first, Architecture.X86_64, store.resolve("elsewhere/app"), 8, false)));
    }

    @Test
    void relativeExecutablePathIsResolvedBeforeNormalizing(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        IMutableProduct product = inventory.createNewVersion(null).getMutableMetadata()
                .installDistroIfAbsent(distroKey("distro"))
                .installProductIfAbsent(productKey("product"), productAttributes());
        product.installComponentIfAbsent(JDK_FULL_11, componentAttributes());
        inventory.commitNewVersion();
        IInventoryVersion version = inventory.getCurrentVersion();
        Path java = InstalledFilesLayout.getComponentDir(version.getMetadata().getProductsHome(), JDK_FULL_11)
                .resolve("bin/java");
        // The temp store lies outside the working directory, so the relative path climbs with
        // "..", as checked below.
        Path relative = Paths.get("").toAbsolutePath().relativize(java);

        // The path can only match the component's directory once made absolute against the working
        // directory, since normalizing a relative path keeps its leading "..".
        Optional<IComponent> found = new JavaComponentFinder(ENV)
                .findJavaComponent(version, Architecture.X86_64, relative, 11, false);

        assertEquals("..", relative.getName(0).toString());
        assertEquals(Optional.of(JDK_FULL_11), key(found));
    }

    /**
     * Maps the found component to its key so Optional equality compares keys only.
     */
    private static Optional<ComponentKey> key(Optional<IComponent> component) {
        return component.map(IComponent::getKey);
    }
}
