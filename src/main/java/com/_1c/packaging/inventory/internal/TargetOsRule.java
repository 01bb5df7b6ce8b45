package com._1c.packaging.inventory.internal;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.packaging.model.shared.OsType;

/**
 * An item may be installed if it is for any OS or for the OS of the current machine.
 */
class TargetOsRule {
    private final IEnvironment env;

    TargetOsRule(IEnvironment env) {
        this.env = env;
    }

    /**
     * ANYOS always passes. Otherwise the value must equal the host OS from the environment.
     */
    boolean satisfied(OsType osType) {
        return osType == OsType.ANYOS || osType == OsType.fromGears(env.getOsType());
    }
}
