package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nullable;

/**
 * Output of a routine and the exception that ended it.
 */
public interface IRoutineResult extends IRoutineOut {

    /**
     * @return - exception that ended the routine, null if it succeeded.
     */
    @Nullable
    RoutineException getException();
}
