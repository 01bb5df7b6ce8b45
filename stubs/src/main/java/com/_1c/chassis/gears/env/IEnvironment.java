// Stand-in for the outside 1C chassis gears library: only the members this project calls.
package com._1c.chassis.gears.env;

/**
 * Information about the current operating environment.
 */
public interface IEnvironment {
    OsType getOsType();

    Architecture getOsArchitecture();
}
