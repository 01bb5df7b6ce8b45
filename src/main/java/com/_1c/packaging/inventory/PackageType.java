/*
 * Distinguishes packed from unpacked packages.
 */
package com._1c.packaging.inventory;

/**
 * Тип пакета
 */
public enum PackageType {
    PACKED,
    UNPACKED;
}
