/*
 * Declares the storage operations of the inventory. They cover the inventory location, meta,
 * per-language descriptions, component, installer and product snapshots, component attributes and
 * file SHA-1 snapshots. Most operations come in pairs: one declares InterruptedException and an
 * Uninterruptibly twin does not, so the caller chooses whether a thread interrupt can stop the
 * work. Load methods return nothing and take the InventoryMeta or FilesSnapshot they load into,
 * along with the file to read.
 */
package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InventoryStructureException;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public interface IPersister
{
    /**
     * The only operation that returns a value, and that value is declared non-null.
     */
    @Nonnull
    InventoryLocation loadInventoryLocation(Path inventoryStore);

    void saveInventoryLocationTransactionally(Path inventoryStore, InventoryLocation inventoryLocation);

    void loadMeta(InventoryMeta inventoryMeta, Path metaFile) throws InterruptedException;

    void loadMetaUninterruptibly(InventoryMeta inventoryMeta, Path metaFile);

    /**
     * The lang argument selects which language's descriptions are read; saveDescriptions takes the
     * same kind of argument to choose what it writes.
     */
    void loadDescriptions(InventoryMeta inventoryMeta, Path descriptionsFile, String lang) throws InterruptedException;

    void loadDescriptionsUninterruptibly(InventoryMeta inventoryMeta, Path descriptionsFile, String lang);

    /**
     * Unlike the load methods, this save and saveDescriptions take no path, so the target location
     * has to come from the meta or the implementation.
     */
    void saveMeta(InventoryMeta meta);

    void saveDescriptions(InventoryMeta meta, String lang);

    void saveComponentsSnapshot(Set<IComponent> components, InventoryMeta meta) throws InterruptedException;

    void saveComponentsSnapshotUninterruptibly(Set<IComponent> components, InventoryMeta meta);

    /**
     * Installer components are passed as a List, while regular components and products are passed
     * as Sets.
     */
    void saveInstallerComponentsSnapshot(List<IInstallerComponent> installerComponentsSnapshot, InventoryMeta meta)
            throws InterruptedException;

    void saveInstallerComponentsSnapshotUninterruptibly(List<IInstallerComponent> installerComponentsSnapshot,
            InventoryMeta meta);

    void saveInstallerComponentsAttributes(List<IInstallerComponent> components, InventoryMeta meta)
            throws InterruptedException;

    void saveInstallerComponentsAttributesUninterruptibly(List<IInstallerComponent> components, InventoryMeta meta);

    void loadComponentSnapshot(InventoryMeta meta, Path componentsSnapshotFile) throws InterruptedException;

    void loadComponentSnapshotUninterruptibly(InventoryMeta meta, Path componentsSnapshotFile);

    void loadComponentsAttributes(InventoryMeta meta, Path componentsAttributesFile) throws InterruptedException;

    void loadComponentsAttributesUninterruptibly(InventoryMeta meta, Path componentsAttributesFile);

    void saveComponentsAttributes(Set<IComponent> components, InventoryMeta meta) throws InterruptedException;

    void saveComponentsAttributesUninterruptibly(Set<IComponent> components, InventoryMeta meta);

    /**
     * Takes an explicit file path instead of the meta, unlike the component snapshot saves.
     */
    void saveProductsSnapshot(Set<IProduct> products, Path productsSnapshotFile) throws InterruptedException;

    void saveProductsSnapshotUninterruptibly(Set<IProduct> products, Path productsSnapshotFile);

    void loadProductsSnapshot(InventoryMeta meta, Path productsSnapshotFile) throws InterruptedException;

    void loadProductsSnapshotUninterruptibly(InventoryMeta meta, Path productsSnapshotFile);

    /**
     * Maps each file path to its SHA-1 string. This method declares neither InterruptedException
     * nor any other checked exception.
     */
    void saveInventorySnapshot(Map<Path, String> sha1s, InventoryVersion target);

    /**
     * The only method that declares InventoryStructureException, and it writes its result into the
     * FilesSnapshot the caller supplies.
     */
    void loadInventorySnapshot(Path snapshotFilePath, FilesSnapshot result) throws InventoryStructureException;
}
