/*
 * Immutable pair of flags telling whether a Java package includes JavaFX and whether it includes a
 * JDK, with value equality over both flags.
 */
package com._1c.packaging.inventory;

import java.util.Objects;

/**
 * Описание пакета Java
 */
public class JavaPackageDescription {
    private final boolean containsJavaFx;
    private final boolean containsJdk;

    public JavaPackageDescription(boolean containsJavaFx, boolean containsJdk) {
        this.containsJavaFx = containsJavaFx;
        this.containsJdk = containsJdk;
    }

    public boolean containsJavaFx() {
        return containsJavaFx;
    }

    public boolean containsJdk() {
        return containsJdk;
    }

    /**
     * Equality requires the exact same class, so a subclass instance never equals a plain instance
     * even with equal flags; hashCode hashes the same two flags to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        JavaPackageDescription that = (JavaPackageDescription)o;
        return (containsJavaFx == that.containsJavaFx) && (containsJdk == that.containsJdk);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containsJavaFx, containsJdk);
    }

    @Override
    public String toString() {
        return "JavaDescription{" + "containsJavaFx=" + containsJavaFx + ", containsJdk=" + containsJdk + '}';
    }
}
