/*
 * Exercises the version life cycle of Inventory on a temporary store directory: creating an
 * editing version from null or from the current one, committing, rolling back, activating an older
 * version and telling listeners the diff. Most tests write through one Inventory and then check
 * through a fresh inventory(store), so the assertions read what was persisted rather than the
 * object that did the work. The commit helper builds each new version from the current one, so
 * components from earlier commits carry over. Locking is checked across threads, Inventory
 * instances and a child JVM. The failure tests check that interruption, an unsupported feature or
 * an I/O error leaves the committed state and the lock as they were.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.packaging.inventory.CannotInstallInstallerComponentException;
import com._1c.packaging.inventory.FileType;
import com._1c.packaging.inventory.IInventoryListener;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IInventoryVersion;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.InventoryFileIoException;
import com._1c.packaging.inventory.InventoryLocationLockedException;
import com._1c.packaging.inventory.InventoryStructureException;
import com._1c.packaging.inventory.InventoryVersionsDiff;
import com._1c.packaging.inventory.internal.yaml.YamlPersister;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.OsType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryTest {

    /**
     * Commits a version from the current one that holds product "product" with the given components.
     */
    private static Inventory commit(Inventory inventory, String... componentIds) throws InterruptedException {
        // On an empty store getCurrentVersion() is null, so the first call starts from nothing;
        // later calls start from the committed version, so earlier components stay and only the
        // given ids are added. For example, commit(…, "first") then commit(…, "second") leaves
        // version 2 holding both, which is why the listener test sees only "second" as installed
        // in the second diff.
        IMutableProduct product = inventory.createNewVersion(inventory.getCurrentVersion()).getMutableMetadata()
                .installDistroIfAbsent(distroKey("distro"))
                .installProductIfAbsent(productKey("product"), productAttributes());
        for (String id : componentIds) {
            product.installComponentIfAbsent(componentKey(id, "1.0.0"), componentAttributes());
        }
        inventory.commitNewVersion();
        // Returning the same inventory lets calls nest, as in commit(commit(inventory(store),
        // "first"), "second") further down.
        return inventory;
    }

    /**
     * Collects component ids from componentsStream across the version's distros and products; the
     * uninterruptible metadata accessor lets this helper do without a throws clause.
     */
    private static Set<String> componentIds(IInventoryVersion version) {
        return version.getMetadataUninterruptibly().componentsStream().map(c -> c.getId()).collect(Collectors.toSet());
    }

    @Test
    void newStoreCommitsItsFirstVersion(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        // An empty store has no current version, which is why the first version is created from a
        // null base on the next line.
        assertNull(inventory.getCurrentVersion());
        InventoryMeta meta = inventory.createNewVersion(null).getMutableMetadata();
        meta.setProductsHome(store.resolve("home"));
        meta.installDistroIfAbsent(distroKey("distro"))
                .installProductIfAbsent(productKey("product"), productAttributes())
                .installComponentIfAbsent(componentKey("component", "1.0.0"), componentAttributes())
                .addFileMeta("bin/run", "ab", FileType.FILE, false);
        meta.installInstallerComponentIfAbsent(v("2.0.0"), OsType.LINUX, Architecture.X86_64);
        inventory.commitNewVersion();

        // Reads the store's location record directly through YamlPersister: it must point at
        // version 1 and hold the store as an absolute path.
        InventoryLocation location = new YamlPersister().loadInventoryLocation(store);
        assertEquals(1, location.getVersion());
        assertEquals(store.toAbsolutePath(), location.getRootPath());
        // A fresh Inventory on the same store loads everything from disk, so these checks cover
        // persistence and not in-memory state.
        IInventoryMeta loaded = inventory(store).getCurrentVersion().getMetadata();
        assertEquals(1, loaded.getVersion().getNumber());
        assertEquals(store.resolve("home"), loaded.getProductsHome());
        assertEquals(List.of("bin/run ab FILE false"), files(loaded.componentsStream().findFirst().get()));
        assertEquals(v("2.0.0"), loaded.getInstallerComponent(Architecture.X86_64).get().getVersion());
        // "tests" is the created-by value that TestInventories.inventory passes to every Inventory
        // it builds.
        assertEquals("tests", loaded.getCreatedBy());
    }

    @Test
    void secondVersionIsMadeFromTheCurrentOne(@TempDir Path store) throws Exception {
        Inventory inventory = commit(inventory(store), "old", "kept");
        InventoryMeta meta = inventory.createNewVersion(inventory.getCurrentVersion()).getMutableMetadata();
        // Changes made through the new version's distro and product must leave version 1 as it
        // was, which the check of the previous version's ids confirms.
        IMutableProduct product = meta.getMutableDistro(distroKey("distro")).get()
                .getMutableProduct(productKey("product")).get();
        product.uninstallComponentIfPresent(componentKey("old", "1.0.0"));
        product.installComponentIfAbsent(componentKey("new", "1.0.0"), componentAttributes());
        inventory.commitNewVersion();

        Inventory reopened = inventory(store);
        assertEquals(2, reopened.getCurrentVersion().getNumber());
        assertEquals(1, reopened.getPreviousVersion().getNumber());
        // getVersions is expected to list every committed version in ascending number order.
        assertEquals(List.of(1, 2), reopened.getVersions().stream().map(IInventoryVersion::getNumber)
                .collect(Collectors.toList()));
        assertEquals(Set.of("kept", "new"), componentIds(reopened.getCurrentVersion()));
        assertEquals(Set.of("old", "kept"), componentIds(reopened.getPreviousVersion()));
    }

    @Test
    void rollbackRemovesTheEditingVersion(@TempDir Path store) throws Exception {
        Inventory inventory = commit(inventory(store), "component");
        // The editing version already has its own directory before any commit, and that directory
        // is what rollback has to remove.
        Path editing = inventory.createNewVersion(inventory.getCurrentVersion()).getPath();
        assertTrue(Files.isDirectory(editing));

        inventory.rollbackNewVersion();

        assertFalse(Files.exists(editing));
        assertNull(inventory.getEditingVersion());
        assertEquals(1, inventory.getCurrentVersion().getNumber());
        // Number 2 is free again after the rollback, so the next editing version takes it.
        assertEquals(2, inventory.createNewVersion(inventory.getCurrentVersion()).getNumber());
    }

    @Test
    void listenersGetTheDiffOnCommitAndActivation(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        List<InventoryVersionsDiff> diffs = new ArrayList<>();
        // The method reference gives a listener that records every diff in arrival order.
        IInventoryListener listener = diffs::add;
        inventory.addListener(listener);
        commit(inventory, "first");
        commit(inventory, "second");
        IInventoryVersion first = inventory.getPreviousVersion();
        IInventoryVersion second = inventory.getCurrentVersion();

        // Activating the older version fires a third diff going from version 2 back to 1, so
        // "second" shows up as uninstalled there.
        inventory.activate(first);

        // Activation is persisted: a fresh Inventory also reports version 1 as current.
        assertEquals(1, inventory(store).getCurrentVersion().getNumber());
        assertEquals(3, diffs.size());
        // Diff 0 comes from the first commit, which registers the distro; diff 1 comes from the
        // second commit, which installs only "second".
        assertEquals(Set.of(distroKey("distro")), diffs.get(0).getRegisteredDistros());
        assertEquals(Map.of(productKey("product"), Set.of(componentKey("second", "1.0.0"))),
                diffs.get(1).getModifiedProductsToInstalledComponents());
        assertEquals(Map.of(productKey("product"), Set.of(componentKey("second", "1.0.0"))),
                diffs.get(2).getModifiedProductsToUninstalledComponents());
        // Once removed, the listener gets nothing from activating version 2 again, so the count
        // stays at 3.
        inventory.removeListener(listener);
        inventory.activate(second);
        assertEquals(3, diffs.size());
        assertEquals(2, inventory.getCurrentVersion().getNumber());
    }

    @Test
    void lockExcludesOtherThreadsAndInventories(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        inventory.lock();
        try {
            // supplyAsync runs tryLock on a pool thread; while this thread holds the lock it fails
            // there even on the same Inventory object.
            assertFalse(CompletableFuture.supplyAsync(inventory::tryLock).get());
            // A second Inventory on the same store in this JVM waits 100 ms and then gives up with
            // InventoryLocationLockedException.
            assertThrows(InventoryLocationLockedException.class,
                    () -> inventory(store).lock(100, TimeUnit.MILLISECONDS));
            // A child JVM on the same class path runs OtherProcess against the store, so a
            // non-zero exit shows the lock also keeps other processes out; inheritIO passes the
            // child's output to this test's console.
            assertFalse(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), OtherProcess.class.getName(), store.toString())
                    .inheritIO().start().waitFor() == 0, "another process got the lock");
        } finally {
            // Unlocking in finally frees the store even when an assertion above fails, so the
            // check after it is not blocked.
            inventory.unlock();
        }
        // After unlock a separate Inventory can take the lock from another thread; it unlocks in
        // the same task before returning the result.
        Inventory other = inventory(store);
        assertTrue(CompletableFuture.supplyAsync(() -> {
            boolean locked = other.tryLock();
            other.unlock();
            return locked;
        }).get());
    }

    /**
     * Run in another process: exits with 0 when it gets the lock of the store named by the argument.
     */
    static final class OtherProcess {
        public static void main(String[] args) {
            // Exits with 0 only when tryLock succeeds; the parent expects a non-zero code while it
            // holds the lock.
            System.exit(inventory(Path.of(args[0])).tryLock() ? 0 : 1);
        }
    }

    @Test
    void failedFileLockLeavesTheInventoryUnlocked(@TempDir Path store) throws Exception {
        // A directory sitting at the lock file's path makes opening that file fail, so both
        // locking calls end in InventoryFileIoException.
        Files.createDirectories(store.resolve("inventory.lock"));
        Inventory inventory = inventory(store);

        assertThrows(InventoryFileIoException.class, inventory::lock);
        assertThrows(InventoryFileIoException.class, inventory::tryLock);

        // With the directory gone, a tryLock on another thread succeeds, showing the failed
        // attempts did not leave the inventory locked by the test thread.
        Files.delete(store.resolve("inventory.lock"));
        assertTrue(CompletableFuture.supplyAsync(() -> {
            boolean locked = inventory.tryLock();
            inventory.unlock();
            return locked;
        }).get());
    }

    @Test
    void baseWithUnsupportedFeatureIsRefused(@TempDir Path store) throws Exception {
        commit(inventory(store), "component");
        Path version = store.resolve("1");
        Path inventoryYml = version.resolve("installed/inventory.yml");
        // Adds an unknown "teleport" entry under supported_features in the committed
        // inventory.yml; deleting inventory-list.yml next means the edited file is not checked
        // against it.
        Files.writeString(inventoryYml, Files.readString(inventoryYml)
                .replace("  supported_features:\n", "  supported_features:\n  - teleport\n"));
        Files.delete(version.resolve("inventory-list.yml"));
        Inventory inventory = inventory(store);

        // A base version that declares an unknown feature is refused before any editing version is
        // made.
        InventoryStructureException e = assertThrows(InventoryStructureException.class,
                () -> inventory.createNewVersion(inventory.getCurrentVersion()));

        assertEquals("Cannot create inventory version with unsupported features: teleport.", e.getMessage());
        // The refusal leaves no editing version behind.
        assertNull(inventory.getEditingVersion());
    }

    @Test
    void interruptedCommitLeavesTheCurrentVersion(@TempDir Path store) throws Exception {
        Inventory inventory = commit(inventory(store), "component");
        inventory.createNewVersion(inventory.getCurrentVersion());

        // Setting the interrupt flag before the call makes commitNewVersion stop with
        // InterruptedException.
        Thread.currentThread().interrupt();
        InterruptedException e = assertThrows(InterruptedException.class, inventory::commitNewVersion);

        assertEquals("New inventory version commit has been interrupted.", e.getMessage());
        // The flag is expected to be clear afterwards, so the interrupt was consumed rather than
        // left set for later code on this thread.
        assertFalse(Thread.interrupted());
        // Fresh inventories still see version 1 as current and as the only version, so nothing of
        // the interrupted commit counts.
        assertEquals(1, inventory(store).getCurrentVersion().getNumber());
        assertEquals(List.of(1), inventory(store).getVersions().stream().map(IInventoryVersion::getNumber)
                .collect(Collectors.toList()));
    }

    @Test
    void maintenanceFindsTheDirectoriesOfExistingVersions(@TempDir Path store) throws Exception {
        Inventory inventory = commit(commit(inventory(store), "first"), "second");

        // Version 7 was never created, so it is left out of the map; versions 1 and 2 map to the
        // absolute directories named by their numbers under the store.
        Map<Integer, Path> dirs = inventory.getMaintenance().findVersionsDirs(List.of(1, 2, 7));

        assertEquals(Map.of(1, store.toAbsolutePath().resolve("1"), 2, store.toAbsolutePath().resolve("2")), dirs);
    }

    @Test
    void componentDataItemsAreCarriedOnAndDeletedWithTheComponent(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        InventoryMeta meta = inventory.createNewVersion(null).getMutableMetadata();
        meta.installDistroIfAbsent(distroKey("distro"))
                .installProductIfAbsent(productKey("product"), productAttributes())
                .installComponentIfAbsent(componentKey("component", "1.0.0"), componentAttributes());
        // The version data item is keyed by file name, component id, version and architecture; the
        // common item only by file name and component id.
        meta.writeComponentVersionDataItem("settings.yml", "component", v("1.0.0"), Architecture.X86_64, "own");
        meta.writeComponentCommonDataItem("common.yml", "component", "shared");
        inventory.commitNewVersion();

        InventoryMeta next = inventory.createNewVersion(inventory.getCurrentVersion()).getMutableMetadata();
        // Both items are carried into the next editing version.
        assertEquals(Optional.of("own"),
                next.readComponentVersionDataItem("settings.yml", "component", v("1.0.0"), Architecture.X86_64));
        assertEquals(Optional.of("shared"), next.readComponentCommonDataItem("common.yml", "component"));

        // Uninstalling the product also takes its component out of version 2.
        next.getMutableDistro(distroKey("distro")).get().uninstallProductIfPresent(productKey("product"));
        inventory.commitNewVersion();

        // In version 2 the component's x86_64 directory is gone, while the common item stays
        // readable there.
        Path componentDir = store.resolve("2/installed/components/component");
        assertFalse(Files.exists(componentDir.resolve("x86_64")));
        assertEquals(Optional.of("shared"), next.readComponentCommonDataItem("common.yml", "component"));
        // Version 1 still holds its own version item, untouched by the uninstall in version 2.
        assertEquals(Optional.of("own"), ((InventoryMeta) inventory.getPreviousVersion().getMetadata())
                .readComponentVersionDataItem("settings.yml", "component", v("1.0.0"), Architecture.X86_64));
    }

    @Test
    void installerComponentsAreCheckedAndTheCompatibleOneIsKept(@TempDir Path store) throws Exception {
        Inventory inventory = inventory(store);
        InventoryMeta meta = inventory.createNewVersion(null).getMutableMetadata();

        // ANYARCH is refused for an installer component and reported as a wrong architecture.
        CannotInstallInstallerComponentException anyArch = assertThrows(CannotInstallInstallerComponentException.class,
                () -> meta.installInstallerComponentIfAbsent(v("1.0.0"), OsType.LINUX, Architecture.ANYARCH));
        assertTrue(anyArch.getInstallationError().isWrongArch());
        // canInstallInstallerComponent only reports; WINDOWS does not match the Linux environment
        // given by ENV.
        assertTrue(meta.canInstallInstallerComponent(v("1.0.0"), OsType.WINDOWS, Architecture.X86_64).isWrongOs());
        meta.installInstallerComponentIfAbsent(v("1.0.0"), OsType.LINUX, Architecture.X86_64);
        // With a Linux x86_64 installer already present, another version for the same OS and
        // architecture is reported as a duplicate.
        assertTrue(meta.canInstallInstallerComponent(v("1.1.0"), OsType.LINUX, Architecture.X86_64)
                .getDuplicate().isPresent());
        inventory.commitNewVersion();

        // The installer is written under its own installer section of inventory.yml.
        assertTrue(Files.readString(store.resolve("1/installed/inventory.yml")).contains("  installer:\n"));
        InventoryMeta loaded = (InventoryMeta) inventory(store).getCurrentVersion().getMetadata();
        // The expected key uses the fixed installer component id with the version, OS and
        // architecture given to installInstallerComponentIfAbsent.
        ComponentKey installer = new ComponentKey("1c-enterprise-installer", v("1.0.0"), OsType.LINUX,
                Architecture.X86_64);
        assertEquals(installer, loaded.getInstallerComponentForCompatibility().getKey());
        // Only the one compatible installer was kept, so the list holds just that key.
        assertEquals(List.of(installer), loaded.getInstallerComponents().stream().map(c -> c.getKey())
                .collect(Collectors.toList()));
    }
}
