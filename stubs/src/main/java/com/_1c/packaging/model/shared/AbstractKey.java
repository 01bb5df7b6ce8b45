// Stand-in for an outside library (package com._1c.packaging.model.shared): only the members this project calls.
package com._1c.packaging.model.shared;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

import com._1c.chassis.gears.versions.SemanticVersion;

/**
 * Shared state and value semantics of the id/version/os/arch keys.
 */
abstract class AbstractKey {
    private final String id;
    private final SemanticVersion version;
    private final OsType osType;
    private final Architecture architecture;

    AbstractKey(String id, SemanticVersion version, OsType osType, Architecture architecture) {
        this.id = Objects.requireNonNull(id, "id");
        this.version = Objects.requireNonNull(version, "version");
        this.osType = Objects.requireNonNull(osType, "osType");
        this.architecture = Objects.requireNonNull(architecture, "architecture");
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public SemanticVersion getVersion() {
        return version;
    }

    @Nonnull
    public OsType getOsType() {
        return osType;
    }

    @Nonnull
    public Architecture getArchitecture() {
        return architecture;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbstractKey k = (AbstractKey) o;
        return id.equals(k.id) && version.equals(k.version) && osType == k.osType
                && architecture == k.architecture;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), id, version, osType, architecture);
    }

    @Override
    public String toString() {
        return id + ':' + version + ':' + osType.name().toLowerCase(Locale.ROOT) + ':' + architecture.getName();
    }
}
