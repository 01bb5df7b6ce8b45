/*
 * Round-trips inventory metadata through disk: each test fills a new version through the mutable
 * API, commits it, opens a fresh Inventory on the same store and compares what loads back. The
 * main case covers distro, product, component and installer attributes, localizations, file
 * records and a file on disk. Other cases check that setServices replaces the list, that a
 * snapshot of 30,000 files loads, and that each kind of damage to a committed version raises its
 * own exception type. The file helpers at the end wrap IOException in UncheckedIOException so they
 * fit inside Consumer lambdas.
 */
package com._1c.packaging.inventory.internal;

import static com._1c.packaging.inventory.internal.TestInventories.componentAttributes;
import static com._1c.packaging.inventory.internal.TestInventories.componentKey;
import static com._1c.packaging.inventory.internal.TestInventories.distroKey;
import static com._1c.packaging.inventory.internal.TestInventories.files;
import static com._1c.packaging.inventory.internal.TestInventories.inventory;
import static com._1c.packaging.inventory.internal.TestInventories.productAttributes;
import static com._1c.packaging.inventory.internal.TestInventories.productKey;
import static com._1c.packaging.inventory.internal.TestInventories.v;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.packaging.inventory.BrokenComponentDependencyException;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IComponent;
import com._1c.packaging.inventory.IDistro;
import com._1c.packaging.inventory.IDistroSource;
import com._1c.packaging.inventory.IInstallerComponent;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableInstallerComponent;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.IProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InstalledFilesLayout;
import com._1c.packaging.inventory.InstallerFeature;
import com._1c.packaging.inventory.InvalidValueException;
import com._1c.packaging.inventory.InventoryFileCorruptedException;
import com._1c.packaging.inventory.InventoryFileDoesNotExistException;
import com._1c.packaging.inventory.InventoryFileFormatException;
import com._1c.packaging.inventory.PackageType;
import com._1c.packaging.inventory.RingModuleInfo;
import com._1c.packaging.inventory.ServiceInfo;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionStorageTest {

    @Test
    void versionIsSavedAndLoadedBackEqual(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        InventoryMeta meta = inventory.createNewVersion(null).getMutableMetadata();
        Path home = store.resolve("home");
        meta.setProductsHome(home);
        // Both locales are registered before any localization is set; several ru lookups below are
        // expected to fall back to another value where no ru text was given.
        meta.registerLocale("en");
        meta.registerLocale("ru");
        IMutableDistro distro = meta.installDistroIfAbsent(distroKey("distro"));
        distro.setSource(DistroSource.of(IDistroSource.SourceType.URL, "https://example.invalid/distro"));
        distro.setNameLocalization("en", "Distro");
        // Cyrillic text checks that non-ASCII strings survive writing and reading.
        distro.setNameLocalization("ru", "Дистрибутив");
        // Vendor is only set for en, yet getVendor("ru") is expected to return it after loading.
        distro.setVendorLocalization("en", "Vendor");
        IMutableProduct product = distro.installProductIfAbsent(productKey("product"), productAttributes());
        product.setLogoImagePath("logo.png");
        product.setDescriptionLocalization("ru", "Описание");
        // The product records files of its own, apart from those of its components.
        product.addFileMeta("bin/product", "11", FileType.FILE, true);
        product.addShortcutFileMeta("/desktop", "product.lnk");
        product.addUriSchemeFileMeta("product");
        // Both calls are kept, in order, as the product's forEachMacosApplication check expects,
        // unlike setServices which replaces.
        product.setMacosApplicationFileMeta("Product.app");
        product.setMacosApplicationFileMeta("Tool.app");
        ComponentKey key = componentKey("component", "1.0.0");
        IMutableComponent component = product.installComponentIfAbsent(key, componentAttributes());
        // An external, unpacked, optional component; its "3 MB" size reads back as 3 × 1024 × 1024
        // = 3145728 bytes.
        IMutableComponent library = product.installComponentIfAbsent(componentKey("library", "2.0.0"),
                IMutableComponent.attributesBuilder().inclusionType(InclusionType.EXTERNAL)
                        .packageType(PackageType.UNPACKED).required(false)
                        .size(com._1c.chassis.gears.bytesize.ByteSize.fromString("3 MB")).build());
        // The dependency loads back as the library component itself, compared by equality below.
        component.addDependencyIfAbsent(library);
        component.setGroupName("group");
        component.setGroupNameLocalization("en", "Group");
        component.setHomeUrlLocalization("ru", "https://example.invalid/ru");
        component.setPaths(List.of(Paths.get("bin"), Paths.get("lib/x")));
        component.setRingModules(List.of(new RingModuleInfo("ring", Paths.get("ring/module.jar"))));
        component.setServices(List.of(new ServiceInfo("daemon")));
        component.addFileMeta("bin/tool", "22", FileType.FILE, false);
        // A directory record with hash "0" is stored alongside the file records.
        component.addFileMeta("lib", "0", FileType.DIRECTORY, true);
        component.addShortcutFileMeta("/menu", "tool.lnk");
        component.addUriSchemeFileMeta("tool");
        component.setMacosApplicationFileMeta("Tool.app");
        IMutableInstallerComponent installer = meta.installInstallerComponentIfAbsent(v("3.0.0"), OsType.LINUX,
                Architecture.X86_64);
        installer.setPaths(List.of(Paths.get("installer")));
        installer.addFileMeta("installer/run", "33", FileType.FILE, false);
        // A real file is written where the component's bin/tool lives under the products home, so
        // getActualFileSha1 has a file to report on after loading.
        Path tool = InstalledFilesLayout.getComponentDir(home, key).resolve("bin/tool");
        Files.createDirectories(tool.getParent());
        Files.write(tool, "tool".getBytes(StandardCharsets.UTF_8));
        inventory.commitNewVersion();

        IInventoryMeta loaded = inventory(store).getCurrentVersion().getMetadata();

        assertEquals(home, loaded.getProductsHome());
        // A new version records every feature from InstallerFeature.getSupportedFeatures().
        assertEquals(InstallerFeature.getSupportedFeatures(), loaded.getFeatures());
        IDistro d = loaded.findDistro(distroKey("distro")).get();
        assertEquals(IDistroSource.SourceType.URL, d.getSource().getType());
        assertEquals("https://example.invalid/distro", d.getSource().getPath());
        assertEquals("Distro", d.getName("en"));
        assertEquals("Дистрибутив", d.getName("ru"));
        assertEquals("Vendor", d.getVendor("ru"));
        IProduct p = d.findProduct(productKey("product")).get();
        assertEquals("2019-2024", com._1c.packaging.model.shared.CopyrightPeriod.toRangeString(p.getCopyrightPeriod()));
        assertEquals("2048", p.getOwnSize().toString());
        // isEqual compares instants, so the check passes even if the loaded time has a different
        // offset.
        assertTrue(productAttributes().getInstalledAt().isEqual(p.getInstalledAt()));
        assertEquals("logo.png", p.getLogoImagePath());
        assertEquals("Описание", p.getDescription("ru"));
        // No product name was localized, and the product id is expected for a ru lookup.
        assertEquals("product", p.getName("ru"));
        assertEquals(List.of("bin/product 11 FILE true"), files(p));
        assertEquals(List.of("/desktop product.lnk"), visits(c -> p.forEachShortcut((f, r) -> c.accept(f + ' ' + r))));
        assertEquals(List.of("product"), visits(v -> p.forEachUriScheme(v::accept)));
        assertEquals(List.of("Product.app", "Tool.app"), visits(v -> p.forEachMacosApplication(v::accept)));
        // The product reports the group names of its components.
        assertEquals(Set.of("group"), p.getComponentGroupNames());

        IComponent c = p.findComponent(key).get();
        IComponent lib = p.findComponent(componentKey("library", "2.0.0")).get();
        assertEquals(InclusionType.EXTERNAL, lib.getInclusionType());
        assertEquals(PackageType.UNPACKED, lib.getPackageType());
        assertEquals(false, lib.isRequired());
        assertEquals("3145728", lib.getSize().toString());
        assertEquals(List.of(lib), List.copyOf(c.getDependencies()));
        assertEquals(Optional.of("group"), c.getGroupId());
        // Only an en group name was set; the ru lookup is expected to give it.
        assertEquals("Group", c.getGroupName("ru"));
        assertEquals("https://example.invalid/ru", c.getHomeUrl("ru"));
        assertEquals(List.of(Paths.get("bin"), Paths.get("lib/x")), c.getPaths());
        assertEquals(List.of(new RingModuleInfo("ring", Paths.get("ring/module.jar"))), c.getRingModules());
        assertEquals(List.of(new ServiceInfo("daemon")), c.getServices());
        assertEquals(List.of("bin/tool 22 FILE false", "lib 0 DIRECTORY true"), files(c));
        assertEquals(List.of("/menu tool.lnk"), visits(v -> c.forEachShortcut((f, r) -> v.accept(f + ' ' + r))));
        assertEquals(List.of("tool"), visits(v -> c.forEachUriScheme(v::accept)));
        assertEquals(List.of("Tool.app"), visits(v -> c.forEachMacosApplication(v::accept)));
        // bin/tool exists on disk, so a hash is returned; bin/absent has no file and gives empty.
        assertEquals(Optional.of("1937c4c28f7261868974e9266a649152939f64b0"), c.getActualFileSha1("bin/tool"));
        assertEquals(Optional.empty(), c.getActualFileSha1("bin/absent"));

        // The installer is looked up by architecture and keeps its version, paths and file
        // records.
        IInstallerComponent i = loaded.getInstallerComponent(Architecture.X86_64).get();
        assertEquals(v("3.0.0"), i.getVersion());
        assertEquals(List.of(Paths.get("installer")), i.getPaths());
        assertEquals(List.of("installer/run 33 FILE false"), files(i));
    }

    @Test
    void servicesAreReplacedNotAdded(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        IMutableComponent component = inventory.createNewVersion(null).getMutableMetadata()
                .installDistroIfAbsent(distroKey("distro"))
                .installProductIfAbsent(productKey("product"), productAttributes())
                .installComponentIfAbsent(componentKey("component", "1.0.0"), componentAttributes());
        component.setServices(List.of(new ServiceInfo("a"), new ServiceInfo("b")));
        // The second call replaces the list, so only "a" is saved.
        component.setServices(List.of(new ServiceInfo("a")));
        inventory.commitNewVersion();

        IComponent loaded = inventory(store).getCurrentVersion().getMetadata().componentsStream().findFirst().get();

        assertEquals(List.of(new ServiceInfo("a")), loaded.getServices());
    }

    @Test
    void componentWithManyFilesIsReadBack(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        IMutableComponent component = inventory.createNewVersion(null).getMutableMetadata()
                .installDistroIfAbsent(distroKey("distro"))
                .installProductIfAbsent(productKey("product"), productAttributes())
                .installComponentIfAbsent(componentKey("component", "1.0.0"), componentAttributes());
        // 30,000 records make snapshot.yml larger than 3 << 20 = 3145728 bytes, so the load has to
        // read one large document.
        for (int i = 0; i < 30_000; i++) {
            component.addFileMeta("lib/file-" + i, "1937c4c28f7261868974e9266a649152939f64b0", FileType.FILE, false);
        }
        inventory.commitNewVersion();
        assertTrue(Files.size(store.resolve("1/installed/components/component/snapshot.yml")) > 3 << 20);

        IComponent loaded = inventory(store).getCurrentVersion().getMetadata().componentsStream().findFirst().get();

        assertEquals(30_000, files(loaded).size());
    }

    @Test
    void damagedFilesAreRefusedOnLoad(@TempDir Path dir) throws Exception {
        // LinkedHashMap keeps the cases in insertion order so they run in a fixed order, and each
        // case gets its own store under dir.
        Map<String, Consumer<Path>> damages = new LinkedHashMap<>();
        // Appending to inventory.yml while inventory-list.yml stays in place is expected to be
        // reported as corruption.
        damages.put("corrupted", version -> append(version.resolve("installed/inventory.yml"), "#"));
        // An attributes.yml copied under a component directory named stray, which inventory.yml
        // does not list, is expected to give InventoryFileDoesNotExistException.
        damages.put("stray", version -> copy(version.resolve("installed/components/component/attributes.yml"),
                version.resolve("installed/components/stray/attributes.yml")));
        // An unclosed flow sequence makes the YAML unparsable.
        damages.put("malformed", version -> unchecked(version, "inventory: [unclosed"));
        // Removing the created-by line leaves a required attribute missing.
        damages.put("missing", version -> unchecked(version, read(version.resolve("installed/inventory.yml"))
                .replace("version-created-by: tests", "")));
        // An OS value outside the known set is an invalid value.
        damages.put("invalid", version -> unchecked(version, read(version.resolve("installed/inventory.yml"))
                .replace("os: linux", "os: plan9")));
        // Renames the dependency entry to an id no installed component has, breaking the
        // dependency.
        damages.put("dependency", version -> unchecked(version, read(version.resolve("installed/inventory.yml"))
                .replace("- id: library\n          version", "- id: absent\n          version")));
        Map<String, Class<? extends Exception>> expected = Map.of(
                "corrupted", InventoryFileCorruptedException.class,
                "stray", InventoryFileDoesNotExistException.class,
                "malformed", InventoryFileFormatException.class,
                "missing", com._1c.packaging.inventory.AttributeDoesNotExistException.class,
                "invalid", InvalidValueException.class,
                "dependency", BrokenComponentDependencyException.class);

        for (Map.Entry<String, Consumer<Path>> damage : damages.entrySet()) {
            Path store = dir.resolve(damage.getKey());
            Inventory inventory = inventory(store);
            IMutableProduct product = inventory.createNewVersion(null).getMutableMetadata()
                    .installDistroIfAbsent(distroKey("distro"))
                    .installProductIfAbsent(productKey("product"), productAttributes());
            IMutableComponent component = product.installComponentIfAbsent(componentKey("component", "1.0.0"),
                    componentAttributes());
            component.setPaths(List.of(Paths.get("bin")));
            // component depends on library, so the dependency case has a reference to break.
            component.addDependencyIfAbsent(product.installComponentIfAbsent(componentKey("library", "1.0.0"),
                    componentAttributes()));
            inventory.commitNewVersion();

            // Damage is applied to committed version 1 on disk after the inventory that wrote it
            // has finished.
            damage.getValue().accept(store.resolve("1"));

            // A fresh Inventory loads the damaged version, and the case key is the failure message
            // so a failing case is named.
            assertThrows(expected.get(damage.getKey()), () -> inventory(store).getCurrentVersion().getMetadata(),
                    damage.getKey());
        }
    }

    /**
     * Runs a forEach-style method with a collecting consumer and returns what it was handed, in
     * order.
     */
    private static List<String> visits(Consumer<Consumer<String>> forEach) {
        List<String> visits = new ArrayList<>();
        forEach.accept(visits::add);
        return visits;
    }

    /**
     * Writes inventory.yml anew and drops inventory-list.yml, so that nothing checks the content.
     */
    private static void unchecked(Path version, String inventoryYml) {
        try {
            Files.delete(version.resolve("inventory-list.yml"));
            Files.write(version.resolve("installed/inventory.yml"), inventoryYml.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Wraps IOException so the read fits inside a Consumer lambda.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * APPEND without CREATE requires the file to exist already.
     */
    private static void append(Path file, String text) {
        try {
            Files.writeString(file, text, java.nio.file.StandardOpenOption.APPEND);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Parent directories are created first because the stray directory does not exist yet;
     * Files.copy fails if the target already exists.
     */
    private static void copy(Path from, Path to) {
        try {
            Files.createDirectories(to.getParent());
            Files.copy(from, to);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
