// Stand-in for an outside library (package com._1c.packaging.model.shared): only the members this project calls.
package com._1c.packaging.model.shared;

import com._1c.chassis.gears.versions.SemanticVersion;

/**
 * Identifies a component by id, version, OS and architecture.
 */
public final class ComponentKey extends AbstractKey {
    public ComponentKey(String id, SemanticVersion version, OsType osType, Architecture architecture) {
        super(id, version, osType, architecture);
    }
}
