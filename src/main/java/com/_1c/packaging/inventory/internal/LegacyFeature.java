package com._1c.packaging.inventory.internal;

import javax.annotation.Nonnull;

/**
 * Features written for readers that know only the legacy "features" list.
 */
public enum LegacyFeature {
    FILES("files"),
    PATHS("paths"),
    RING_MODULES("ring_modules"),
    SHORTCUTS("shortcuts"),
    URI_SCHEMES("uri_schemes");

    /**
     * The exact text written into the legacy list, so changing it changes the saved form.
     */
    private final String name;

    LegacyFeature(String name) {
        this.name = name;
    }

    @Nonnull
    public String getName() {
        return name;
    }
}
