/*
 * Immutable value pairing a ring module's name with its file path. Two instances are equal when
 * both fields are equal, and null fields are allowed because comparison and hashing go through
 * Objects.
 */
package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * A ring module delivered by a component: its name and file.
 */
@Immutable
public final class RingModuleInfo {
    private final String name;
    private final Path file;

    public RingModuleInfo(String name, Path file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public Path getFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check, rather than instanceof, makes instances of any other class
        // unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RingModuleInfo that = (RingModuleInfo) o;
        return Objects.equals(name, that.name) && Objects.equals(file, that.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, file);
    }

    @Override
    public String toString() {
        return "RingModuleInfo [name=[" + name + "], file=[" + file + "]]";
    }
}
