package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nullable;

/**
 * Исключение, порождаемое в случае, если не удалось удалось определить тип ОС или ОС не поддерживается.
 */
public final class UnsupportedOsException extends RuntimeException {

    /**
     * Stays null unless the constructor that takes an os value was used.
     */
    private String os;

    public UnsupportedOsException(final String message) {
        super(message);
    }

    /**
     * Used when os.name was read but not recognised. The raw value is kept for getOs.
     */
    public UnsupportedOsException(final String message, final String os) {
        super(message);
        this.os = os;
    }

    /**
     * Получения значения свойства хранящего название ОС или null если свойство не было определено.
     *
     * @return название ОС
     */
    @Nullable
    public String getOs() {
        return this.os;
    }
}
