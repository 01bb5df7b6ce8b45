// Stand-in for an outside library (package com._1c.chassis.gears.versions): only the members this project calls.
package com._1c.chassis.gears.versions;

import javax.annotation.Nonnull;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;

/**
 * Semantic version; parsing and ordering are delegated to java-semver.
 */
public final class SemanticVersion implements Comparable<SemanticVersion> {
    private final Version version;

    private SemanticVersion(Version version) {
        this.version = version;
    }

    /**
     * Parses a semantic version such as {@code 1.2.3-rc.1+build.5}.
     *
     * @throws IllegalArgumentException if the text is null or not a valid semantic version
     */
    @Nonnull
    public static SemanticVersion fromString(String str) {
        if (str == null) {
            throw new IllegalArgumentException("Version string is null");
        }
        try {
            return new SemanticVersion(Version.parse(str));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid semantic version: '" + str + "'", e);
        }
    }

    public int getMajor() {
        return Math.toIntExact(version.majorVersion());
    }

    @Override
    public int compareTo(@Nonnull SemanticVersion other) {
        return version.compareTo(other.version);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SemanticVersion && version.equals(((SemanticVersion) o).version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version.toString();
    }
}
