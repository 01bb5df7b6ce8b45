/*
 * Represents the installer itself as a component of the inventory. Its key always uses the fixed
 * INSTALLER_ID together with the given version, OS and architecture. File metadata, SHA-1 lookups
 * and snapshot visits are delegated to an InstalledFilesContainerMixin, which turns relative names
 * into files under this component's directory in the products home of the shared InventoryMeta.
 * Shortcuts, URI schemes and macOS applications are kept in plain lists: the add and set methods
 * fill them, and the forEach visitors and has checks read them. One object serves as both the
 * mutable and the read-only interface.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstalledMacosApplicationsVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IInstalledUriSchemesVisitor;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IMutableInstallerComponent;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class InstallerComponent implements IInstallerComponent, IMutableInstallerComponent
{

    /**
     * Built once in the constructor; the id, version, OS and architecture getters all read from
     * this key.
     */
    private final ComponentKey key;
    private final InventoryMeta meta;
    /**
     * Receives a resolver instead of a fixed directory. Each resolution reads the products home
     * from meta at that moment, not at construction time.
     */
    private final InstalledFilesContainerMixin installedFiles;
    /**
     * These three lists keep insertion order, accept duplicates, and are never cleared by this
     * class.
     */
    private final List<InstalledShortcut> shortcuts = new ArrayList<>();
    private final List<InstalledUriScheme> uriSchemes = new ArrayList<>();
    private final List<InstalledMacosApplication> macosApps = new ArrayList<>();
    /**
     * Stays null until setPaths runs or getPaths first replaces it with an empty list.
     */
    private List<Path> paths;

    InstallerComponent(SemanticVersion version, OsType osType, Architecture arch, InventoryMeta meta)
    {
        this.meta = meta;
        this.key = new ComponentKey(IInstallerComponent.INSTALLER_ID, version, osType, arch);
        // The method reference passes this object to the mixin. resolveInstallerFile uses meta and
        // key, and both are already assigned on the lines above.
        this.installedFiles = new InstalledFilesContainerMixin(this::resolveInstallerFile);
    }

    @Override
    @Nonnull
    public ComponentKey getKey()
    {
        return key;
    }

    @Override
    @Nonnull
    public String getId()
    {
        return this.key.getId();
    }

    @Override
    @Nonnull
    public SemanticVersion getVersion()
    {
        return this.key.getVersion();
    }

    @Override
    @Nonnull
    public OsType getOs()
    {
        return this.key.getOsType();
    }

    @Override
    @Nonnull
    public Architecture getArch()
    {
        return this.key.getArchitecture();
    }

    @Override
    public void setPaths(List<Path> paths)
    {
        // A null list fails with IllegalArgumentException. Each element is normalized, so for
        // example a/./b/../c is stored as a/c.
        Preconditions.checkArgument(paths != null, "paths must be not null"); //$NON-NLS-1$
        List<Path> normalizedPaths = new ArrayList<>();
        for (Path path : paths)
        {
            normalizedPaths.add(path.normalize());
        }
        // Takes an immutable copy, so later changes to the caller's list do not show up here and
        // getPaths hands out a list that cannot be modified.
        this.paths = ImmutableList.copyOf(normalizedPaths);
    }

    @Override
    @Nonnull
    public List<Path> getPaths()
    {
        // Turns the unset state into an empty list on first read, so getPaths never returns null.
        // A later setPaths still replaces that empty list.
        if (paths == null)
        {
            paths = Collections.emptyList();
        }
        return paths;
    }

    @Override
    @Nonnull
    public Optional<String> getActualFileSha1(String relativeFilePathName) throws InterruptedException
    {
        return installedFiles.getActualFileSha1(relativeFilePathName);
    }

    @Override
    @Nonnull
    public Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName)
    {
        return installedFiles.getActualFileSha1Uninterruptibly(relativeFilePathName);
    }

    @Override
    public void snapshotAction(IFileSnapshotVisitor pathVisitor) throws InterruptedException
    {
        installedFiles.snapshotAction(pathVisitor);
    }

    @Override
    public void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor visitor)
    {
        installedFiles.snapshotActionUninterruptibly(visitor);
    }

    @Override
    public String toString()
    {
        return "InstallerComponent [key=[" + key + "]]"; //$NON-NLS-1$
    }

    @Override
    public void addFileMeta(String pathName, String sha1, FileType type, boolean modifiable)
    {
        installedFiles.addFileMeta(pathName, sha1, type, modifiable);
    }

    @Override
    public void addShortcutFileMeta(String knownFolderAbsolutePath, String relativePath)
    {
        shortcuts.add(new InstalledShortcut(knownFolderAbsolutePath, relativePath));
    }

    @Override
    public void addUriSchemeFileMeta(String protocol)
    {
        uriSchemes.add(new InstalledUriScheme(protocol));
    }

    /**
     * Appends rather than replaces, so every call adds one more entry that forEachMacosApplication
     * will visit.
     */
    @Override
    public void setMacosApplicationFileMeta(String path)
    {
        macosApps.add(new InstalledMacosApplication(path));
    }

    @Override
    public void forEachShortcut(IInstalledShortcutsVisitor visitor)
    {
        // Passes each shortcut's known folder name and relative path to the visitor, in the order
        // the shortcuts were added.
        shortcuts.forEach(s -> visitor.visit(s.getKnownFolderName(), s.getRelativePath()));
    }

    @Override
    public void forEachUriScheme(IInstalledUriSchemesVisitor visitor)
    {
        uriSchemes.forEach(s -> visitor.visit(s.getProtocol()));
    }

    @Override
    public void forEachMacosApplication(IInstalledMacosApplicationsVisitor visitor)
    {
        macosApps.forEach(ma -> visitor.visit(ma.getPath()));
    }

    @Override
    public boolean hasShortcuts()
    {
        return !shortcuts.isEmpty();
    }

    @Override
    public boolean hasUriSchemes()
    {
        return !uriSchemes.isEmpty();
    }

    @Override
    public boolean hasMacosApplications()
    {
        return !macosApps.isEmpty();
    }

    @Override
    @Nonnull
    public IInstallerComponent view()
    {
        // Returns this same object, so changes made later through the mutable interface are
        // visible through the returned view.
        return this;
    }

    /**
     * Resolves against the directory that InstalledFilesLayout gives for the current products home
     * and this key. For example, bin/setup becomes that directory plus bin/setup.
     */
    private Path resolveInstallerFile(String relativeFilePathName)
    {
        Path productsHome = meta.getProductsHome();
        Path installerDir = InstalledFilesLayout.getComponentDir(productsHome, key);
        return installerDir.resolve(relativeFilePathName);
    }
}
