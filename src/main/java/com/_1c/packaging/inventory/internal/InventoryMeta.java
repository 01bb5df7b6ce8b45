/*
 * Keeps the in-memory state of an installation inventory. It holds a list of distros that contain
 * products and components, and one installer component per architecture with a separate
 * compatibility choice. It also holds product and component data shared by key and
 * reference-counted, the registered locales, and header fields. Product and component queries walk
 * the distro list on each call; there is no index. Component data items are plain files under the
 * components directory: common items at <id>/<item>, version items at <id>/<arch
 * name>/<version>/<item>. File errors are rethrown as inventory access-denied or I/O exceptions
 * that carry the path.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.io.FileUtil;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.CannotInstallInstallerComponentException;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInstallerComponentInstallationValidationResult;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableInstallerComponent;
import com._1c.packaging.inventory.IMutableInventoryMeta;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstallerFeature;
import com._1c.packaging.inventory.InventoryAccessDeniedException;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.inventory.PackageType;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** IInventoryMeta object holds link to directory with products <br> */
public class InventoryMeta implements IInventoryMeta, IMutableInventoryMeta {

    /**
     * Fixed at construction. It supplies the components directory for every data path and is the
     * only field that equals and hashCode look at.
     */
    private final InventoryVersion inventoryVersion;
    /**
     * Distros in the order addDistro appended them. Every product and component query streams
     * through this list, so lookups take time linear in its contents.
     */
    private final List<IDistro> distros = new ArrayList<>();
    /**
     * Filled by registerLocale. Because it is a set, registering the same locale twice keeps one
     * entry.
     */
    private final Set<String> loadedLocales = new HashSet<>();

    private final InstallerComponentInstallationValidator installerValidator;
    private final IEnvironment env;

    /**
     * Product data shared by key under a reference count. Several holders of the same key use one
     * ProductData, and its data is deleted only when the last holder releases it.
     */
    private final Map<ProductKey, ObjectRef<ProductData>> products = new HashMap<>();
    /**
     * Same reference-counting scheme as products, applied to component data.
     */
    private final Map<ComponentKey, ObjectRef<ComponentData>> components = new HashMap<>();

    /** Installer components. Mutable non-view objects. */
    private final Map<Architecture, InstallerComponent> installers = new HashMap<>();

    /** Installer component kept for compatibility. */
    private InstallerComponent installerForCompatibility = null;

    /**
     * Not final, because setProductsHome can replace it. That setter stores an absolute,
     * normalized path, whereas the constructor keeps the path exactly as passed.
     */
    private Path productsHome;
    /**
     * This and the next two header fields start as null and stay null until their setters run.
     */
    private SemanticVersion metadataFormatVersion;
    private ZonedDateTime createdAt;
    private String createdBy;

    /**
     * Holds every LegacyFeature constant and never changes after construction.
     */
    private final @Nonnull Set<LegacyFeature> legacyFeatures = ImmutableSet.copyOf(EnumSet.allOf(LegacyFeature.class));

    /**
     * Replaced as a whole by setFeatures. It is always an immutable copy, so later changes to the
     * caller's set do not reach it.
     */
    private @Nonnull ImmutableSet<InstallerFeature> features;

    public InventoryMeta(InventoryVersion version, Path productsHome, IEnvironment env,
            Set<InstallerFeature> features) {
        // All four arguments are required. The features set is copied as given even when empty,
        // unlike setFeatures, which swaps an empty set for the supported features.
        Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(productsHome != null, "productsHome must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(env != null, "env must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(features != null, "features must not be null");
        this.inventoryVersion = version;
        this.productsHome = productsHome;
        installerValidator = new InstallerComponentInstallationValidator(env);
        this.env = env;
        this.features = ImmutableSet.copyOf(features);
    }

    /**
     * Installs specified installer component.
     *
     * @param version Version.
     * @param os OS.
     * @param arch Architecture.
     *
     * @return Installed component version.
     */
    @Nonnull
    @Override
    public IMutableInstallerComponent installInstallerComponentIfAbsent(SemanticVersion version, OsType os,
            Architecture arch) {
        Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(os != null, "os must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(arch != null, "arch must not be null"); //$NON-NLS-1$
        // The key combines the fixed installer id with the requested version, OS and arch. Only an
        // installer with exactly this key counts as already present.
        ComponentKey installerKey = new ComponentKey(IInstallerComponent.INSTALLER_ID, version, os, arch);
        // The map holds one installer per architecture, so only the one stored for arch is
        // examined, and it is kept only if its key matches.
        Optional<InstallerComponent> alreadyInstalledInstallerComponent =
                getInstallerComponentPrivate(arch)
                .filter(c -> c.getKey().equals(installerKey));
        if (alreadyInstalledInstallerComponent.isPresent()) {
            return alreadyInstalledInstallerComponent.get();
        }

        // Reached when there is no installer under arch, or the stored one differs in version or
        // OS. The validator decides; a passing result leads to a put that replaces whatever was
        // stored under that architecture.
        IInstallerComponentInstallationValidationResult result =
                installerValidator.canInstallInstallerComponent(this, installerKey);
        if (result.isInstallationOk()) {
            InstallerComponent installerComponent = new InstallerComponent(version, os, arch, this);
            addInstallerComponentPrivate(installerComponent);
            // Recomputed after every add on this path so that the compatibility installer matches
            // the new map contents.
            updateInstallerForCompatibility();
            return installerComponent;
        } else {
            // A failed check throws and leaves both the map and the compatibility installer
            // untouched.
            throw new CannotInstallInstallerComponentException(result, installerKey);
        }
    }

    /**
     * Unlike installInstallerComponentIfAbsent, this skips argument checks and validation and does
     * not recompute the compatibility installer. It reuses the installer under arch when version
     * and OS match; otherwise the new one replaces whatever was stored under arch.
     */
    @Nonnull
    public InstallerComponent addInstallerComponent(SemanticVersion version, OsType os, Architecture arch) {
        Optional<InstallerComponent> alreadyAdded = getInstallerComponentPrivate(arch)
                .filter(c -> version.equals(c.getVersion()) && os.equals(c.getOs()));

        if (alreadyAdded.isPresent()) {
            return alreadyAdded.get();
        } else {
            InstallerComponent installerComponent = new InstallerComponent(version, os, arch, this);
            addInstallerComponentPrivate(installerComponent);
            return installerComponent;
        }
    }

    /**
     * Sets the compatibility installer directly without adding it to the installers map. The next
     * install or uninstall through the public paths recomputes and overwrites it.
     */
    public void setInstallerComponentForCompatibility(SemanticVersion version, OsType os, Architecture arch) {
        installerForCompatibility = new InstallerComponent(version, os, arch, this);
    }

    /**
     * Returns installer component kept for compatibility.
     * @return Installer component for compatibility.
     */
    @Nullable
    public InstallerComponent getInstallerComponentForCompatibility() {
        return installerForCompatibility;
    }

    /**
     * Uninstall specified component version if present.
     *
     * @param version Version to uninstall.
     * @param os OS.
     * @param arch Architecture.
     */
    @Override
    public void uninstallInstallerComponentIfPresent(SemanticVersion version, OsType os, Architecture arch) {
        Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(os != null, "os must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(arch != null, "arch must not be null"); //$NON-NLS-1$

        // Only the installer stored under arch is looked at. Version and OS must match too;
        // otherwise nothing happens.
        getInstallerComponentPrivate(arch)
                .filter(c -> c.getVersion().equals(version) && c.getOs().equals(os) && c.getArch().equals(arch))
                .ifPresent(c -> {
                    // Files are removed first. If the deletion throws, the installer stays in the
                    // map and the compatibility choice is unchanged.
                    clearComponentVersionData(c.getKey());
                    // The two-argument remove drops the entry only while arch still maps to this
                    // same installer object.
                    installers.remove(c.getArch(), c);
                    updateInstallerForCompatibility();
                });
    }

    /**
     * Deletes all data related to specified component version.
     *
     * @param componentKey Component key.
     */
    void clearComponentVersionData(ComponentKey componentKey) {
        // Uses the same layout as the other version data paths: components dir, then id, then arch
        // name, then version string.
        Path componentRootPath = inventoryVersion.getComponentsDir().resolve(componentKey.getId());
        Path dir = componentRootPath
                .resolve(componentKey.getArchitecture().getName())
                .resolve(componentKey.getVersion().toString());
        try {
            // The version directory is deleted first so that its parent chain up to the component
            // root can then be handed over as possibly empty directories.
            FileUtil.delete(dir, 50, 50L, TimeUnit.MILLISECONDS);
            DirectoryUtils.deleteEmptyDirectories(dir.getParent(), componentRootPath);
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    /**
     * Forwards with UTF-8. The installed check and the path building happen in the charset
     * overload.
     */
    @Nonnull
    public Optional<String> readComponentVersionDataItem(String dataItemName, String id, SemanticVersion version,
            Architecture arch) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty"); //$NON-NLS-1$
        Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(arch != null, "arch must not be null"); //$NON-NLS-1$

        return readComponentVersionDataItem(dataItemName, StandardCharsets.UTF_8, id, version, arch);
    }

    @Nonnull
    @Override
    public Stream<IDistro> distrosStream() {
        return distros.stream();
    }

    @Nonnull
    @Override
    public Stream<IProduct> productsStream() {
        // Flattens distros into their products on every call. A product listed under two distros
        // appears twice in the stream.
        return distros.stream()
                .flatMap(d -> d.getProducts().stream());
    }

    @Nonnull
    @Override
    public Stream<IComponent> componentsStream() {
        return distros.stream()
                .flatMap(d -> d.getProducts().stream())
                .flatMap(p -> p.getComponents().stream());
    }

    @Override
    public boolean componentExists(ComponentKey componentKey) {
        Preconditions.checkArgument(componentKey != null, " componentkey must be not null");
        // Linear scan over every component of every product of every distro, comparing whole keys.
        return componentsStream().anyMatch(c -> c.getKey().equals(componentKey));
    }

    @Override
    public boolean productExists(ProductKey productKey) {
        Preconditions.checkArgument(productKey != null, " productKey must be not null");
        return productsStream().anyMatch(c -> c.getKey().equals(productKey));
    }

    @Nonnull
    public Optional<String> readComponentVersionDataItem(String dataItemName, Charset charset, String id,
            SemanticVersion version, Architecture arch) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty"); //$NON-NLS-1$
        Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(arch != null, "arch must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(charset != null, "charset must not be null"); //$NON-NLS-1$

        // Version items can be read only for a component that some distro holds with this id,
        // version and arch. Otherwise the call fails with IllegalArgumentException rather than
        // returning an empty result.
        boolean installed = isComponentInstalled(id, version, arch);
        if (!installed) {
            String msg = "Component " + id + ':' + version + ':' + arch + " is not installed";
            throw new IllegalArgumentException(msg);
        }

        Path dir = getComponentRootPath(id)
                .resolve(arch.getName())
                .resolve(version.toString());
        // A missing file yields an empty Optional; an existing file is read whole.
        return readFileContent(dataItemName, dir, charset);
    }

    @Nonnull
    public Optional<String> readComponentCommonDataItem(String dataItemName, Charset charset, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty"); //$NON-NLS-1$
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");
        Preconditions.checkArgument(charset != null, "charset must not be null"); //$NON-NLS-1$

        // Common items sit directly in the component's root directory and are shared by all
        // versions and architectures. No installed check is made for them.
        Path dir = getComponentRootPath(id);
        return readFileContent(dataItemName, dir, charset);
    }

    @Nonnull
    public Optional<String> readComponentCommonDataItem(String dataItemName, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty"); //$NON-NLS-1$
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");

        return readComponentCommonDataItem(dataItemName, StandardCharsets.UTF_8, id);
    }

    @Override
    public void registerLocale(String locale) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty"); //$NON-NLS-1$
        loadedLocales.add(locale);
    }

    public void writeComponentVersionDataItem(String dataItemName, String id, SemanticVersion version,
            Architecture arch, String content) {
        writeComponentVersionDataItem(dataItemName, StandardCharsets.UTF_8, id, version, arch, content);
    }

    public void writeComponentVersionDataItem(String dataItemName, Charset charset, String id, SemanticVersion version,
            Architecture arch, String content) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty"); //$NON-NLS-1$
        Preconditions.checkArgument(charset != null, "charset must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty"); //$NON-NLS-1$
        Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(arch != null, "arch must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(content != null, "content must not be null"); //$NON-NLS-1$

        // Uses the same installed check as reading. A write for a component that no distro holds
        // fails before any directory is created.
        boolean installed = isComponentInstalled(id, version, arch);
        if (!installed) {
            String msg = "Component " + id + ':' + version + ':' + arch + " is not installed";
            throw new IllegalArgumentException(msg);
        }

        Path dir = getComponentRootPath(id)
                .resolve(arch.getName())
                .resolve(version.toString());
        try {
            // Creates the id, arch and version directories as needed, so the first write for a
            // version needs no prior setup.
            Files.createDirectories(dir);
            Path file = dir.resolve(dataItemName);
            // Guava's write replaces the whole file with the encoded bytes. Reading it back with a
            // different charset can change the text.
            com.google.common.io.Files.write(content.getBytes(charset), file.toFile());
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    public void writeComponentCommonDataItem(String dataItemName, String id, String content) {
        writeComponentCommonDataItem(dataItemName, StandardCharsets.UTF_8, id, content);
    }

    public void writeComponentCommonDataItem(String dataItemName, Charset charset, String id, String content) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");
        Preconditions.checkArgument(charset != null, "charset must not be null");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");
        Preconditions.checkArgument(content != null, "content must not be null");

        // Common items need no installed component; the root directory is created on demand.
        Path dir = getComponentRootPath(id);
        try {
            Files.createDirectories(dir);
            Path file = dir.resolve(dataItemName);
            com.google.common.io.Files.write(content.getBytes(charset), file.toFile());
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    public void deleteComponentVersionDataItem(String dataItemName, String id, SemanticVersion version,
            Architecture arch) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty"); //$NON-NLS-1$
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty"); //$NON-NLS-1$
        Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(arch != null, "arch must not be null"); //$NON-NLS-1$

        // No installed check is made here, unlike the read and write paths for version items.
        Path dir = getComponentRootPath(id)
                .resolve(arch.getName())
                .resolve(version.toString());
        try {
            // The directory is created before the delete, so after this call the version directory
            // exists even if the item never did.
            Files.createDirectories(dir);
            Path file = dir.resolve(dataItemName);
            FileUtil.delete(file, 50, 50L, TimeUnit.MILLISECONDS);
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    public void deleteComponentCommonDataItem(String dataItemName, String id) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataItemName), "dataItemName must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "id must not be null or empty");

        Path dir = getComponentRootPath(id);
        try {
            // As with version items, the component root exists after this call whether or not the
            // item was there.
            Files.createDirectories(dir);
            Path file = dir.resolve(dataItemName);
            FileUtil.delete(file, 50, 50L, TimeUnit.MILLISECONDS);
        } catch (AccessDeniedException e) {
            throw new InventoryAccessDeniedException(dir, e);
        } catch (IOException e) {
            throw new InventoryFileIoException(dir, e);
        }
    }

    @Nonnull
    @Override
    public IInstallerComponentInstallationValidationResult canInstallInstallerComponent(SemanticVersion version,
            OsType os, Architecture arch) {
        Preconditions.checkArgument(version != null, "version must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(os != null, "os must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(arch != null, "arch must not be null"); //$NON-NLS-1$
        // Builds the same key as installInstallerComponentIfAbsent but only asks the validator;
        // nothing in this object changes.
        return installerValidator.canInstallInstallerComponent(this,
                new ComponentKey(IInstallerComponent.INSTALLER_ID, version, os, arch));
    }

    @Nonnull
    @Override
    public SemanticVersion getMetadataFormatVersion() {
        // Null until setMetadataFormatVersion has been called; the same holds for createdAt and
        // createdBy with their setters.
        return metadataFormatVersion;
    }

    public void setMetadataFormatVersion(SemanticVersion metadataFormatVersion) {
        this.metadataFormatVersion = metadataFormatVersion;
    }

    @Nonnull
    @Override
    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
    }

    @Nonnull
    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Nonnull
    @Override
    public Path getProductsHome() {
        return productsHome;
    }

    @Override
    public void setProductsHome(Path productsHome) {
        Preconditions.checkArgument(productsHome != null, "productsHome must not be null");
        // Stored as absolute and normalized. For example, a relative "a/../b" becomes "b" resolved
        // against the current working directory.
        this.productsHome = productsHome.toAbsolutePath().normalize();
    }

    public void setFeatures(Set<InstallerFeature> features) {
        Preconditions.checkArgument(features != null, "features must not be null");
        // An empty set stands for the default. For example, setFeatures(emptySet) makes
        // getFeatures return the contents of getSupportedFeatures.
        if (features.isEmpty()) {
            this.features = ImmutableSet.copyOf(InstallerFeature.getSupportedFeatures());
        } else {
            this.features = ImmutableSet.copyOf(features);
        }
    }

    @Nonnull
    @Override
    public IMutableDistro installDistroIfAbsent(DistroKey distroKey) {
        Preconditions.checkArgument(distroKey != null, "distroKey must not be null"); //$NON-NLS-1$
        // Returns a distro found with this key. Only when none exists does addDistro create and
        // append one.
        return getDistro(distroKey, IMutableDistro.class).orElseGet(() -> addDistro(distroKey));
    }

    @Nonnull
    public Distro addDistro(DistroKey distroKey) {
        Distro d;
        // Each new distro shares this meta's inventory version and environment.
        distros.add(d = new Distro(distroKey, inventoryVersion, env));
        return d;
    }

    @Nonnull
    @Override
    public Optional<IMutableDistro> getMutableDistro(DistroKey distroKey) {
        Preconditions.checkArgument(distroKey != null, "distroKey must not be null"); //$NON-NLS-1$

        return getDistro(distroKey, IMutableDistro.class);
    }

    @Override
    public void uninstallDistroIfPresent(DistroKey distroKey) {
        Preconditions.checkArgument(distroKey != null, "distroKey must not be null"); //$NON-NLS-1$

        Optional<Distro> od = getDistro(distroKey, Distro.class);
        if (od.isPresent()) {
            Distro d = od.get();
            // The distro leaves the list before its own uninstall runs, so later lookups by this
            // key no longer find it.
            distros.remove(d);
            d.uninstall();
        }
    }

    @Override
    public @Nonnull IInventoryMeta view() {
        // Returns this same mutable instance, not a read-only wrapper.
        return this;
    }

    @Nonnull
    @Override
    public List<IDistro> getDistros() {
        // A snapshot copy. Later adds and removals do not show in it, and changing it does not
        // affect this meta.
        return new ArrayList<>(distros);
    }

    @Nonnull
    @Override
    public Optional<IDistro> findDistro(DistroKey distroKey) {
        Preconditions.checkArgument(distroKey != null, "distroKey must not be null"); //$NON-NLS-1$
        return getDistro(distroKey, IDistro.class);
    }

    @Nonnull
    @Override
    public InventoryVersion getVersion() {
        return inventoryVersion;
    }

    @Nonnull
    @Override
    public Optional<IInstallerComponent> getInstallerComponent(Architecture withArchitecture) {
        // Mapping with identity only widens Optional<InstallerComponent> to
        // Optional<IInstallerComponent>; the object itself is returned, not its view.
        return getInstallerComponentPrivate(withArchitecture).map(Function.identity());
    }

    @Nonnull
    @Override
    public List<IInstallerComponent> getInstallerComponents() {
        // The order follows HashMap iteration over architectures and is not defined. Each entry is
        // the installer's view, and the list is unmodifiable.
        return Collections.unmodifiableList(installers
                .values()
                .stream()
                .map(IMutableInstallerComponent::view)
                .collect(Collectors.toList())
                );
    }

    @Nonnull
    @Override
    public Optional<IMutableInstallerComponent> getMutableInstallerComponent(
            com._1c.chassis.gears.env.Architecture forArchitecture) {
        // First looks for an installer stored under the given architecture, after converting it
        // from the environment's type.
        InstallerComponent nonAnyarch = installers.get(Architecture.fromGears(forArchitecture));
        if (nonAnyarch != null) {
            return Optional.of(nonAnyarch);
        }

        // Falls back to the installer stored under ANYARCH, and returns empty only if neither
        // exists. For example, with only an ANYARCH installer, every requested architecture gets
        // that one.
        return Optional.ofNullable(installers.get(Architecture.ANYARCH));
    }

    @Nonnull
    @Override
    public Optional<IMutableInstallerComponent> getMutableInstallerComponent(Architecture withArchitecture) {
        // Exact match only, with no ANYARCH fallback.
        return Optional.ofNullable(installers.get(withArchitecture));
    }

    @Nonnull
    @Override
    public Set<InstallerFeature> getFeatures() {
        // The set is immutable, so callers cannot change it.
        return features;
    }

    @Nonnull
    public Set<LegacyFeature> getLegacyFeatures() {
        return legacyFeatures;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("InventoryMeta ["); //$NON-NLS-1$
        sb.append(", version=[").append(inventoryVersion).append(']'); //$NON-NLS-1$
        sb.append(", metadataFormatVersion=[").append(metadataFormatVersion).append(']'); //$NON-NLS-1$
        sb.append(", createdAt=[").append(createdAt).append(']'); //$NON-NLS-1$
        sb.append(", createdBy=[").append(createdBy).append(']'); //$NON-NLS-1$
        sb.append(", productsHome=[").append(productsHome).append(']'); //$NON-NLS-1$
        sb.append(", distros=[").append(distros).append(']'); //$NON-NLS-1$
        sb.append(']');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        InventoryMeta that = (InventoryMeta) o;

        // Equality rests only on the identity of the inventory version object. Two metas sharing
        // that object are equal whatever their distros or installers, and hashCode hashes the same
        // object, so equal metas hash alike.
        return inventoryVersion == that.inventoryVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(inventoryVersion);
    }

    boolean isLocaleLoaded(String locale) {
        return loadedLocales.contains(locale);
    }

    @Nonnull
    Set<String> getLoadedLocales() {
        // A read-only view of the live set, so locales registered later show through it.
        return Collections.unmodifiableSet(loadedLocales);
    }

    /**
     * Acquires reference to permanent object and increments reference counter.
     *
     * @param productKey
     * @param attributes
     *
     * @return Permanent Product reference.
     */
    @Nonnull
    ProductData acquireProductData(ProductKey productKey, IMutableProduct.IRequiredAttributes attributes) {
        // The factory runs only when the key is new. A later acquire for an existing key returns
        // the existing ProductData and ignores the attributes passed to it.
        return acquireObjectRef(
                products,
                productKey,
                () -> new ProductData(productKey, inventoryVersion, attributes)
                );
    }

    /**
     * Acquires reference to permanent object and increments reference counter.
     *
     * @param componentKey
     * @param inclusionType
     * @param packageType
     * @param size
     *
     * @return Component reference.
     */
    @Nonnull
    ComponentData acquireComponentData(ComponentKey componentKey, InclusionType inclusionType,
            PackageType packageType, ByteSize size) {
        // Likewise, the inclusion type, package type and size passed on later acquires of an
        // existing key are ignored.
        return acquireObjectRef(
                components,
                componentKey,
                () -> new ComponentData(componentKey, inclusionType, packageType, inventoryVersion, size)
                );
    }

    /**
     * Releases reference to permanent object and deletes this object if there are no more references.
     *
     * @param productKey
     */
    void releaseProductData(ProductKey productKey) {
        releaseObjectRef(products, productKey);
    }

    /**
     * Releases reference to permanent object and deletes this object if there are no more references.
     *
     * @param componentKey
     */
    void releaseComponentData(ComponentKey componentKey) {
        releaseObjectRef(components, componentKey);
    }

    private void updateInstallerForCompatibility() {
        InstallerComponent suitableInstallerComponent;
        // With exactly one installer, that one is chosen whatever its architecture. With none or
        // several, the installer stored under the host OS architecture is chosen, or null if there
        // is none. For example, ANYARCH plus an installer for the host's architecture picks the
        // latter, while ANYARCH alone on any host picks ANYARCH.
        if (installers.size() == 1) {
            suitableInstallerComponent = installers.values().stream().findAny().get();
        } else {
            suitableInstallerComponent = getInstallerComponentForOsArchitecture().orElse(null);
        }

        installerForCompatibility = suitableInstallerComponent;
    }

    @Nonnull
    private Optional<InstallerComponent> getInstallerComponentForOsArchitecture() {
        // Exact lookup by the host architecture, without the ANYARCH fallback that
        // getMutableInstallerComponent uses.
        return getInstallerComponentPrivate(Architecture.fromGears(env.getOsArchitecture()));
    }

    private void addInstallerComponentPrivate(InstallerComponent component) {
        // Because put overwrites, the map keeps at most one installer per architecture.
        installers.put(component.getArch(), component);
    }

    @Nonnull
    private <K, V> V acquireObjectRef(Map<K, ObjectRef<V>> refs, K key, Supplier<V> factory) {
        // A new entry starts with a count of 0, which is raised to 1 here. For example, two
        // acquires for one key share one object with count 2; the first release drops it to 1 and
        // keeps the data, and the second drops it to 0, deletes the data and removes the entry.
        ObjectRef<V> ref = refs.computeIfAbsent(key, __ -> new ObjectRef<>(factory.get()));
        ref.addRef();
        return ref.getRef();
    }

    @Nonnull
    private Optional<InstallerComponent> getInstallerComponentPrivate(Architecture withArchitecture) {
        return Optional.ofNullable(installers.get(withArchitecture));
    }

    /**
     * Drops one reference for the key. The key must have been acquired before, because the entry
     * is read and used with no null check. When the count reaches 0 the persisted data is deleted
     * and the entry leaves the map, so a later acquire builds new data. Releasing more times than
     * acquired fails, as the entry is gone.
     */
    private <K, V extends IPersistentData> void releaseObjectRef(Map<K, ObjectRef<V>> refs, K key) {
        Preconditions.checkArgument(key != null, "key must not be null"); //$NON-NLS-1$

        ObjectRef<V> ref = refs.get(key);
        // The entry leaves the map when the count reaches 0, so the data is deleted once per acquire
        // cycle, not on every extra release.
        ref.removeRef();
        if (!ref.hasRefs()) {
            /* Clear the stored data once no references remain. */
            ref.getRef().deleteData();
            refs.remove(key);
        }
    }

    private boolean isComponentInstalled(String id, SemanticVersion version, Architecture arch) {
        // Matches on id, version and arch only; the OS is not compared.
        return distros.stream()
                .flatMap(d -> d.getProducts().stream())
                .flatMap(p -> p.getComponents().stream())
                .anyMatch(c -> c.getId().equals(id) && c.getVersion().equals(version) && c.getArch().equals(arch));
    }

    @Nonnull
    private Optional<String> readFileContent(String fileName, Path dir, Charset charset) {
        Path file = dir.resolve(fileName);
        // A missing file is not an error and produces an empty result.
        if (Files.exists(file)) {
            try {
                // Reads the entire file into memory as one string decoded with the given charset.
                String content = com.google.common.io.Files.asCharSource(file.toFile(), charset).read();
                return Optional.of(content);
            } catch (AccessDeniedException e) {
                throw new InventoryAccessDeniedException(file, e);
            } catch (IOException e) {
                throw new InventoryFileIoException(file, e);
            }
        } else {
            return Optional.empty();
        }
    }

    @Nonnull
    private Path getComponentRootPath(String id) {
        // Root for common items directly and, two levels further down, for version items.
        return inventoryVersion.getComponentsDir().resolve(id);
    }

    @Nonnull
    private <T> Optional<T> getDistro(DistroKey distroKey, Class<T> resultType) {
        // Linear search. The cast throws ClassCastException if the found distro is not of
        // resultType; entries come only from addDistro as Distro instances, so the Distro.class
        // lookup in uninstall succeeds.
        return distros.stream()
                .filter(d -> d.getKey().equals(distroKey))
                .findAny()
                .map(resultType::cast);
    }

    /**
     * Pairs one data object with a count of its holders. It only counts and deletes nothing
     * itself; deletion is left to releaseObjectRef.
     */
    private static final class ObjectRef<V> {
        private final V ref;
        /**
         * Starts at 0, and acquireObjectRef raises it right after construction.
         */
        private int refCount;

        private ObjectRef(V ref) {
            Preconditions.checkArgument(ref != null, "ref must not be null"); //$NON-NLS-1$
            this.ref = ref;
        }

        void addRef() {
            refCount++;
        }

        void removeRef() {
            // Keeps the count from going below 0; checkState throws IllegalStateException when it
            // is already 0.
            Preconditions.checkState(refCount > 0, "refCount already 0"); //$NON-NLS-1$
            refCount--;
        }

        boolean hasRefs() {
            return refCount > 0;
        }

        V getRef() {
            return ref;
        }
    }
}
