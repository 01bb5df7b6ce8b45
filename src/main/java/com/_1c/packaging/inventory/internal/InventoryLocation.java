package com._1c.packaging.inventory.internal;

import java.nio.file.Path;

/**
 * Contents of inventory.loc: the root of the versions and the number of the current one.
 */
public class InventoryLocation {
    private Path rootPath;
    /**
     * Zero until set; version directories are numbered from 1.
     */
    private int version;

    public Path getRootPath() {
        return rootPath;
    }

    public void setRootPath(Path rootPath) {
        this.rootPath = rootPath;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
