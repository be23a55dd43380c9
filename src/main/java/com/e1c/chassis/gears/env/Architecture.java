package com.e1c.chassis.gears.env;

/**
 * Архитектура ОС или JVM.
 */
public enum Architecture {
    X86,
    X86_64
}
