/*
 * Immutable value holding a service name; equality and hash code depend only on that name, which
 * may be null.
 */
package com._1c.packaging.inventory;

import java.util.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * A service delivered by a component.
 */
@Immutable
public final class ServiceInfo {
    private final String name;

    public ServiceInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof already rejects null, so no separate null check is needed.
        return this == o || (o instanceof ServiceInfo && Objects.equals(name, ((ServiceInfo) o).name));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "ServiceInfo [name=[" + name + "]]";
    }
}
