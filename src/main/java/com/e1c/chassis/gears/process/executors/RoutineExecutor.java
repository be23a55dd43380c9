/*
 * Runs one outside command per call and turns how it ended into a result. exec builds a
 * ProcessExecutor with two OutCollector subscribers for output and error, and waits for it with or
 * without a timeout. It then packs both texts and at most one RoutineException into a
 * RoutineResult, returning failures rather than throwing them. func throws that exception, and
 * proc is func without the output. check logs the exception as a warning and returns false, and
 * can also fail when a predicate rejects the output. Settings are fixed at build time, so one
 * executor can run its command many times.
 */
package com.e1c.chassis.gears.process.executors;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.process.IRoutineExecutor;
import com.e1c.chassis.gears.process.IRoutineOut;
import com.e1c.chassis.gears.process.IRoutineResult;
import com.e1c.chassis.gears.process.RoutineException;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Runs a routine, an outside process, once per call and collects its output and error text.
 */
@NotThreadSafe
public final class RoutineExecutor implements IRoutineExecutor {

    /**
     * How long a routine past its timeout is given to end before it is killed.
     */
    private static final Duration DESTROY_TIMEOUT = Duration.ofSeconds(10);

    private final Logger logger;
    private final String id;
    private final List<String> command;
    private final Map<String, String> environment;
    private final File directory;
    /**
     * Character cap applied to output and error separately, since each stream has its own
     * collector.
     */
    private final int outErrSymbolsLimit;
    /**
     * Byte cap per stream, counted in the default charset; null means there is no byte cap.
     */
    private final ByteSize outErrBytesLimit;
    /**
     * Null waits without bound. Otherwise a run still going after this long is destroyed, and
     * killed if it outlasts DESTROY_TIMEOUT as well.
     */
    private final Duration timeout;
    /**
     * Used only by check when the predicate rejects the output; null or empty falls back to
     * unexpectedOutput.
     */
    private final String errorMessage;
    private final Level outErrLogLevel;

    private RoutineExecutor(final Builder builder) {
        // Checked at build time, so a missing command fails once here rather than on every run.
        GearsPreconditions.checkArgument(builder.command != null && !builder.command.isEmpty(),
                "command must not be null or empty");
        logger = builder.logger;
        id = builder.id != null ? builder.id : builder.command.get(0);
        command = builder.command;
        environment = builder.environment;
        directory = builder.directory;
        outErrSymbolsLimit = builder.outErrSymbolsLimit;
        outErrBytesLimit = builder.outErrBytesLimit;
        timeout = builder.timeout;
        errorMessage = builder.errorMessage;
        outErrLogLevel = builder.outErrLogLevel;
    }

    /**
     * @return - builder for routine executor.
     */
    @Nonnull
    public static IRoutineExecutorBuilder builder() {
        return new Builder();
    }

    @Override
    public boolean check() {
        // No predicate is given, so only a failed run gives false.
        return check(null);
    }

    @Override
    public boolean check(@Nullable final Predicate<String> outExpectedPredicateOrNull) {
        final IRoutineResult result = exec();
        RoutineException exception = result.getException();
        // The predicate sees the output only after the run itself succeeded; a failed run is
        // reported by its own message.
        if (exception == null && outExpectedPredicateOrNull != null
                && !outExpectedPredicateOrNull.test(result.getOut())) {
            exception = new RoutineException(errorMessage != null && !errorMessage.isEmpty()
                    ? errorMessage
                    : IMessagesList.Messages.unexpectedOutput(id));
        }
        if (exception != null) {
            // Only the message is logged, without the stack trace, and nothing is thrown.
            logger.warn(exception.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void proc() {
        // The output is discarded, but a failed run still throws, as in func.
        func();
    }

    @Override
    @Nonnull
    public IRoutineOut func() {
        final IRoutineResult result = exec();
        if (result.getException() != null) {
            throw result.getException();
        }
        return result;
    }

    @Override
    @Nonnull
    public IRoutineResult exec() {
        // The collectors are made outside the try, so the catch can still return the text read
        // before a failure.
        final OutCollector out = new OutCollector();
        final OutCollector err = new OutCollector();
        // Closing the executor at the end of the try kills a process still alive and stops its
        // pool threads.
        try (ProcessExecutor process = ProcessExecutor.builder()
                .logger(logger)
                .id(id)
                .command(command)
                .environment(environment)
                .directory(directory == null ? null : directory.toPath())
                .outErrLogLevel(outErrLogLevel)
                .outLinesSubscriber(out)
                .errLinesSubscriber(err)
                .build()) {
            final long start = System.nanoTime();
            // Both wait methods also join the reader tasks, so the collected texts are complete
            // when read below.
            final int code = timeout == null
                    ? process.waitFor()
                    : process.waitForAndDestroy(timeout, DESTROY_TIMEOUT);
            final RoutineException exception;
            // Timeout is judged by elapsed time, not by exit code. With a 5 s timeout, a run that
            // needed the destroy step returns after at least 5 s and counts as timed out even if
            // it exited with 0. Timeout wins over exit code, exit code wins over limit and stream
            // failures, and output failures win over error failures.
            if (timeout != null && System.nanoTime() - start >= timeout.toNanos()) {
                exception = new RoutineException(IMessagesList.Messages.timedOut(id, timeout));
            } else if (code != 0) {
                // The error text collected so far goes into the message, so callers can see why
                // the run failed.
                exception = new RoutineException(IMessagesList.Messages.exitCode(id, code, err.getText()));
            } else {
                exception = out.failure != null ? out.failure : err.failure;
            }
            return new RoutineResult(out.getText(), err.getText(), exception);
        } catch (final RuntimeException e) {
            // The process could not start, or waiting for it failed.
            return new RoutineResult(out.getText(), err.getText(),
                    new RoutineException(IMessagesList.Messages.failed(id, e.getMessage()), e));
        }
    }

    /**
     * Collects the lines of an output stream as text, up to the limits.
     */
    private final class OutCollector implements Flow.Subscriber<String> {

        /**
         * Holds only the lines that stayed within the limits. It is guarded by this object's lock,
         * because the reader thread appends while exec reads.
         */
        private final StringBuilder text = new StringBuilder();
        /**
         * Bytes of the lines seen before the first failure, including the line that broke a limit.
         */
        private long bytes;
        /**
         * The first limit failure, or a stream error, which replaces it. It is volatile because
         * onError writes it without the lock and exec reads it from another thread.
         */
        private volatile RoutineException failure;

        @Override
        public void onSubscribe(final Flow.Subscription subscription) {
            // Asks for all lines at once, so the reader never blocks in take on this collector.
            subscription.request(Long.MAX_VALUE);
        }

        @Override
        public synchronized void onNext(final String line) {
            // After a failure, the reader still reads the rest of the stream, but the lines are
            // dropped here.
            if (failure != null) {
                return;
            }
            final String chunk = line + System.lineSeparator();
            // Lines are read in the default charset, so this gives the bytes read.
            bytes += chunk.getBytes(Charset.defaultCharset()).length;
            // Example with a limit of 10 and a one-character separator: after "abcd" the text
            // holds 5 characters. A next line "hello" makes a 6-character chunk, and 5 + 6 = 11 >
            // 10, so the failure is set and the text keeps only "abcd".
            if (text.length() + chunk.length() > outErrSymbolsLimit) {
                failure = new RoutineException(IMessagesList.Messages.symbolsLimit(id, outErrSymbolsLimit));
            } else if (outErrBytesLimit != null && bytes > outErrBytesLimit.getBytes()) {
                failure = new RoutineException(IMessagesList.Messages.bytesLimit(id, outErrBytesLimit.getBytes()));
            } else {
                text.append(chunk);
            }
        }

        @Override
        public void onError(final Throwable throwable) {
            // Runs on the reader thread when reading fails; the reason text comes from the
            // throwable.
            failure = new RoutineException(IMessagesList.Messages.failed(id, throwable.getMessage()), throwable);
        }

        @Override
        public void onComplete() {
            // The text is complete.
        }

        /**
         * Locked so that exec sees every append the reader thread made.
         */
        synchronized String getText() {
            return text.toString();
        }
    }

    /**
     * Output, error text and exception of a routine run.
     */
    private static final class RoutineResult implements IRoutineResult {

        /**
         * Holds the values as given; exec always passes the collected texts, so neither text is
         * null.
         */
        private final String out;
        private final String err;
        private final RoutineException exception;

        RoutineResult(final String out, final String err, @Nullable final RoutineException exception) {
            this.out = out;
            this.err = err;
            this.exception = exception;
        }

        @Override
        @Nonnull
        public String getOut() {
            return out;
        }

        @Override
        @Nonnull
        public String getErr() {
            return err;
        }

        @Override
        @Nullable
        public RoutineException getException() {
            return exception;
        }
    }

    /**
     * Builder of {@link RoutineExecutor}.
     */
    private static final class Builder implements IRoutineExecutorBuilder {

        /**
         * Defaults are a logger for RoutineExecutor, the interface's symbol limit, no byte limit,
         * no timeout, no custom message and DEBUG logging of lines.
         */
        private Logger logger = LoggerFactory.getLogger(RoutineExecutor.class);
        private String id;
        private List<String> command;
        private Map<String, String> environment;
        private File directory;
        private int outErrSymbolsLimit = DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT;
        private ByteSize outErrBytesLimit;
        private Duration timeout;
        private String errorMessage;
        private Level outErrLogLevel = Level.DEBUG;

        @Override
        @Nonnull
        public IRoutineExecutorBuilder logger(final Logger log) {
            this.logger = log;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder id(final String id) {
            this.id = id;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder command(final String... cmdAndParams) {
            // A null array stays null, so build reports the missing command.
            this.command = cmdAndParams == null ? null : Arrays.asList(cmdAndParams);
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder command(final List<String> cmdAndParams) {
            this.command = cmdAndParams;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder environment(final Map<String, String> environment) {
            this.environment = environment;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder directory(final File directory) {
            this.directory = directory;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder outErrSymbolsLimit(final int outErrSymbolsLimit) {
            this.outErrSymbolsLimit = outErrSymbolsLimit;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder outErrBytesLimit(final ByteSize outErrBytesLimit) {
            this.outErrBytesLimit = outErrBytesLimit;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder timeout(final Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder errorMessage(final String predicateFailedMessage) {
            this.errorMessage = predicateFailedMessage;
            return this;
        }

        @Override
        @Nonnull
        public IRoutineExecutorBuilder outErrLogLevel(final Level level) {
            this.outErrLogLevel = level;
            return this;
        }

        @Override
        @Nonnull
        public RoutineExecutor build() {
            // Every build gives a new, independent executor.
            return new RoutineExecutor(this);
        }
    }

    // MESSAGES BEGIN
    @Localizable
    interface IMessagesList {
        /**
         * In these patterns {1,number,#} prints the number without grouping, so exit code 1234
         * appears as 1234.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString(value = "Routine \"{0}\" failed: {1}")
        String failed(String id, String reason);

        @DefaultString(value = "Routine \"{0}\" exited with code {1,number,#}: {2}")
        String exitCode(String id, int code, String err);

        @DefaultString(value = "Routine \"{0}\" did not end within {1}.")
        String timedOut(String id, Duration timeout);

        @DefaultString(value = "Routine \"{0}\" output is longer than {1,number,#} symbols.")
        String symbolsLimit(String id, int limit);

        @DefaultString(value = "Routine \"{0}\" output is longer than {1,number,#} bytes.")
        String bytesLimit(String id, long limit);

        @DefaultString(value = "Routine \"{0}\" output is not the expected one.")
        String unexpectedOutput(String id);
    }
    // MESSAGES END
}
