package com._1c.packaging.inventory.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * SHA-1 of the files of a version by their names relative to the version directory, as
 * inventory-list.yml holds them.
 */
public class FilesSnapshot {
    private final Map<String, String> sha1s = new HashMap<>();

    public boolean isEmpty() {
        return sha1s.isEmpty();
    }

    @Nonnull
    public Optional<String> getSha1(String relativePath) {
        // Empty when no SHA-1 is recorded for the name.
        return Optional.ofNullable(sha1s.get(relativePath));
    }

    public void set(String name, String sha1) {
        // A repeated name replaces the SHA-1 recorded before.
        sha1s.put(name, sha1);
    }
}
