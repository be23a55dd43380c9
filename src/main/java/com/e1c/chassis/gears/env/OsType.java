/*
 * Operating system kinds that IEnvironment.getOsType can report.
 */
package com.e1c.chassis.gears.env;

/**
 * Тип ОС.
 */
public enum OsType {
    WINDOWS,
    LINUX,
    MAC_OS
}
