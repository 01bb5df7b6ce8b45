/*
 * Presents one product of a distro as a view over a product data record, keeping its components in
 * that record's map by component key and reading its name, description, home URL and vendor from
 * the record's localization. Installing a component runs canInstallComponent, which collects one
 * message per broken rule, and only an empty result lets addComponent acquire component data from
 * the inventory version's mutable metadata and wrap it in a Component owned by this product.
 * Uninstalling removes the component from the map, drops it from every remaining component's
 * dependencies and then releases its data. File, shortcut, URI scheme and macOS application
 * queries and updates are passed on to the data unchanged.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.CannotInstallComponentException;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IComponentInstallationValidationResult;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstalledMacosApplicationsVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IInstalledUriSchemesVisitor;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link IProduct}: a view over the product data shared by the products of the
 * same key, as {@link Component} is over its component data.
 */
public class Product implements IProduct, IMutableProduct {

    /**
     * Equality and hash code depend only on this key.
     */
    private final ProductKey key;

    /**
     * Returned by getDistroKey only; it takes no part in equality or hashing.
     */
    private final DistroKey distroKey;

    /**
     * Every mutation through this product lands here, not in the product object, so the product
     * itself holds no state beyond the fields set in the constructor.
     */
    private final ProductData data;

    /**
     * Its mutable metadata is where component data is acquired on add and released on uninstall.
     */
    private final InventoryVersion inventoryVersion;

    /**
     * Gives the current machine's OS and architecture to the target rules in canInstallComponent.
     */
    private final IEnvironment env;

    /**
     * Stores the references as given, with no null checks.
     */
    Product(ProductKey key, DistroKey distroKey, ProductData data, InventoryVersion inventoryVersion,
            IEnvironment env) {
        this.key = key;
        this.distroKey = distroKey;
        this.data = data;
        this.inventoryVersion = inventoryVersion;
        this.env = env;
    }

    /**
     * Returns the live localization, so a set on it changes what getName, getDescription,
     * getHomeUrl and getVendor return.
     */
    @Nonnull
    public Localization getLocalization() {
        return data.localization();
    }

    /**
     * Adds the component without validation; the loader's path. A component the shared product
     * data already holds is returned as it is.
     */
    @Nonnull
    public Component addComponent(ComponentKey componentKey, IMutableComponent.IRequiredAttributes attributes) {
        // A key already present returns the existing component, and the attributes of this call,
        // including the required flag, are ignored.
        Component present = data.components().get(componentKey);
        if (present != null) {
            return present;
        }
        // Component data comes from the inventory-wide metadata, which is why the test sees a name
        // localization set through one product from another product holding the same key.
        ComponentData componentData = inventoryVersion.getMutableMetadata().acquireComponentData(componentKey,
                attributes.getInclusionType(), attributes.getPackageType(), attributes.getSize());
        // The required flag is kept on the Component, not on the acquired data, so it can differ
        // per product.
        Component component = new Component(componentKey, this, componentData, attributes.isRequired());
        // The map is only changed after acquisition succeeded, so a failing acquire leaves the
        // product untouched.
        data.components().put(componentKey, component);
        return component;
    }

    @Nonnull
    @Override
    public IMutableComponent installComponentIfAbsent(ComponentKey componentKey,
            IMutableComponent.IRequiredAttributes attributes) {
        // Both checks throw IllegalArgumentException before any lookup.
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(attributes != null, "attributes must not be null");
        // The presence check comes before validation because canInstallComponent reports an
        // already installed key as a broken rule; without it a repeated call would throw instead
        // of returning the component.
        Component present = data.components().get(componentKey);
        if (present != null) {
            return present;
        }
        // Nothing is changed before this check, so a refusal leaves no trace of the component.
        IComponentInstallationValidationResult result = canInstallComponent(componentKey, attributes);
        if (!result.isInstallationOk()) {
            throw new CannotInstallComponentException(result, componentKey);
        }
        // addComponent repeats the presence check, which finds nothing here.
        return addComponent(componentKey, attributes);
    }

    @Nonnull
    @Override
    public Optional<IMutableComponent> getMutableComponent(ComponentKey componentKey) {
        // Returns the same live Component that findComponent exposes read-only.
        return Optional.ofNullable(data.components().get(componentKey));
    }

    /**
     * Also drops the component from the dependencies of the other components, so the saved
     * metadata stays loadable.
     */
    @Override
    public void uninstallComponentIfPresent(ComponentKey componentKey) {
        // An unknown key gives null and the whole method does nothing.
        Component removed = data.components().remove(componentKey);
        if (removed != null) {
            // Removal comes first, so the removed component is not asked to drop itself.
            data.components().values().forEach(c -> c.removeDependencyIfPresent(removed));
            // Releasing after a reinstall lets the key get fresh data, as the reinstall test shows
            // with a new package type, size and no old files.
            inventoryVersion.getMutableMetadata().releaseComponentData(componentKey);
        }
    }

    /**
     * Each rule below adds at most one message, in a fixed order; an empty list makes the result
     * acceptable, and the test shows several messages joined by the line separator.
     */
    @Nonnull
    @Override
    public IComponentInstallationValidationResult canInstallComponent(ComponentKey componentKey,
            IMutableComponent.IRequiredAttributes attributes) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        List<String> messages = new ArrayList<>();
        // The installer's own ID is reserved whatever the version, OS or architecture.
        if (IInstallerComponent.INSTALLER_ID.equals(componentKey.getId())) {
            messages.add(IMessagesList.Messages.componentIdProhibited(componentKey.getId()));
        }
        // An exact key already in the map counts as a duplicate.
        if (data.components().containsKey(componentKey)) {
            messages.add(IMessagesList.Messages.sameComponentAlreadyInstalled(componentKey));
        }
        // Passes for ANYOS or the machine's OS; the message names the machine's OS, not the
        // requested one.
        if (!new TargetOsRule(env).satisfied(componentKey.getOsType())) {
            messages.add(IMessagesList.Messages.cannotInstallOnOsOtherThenCurrentMachine(
                    OsType.fromGears(env.getOsType()).getDisplayName()));
        }
        // Passes for ANYARCH or the machine's architecture.
        if (!new TargetArchitectureRule(env).satisfied(componentKey.getArchitecture())) {
            messages.add(IMessagesList.Messages.cannotInstallOnArchMismatch());
        }
        // Collects every installed key with the same ID, whatever its version, OS or architecture;
        // the three checks below all read this list.
        List<ComponentKey> sameId = data.components().keySet().stream()
                .filter(k -> k.getId().equals(componentKey.getId()))
                .collect(Collectors.toList());
        // Flags when exactly one of an installed OS and the new OS is ANYOS, and names the
        // specific side: with ANYOS installed and linux requested, o is ANYOS and os is LINUX, so
        // "linux" is reported; findFirst keeps it to one message.
        OsType os = componentKey.getOsType();
        sameId.stream().map(ComponentKey::getOsType)
                .filter(o -> (o == OsType.ANYOS) != (os == OsType.ANYOS))
                .findFirst()
                .ifPresent(o -> messages.add(IMessagesList.Messages.cannotInstallAnyAndSpecialOsAtOnce(
                        (os == OsType.ANYOS ? o : os).name().toLowerCase(Locale.ROOT))));
        // Same rule for architecture, naming the specific side through getName; with ANYARCH
        // installed and x86_64 requested the message names x86_64.
        Architecture arch = componentKey.getArchitecture();
        sameId.stream().map(ComponentKey::getArchitecture)
                .filter(a -> (a == Architecture.ANYARCH) != (arch == Architecture.ANYARCH))
                .findFirst()
                .ifPresent(a -> messages.add(IMessagesList.Messages.cannotInstallAnyAndSpecialArchAtOnce(
                        (arch == Architecture.ANYARCH ? a : arch).getName())));
        // Lists keys with the same ID, OS and architecture but another version, comma separated;
        // with versioned:1.0.0:linux:x86_64 installed, asking for 2.0.0 gives that one key as the
        // conflict.
        String conflicts = sameId.stream()
                .filter(k -> k.getOsType() == os && k.getArchitecture() == arch
                        && !k.getVersion().equals(componentKey.getVersion()))
                .map(ComponentKey::toString)
                .collect(Collectors.joining(", "));
        if (!conflicts.isEmpty()) {
            messages.add(IMessagesList.Messages.componentVersionsConflict(componentKey, conflicts));
        }
        return new InstallationValidationResult.ComponentResult(messages);
    }

    @Override
    public void setLogoImagePath(@Nullable String path) {
        data.setLogoImagePath(path);
    }

    @Nonnull
    @Override
    public IProduct view() {
        // Returns this object itself, so the read-only view and the mutable product are the same
        // instance.
        return this;
    }

    @Nonnull
    @Override
    public DistroKey getDistroKey() {
        return distroKey;
    }

    @Nonnull
    @Override
    public ProductKey getKey() {
        return key;
    }

    @Nonnull
    @Override
    public String getId() {
        return key.getId();
    }

    @Nonnull
    @Override
    public SemanticVersion getVersion() {
        return key.getVersion();
    }

    @Nonnull
    @Override
    public OsType getOs() {
        return key.getOsType();
    }

    @Nonnull
    @Override
    public Architecture getArch() {
        return key.getArchitecture();
    }

    @Nonnull
    @Override
    public Collection<IComponent> getComponents() {
        // A read-only wrapper over the live map values, so later installs and uninstalls show
        // through it.
        return Collections.unmodifiableCollection(data.components().values());
    }

    @Nonnull
    @Override
    public Optional<IComponent> findComponent(ComponentKey componentKey) {
        return Optional.ofNullable(data.components().get(componentKey));
    }

    @Nonnull
    @Override
    public CopyrightPeriod getCopyrightPeriod() {
        return data.getCopyrightPeriod();
    }

    @Nonnull
    @Override
    public String getName(String locale) {
        // The name falls back to the product ID when neither the locale nor English has one; the
        // other texts below fall back to an empty string.
        return data.localization().get(locale, "name", key.getId());
    }

    @Nonnull
    @Override
    public String getDescription(String locale) {
        return data.localization().get(locale, "description", "");
    }

    @Nonnull
    @Override
    public String getHomeUrl(String locale) {
        return data.localization().get(locale, "home-url", "");
    }

    @Nonnull
    @Override
    public String getVendor(String locale) {
        return data.localization().get(locale, "vendor", "");
    }

    @Nonnull
    @Override
    public ByteSize getOwnSize() {
        return data.getOwnSize();
    }

    @Nonnull
    @Override
    public ZonedDateTime getInstalledAt() {
        return data.getInstalledAt();
    }

    @Nullable
    @Override
    public String getLogoImagePath() {
        return data.getLogoImagePath();
    }

    @Nonnull
    @Override
    public Set<String> getComponentGroupNames() {
        // Components without a group are skipped, and the linked set keeps each group once in the
        // order the map yields it first.
        return data.components().values().stream()
                .map(Component::getGroupId)
                .flatMap(Optional::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Nonnull
    @Override
    public Set<IComponent> getComponentsInGroup(String groupName) {
        // Keeps components whose group equals the name, in map order.
        return data.components().values().stream()
                .filter(c -> c.getGroupId().filter(groupName::equals).isPresent())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Nonnull
    @Override
    public Optional<String> getActualFileSha1(String relativeFilePathName) throws InterruptedException {
        // The interruptible variant may throw InterruptedException; the one below does not.
        return data.installedFiles().getActualFileSha1(relativeFilePathName);
    }

    @Nonnull
    @Override
    public Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName) {
        return data.installedFiles().getActualFileSha1Uninterruptibly(relativeFilePathName);
    }

    @Override
    public void snapshotAction(IFileSnapshotVisitor visitor) throws InterruptedException {
        data.installedFiles().snapshotAction(visitor);
    }

    @Override
    public void snapshotActionUninterruptibly(IUninterruptibleFileSnapshotVisitor visitor) {
        data.installedFiles().snapshotActionUninterruptibly(visitor);
    }

    @Override
    public void forEachShortcut(IInstalledShortcutsVisitor visitor) {
        data.forEachShortcut(visitor);
    }

    @Override
    public boolean hasShortcuts() {
        return data.hasShortcuts();
    }

    @Override
    public void forEachUriScheme(IInstalledUriSchemesVisitor visitor) {
        data.forEachUriScheme(visitor);
    }

    @Override
    public boolean hasUriSchemes() {
        return data.hasUriSchemes();
    }

    @Override
    public void forEachMacosApplication(IInstalledMacosApplicationsVisitor visitor) {
        data.forEachMacosApplication(visitor);
    }

    @Override
    public boolean hasMacosApplications() {
        return data.hasMacosApplications();
    }

    @Override
    public void addFileMeta(String pathName, String sha1, FileType type, boolean modifiable) {
        // Records the file in the product's installed files, which the SHA-1 and snapshot methods
        // above read.
        data.installedFiles().addFileMeta(pathName, sha1, type, modifiable);
    }

    @Override
    public void addShortcutFileMeta(String knownFolderAbsolutePath, String relativePath) {
        data.addShortcut(knownFolderAbsolutePath, relativePath);
    }

    @Override
    public void addUriSchemeFileMeta(String protocol) {
        data.addUriScheme(protocol);
    }

    @Override
    public void setMacosApplicationFileMeta(String path) {
        data.addMacosApplication(path);
    }

    @Override
    public void addLocalization(String locale, String name, @Nullable String text) {
        // Locale and name must be non-empty; a null text removes the entry, and a locale left with
        // no entries is removed too.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
        data.localization().set(locale, name, text);
    }

    @Override
    public String toString() {
        return "Product [key=[" + key + "], data=[" + data + "]]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means a subclass instance is never equal
        // to a Product.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Equality and hashCode both use only the key, so two products over different data but the
        // same key are equal.
        return key.equals(((Product) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
