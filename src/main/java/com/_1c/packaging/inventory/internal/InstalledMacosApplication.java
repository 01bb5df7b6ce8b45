/*
 * Records an installed macOS application by its directory path, which also serves as its
 * identifier.
 */
package com._1c.packaging.inventory.internal;

/**
 * An installed macOS application directory.
 */
final class InstalledMacosApplication {
    private final String path;

    InstalledMacosApplication(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    String getIdentifier() {
        return path;
    }
}
