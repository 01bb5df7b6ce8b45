/*
 * Keeps one distro of an inventory version: its key, its source, its localized texts and its
 * products keyed by ProductKey. Product data itself is acquired from and released to the owning
 * InventoryVersion's mutable metadata, so every add or removal here must be mirrored there, as
 * addProduct, uninstall and uninstallProductIfPresent do. installProductIfAbsent validates with
 * canInstallProduct before delegating to addProduct, while the loader calls addProduct directly.
 * The same object serves as both the read view and the mutable view.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.CannotInstallProductException;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IDistroSource;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.IProductInstallationValidationResult;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link IDistro}: holds its products in installation order.
 */
public class Distro implements IDistro, IMutableDistro {

    private final DistroKey key;

    private final InventoryVersion inventoryVersion;

    private final IEnvironment env;

    /**
     * Insertion order is kept, so getProducts and toString list products in the order they were
     * added.
     */
    private final Map<ProductKey, Product> products = new LinkedHashMap<>();

    private final Localization localization = new Localization();

    /**
     * Null until setSource is called, and getSource returns null until then.
     */
    private IDistroSource source;

    /**
     * Any null argument fails with IllegalArgumentException from Preconditions.
     */
    Distro(DistroKey key, InventoryVersion inventoryVersion, IEnvironment env) {
        Preconditions.checkArgument(key != null, "key must not be null");
        Preconditions.checkArgument(inventoryVersion != null, "inventoryVersion must not be null");
        Preconditions.checkArgument(env != null, "env must not be null");
        this.key = key;
        this.inventoryVersion = inventoryVersion;
        this.env = env;
    }

    @Nonnull
    public Localization getLocalization() {
        return localization;
    }

    /**
     * Adds the product without validation; the loader's path.
     */
    @Nonnull
    public Product addProduct(ProductKey productKey, IMutableProduct.IRequiredAttributes attributes) {
        // There is no duplicate check: for a key already present, the map put replaces the old
        // Product and that key's data is acquired again.
        ProductData data = inventoryVersion.getMutableMetadata().acquireProductData(productKey, attributes);
        Product product = new Product(productKey, key, data, inventoryVersion, env);
        products.put(productKey, product);
        return product;
    }

    /**
     * Releases all products of the distro.
     */
    void uninstall() {
        // Data is released for every key before the map is cleared; clearing first would leave no
        // keys to release.
        products.keySet().forEach(inventoryVersion.getMutableMetadata()::releaseProductData);
        products.clear();
    }

    @Nonnull
    @Override
    public IMutableProduct installProductIfAbsent(ProductKey productKey, IMutableProduct.IRequiredAttributes attributes) {
        Preconditions.checkArgument(productKey != null, "productKey must not be null");
        Preconditions.checkArgument(attributes != null, "attributes must not be null");
        // An existing product is returned as it is, so the attributes passed in are ignored and no
        // validation runs.
        Product present = products.get(productKey);
        if (present != null) {
            return present;
        }
        // Validation runs only for absent keys, so the duplicate message of canInstallProduct can
        // arise only for callers that use it directly.
        IProductInstallationValidationResult result = canInstallProduct(productKey, attributes);
        if (!result.isInstallationOk()) {
            throw new CannotInstallProductException(result, productKey);
        }
        return addProduct(productKey, attributes);
    }

    @Nonnull
    @Override
    public Optional<IMutableProduct> getMutableProduct(ProductKey productKey) {
        return Optional.ofNullable(products.get(productKey));
    }

    @Override
    public void uninstallProductIfPresent(ProductKey productKey) {
        // Data is released only when a product was really removed, so an absent key leaves the
        // metadata untouched.
        if (products.remove(productKey) != null) {
            inventoryVersion.getMutableMetadata().releaseProductData(productKey);
        }
    }

    @Nonnull
    @Override
    public IProductInstallationValidationResult canInstallProduct(ProductKey productKey,
            IMutableProduct.IRequiredAttributes attributes) {
        Preconditions.checkArgument(productKey != null, "productKey must not be null");
        // Every failing rule adds a message rather than stopping at the first; a product for
        // another OS and another architecture gets two messages.
        List<String> messages = new ArrayList<>();
        if (products.containsKey(productKey)) {
            messages.add(IMessagesList.Messages.sameProductAlreadyInstalled(productKey));
        }
        if (!new TargetOsRule(env).satisfied(productKey.getOsType())) {
            messages.add(IMessagesList.Messages.cannotInstallOnOsOtherThenCurrentMachine(
                    OsType.fromGears(env.getOsType()).getDisplayName()));
        }
        if (!new TargetArchitectureRule(env).satisfied(productKey.getArchitecture())) {
            messages.add(IMessagesList.Messages.cannotInstallOnArchMismatch());
        }
        return new InstallationValidationResult.ProductResult(messages);
    }

    @Override
    public void setSource(@Nullable IDistroSource source) {
        this.source = source;
    }

    @Nonnull
    @Override
    public IDistro view() {
        // The same object is returned, so the view reflects later changes made through this
        // mutable interface.
        return this;
    }

    @Nonnull
    @Override
    public DistroKey getKey() {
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

    @Nullable
    @Override
    public IDistroSource getSource() {
        return source;
    }

    @Nonnull
    @Override
    public Collection<IProduct> getProducts() {
        // A read-only view over the live map, not a copy: later installs and removals show through
        // it.
        return Collections.unmodifiableCollection(products.values());
    }

    @Nonnull
    @Override
    public Optional<IProduct> findProduct(ProductKey productKey) {
        return Optional.ofNullable(products.get(productKey));
    }

    @Nonnull
    @Override
    public String getName(String locale) {
        // The third argument is the fallback when no text is found: the distro id for the name,
        // and an empty string for the other texts.
        return localization.get(locale, "name", key.getId());
    }

    @Nonnull
    @Override
    public String getDescription(String locale) {
        return localization.get(locale, "description", "");
    }

    @Nonnull
    @Override
    public String getHomeUrl(String locale) {
        return localization.get(locale, "home-url", "");
    }

    @Nonnull
    @Override
    public String getVendor(String locale) {
        return localization.get(locale, "vendor", "");
    }

    @Override
    public void addLocalization(String locale, String name, @Nullable String text) {
        // The locale and the key must be non-empty, while a null text is passed through to
        // Localization.set.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(locale), "locale must not be null or empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
        localization.set(locale, name, text);
    }

    @Override
    public String toString() {
        return "Distro [key=[" + key + "], source=[" + source + "], products=[" + products.keySet() + "]]";
    }
}
