/*
 * Static factories shared by the inventory tests: an Inventory on a given store with a fixed
 * environment, distro, product and component keys, required attributes, and a printer for recorded
 * files. Keys and environment all name Linux x86_64, so installs made with these keys match ENV,
 * and distro and product keys always carry version 1.0.0.
 */
package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.inventory.IInstalledFilesContainer;
import com._1c.packaging.inventory.IMutableComponent;
import com._1c.packaging.inventory.IMutableProduct;
import com._1c.packaging.inventory.InclusionType;
import com._1c.packaging.inventory.InventoryType;
import com._1c.packaging.inventory.PackageType;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared pieces of the tests: a fixed Linux x86_64 machine and keys and attributes for it.
 */
final class TestInventories {

    /**
     * Reports Linux x86_64 whatever the host, using the environment's own OsType and Architecture
     * types rather than the model ones in the keys.
     */
    static final IEnvironment ENV = new IEnvironment() {
        @Override
        public com._1c.chassis.gears.env.OsType getOsType() {
            return com._1c.chassis.gears.env.OsType.LINUX;
        }

        @Override
        public com._1c.chassis.gears.env.Architecture getOsArchitecture() {
            return com._1c.chassis.gears.env.Architecture.X86_64;
        }
    };

    private TestInventories() {
    }

    static Inventory inventory(Path store) {
        // Every test inventory is a USER inventory created by "tests", the value later checked
        // through getCreatedBy and edited in inventory.yml.
        return new Inventory(store, InventoryType.USER, ENV, "tests");
    }

    static SemanticVersion v(String version) {
        return SemanticVersion.fromString(version);
    }

    static DistroKey distroKey(String id) {
        return new DistroKey(id, v("1.0.0"), OsType.LINUX, Architecture.X86_64);
    }

    static ProductKey productKey(String id) {
        return new ProductKey(id, v("1.0.0"), OsType.LINUX, Architecture.X86_64);
    }

    static ComponentKey componentKey(String id, String version) {
        return new ComponentKey(id, v(version), OsType.LINUX, Architecture.X86_64);
    }

    static IMutableProduct.IRequiredAttributes productAttributes() {
        // The "2 KB" own size is expected to read back as 2048 bytes.
        return IMutableProduct.attributesBuilder().copyrightPeriod("2019-2024").ownSize("2 KB")
                .installedAt(ZonedDateTime.parse("2024-05-06T07:08:09+03:00")).build();
    }

    static IMutableComponent.IRequiredAttributes componentAttributes(PackageType packageType, long size) {
        // The size is passed as a plain byte count in digits, so the default 10 parses to 10
        // bytes.
        return IMutableComponent.attributesBuilder().inclusionType(InclusionType.INCLUDED).packageType(packageType)
                .required(true).size(ByteSize.fromString(String.valueOf(size))).build();
    }

    static IMutableComponent.IRequiredAttributes componentAttributes() {
        return componentAttributes(PackageType.PACKED, 10);
    }

    /**
     * @return the recorded files as "name sha1 type modifiable"
     */
    static List<String> files(IInstalledFilesContainer container) {
        List<String> files = new ArrayList<>();
        // Visits each recorded file and builds "name hash type modifiable" lines in visit order,
        // which tests compare as ordered lists.
        container.snapshotActionUninterruptibly((name, meta) ->
                files.add(name + ' ' + meta.getSha1() + ' ' + meta.getType() + ' ' + meta.isModifiable()));
        return files;
    }
}
