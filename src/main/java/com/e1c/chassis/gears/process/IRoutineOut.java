package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;

/**
 * Output of a routine.
 */
public interface IRoutineOut {

    /**
     * @return - text the routine wrote to its output stream.
     */
    @Nonnull
    String getOut();

    /**
     * @return - text the routine wrote to its error stream.
     */
    @Nonnull
    String getErr();
}
