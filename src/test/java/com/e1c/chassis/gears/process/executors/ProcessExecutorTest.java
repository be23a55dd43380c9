/*
 * Drives the process executor with real Unix commands (cat, sh, sleep) to check each way of
 * feeding input and reading output. Input and output can go through a Flow publisher and
 * subscriber of lines, through files, or through callbacks handed the raw streams. Every executor
 * is built inside try-with-resources, because build starts the process and close ends whatever is
 * still running, as the timeout test verifies. Lines is the shared subscriber: it records each
 * line and then requests one more.
 */
package com.e1c.chassis.gears.process.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessExecutorTest {

    /**
     * Collects the lines it is given, one request at a time.
     */
    private static final class Lines implements Flow.Subscriber<String> {
        /**
         * A thread-safe list and a volatile flag, so values written by whichever thread delivers
         * lines are visible when the test reads them later.
         */
        private final List<String> lines = new CopyOnWriteArrayList<>();
        private volatile boolean completed;
        private Flow.Subscription subscription;

        @Override
        public void onSubscribe(final Flow.Subscription subscription) {
            this.subscription = subscription;
            // Asks for a single line; a Flow publisher sends nothing beyond what has been
            // requested.
            subscription.request(1);
        }

        @Override
        public void onNext(final String line) {
            lines.add(line);
            subscription.request(1);
        }

        /**
         * Errors are ignored; tests detect failure through the recorded lines and the completed
         * flag instead.
         */
        @Override
        public void onError(final Throwable throwable) {
        }

        @Override
        public void onComplete() {
            completed = true;
        }
    }

    @Test
    void linesGoInThroughPublisherAndOutThroughSubscriber() {
        final Lines out = new Lines();
        try (SubmissionPublisher<String> in = new SubmissionPublisher<>();
                ProcessExecutor executor = ProcessExecutor.builder()
                        .command("cat").inLinesPublisher(in).outLinesSubscriber(out).build()) {
            // pid and handle are expected to describe the same process.
            assertEquals(executor.pid(), executor.handle().pid());
            in.submit("first");
            in.submit("second");
            // Closing the publisher ends cat's input, so cat can exit and waitFor returns 0.
            in.close();

            assertEquals(0, executor.waitFor());
        }
        assertEquals(List.of("first", "second"), out.lines);
        // completed shows that the end of the output stream was signalled after the last line.
        assertTrue(out.completed);
    }

    @Test
    void filesAndBytesStreamersCarryTheStreams(@TempDir final Path dir) throws IOException {
        final Path inFile = Files.writeString(dir.resolve("in.txt"), "from file\n");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ProcessExecutor executor = ProcessExecutor.builder().command("cat").inFile(inFile)
                .outBytesStreamer(stream -> {
                    try {
                        stream.transferTo(bytes);
                    } catch (final IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }).build()) {
            assertEquals(0, executor.waitFor());
        }
        assertEquals("from file\n", bytes.toString(StandardCharsets.UTF_8));

        final Path outFile = dir.resolve("out.txt");
        try (ProcessExecutor executor = ProcessExecutor.builder().command("cat").outFile(outFile)
                .inBytesStreamer(stream -> new PrintStream(stream, true, StandardCharsets.UTF_8).print("from bytes"))
                .build()) {
            assertEquals(0, executor.waitFor());
        }
        // The file is expected to hold exactly the written text, with no newline added.
        assertEquals("from bytes", Files.readString(outFile));
    }

    @Test
    void errorStreamGoesToItsSubscriberOrIsMergedIntoOutput() {
        // Prints one line to standard output and then one to standard error, so the merged case
        // can check the order.
        final String[] command = {"sh", "-c", "echo out; echo err >&2"};
        final Lines out = new Lines();
        final Lines err = new Lines();
        try (ProcessExecutor executor = ProcessExecutor.builder().command(command)
                .outLinesSubscriber(out).errLinesSubscriber(err).build()) {
            executor.waitFor();
        }
        assertEquals(List.of("out"), out.lines);
        assertEquals(List.of("err"), err.lines);

        final Lines merged = new Lines();
        try (ProcessExecutor executor = ProcessExecutor.builder().command(command)
                .redirectErr(true).outLinesSubscriber(merged).build()) {
            executor.waitFor();
        }
        assertEquals(List.of("out", "err"), merged.lines);
    }

    @Test
    void environmentAndDirectoryReachTheProcess(@TempDir final Path dir) throws IOException {
        final Lines out = new Lines();
        try (ProcessExecutor executor = ProcessExecutor.builder().command(List.of("sh", "-c", "echo \"$X\"; pwd"))
                .environment(Map.of("X", "value")).directory(dir).outLinesSubscriber(out).build()) {
            executor.waitFor();
        }
        // Compared with the resolved real path rather than dir itself, since the two can differ
        // when the temp path involves symbolic links.
        assertEquals(List.of("value", dir.toRealPath().toString()), out.lines);
    }

    @Test
    void waitForGivesTheExitCode() {
        try (ProcessExecutor executor = ProcessExecutor.builder().command("sh", "-c", "exit 3").build()) {
            // The shell's exit status 3 comes back unchanged from waitFor.
            assertEquals(3, executor.waitFor());
        }
    }

    @Test
    void processPastItsSoftTimeoutIsEndedAndCloseEndsTheRest() throws Exception {
        final long start = System.nanoTime();
        try (ProcessExecutor executor = ProcessExecutor.builder().command("sleep", "30").build()) {
            // The 200 ms first limit expires long before sleep 30 ends, so the process is ended
            // and its exit code is not 0; the second duration allows up to 5 more seconds.
            assertNotEquals(0, executor.waitForAndDestroy(Duration.ofMillis(200), Duration.ofSeconds(5)));
        }
        // The 10-second bound proves that neither wait let sleep run its full 30 seconds.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));

        final ProcessHandle handle;
        // Nothing waits here, so only close is left to end the process, and the handle is kept to
        // check that afterwards.
        try (ProcessExecutor executor = ProcessExecutor.builder().command("sleep", "30").build()) {
            handle = executor.handle();
        }
        handle.onExit().get(10, TimeUnit.SECONDS);
        assertFalse(handle.isAlive());
    }

    @Test
    void missingProgramIsRefusedAtBuild() {
        final UncheckedIOException e = assertThrows(UncheckedIOException.class,
                () -> ProcessExecutor.builder().id("missing").command("no-such-program-here").build());
        assertEquals("Cannot start process \"missing\".", e.getMessage());
    }
}
