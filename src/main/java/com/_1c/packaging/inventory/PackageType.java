package com._1c.packaging.inventory;

/**
 * Тип пакета
 */
public enum PackageType {
    /**
     * The enum's constants are not referenced by the other classes here.
     */
    PACKED,
    UNPACKED;
}
