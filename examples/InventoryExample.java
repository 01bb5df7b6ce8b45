/*
 * Runs a two-step edit of an inventory store whose directory is the first program argument. It
 * derives the OS and architecture from JVM system properties and builds keys for one distro, one
 * product and two components from them. Under the store's lock it commits a version that installs
 * all of them, then a second version that removes the client component. Finally it prints the
 * current version's number and contents, and the diff between the two committed versions.
 */
import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.env.Architecture;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.IInventory;
import com._1c.packaging.inventory.IInventoryMeta;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableDistro;
import com._1c.packaging.inventory.IMutableInventoryMeta;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InventoryType;
import com._1c.packaging.inventory.InventoryVersionsDiff;
import com._1c.packaging.inventory.PackageType;
import com._1c.packaging.inventory.internal.Inventory;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Paths;
import java.time.ZonedDateTime;

/**
 * Opens an inventory store in the given directory, commits two versions and prints the current one
 * and the difference between them.
 */
public class InventoryExample {

    /**
     * With no argument, args[0] throws ArrayIndexOutOfBoundsException before the store is touched.
     */
    public static void main(String[] args) throws Exception {
        IEnvironment env = new IEnvironment() {
            @Override
            public OsType getOsType() {
                // Windows is tested first, then macOS, and anything else counts as Linux; for
                // example "Windows 10" lowercases to "windows 10" and yields WINDOWS.
                String os = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
                return os.contains("win") ? OsType.WINDOWS : os.contains("mac") ? OsType.MACOS : OsType.LINUX;
            }

            @Override
            public Architecture getOsArchitecture() {
                String arch = System.getProperty("os.arch");
                // "aarch64" maps to ARM64, any other value containing 64 such as "amd64" maps to
                // X86_64, and the rest, such as "x86", map to X86.
                return arch.equals("aarch64") ? Architecture.ARM64 : arch.contains("64") ? Architecture.X86_64 : Architecture.X86;
            }
        };
        com._1c.packaging.model.shared.OsType os = com._1c.packaging.model.shared.OsType.fromGears(env.getOsType());
        com._1c.packaging.model.shared.Architecture arch =
                com._1c.packaging.model.shared.Architecture.fromGears(env.getOsArchitecture());
        // All keys share version 1.0.0 and the machine's own OS and architecture, so the OS and
        // architecture checks in Distro.canInstallProduct pass for the product.
        SemanticVersion v1 = SemanticVersion.fromString("1.0.0");
        ProductKey productKey = new ProductKey("demo-product", v1, os, arch);
        ComponentKey server = new ComponentKey("demo-server", v1, os, arch);
        ComponentKey client = new ComponentKey("demo-client", v1, os, arch);

        IInventory inventory = new Inventory(Paths.get(args[0]), InventoryType.USER, env, "inventory-example");
        // Locking comes before every change, and the finally block releases the lock even when a
        // step throws.
        inventory.lock();
        try {
            IMutableInventoryMeta meta = inventory.createNewVersion(inventory.getCurrentVersion()).getMutableMetadata();
            IMutableDistro distro = meta.installDistroIfAbsent(new DistroKey("demo-distro", v1, os, arch));
            IMutableProduct product = distro.installProductIfAbsent(productKey, IMutableProduct.attributesBuilder()
                    .copyrightPeriod("2020-2026").ownSize("1 MB").installedAt(ZonedDateTime.now()).build());
            IMutableComponent.IRequiredAttributes attributes = IMutableComponent.attributesBuilder()
                    .inclusionType(InclusionType.INCLUDED).packageType(PackageType.PACKED)
                    .required(true).size(ByteSize.fromString("10 KB")).build();
            product.installComponentIfAbsent(server, attributes);
            product.installComponentIfAbsent(client, attributes);
            inventory.commitNewVersion();
            // Kept so the diff can compare against the first version after the second one is
            // committed.
            IInventoryMeta first = inventory.getCurrentVersion().getMetadata();

            meta = inventory.createNewVersion(inventory.getCurrentVersion()).getMutableMetadata();
            // Looks the distro and product up again in the new version's metadata by key; each
            // Optional.get throws NoSuchElementException if its key is absent.
            meta.getMutableDistro(distro.view().getKey()).get().getMutableProduct(productKey).get()
                    .uninstallComponentIfPresent(client);
            inventory.commitNewVersion();

            IInventoryMeta current = inventory.getCurrentVersion().getMetadata();
            System.out.println("current version: " + current.getVersion().getNumber());
            current.distrosStream().forEach(d -> System.out.println("distro " + d.getKey()));
            current.productsStream().forEach(p -> System.out.println("product " + p.getKey()));
            current.componentsStream().forEach(c -> System.out.println("component " + c.getKey()));
            InventoryVersionsDiff diff = InventoryVersionsDiff.create(first.getVersion(), current.getVersion());
            System.out.println("uninstalled components: " + diff.getModifiedProductsToUninstalledComponents());
        } finally {
            inventory.unlock();
        }
    }
}
