package com.e1c.chassis.gears.process;

/**
 * Routine could not be executed or exited incorrectly.
 */
public class RoutineException extends RuntimeException {

    public RoutineException(final String message) {
        super(message);
    }

    public RoutineException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
