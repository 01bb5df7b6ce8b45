/*
 * Presents one installed component: the fields fixed at creation (key, owning product, required
 * flag) plus a ComponentData that holds everything changeable and persisted. Nearly every read or
 * write is handed on to that data object. Version, OS and architecture are read from the key,
 * localized texts come from the data's Localization with a default per text, and file, shortcut,
 * URI scheme and macOS application records go to the data's collections. The same object is both
 * the read-only IComponent and the IMutableComponent, since view returns this. Equality and
 * hashing use the component key alone.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IFileSnapshotVisitor;
import com._1c.packaging.inventory.IInstalledMacosApplicationsVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IInstalledUriSchemesVisitor;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IUninterruptibleFileSnapshotVisitor;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.PackageType;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.inventory.ServiceInfo;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link IComponent}.
 */
public class Component implements IComponent, IMutableComponent {

    /**
     * Identity of the component; the id, version, OS and architecture getters all read from it,
     * and equals and hashCode compare only this.
     */
    private final ComponentKey key;

    /**
     * Owning product; it supplies the product key and the fallback home URL, and dependencies must
     * belong to it.
     */
    private final IProduct product;

    /**
     * Changeable state shared with the persistence layer; changes made through this component's
     * setters land here.
     */
    private final ComponentData data;

    /**
     * Fixed at construction; nothing in this class changes it.
     */
    private final boolean required;

    /**
     * Only this field is changed on the component itself rather than in data, so it is not part of
     * the persisted ComponentData; it is returned by getGroupId.
     */
    private String groupName;

    Component(ComponentKey componentKey, IProduct product, ComponentData data, boolean required) {
        Preconditions.checkArgument(componentKey != null, "componentKey must not be null");
        Preconditions.checkArgument(product != null, "product must not be null");
        Preconditions.checkArgument(data != null, "data must not be null");
        this.key = componentKey;
        this.product = product;
        this.data = data;
        this.required = required;
    }

    @Nonnull
    public Localization getLocalization() {
        return data.localization();
    }

    @Nonnull
    @Override
    public ProductKey getProductKey() {
        return product.getKey();
    }

    @Nonnull
    @Override
    public ComponentKey getKey() {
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
    public InclusionType getInclusionType() {
        return data.inclusionType();
    }

    @Nonnull
    @Override
    public PackageType getPackageType() {
        return data.packageType();
    }

    @Nonnull
    @Override
    public ByteSize getSize() {
        return data.getSize();
    }

    @Nonnull
    @Override
    public Optional<String> getGroupId() {
        // Empty until setGroupName is called with a non-null value; setting null empties it again.
        return Optional.ofNullable(groupName);
    }

    @Nonnull
    @Override
    public String getGroupName(String locale) {
        // Reads the localized "group-name" text, which is kept apart from the groupName field
        // returned by getGroupId; an empty string when no text is set.
        return data.localization().get(locale, "group-name", "");
    }

    @Override
    public boolean isRequired() {

        return required;
    }

    @Nonnull
    @Override
    public Collection<IComponent> getDependencies() {
        // Read-only view of the live dependency map: later additions or removals show through it,
        // and it keeps their insertion order.
        return Collections.unmodifiableCollection(data.dependencies().values());
    }

    @Nonnull
    @Override
    public List<RingModuleInfo> getRingModules() {
        return data.getRingModules();
    }

    @Override
    public void setRingModules(List<RingModuleInfo> ringModules) {
        data.setRingModules(ringModules);
    }

    @Nonnull
    @Override
    public List<ServiceInfo> getServices() {
        return data.getServices();
    }

    @Override
    public void setServices(List<ServiceInfo> services) {
        data.setServices(services);
    }

    @Override
    public boolean dependsOn(ComponentKey componentKey) {
        // Checked by key only, against direct dependencies; dependencies of dependencies are not
        // searched.
        return data.dependencies().containsKey(componentKey);
    }

    @Nonnull
    @Override
    public String getName(String locale) {
        // Falls back to the component id when no localized name exists, so a name is always
        // available for display.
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
        // Falls back to the owning product's home URL for the same locale when the component has
        // none.
        return data.localization().get(locale, "home-url", product.getHomeUrl(locale));
    }
    
    @Override
    public void setPaths(List<Path> paths) {
        data.setPaths(paths);
    }

    @Override
    public void setGroupName(@Nullable String groupName) {
        this.groupName = groupName;
    }

    @Nonnull
    @Override
    public List<Path> getPaths() {
        return data.getPaths();
    }

    @Nonnull
    @Override
    public String getVendor(String locale) {
        return data.localization().get(locale, "vendor", "");
    }

    @Override
    public void addFileMeta(String pathName, String sha1, FileType type, boolean modifiable) {
        // Records an installed file in the data's file container, which snapshotAction and
        // getActualFileSha1 later read.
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
        // Despite the set prefix, this adds to a map keyed by the application's identifier.
        data.addMacosApplication(path);
    }

    @Override
    public void snapshotAction(IFileSnapshotVisitor visitor) throws InterruptedException {
        // Visits the recorded installed files; may throw InterruptedException, unlike
        // snapshotActionUninterruptibly.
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
    public void forEachUriScheme(IInstalledUriSchemesVisitor visitor) {
        data.forEachUriScheme(visitor);
    }

    @Override
    public void forEachMacosApplication(IInstalledMacosApplicationsVisitor visitor) {
        data.forEachMacosApplication(visitor);
    }

    @Override
    public boolean hasShortcuts() {
        return data.hasShortcuts();
    }

    @Override
    public boolean hasUriSchemes() {
        return data.hasUriSchemes();
    }

    @Override
    public boolean hasMacosApplications() {
        return data.hasMacosApplications();
    }

    @Nonnull
    @Override
    public Optional<String> getActualFileSha1(String relativeFilePathName) throws InterruptedException {
        // Reads the file's current sum from disk through the data's resolver; the recorded sum is
        // not returned.
        return data.installedFiles().getActualFileSha1(relativeFilePathName);
    }

    @Nonnull
    @Override
    public Optional<String> getActualFileSha1Uninterruptibly(String relativeFilePathName) {
        return data.installedFiles().getActualFileSha1Uninterruptibly(relativeFilePathName);
    }

    @Override
    public void addLocalization(String locale, String name, @Nullable String text) {
        // Locale and text name must be non-empty; text itself may be null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
        data.localization().set(locale, name, text);
    }

    @Override
    public void setNameLocalization(String locale, @Nullable String text) {
        // The set*Localization methods below use the same keys the getters read, such as "name",
        // so a getter sees the value at once.
        addLocalization(locale, "name", text);
    }

    @Override
    public void setDescriptionLocalization(String locale, @Nullable String text) {
        addLocalization(locale, "description", text);
    }

    @Override
    public void setHomeUrlLocalization(String locale, @Nullable String text) {
        addLocalization(locale, "home-url", text);
    }

    @Override
    public void setVendorLocalization(String locale, @Nullable String text) {
        addLocalization(locale, "vendor", text);
    }
    
    @Override
    public void setGroupNameLocalization(String locale, @Nullable String text) {
        addLocalization(locale, "group-name", text);
    }

    @Override
    public String toString() {
        // Prints the key, inclusion and package types, group id and direct dependency keys only;
        // dependencies are listed by key to avoid printing nested components.
        StringBuilder sb = new StringBuilder("Component [");
        sb.append("uid=[").append(key).append(']');
        sb.append(", inclusionType=[").append(data.inclusionType()).append(']');
        sb.append(", packageType=[").append(data.packageType()).append(']');
        sb.append(", groupName=[").append(groupName).append(']');
        StringJoiner deps = new StringJoiner(";");
        // Dependency keys are joined with ";" in insertion order, for example "[a;b]".
        data.dependencies().keySet().forEach(dependencyKey -> {
            deps.add(dependencyKey.toString());
        });
        sb.append(", dependencies=[").append(deps.toString()).append(']');
        sb.append(']');
        return sb.toString();
    }

    @Override
    public void addDependencyIfAbsent(IMutableComponent component) {
        Preconditions.checkArgument(component != null, "component must not be null");
        // A dependency must belong to the same product as this component; a component from another
        // product is rejected.
        Preconditions.checkArgument(component.view().getProductKey().equals(product.getKey()),
                "component %s does not belong to product %s", component.view().getKey(), product.getKey());
        // Assumes the only IMutableComponent in use is Component; any other implementation fails
        // with ClassCastException here.
        Component newDep = (Component) component;
        // Adding a key that is already present keeps the existing entry and does nothing.
        data.dependencies().putIfAbsent(newDep.getKey(), newDep);
    }

    @Override
    public void removeDependencyIfPresent(IMutableComponent component) {
        Preconditions.checkArgument(component != null, "component must not be null");
        // Removal is by key, so an equal component instance other than the stored one still
        // removes the entry.
        data.dependencies().remove(component.view().getKey());
    }

    @Override
    public void clearDependencies() {
        data.dependencies().clear();
    }

    @Override
    public IComponent view() {
        // The mutable and read-only views are the same object; the result can be cast back.
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a Component.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Component component = (Component) o;

        // Two components with the same key are equal even if their product, data or required flag
        // differ.
        return key.equals(component.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
