package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;

/**
 * A component depends on a component its product does not hold.
 */
public class BrokenComponentDependencyException extends InventoryStructureException {

    /**
     * The id and version are passed separately rather than as a key, so the message prints them as
     * id:version.
     */
    public BrokenComponentDependencyException(String id, SemanticVersion version, String dependencyId,
            SemanticVersion dependencyVersion) {
        super(IMessagesList.Messages.brokenComponentDependency(id, version, dependencyId, dependencyVersion));
    }
}
