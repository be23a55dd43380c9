package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nullable;

/**
 * Исключение, порождаемое в случае, если возникла проблема с определением разрадности ОС или JVM'и.
 */
public final class UnsupportedArchitectureException extends RuntimeException {

    /**
     * Stays null unless the constructor that takes an arch value was used.
     */
    private String arch;

    public UnsupportedArchitectureException(final String message) {
        super(message);
    }

    public UnsupportedArchitectureException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Used when the property was read but its value is not recognised. The raw value is kept for
     * getArchitecture.
     */
    public UnsupportedArchitectureException(final String message, final String arch) {
        super(message);
        this.arch = arch;
    }

    /**
     * Получения значения свойства хранящего разрядность архитектуры или null если свойство не было определенно.
     *
     * @return разрядность
     */
    @Nullable
    public String getArchitecture() {
        return this.arch;
    }
}
