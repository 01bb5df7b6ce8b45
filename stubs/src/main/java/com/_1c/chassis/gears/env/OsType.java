// Stand-in for an outside library (package com._1c.chassis.gears.env): only the members this project calls.
package com._1c.chassis.gears.env;

public enum OsType {
    WINDOWS, LINUX, MACOS
}
