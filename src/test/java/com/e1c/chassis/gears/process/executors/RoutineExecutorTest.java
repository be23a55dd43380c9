/*
 * Checks the routine executor, which runs a command to completion and reports the outcome in four
 * ways. func gives the result and throws on failure, and proc throws on failure. exec returns a
 * result that carries any exception instead of throwing. check answers true or false and can apply
 * a predicate to the output. The failures covered are a non-zero exit, a program that cannot
 * start, a timeout, and output over a symbol or byte limit.
 */
package com.e1c.chassis.gears.process.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.process.IRoutineResult;
import com.e1c.chassis.gears.process.RoutineException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RoutineExecutorTest {

    /**
     * Expected outputs end with the platform line separator that follows echo's text.
     */
    private static final String NL = System.lineSeparator();

    @Test
    void funcGivesTheOutput() {
        assertEquals("hello" + NL, RoutineExecutor.builder().command("echo", "hello").build().func().getOut());
    }

    @Test
    void nonZeroExitIsARoutineException() {
        final RoutineExecutor executor = RoutineExecutor.builder().id("failing")
                .command("sh", "-c", "echo bad >&2; exit 2").build();

        final RoutineException thrown = assertThrows(RoutineException.class, executor::proc);
        // The message holds the id, the exit code and the captured standard error text.
        assertEquals("Routine \"failing\" exited with code 2: bad" + NL, thrown.getMessage());
        // The same executor runs again: exec reports the failure in its result instead of
        // throwing, and check gives false.
        final IRoutineResult result = executor.exec();
        assertNotNull(result.getException());
        assertEquals("bad" + NL, result.getErr());
        assertFalse(executor.check());
    }

    @Test
    void programThatCannotStartIsARoutineException() {
        final RoutineExecutor executor = RoutineExecutor.builder().id("missing")
                .command("no-such-program-here").build();

        final RoutineException thrown = assertThrows(RoutineException.class, executor::func);
        // Only the message prefix is fixed; the rest holds the start failure's own text.
        assertTrue(thrown.getMessage().startsWith("Routine \"missing\" failed: "), thrown.getMessage());
        assertNotNull(executor.exec().getException());
    }

    @Test
    void routinePastItsTimeoutIsEnded() {
        final long start = System.nanoTime();
        final RoutineException thrown = assertThrows(RoutineException.class, RoutineExecutor.builder()
                .id("slow").command("sleep", "30").timeout(Duration.ofMillis(200)).build()::proc);
        // The message shows the timeout as a Duration string, PT0.2S for 200 ms.
        assertEquals("Routine \"slow\" did not end within PT0.2S.", thrown.getMessage());
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }

    @Test
    void outputPastALimitIsARoutineExceptionAndNotKept() {
        final IRoutineResult symbols = RoutineExecutor.builder().id("long").command("echo", "hello")
                .outErrSymbolsLimit(3).build().exec();
        assertEquals("Routine \"long\" output is longer than 3 symbols.", symbols.getException().getMessage());
        assertEquals("", symbols.getOut());

        final IRoutineResult bytes = RoutineExecutor.builder().id("wide").command("echo", "hello")
                .outErrBytesLimit(ByteSize.ofBytes(5)).build().exec();
        assertEquals("Routine \"wide\" output is longer than 5 bytes.", bytes.getException().getMessage());
    }

    @Test
    void checkAppliesThePredicateAndLogsTheFailure() {
        final PrintStream stderr = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            final RoutineExecutor executor = RoutineExecutor.builder().command("echo", "ok")
                    .errorMessage("not ok").build();
            // The predicate receives the output text; ok followed by a newline passes the first
            // predicate and fails the second.
            assertTrue(executor.check(out -> out.startsWith("ok")));
            assertFalse(executor.check(out -> out.startsWith("no")));
        } finally {
            System.setErr(stderr);
        }
        // The failing call logs the configured error message at WARN under the executor's class
        // name.
        assertTrue(log.toString().contains("WARN " + RoutineExecutor.class.getName() + " - not ok"), log.toString());
    }
}
