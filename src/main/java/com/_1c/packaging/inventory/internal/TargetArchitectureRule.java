package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.model.shared.Architecture;

/**
 * An item may be installed if it is for any architecture or for the architecture of the current
 * machine.
 */
class TargetArchitectureRule {
    private final IEnvironment env;

    TargetArchitectureRule(IEnvironment env) {
        this.env = env;
    }

    /**
     * ANYARCH always passes. Otherwise the value must equal the host architecture from the
     * environment.
     */
    boolean satisfied(Architecture architecture) {
        return architecture == Architecture.ANYARCH || architecture == Architecture.fromGears(env.getOsArchitecture());
    }
}
