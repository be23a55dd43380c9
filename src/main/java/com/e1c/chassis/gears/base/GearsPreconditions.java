package com.e1c.chassis.gears.base;

/**
 * Проверки аргументов методов.
 */
public final class GearsPreconditions {

    private GearsPreconditions() {
    }

    /**
     * Проверка условия на аргументы метода.
     *
     * @param condition условие, которому должны удовлетворять аргументы
     * @param message   сообщение исключения
     * @throws IllegalArgumentException условие не выполнено
     */
    public static void checkArgument(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
