/*
 * Exercises the environment probe against live system properties and the real operating system.
 * withProperty sets or clears a property around one call and restores the saved value in finally,
 * so tests that fake os.name or os.arch don't leak into later tests in the same JVM. The
 * Linux-only tests are skipped elsewhere through assumeTrue. They start real processes: getconf to
 * learn the word size, and sleep to check that an interrupted command executor does not leave its
 * child running.
 */
package com.e1c.chassis.gears.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class JavaEnvironmentTest {

    private final JavaEnvironment environment = new JavaEnvironment();

    /**
     * Calls with the system property set to the value, or cleared for null, then sets it back.
     */
    private static <T> T withProperty(final String name, final String value, final Supplier<T> call) {
        // A null here means the property was absent, and setProperty then clears it again on
        // restore instead of setting a value.
        final String saved = System.getProperty(name);
        setProperty(name, value);
        try {
            return call.get();
        } finally {
            setProperty(name, saved);
        }
    }

    private static void setProperty(final String name, final String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    @Test
    void osTypeComesFromOsName() {
        // Only the property value decides the result, so each call is wrapped to see a fixed
        // os.name.
        assertEquals(OsType.LINUX, withProperty("os.name", "Linux", environment::getOsType));
        assertEquals(OsType.WINDOWS, withProperty("os.name", "Windows 10", environment::getOsType));
        assertEquals(OsType.MAC_OS, withProperty("os.name", "Mac OS X", environment::getOsType));

        final UnsupportedOsException unknown = assertThrows(UnsupportedOsException.class,
                () -> withProperty("os.name", "Plan 9", environment::getOsType));
        // An unrecognised name is refused, and the exception keeps the raw property text for the
        // caller.
        assertEquals("Plan 9", unknown.getOs());

        // With os.name absent the exception carries a null OS and a message naming the property it
        // could not read.
        final UnsupportedOsException unset = assertThrows(UnsupportedOsException.class,
                () -> withProperty("os.name", null, environment::getOsType));
        assertNull(unset.getOs());
        assertEquals("Cannot read system property \"os.name\"", unset.getMessage());
    }

    @Test
    void getEnvReadsVariableAndRefusesEmptyName() {
        assertNotNull(environment.getEnv("PATH"));
        assertEquals(System.getenv("PATH"), environment.getEnv("PATH"));
        // An empty name is refused with IllegalArgumentException rather than looked up.
        assertThrows(IllegalArgumentException.class, () -> environment.getEnv(""));
    }

    @Test
    void architectureComesFromOsArch() {
        // amd64 is expected to map to 64-bit x86 and i686 to 32-bit x86; aarch64 is unsupported,
        // and its exception keeps the raw value.
        assertEquals(Architecture.X86_64, withProperty("os.arch", "amd64", environment::getArchitecture));
        assertEquals(Architecture.X86, withProperty("os.arch", "i686", environment::getArchitecture));

        final UnsupportedArchitectureException unknown = assertThrows(UnsupportedArchitectureException.class,
                () -> withProperty("os.arch", "aarch64", environment::getArchitecture));
        assertEquals("aarch64", unknown.getArchitecture());
    }

    @Test
    void osArchitectureOfLinuxComesFromGetconf() throws IOException {
        assumeTrue(environment.getOsType() == OsType.LINUX);
        final String bits = new String(new ProcessBuilder("getconf", "LONG_BIT").start()
                .getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();

        // The expected value is derived independently: getconf printing 64 means X86_64, and any
        // other output means X86.
        assertEquals("64".equals(bits) ? Architecture.X86_64 : Architecture.X86, environment.getOsArchitecture());
    }

    @Test
    void interruptedCommandIsDestroyed() throws Exception {
        assumeTrue(environment.getOsType() == OsType.LINUX);
        // The executor runs on its own thread so that the test thread can interrupt it while sleep
        // 30 is still running.
        final Thread caller = new Thread(() -> {
            try {
                new CommandExecutor("sleep", "30").exec();
            } catch (final InterruptedException e) {
                // expected
            }
        });
        caller.start();
        ProcessHandle child;
        // Polls every 10 ms until the JVM has a child process, so the interrupt lands while the
        // command is really running.
        while ((child = ProcessHandle.current().children().findFirst().orElse(null)) == null) {
            Thread.sleep(10);
        }
        caller.interrupt();
        caller.join();

        // Throws TimeoutException if the child still lives after 5 seconds, far short of its
        // 30-second sleep, so passing means the interrupted executor ended it.
        child.onExit().get(5, TimeUnit.SECONDS);
    }
}
