/*
 * Holds an immutable pair of a distribution source type and its path. The constructor is private,
 * so instances come only from the static of() factory; toString prints both values in brackets.
 */
package com._1c.packaging.inventory.internal;

import com._1c.packaging.inventory.IDistroSource;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link IDistroSource}.
 */
public final class DistroSource implements IDistroSource {
    private final SourceType type;
    private final String path;

    private DistroSource(SourceType type, String path) {
        this.type = type;
        this.path = path;
    }

    @Nonnull
    public static IDistroSource of(SourceType type, String path) {
        return new DistroSource(type, path);
    }

    @Nonnull
    @Override
    public SourceType getType() {
        return type;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "DistroSource [type=[" + type + "], path=[" + path + "]]";
    }
}
