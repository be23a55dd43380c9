package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

/**
 * Информация о среде исполнения.
 */
public interface IEnvironment {

    /**
     * Получение типа ОС.
     *
     * @return тип ОС
     * @throws UnsupportedOsException тип ОС не определен или не поддерживается
     */
    @Nonnull
    OsType getOsType();

    /**
     * Получение значения переменной окружения.
     *
     * @param name имя переменной
     * @return значение или null, если переменная не задана
     */
    @Nullable
    String getEnv(@Nonnull String name);

    /**
     * Получение разрядности виртуальной машины.
     *
     * @return архитектура
     * @throws UnsupportedArchitectureException разрядность не определена
     */
    @Nonnull
    Architecture getArchitecture() throws UnsupportedArchitectureException;

    /**
     * Получение разрядности ОС.
     *
     * @return архитектура
     * @throws UnsupportedArchitectureException разрядность не определена
     */
    @Nonnull
    Architecture getOsArchitecture() throws UnsupportedArchitectureException;
}
