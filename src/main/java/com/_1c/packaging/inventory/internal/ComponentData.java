/*
 * Holds the changeable, persisted state behind one Component: dependencies, localized texts,
 * installed files, shortcuts, URI schemes, macOS applications, services, ring modules and paths.
 * Shortcuts, URI schemes, macOS applications and services sit in TreeMaps keyed by an identifier,
 * so a repeated identifier replaces the earlier entry and visits run in sorted key order. Paths
 * and ring modules are held as immutable copies and read back as empty lists before they are first
 * set. Installed file locations are resolved under the component's directory in the products home
 * of the inventory version, and deleteData clears this component's data from that version's
 * mutable metadata.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.IInstalledMacosApplicationsVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IInstalledUriSchemesVisitor;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.PackageType;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.inventory.ServiceInfo;
import com._1c.packaging.model.shared.ComponentKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Backend of a component whose changes are persisted.
 */
class ComponentData implements IPersistentData {

    /**
     * Used to locate the component directory and to clear this component's version data.
     */
    private final ComponentKey key;

    private final InclusionType inclusionType;

    private final PackageType packageType;

    /**
     * Direct dependencies keyed by component key; LinkedHashMap keeps insertion order for
     * getDependencies and toString.
     */
    private final Map<ComponentKey, Component> dependencies = new LinkedHashMap<>();

    private final Localization localization = new Localization();

    private final InstalledFilesContainerMixin installedFiles;

    /**
     * Keyed by each shortcut's identifier; a shortcut with the same identifier replaces the
     * earlier one.
     */
    private final Map<String, InstalledShortcut> shortcuts = new TreeMap<>();

    private final Map<String, InstalledUriScheme> uriSchemes = new TreeMap<>();

    private final Map<String, InstalledMacosApplication> macosApps = new TreeMap<>();
    
    /**
     * Keyed by service name; services are returned in name order, not the order given to
     * setServices.
     */
    private final Map<String, ServiceInfo> services = new TreeMap<>();
    
    private final InventoryVersion inventoryVersion;

    /**
     * Null until first set or read; getPaths replaces null with an empty list.
     */
    private List<Path> paths;
    
    private List<RingModuleInfo> ringModules;
    
    private final ByteSize size;

    /**
     * @param componentKey intrinsic component properties
     * @param inclusionType component installation inclusion type
     * @param packageType kind of package associated with this component
     * @param inventoryVersion inventory version the component data belongs to
     * @param size component size
     */
    ComponentData(ComponentKey componentKey,
                  InclusionType inclusionType,
                  PackageType packageType,
                  InventoryVersion inventoryVersion, 
                  ByteSize size) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(inclusionType != null, "inclusionType must not be null");
        Preconditions.checkArgument(packageType != null, "packageType must not be null");
        Preconditions.checkArgument(inventoryVersion != null, "inventoryVersion must not be null");
        Preconditions.checkArgument(size != null, "size must not be null");
        this.key = componentKey;
        this.inclusionType = inclusionType;
        this.packageType = packageType;
        this.inventoryVersion = inventoryVersion;
        // The resolver is a method reference, so the inventory metadata is read only when a file
        // is resolved, not at construction.
        this.installedFiles = new InstalledFilesContainerMixin(this::resolveComponentFile);
        this.size = size;
    }

    @Nonnull
    InclusionType inclusionType() {
        return inclusionType;
    }

    @Nonnull
    PackageType packageType() {
        return packageType;
    }

    @Nonnull
    Map<ComponentKey, Component> dependencies() {
        return dependencies;
    }

    @Nonnull
    Localization localization() {
        return localization;
    }

    @Nonnull
    InstalledFilesContainerMixin installedFiles() {
        return installedFiles;
    }

    void addShortcut(String knownFolderAbsolutePath, String relativePath) {
        InstalledShortcut s = new InstalledShortcut(knownFolderAbsolutePath, relativePath);
        // Same identifier means replacement: adding an identical shortcut twice keeps one entry.
        shortcuts.put(s.getIdentifier(), s);
    }

    void addUriScheme(String protocol) {
        InstalledUriScheme us = new InstalledUriScheme(protocol);
        uriSchemes.put(us.getIdentifier(), us);
    }

    void addMacosApplication(String path) {
        InstalledMacosApplication ma = new InstalledMacosApplication(path);
        macosApps.put(ma.getIdentifier(), ma);
    }

    void forEachShortcut(IInstalledShortcutsVisitor visitor) {
        // Visits in sorted identifier order, since shortcuts is a TreeMap.
        shortcuts.values().forEach(s -> visitor.visit(s.getKnownFolderName(), s.getRelativePath()));
    }

    void forEachUriScheme(IInstalledUriSchemesVisitor visitor) {
        uriSchemes.values().forEach(s -> visitor.visit(s.getProtocol()));
    }

    void forEachMacosApplication(IInstalledMacosApplicationsVisitor visitor) {
        macosApps.values().forEach(ma -> visitor.visit(ma.getPath()));
    }

    boolean hasShortcuts() {
        return !shortcuts.isEmpty();
    }

    boolean hasUriSchemes() {
        return !uriSchemes.isEmpty();
    }

    boolean hasMacosApplications() {
        return !macosApps.isEmpty();
    }

    void setPaths(List<Path> paths) {
        Preconditions.checkArgument(paths != null, "paths must be not null");
        // Each path is normalized before storing, for example "a/./b/../c" becomes "a/c".
        List<Path> normalizedPaths = new ArrayList<>();
        for (Path path : paths) {
            normalizedPaths.add(path.normalize());
        }
        // Immutable copy, so callers of getPaths cannot change it and later changes to the
        // argument list do not show through; Guava rejects null elements here.
        this.paths = ImmutableList.copyOf(normalizedPaths);
    }

    @Nonnull
    List<Path> getPaths() {
        if (paths == null) {
            // Lazily replaces an unset value so callers never receive null.
            paths = Collections.emptyList();
        }
        return paths;
    }

    @Nonnull
    List<RingModuleInfo> getRingModules() {
        if (ringModules == null) {
            ringModules = Collections.emptyList();
        }
        return  ringModules;
    }

    void setRingModules(List<RingModuleInfo> ringModules) {
        Preconditions.checkArgument(ringModules != null, "ringModules must be not null");
        // Immutable copy; null elements are rejected by Guava.
        this.ringModules = ImmutableList.copyOf(ringModules);
    }

    @Nonnull
    List<ServiceInfo> getServices() {
        // Returns a fresh immutable copy, sorted by service name.
        return ImmutableList.copyOf(services.values());
    }

    void setServices(List<ServiceInfo> services) {
        Preconditions.checkArgument(services != null, "services must be not null");
        // Replaces the whole set; if two services share a name, the later one in the list is kept.
        this.services.clear();
        services.forEach(service -> this.services.put(service.getName(), service));
    }

    @Nonnull
    ByteSize getSize() {

        return size;
    }


    @Override
    public void deleteData() {
    	// Clears this component's entries in the version's mutable metadata by key; the in-memory
    	// fields of this object are left as they are.
    	inventoryVersion.getMutableMetadata().clearComponentVersionData(key);
    }

    /**
     * Maps a file name relative to the component to a full path under the component directory in
     * the products home.
     */
    private Path resolveComponentFile(String relativeFilePathName) {
        try {
            Path productsHome = inventoryVersion.getMetadata().getProductsHome();
            return InstalledFilesLayout.getComponentDir(productsHome, key).resolve(relativeFilePathName);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and returns null when reading the metadata is
            // interrupted, so callers must handle a null path.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
