package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.IInstalledMacosApplicationsVisitor;
import com._1c.packaging.inventory.IInstalledShortcutsVisitor;
import com._1c.packaging.inventory.IInstalledUriSchemesVisitor;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A generated product data storable in the storage files.
 */
class ProductData implements IPersistentData
{
    /**
     * Product key.
     */
    private final ProductKey key;
    /**
     * Components of the product.
     */
    private final Map<ComponentKey, Component> components = new LinkedHashMap<>();
    /**
     * Localized product attributes.
     */
    private final Localization localization = new Localization();
    /**
     * Own inventory version.
     */
    private final InventoryVersion inventoryVersion;
    /**
     * The files installed on the file system during the product installation.
     */
    private final InstalledFilesContainerMixin installedFiles;
    /**
     * List of created shortcuts.
     */
    private final List<InstalledShortcut> shortcuts = new ArrayList<>();
    /**
     * Map of registered URI schemes.
     */
    private final Map<String, InstalledUriScheme> uriSchemes = new TreeMap<>();
    /**
     * Map of installed macOS application directory fragments.
     */
    private final Map<String, InstalledMacosApplication> macosApps = new TreeMap<>();

    // Immutable attributes, not-nullable

    private final CopyrightPeriod copyrightPeriod;
    private final ByteSize ownSize;
    private final ZonedDateTime installedAt;
    /**
     * This is the only attribute that can change after construction. It stays null until set.
     */
    private String logoImagePath;

    /**
     * A constructor.
     *
     * @param productKey the product key
     * @param inventoryVersion an inventory version this product belongs to
     * @param attributes the required product attributes
     */
    ProductData(ProductKey productKey, InventoryVersion inventoryVersion,
        IMutableProduct.IRequiredAttributes attributes)
    {
        // A null argument fails with IllegalArgumentException, not NullPointerException.
        Preconditions.checkArgument(productKey != null, "productKey must not be null");
        Preconditions.checkArgument(inventoryVersion != null, "inventoryVersion must not be null");
        Preconditions.checkArgument(attributes != null, "attributes must not be null");

        this.key = productKey;
        this.inventoryVersion = inventoryVersion;
        // The resolver is a method reference, so the product directory is looked up on each call
        // rather than fixed here. It relies on key and inventoryVersion, which are assigned above.
        installedFiles = new InstalledFilesContainerMixin(this::resolveProductFile);
        // These attributes are read once here and have no setters, so they stay fixed for the life
        // of this object.
        copyrightPeriod = attributes.getCopyrightPeriod();
        ownSize = attributes.getOwnSize();
        installedAt = attributes.getInstalledAt();
    }

    /**
     * Provides the product components.
     *
     * @return the map of components
     */
    @Nonnull
    Map<ComponentKey, Component> components()
    {
        // This returns the live map, so callers' changes are the product's own. The LinkedHashMap
        // keeps components in insertion order.
        return components;
    }

    /**
     * Provides the localized attributes of the product.
     *
     * @return the localized attributes
     */
    @Nonnull
    Localization localization()
    {
        return localization;
    }

    /**
     * Provides the files installed on the file system during the product installation.
     *
     * @return the installed files container
     */
    @Nonnull
    InstalledFilesContainerMixin installedFiles()
    {
        return installedFiles;
    }

    /**
     * Adds the shortcut to the list of installed shortcuts.
     *
     * @param knownFolderAbsolutePath the absolute shortcut folder name
     * @param relativePath the relative shortcut path
     */
    void addShortcut(String knownFolderAbsolutePath, String relativePath)
    {
        // Unlike schemes and applications, shortcuts are kept as a plain list. Duplicates are
        // retained and visited once per addition, in insertion order.
        shortcuts.add(new InstalledShortcut(knownFolderAbsolutePath, relativePath));
    }

    /**
     * Adds the URI scheme to the list of registered URI schemes.
     *
     * @param protocol the registered protocol name
     */
    void addUriScheme(String protocol)
    {
        InstalledUriScheme us = new InstalledUriScheme(protocol);
        // Schemes are keyed by identifier, so adding one with an existing identifier replaces the
        // earlier entry. Iteration follows the sorted identifier order.
        uriSchemes.put(us.getIdentifier(), us);
    }

    /**
     * Adds the path of macOS application directory to the list of installed macOS application directories.
     *
     * @param path the macOS application directory
     */
    void addMacosApplication(String path)
    {
        InstalledMacosApplication ma = new InstalledMacosApplication(path);
        // Same rule as URI schemes: a duplicate identifier overwrites, and visits run in sorted
        // identifier order.
        macosApps.put(ma.getIdentifier(), ma);
    }

    /**
     * Performs the given action on each registered shortcut.
     *
     * @param visitor the visitor to perform [knownFolderAbsolutePath, relativePath]
     */
    void forEachShortcut(IInstalledShortcutsVisitor visitor)
    {
        shortcuts.forEach((s) -> visitor.visit(s.getKnownFolderName(), s.getRelativePath()));
    }

    /**
     * Performs the given action on each registered URI scheme.
     *
     * @param visitor the visitor to perform [protocol]
     */
    void forEachUriScheme(IInstalledUriSchemesVisitor visitor)
    {
        // Visits follow identifier order, not the order in which schemes were added.
        uriSchemes.values().forEach((s) -> visitor.visit(s.getProtocol()));
    }

    /**
     * Performs the given action on each registered macOS application directory.
     *
     * @param visitor the visitor to perform [path]
     */
    void forEachMacosApplication(IInstalledMacosApplicationsVisitor visitor)
    {
        macosApps.values().forEach((ma) -> visitor.visit(ma.getPath()));
    }

    /**
     * Checks if there are some shortcuts in the list.
     *
     * @return true if shortcuts are available
     */
    boolean hasShortcuts()
    {
        return !shortcuts.isEmpty();
    }

    /**
     * Checks if there are some URI schemes in the list.
     *
     * @return true if URI schemes are available
     */
    boolean hasUriSchemes()
    {
        return !uriSchemes.isEmpty();
    }

    /**
     * Checks if there are some macOS application directories in the list.
     *
     * @return true if macOS application directories are available
     */
    boolean hasMacosApplications()
    {
        return !macosApps.isEmpty();
    }

    /**
     * Provides the product own size.
     * 
     * @return immutable own product size
     */
    @Nonnull
    ByteSize getOwnSize()
    {
        return ownSize;
    }

    /**
     * Provides the product own copyright period.
     * 
     * @return product copyright period
     */
    @Nonnull
    public CopyrightPeriod getCopyrightPeriod()
    {
        return copyrightPeriod;
    }

    /**
     * Provides the product installation moment.
     * 
     * @return the product installation moment
     */
    @Nonnull
    ZonedDateTime getInstalledAt()
    {
        return installedAt;
    }

    /**
     * Provides the product logo path.
     * 
     * @return product logo path if any, absolute to the product directory
     */
    @Nullable
    String getLogoImagePath()
    {
        return logoImagePath;
    }

    /**
     * Sets the product logo path.
     * 
     * @param logoImagePath resolved product logo path, absolute to the product directory
     */
    void setLogoImagePath(@Nullable String logoImagePath)
    {
        // Passing null clears the logo path.
        this.logoImagePath = logoImagePath;
    }

    /* (non-Javadoc)
     * @see com._1c.packaging.inventory.internal.IPersistentData#deleteData()
     */
    @Override
    public void deleteData()
    {
        // Release each component's data in the version metadata before clearing the map. Clearing
        // first would lose the keys and leave that metadata unreleased.
        components.keySet().forEach((componentKey) -> inventoryVersion.getMutableMetadata().releaseComponentData(componentKey));
        components.clear();
    }

    /**
     * Provides the back-reference to the local product directory.
     *
     * @param relativeFilePathName the relative file path and name
     * @return absolute path and name of the file name copied to the local product directory
     */
    private Path resolveProductFile(String relativeFilePathName)
    {
        try
        {
            Path productsHome = inventoryVersion.getMetadata().getProductsHome();
            // Paths resolve against this product's own directory under the current products home.
            // Per Path.resolve, an absolute argument is returned unchanged.
            return InstalledFilesLayout.getProductDir(productsHome, key).resolve(relativeFilePathName);
        }
        catch (InterruptedException ex)
        {
            // Restore the interrupt flag so callers can still see the interruption. The resolver
            // then returns null instead of a path, so the installed files container gets null for
            // every file resolved on an interrupted thread.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("ProductData [");
        sb.append("key=[").append(key).append(']');
        sb.append(", copyrightPeriod=[").append(copyrightPeriod).append(']');
        sb.append(", ownSize=[").append(ownSize).append(']');
        sb.append(", logoImagePath=[").append(logoImagePath).append(']');
        // With keys A and B this yields "A; B". With no components it yields an empty string, so
        // the output shows "components=[]".
        String keys = components.keySet().stream()
            .map(ComponentKey::toString)
            .collect(Collectors.joining("; "));
        sb.append(", components=[").append(keys)
            .append("], installedAt=[").append(installedAt);
        // Close both the installedAt bracket and the outer "ProductData [".
        sb.append("]]");
        return sb.toString();
    }

}
