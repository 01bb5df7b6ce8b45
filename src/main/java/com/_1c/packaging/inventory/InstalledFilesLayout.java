/*
 * Computes installation directories for products and components from their keys. Both public
 * methods share one path builder, so a product and a component with the same id, version, OS and
 * architecture resolve to the same directory.
 */
package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Where installed products and components lie under the products home:
 * {@code <productsHome>/<id>/<version>/<os>-<arch>}.
 */
public final class InstalledFilesLayout {

    private InstalledFilesLayout() {
    }

    @Nonnull
    public static Path getProductDir(Path productsHome, ProductKey key) {
        return getDir(productsHome, key.getId(), key.getVersion(), key.getOsType(), key.getArchitecture());
    }

    @Nonnull
    public static Path getComponentDir(Path productsHome, ComponentKey key) {
        return getDir(productsHome, key.getId(), key.getVersion(), key.getOsType(), key.getArchitecture());
    }

    /**
     * Names are lowercased with Locale.ROOT so the result does not depend on the default locale;
     * for LINUX, an architecture named x86_64, id demo and version 1.0.0 this gives
     * <productsHome>/demo/1.0.0/linux-x86_64.
     */
    private static Path getDir(Path productsHome, String id, SemanticVersion version, OsType os, Architecture arch) {
        return productsHome.resolve(id).resolve(version.toString())
                .resolve(os.name().toLowerCase(Locale.ROOT) + '-' + arch.getName().toLowerCase(Locale.ROOT));
    }
}
