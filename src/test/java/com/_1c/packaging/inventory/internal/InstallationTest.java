/*
 * Exercises installation into a fresh inventory version in a temporary store: the lifetime of
 * component data shared by two products, the exact validation report for each broken component or
 * product rule, and fresh data for a reinstalled component. The expected messages show that the
 * helper keys default to linux on x86_64 and that the environment the rules see reports that same
 * OS and architecture.
 */
package com._1c.packaging.inventory.internal;

import static com._1c.packaging.inventory.internal.TestInventories.componentAttributes;
import static com._1c.packaging.inventory.internal.TestInventories.componentKey;
import static com._1c.packaging.inventory.internal.TestInventories.distroKey;
import static com._1c.packaging.inventory.internal.TestInventories.inventory;
import static com._1c.packaging.inventory.internal.TestInventories.productAttributes;
import static com._1c.packaging.inventory.internal.TestInventories.productKey;
import static com._1c.packaging.inventory.internal.TestInventories.v;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.packaging.inventory.CannotInstallComponentException;
import com._1c.packaging.inventory.CannotInstallProductException;
import com._1c.packaging.inventory.IComponentInstallationValidationResult;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProductInstallationValidationResult;
import com._1c.packaging.inventory.PackageType;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationTest {

    @Test
    void sharedComponentDataStaysUntilTheLastProductGoes(@TempDir Path store) throws Exception {
        // A new version of an empty store, so each test starts with no distros, products or
        // components.
        InventoryMeta meta = inventory(store).createNewVersion(null).getMutableMetadata();
        IMutableDistro distro = meta.installDistroIfAbsent(distroKey("distro"));
        IMutableProduct first = distro.installProductIfAbsent(productKey("first"), productAttributes());
        IMutableProduct second = distro.installProductIfAbsent(productKey("second"), productAttributes());
        ComponentKey shared = componentKey("shared", "1.0.0");
        // The name localization is set only through the first product.
        first.installComponentIfAbsent(shared, componentAttributes()).setNameLocalization("en", "Shared");
        // The same key in a second product shares the first product's component data.
        second.installComponentIfAbsent(shared, componentAttributes());
        // Stores a data item for this component version and architecture, checked again after each
        // product goes.
        meta.writeComponentVersionDataItem("item", "shared", v("1.0.0"), Architecture.X86_64, "data");

        assertEquals("Shared", second.getMutableComponent(shared).get().view().getName("en"));
        // Products come back in installation order.
        assertEquals(List.of("first", "second"),
                meta.productsStream().map(p -> p.getId()).collect(Collectors.toList()));

        // With the second product still holding the key, the data item stays readable.
        distro.uninstallProductIfPresent(productKey("first"));
        assertEquals(Optional.of("data"),
                meta.readComponentVersionDataItem("item", "shared", v("1.0.0"), Architecture.X86_64));

        distro.uninstallProductIfPresent(productKey("second"));
        // Once the last product holding the key is gone, the component's architecture directory
        // and every component entry are gone.
        assertFalse(Files.exists(meta.getVersion().getComponentsDir().resolve("shared").resolve("x86_64")));
        assertEquals(0, meta.componentsStream().count());
        meta.uninstallDistroIfPresent(distroKey("distro"));
        assertTrue(meta.getDistros().isEmpty());
    }

    @Test
    void refusedInstallationsGiveOneMessagePerBrokenRule(@TempDir Path store) throws Exception {
        InventoryMeta meta = inventory(store).createNewVersion(null).getMutableMetadata();
        IMutableDistro distro = meta.installDistroIfAbsent(distroKey("distro"));
        IMutableProduct product = distro.installProductIfAbsent(productKey("product"), productAttributes());
        // These three installed components give the any-OS, any-architecture and version conflict
        // cases below something to clash with.
        product.installComponentIfAbsent(new ComponentKey("any-os", v("1.0.0"), OsType.ANYOS, Architecture.X86_64),
                componentAttributes());
        product.installComponentIfAbsent(new ComponentKey("any-arch", v("1.0.0"), OsType.LINUX, Architecture.ANYARCH),
                componentAttributes());
        product.installComponentIfAbsent(componentKey("versioned", "1.0.0"), componentAttributes());
        String linux = OsType.LINUX.getDisplayName();

        // Insertion order keeps the checks and their failure output deterministic.
        Map<ComponentKey, String> components = new LinkedHashMap<>();
        components.put(componentKey(IInstallerComponent.INSTALLER_ID, "1.0.0"),
                "Component ID \"1c-enterprise-installer\" cannot be used in inventory.");
        components.put(componentKey("versioned", "1.0.0"),
                "Duplicate component already installed: versioned:1.0.0:linux:x86_64.");
        // Windows on x86_64 breaks only the OS rule, and the message names the machine's OS.
        components.put(new ComponentKey("other", v("1.0.0"), OsType.WINDOWS, Architecture.X86_64),
                "Cannot install on OS other then current machine OS: " + linux + ".");
        components.put(new ComponentKey("other", v("1.0.0"), OsType.LINUX, Architecture.ARM64),
                "Architecture mismatch detected.");
        // linux against the installed any-OS build of the same ID breaks only the mixing rule,
        // naming the specific side.
        components.put(componentKey("any-os", "1.0.0"), "Cannot install \"anyos\" and linux builds alongside.");
        // x86_64 against the installed any-architecture build breaks only the architecture mixing
        // rule.
        components.put(componentKey("any-arch", "1.0.0"), "Cannot install \"anyarch\" and x86_64 builds alongside.");
        // Same ID, OS and architecture with another version lists the installed key as the
        // conflict.
        components.put(componentKey("versioned", "2.0.0"), "Component versioned:2.0.0:linux:x86_64 conflicts with "
                + "already installed components: versioned:1.0.0:linux:x86_64.");
        // macOS on x86 breaks two rules, so the report holds both messages in check order, joined
        // by the line separator.
        components.put(new ComponentKey("other", v("1.0.0"), OsType.MACOS, Architecture.X86),
                "Cannot install on OS other then current machine OS: " + linux + "." + System.lineSeparator()
                        + "Architecture mismatch detected.");
        // A key breaking no rule reports "Ok".
        components.put(componentKey("new", "1.0.0"), "Ok");
        components.forEach((key, report) -> {
            IComponentInstallationValidationResult result = product.canInstallComponent(key, componentAttributes());
            assertEquals(report, result.getTextErrorReport(), key.toString());
            // Acceptance must agree exactly with an "Ok" report.
            assertEquals(report.equals("Ok"), result.isInstallationOk(), key.toString());
        });

        ComponentKey windows = new ComponentKey("other", v("1.0.0"), OsType.WINDOWS, Architecture.X86_64);
        // A refused install throws with the same report and leaves no component behind.
        CannotInstallComponentException componentRefused = assertThrows(CannotInstallComponentException.class,
                () -> product.installComponentIfAbsent(windows, componentAttributes()));
        assertEquals(components.get(windows), componentRefused.getInstallationError().getTextErrorReport());
        assertTrue(componentRefused.getMessage().contains(components.get(windows)));
        assertFalse(product.getMutableComponent(windows).isPresent());

        Map<ProductKey, String> products = new LinkedHashMap<>();
        // Product validation reuses the duplicate, OS and architecture rules with product wording.
        products.put(productKey("product"), "Duplicate product already installed: product:1.0.0:linux:x86_64.");
        products.put(new ProductKey("other", v("1.0.0"), OsType.WINDOWS, Architecture.X86_64),
                "Cannot install on OS other then current machine OS: " + linux + ".");
        products.put(new ProductKey("other", v("1.0.0"), OsType.LINUX, Architecture.ARM64),
                "Architecture mismatch detected.");
        // ANYOS with ANYARCH passes both target rules.
        products.put(new ProductKey("other", v("1.0.0"), OsType.ANYOS, Architecture.ANYARCH), "Ok");
        products.forEach((key, report) -> {
            IProductInstallationValidationResult result = distro.canInstallProduct(key, productAttributes());
            assertEquals(report, result.getTextErrorReport(), key.toString());
            assertEquals(report.equals("Ok"), result.isInstallationOk(), key.toString());
        });
        ProductKey arm = new ProductKey("other", v("1.0.0"), OsType.LINUX, Architecture.ARM64);
        CannotInstallProductException productRefused = assertThrows(CannotInstallProductException.class,
                () -> distro.installProductIfAbsent(arm, productAttributes()));
        assertTrue(productRefused.getMessage().contains("Architecture mismatch detected."));
        assertFalse(distro.getMutableProduct(arm).isPresent());
    }

    @Test
    void reinstalledComponentGetsNewData(@TempDir Path store) throws Exception {
        InventoryMeta meta = inventory(store).createNewVersion(null).getMutableMetadata();
        IMutableProduct product = meta.installDistroIfAbsent(distroKey("distro"))
                .installProductIfAbsent(productKey("product"), productAttributes());
        ComponentKey key = componentKey("component", "1.0.0");
        // The first installation is packed, size 10, with one file.
        product.installComponentIfAbsent(key, componentAttributes(PackageType.PACKED, 10))
                .addFileMeta("bin/old", "0123", com._1c.packaging.inventory.FileType.FILE, false);
        // Uninstalling releases the component data along with its file list.
        product.uninstallComponentIfPresent(key);

        // Reinstalls under the same key with different package type and size.
        product.installComponentIfAbsent(key, componentAttributes(PackageType.UNPACKED, 20));

        com._1c.packaging.inventory.IComponent component = product.getMutableComponent(key).get().view();
        assertEquals(PackageType.UNPACKED, component.getPackageType());
        assertEquals("20", component.getSize().toString());
        // Neither the old file nor the old attributes survive the reinstall.
        assertEquals(List.of(), TestInventories.files(component));
    }
}
