// Stand-in for an outside library (package com._1c.packaging.model.shared): only the members this project calls.
package com._1c.packaging.model.shared;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Operating system a component or distribution targets; {@link #ANYOS} means OS-independent.
 */
public enum OsType {
    WINDOWS("Windows"),
    LINUX("Linux"),
    MACOS("macOS"),
    ANYOS("Any OS");

    private final String displayName;

    OsType(String displayName) {
        this.displayName = displayName;
    }

    @Nonnull
    public String getDisplayName() {
        return displayName;
    }

    @Nonnull
    public static OsType fromGears(@Nonnull com._1c.chassis.gears.env.OsType os) {
        return valueOf(os.name());
    }

    /**
     * @return the matching gears OS type, or {@code null} for {@link #ANYOS}
     */
    @Nullable
    public com._1c.chassis.gears.env.OsType toGears() {
        return this == ANYOS ? null : com._1c.chassis.gears.env.OsType.valueOf(name());
    }
}
