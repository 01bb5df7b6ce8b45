// Stand-in for an outside library (package com._1c.packaging.model.shared): only the members this project calls.
package com._1c.packaging.model.shared;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Processor architecture; {@link #ANYARCH} means architecture-independent.
 */
public enum Architecture {
    X86("x86"),
    X86_64("x86_64"),
    ARM64("arm64"),
    ANYARCH("anyarch");

    private final String name;

    Architecture(String name) {
        this.name = name;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * Finds an architecture by its name (case-insensitive); empty for null or unknown names.
     */
    @Nonnull
    public static Optional<Architecture> findByName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        for (Architecture a : values()) {
            if (a.name.equalsIgnoreCase(name)) {
                return Optional.of(a);
            }
        }
        return Optional.empty();
    }

    @Nonnull
    public static Architecture fromGears(@Nonnull com._1c.chassis.gears.env.Architecture arch) {
        return valueOf(arch.name());
    }
}
