/*
 * Checks the thread factory from outside. Each test builds one or more factories, asks them for
 * threads, and asserts on the thread's name, daemon flag, priority and context class loader. The
 * last test instead checks what standard error receives when a started thread throws. That test
 * swaps System.err for an in-memory stream, so it must restore the real stream in finally before
 * any assertion can fail.
 */
package com.e1c.chassis.gears.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class DefaultThreadFactoryTest {

    @Test
    void newThreadAppliesNameDaemonPriorityAndClassLoader() {
        // An empty URLClassLoader is a distinct instance, so assertSame proves the factory
        // installs exactly the loader it was given rather than some default one.
        final ClassLoader loader = new URLClassLoader(new URL[0]);
        final DefaultThreadFactory factory =
                new DefaultThreadFactory("io", loader, "test", Thread.MIN_PRIORITY, false);
        final Thread first = factory.newThread(() -> { });
        final Thread second = factory.newThread(() -> { });

        // Names are the prefix plus a per-factory counter that starts at zero: the first call
        // gives io-0 and the second io-1.
        assertEquals("io-0", first.getName());
        assertEquals("io-1", second.getName());
        assertFalse(first.isDaemon());
        assertEquals(Thread.MIN_PRIORITY, first.getPriority());
        assertSame(loader, first.getContextClassLoader());
    }

    @Test
    void threadsAreDaemonsUnlessAskedOtherwise() {
        // The one-argument and four-argument constructors both yield daemon threads; only an
        // explicit false turns that off.
        assertTrue(new DefaultThreadFactory("a").newThread(() -> { }).isDaemon());
        assertTrue(new DefaultThreadFactory("b", null, "test", Thread.NORM_PRIORITY).newThread(() -> { }).isDaemon());
        assertFalse(new DefaultThreadFactory("c", false).newThread(() -> { }).isDaemon());
    }

    @Test
    void uncaughtExceptionIsLoggedAtWarnWithTheThrowable() throws InterruptedException {
        final PrintStream stderr = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Two factories cover both logging paths: without a logger name the warning is
            // expected under the factory's own class name, and with one it appears under test.log.
            for (final DefaultThreadFactory factory : new DefaultThreadFactory[] {
                    new DefaultThreadFactory("plain"),
                    new DefaultThreadFactory("named", null, "test.log", Thread.NORM_PRIORITY)}) {
                final Thread thread = factory.newThread(() -> {
                    throw new IllegalStateException("task failed");
                });
                thread.start();
                // join returns only after the thread has died, which is after its
                // uncaught-exception handling ran, so the captured text is complete before
                // System.err is restored.
                thread.join();
            }
        } finally {
            System.setErr(stderr);
        }
        final String text = log.toString();
        assertTrue(text.contains("WARN " + DefaultThreadFactory.class.getName()
                + " - Uncaught exception in thread \"plain-0\"."), text);
        assertTrue(text.contains("WARN test.log - Uncaught exception in thread \"named-0\"."), text);
        // Each assertion passes the whole captured text as its failure message, so a mismatch
        // shows what was actually logged.
        assertTrue(text.contains(IllegalStateException.class.getName() + ": task failed"), text);
    }
}
