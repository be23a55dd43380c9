/*
 * Starts an outside process from builder settings and keeps its standard streams moving on pool
 * threads. Input comes from a line publisher, a byte-writing callback or a file, or is closed at
 * once. Output and error each go to a byte callback, to a line subscriber paced through
 * LinesSubscription, or are only logged line by line. The byte-writing task and both reading tasks
 * are kept in streamTasks, and waitFor joins them after the process exits, so callers get complete
 * output. close kills a process that is still alive, and stops the pool only if this executor
 * created it.
 */
package com.e1c.chassis.gears.process.executors;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.chassis.gears.process.IProcessExecutor;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Runs an outside process and operates its input, output and error streams.
 */
@NotThreadSafe
public final class ProcessExecutor implements IProcessExecutor {

    /**
     * Started once in the constructor and used by every later method.
     */
    private final Process process;
    private final Logger logger;
    private final String id;
    /**
     * Level at which readLines logs each output and error line. It is DEBUG unless the builder
     * changes it.
     */
    private final Level outErrLogLevel;
    /**
     * Threads of this executor, null when the caller gave a thread pool.
     */
    private final ExecutorService ownThreadPool;
    /**
     * Futures of the byte-writing task, if any, then the output reader, then the error reader.
     * waitFor joins them in that order.
     */
    private final List<Future<?>> streamTasks = new ArrayList<>();

    /**
     * The process starts before any pool exists, so a start failure throws UncheckedIOException
     * without creating threads.
     */
    private ProcessExecutor(final Builder builder) {
        // A null or empty command fails here with IllegalArgumentException, before anything
        // starts.
        GearsPreconditions.checkArgument(builder.command != null && !builder.command.isEmpty(),
                "command must not be null or empty");
        // Without an explicit id, the program name becomes the id used in logs, messages and the
        // thread factory. For example, command ["echo", "hello"] gives the id "echo".
        id = builder.id != null ? builder.id : builder.command.get(0);
        logger = builder.logger;
        outErrLogLevel = builder.outErrLogLevel;

        final ProcessBuilder processBuilder = new ProcessBuilder(builder.command)
                .redirectErrorStream(builder.redirectErr);
        // With no directory set, the process runs in the working directory of this JVM.
        if (builder.directory != null) {
            processBuilder.directory(builder.directory.toFile());
        }
        if (builder.environment != null) {
            // Entries are added on top of the environment inherited from this JVM, so a variable
            // can be replaced but is never removed.
            processBuilder.environment().putAll(builder.environment);
        }
        if (builder.inFile != null) {
            processBuilder.redirectInput(builder.inFile.toFile());
        }
        if (builder.outFile != null) {
            processBuilder.redirectOutput(builder.outFile.toFile());
        }
        if (builder.errFile != null) {
            processBuilder.redirectError(builder.errFile.toFile());
        }
        try {
            process = processBuilder.start();
        } catch (final IOException e) {
            throw new UncheckedIOException(IMessagesList.Messages.cantStartProcess(id), e);
        }

        // A cached pool makes threads as tasks arrive; this constructor submits at most three:
        // input writer, output reader and error reader.
        ownThreadPool = builder.threadPool == null
                ? Executors.newCachedThreadPool(new DefaultThreadFactory(id))
                : null;
        final ExecutorService threadPool = ownThreadPool != null ? ownThreadPool : builder.threadPool;

        // A line publisher wins over a byte streamer when both are set. Its lines are written on
        // whatever thread the publisher calls onNext from. These writes are not in streamTasks, so
        // waitFor does not wait for them.
        if (builder.inLinesPublisher != null) {
            builder.inLinesPublisher.subscribe(new InLinesSubscriber(
                    new OutputStreamWriter(process.getOutputStream(), builder.inLinesPublisherEncoding)));
        } else if (builder.inBytesStreamer != null) {
            // An IOException from closing the stream, or a runtime exception from the callback, is
            // stored in the future. waitFor then reports it as an IllegalStateException.
            streamTasks.add(threadPool.submit(() -> {
                try (OutputStream in = process.getOutputStream()) {
                    builder.inBytesStreamer.accept(in);
                }
                return null;
            }));
        } else {
            // Nothing to write: a process that reads its input sees the end at once.
            closeInput(process.getOutputStream());
        }
        // With a file the stream is empty; with redirectErr the error stream is empty.
        readOutput(threadPool, process.getInputStream(), builder.outBytesStreamer,
                builder.outLinesSubscriber, builder.outLinesSubscriberEncoding);
        readOutput(threadPool, process.getErrorStream(), builder.errBytesStreamer,
                builder.errLinesSubscriber, builder.errLinesSubscriberEncoding);
    }

    /**
     * @return - builder for process executor.
     */
    @Nonnull
    public static IProcessExecutorBuilder builder() {
        // Each call returns a fresh builder holding the default settings.
        return new Builder();
    }

    @Override
    @Nullable
    public Long pid() {
        // The value is autoboxed from the started process, so it is never null here.
        return process.pid();
    }

    @Override
    @Nullable
    public ProcessHandle handle() {
        return process.toHandle();
    }

    @Override
    public int waitFor() {
        // The exit code comes first, and then each stream task is joined. This way all output has
        // reached its subscribers or callbacks before the code is returned. A repeated call
        // returns the same code, because both waits return at once after they have finished.
        try {
            final int code = process.waitFor();
            for (final Future<?> task : streamTasks) {
                task.get();
            }
            return code;
        } catch (final InterruptedException e) {
            throw interrupted(e);
        } catch (final ExecutionException e) {
            // A failing stream task is reported by its own cause, not by the ExecutionException
            // wrapper. Any tasks after it in the list are not joined.
            throw new IllegalStateException(IMessagesList.Messages.streamFailed(id), e.getCause());
        }
    }

    /**
     * Example with a soft timeout of 5 s and a hard timeout of 10 s: a process still running after
     * 5 s gets destroy. If it is still running 10 s after that, it is killed with destroyForcibly.
     */
    @Override
    public int waitForAndDestroy(final Duration softTimeout, final Duration hardTimeout) {
        try {
            if (!process.waitFor(softTimeout.toNanos(), TimeUnit.NANOSECONDS)) {
                process.destroy();
                if (!process.waitFor(hardTimeout.toNanos(), TimeUnit.NANOSECONDS)) {
                    process.destroyForcibly();
                }
            }
        } catch (final InterruptedException e) {
            throw interrupted(e);
        }
        // This last wait has no bound, so it still waits for a killed process to end and for the
        // stream tasks to finish.
        return waitFor();
    }

    @Override
    public void close() {
        // Only a process that is still alive is killed; one that has already exited is left as it
        // is.
        if (process.isAlive()) {
            process.destroyForcibly();
        }
        if (ownThreadPool != null) {
            // shutdownNow interrupts the pool's tasks, which ends a reader blocked in
            // LinesSubscription.take. A pool given by the caller keeps running, and its tasks
            // finish on their own.
            ownThreadPool.shutdownNow();
        }
    }

    /**
     * Builds the exception for both wait methods, with the id in its message; the callers throw
     * it.
     */
    private IllegalStateException interrupted(final InterruptedException e) {
        // Восстановление статуса interrupted.
        Thread.currentThread().interrupt();
        return new IllegalStateException(IMessagesList.Messages.waitInterrupted(id), e);
    }

    /**
     * A failed close is logged at debug level and not thrown, so the constructor and the
     * subscriber callbacks carry on.
     */
    private void closeInput(final Closeable in) {
        try {
            in.close();
        } catch (final IOException e) {
            logger.debug(e.getMessage(), e);
        }
    }

    /**
     * A byte callback wins over a line subscriber. With neither one set, readLines still drains
     * and logs the stream, so the process is not left writing into a pipe nobody reads.
     */
    private void readOutput(final ExecutorService threadPool, final InputStream stream,
            @Nullable final Consumer<InputStream> bytesStreamer,
            @Nullable final Flow.Subscriber<String> linesSubscriber, final Charset encoding) {
        if (bytesStreamer != null) {
            streamTasks.add(threadPool.submit(() -> {
                try (InputStream out = stream) {
                    bytesStreamer.accept(out);
                }
                return null;
            }));
        } else {
            streamTasks.add(threadPool.submit(() -> readLines(stream, linesSubscriber, encoding)));
        }
    }

    /**
     * Reads the stream line by line, logs each line and hands it to the subscriber, if any.
     */
    private void readLines(final InputStream stream, @Nullable final Flow.Subscriber<String> subscriber,
            final Charset encoding) {
        // The subscription is made even without a subscriber. take is called only when a
        // subscriber exists, so a stream with no subscriber is read without waiting.
        final LinesSubscription subscription = new LinesSubscription();
        if (subscriber != null) {
            subscriber.onSubscribe(subscription);
        }
        // Closing the reader also closes the process stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line is logged, even after the subscriber cancels, because reading goes on
                // to the end of the stream.
                logger.atLevel(outErrLogLevel).log("{}: {}", id, line);
                // take blocks this reader until the subscriber asks for more. A slow subscriber
                // therefore slows the reading, and through it the process output.
                if (subscriber != null && subscription.take()) {
                    subscriber.onNext(line);
                }
            }
        } catch (final IOException e) {
            // Without a subscriber, the error goes through the future to waitFor. With a
            // subscriber, it goes only to onError, and the task ends normally without onComplete.
            if (subscriber == null) {
                throw new UncheckedIOException(e);
            }
            subscriber.onError(e);
            return;
        } catch (final InterruptedException e) {
            // The executor is closed.
            Thread.currentThread().interrupt();
            return;
        }
        // This point is reached only at end of stream, never after onError or an interrupt.
        if (subscriber != null) {
            subscriber.onComplete();
        }
    }

    /**
     * Lines of an output stream, given as the subscriber requests them.
     */
    private static final class LinesSubscription implements Flow.Subscription {

        /**
         * Lines the subscriber has asked for but not yet received.
         */
        private long demand;
        private boolean cancelled;

        /**
         * Adds to demand but caps it at Long.MAX_VALUE. For example, with demand 3 and n equal to
         * Long.MAX_VALUE the sum overflows to a negative number, so demand becomes Long.MAX_VALUE
         * instead. notifyAll wakes the reader blocked in take.
         */
        @Override
        public synchronized void request(final long n) {
            demand = demand + n < 0 ? Long.MAX_VALUE : demand + n;
            notifyAll();
        }

        @Override
        public synchronized void cancel() {
            // Cancelling overrides any remaining demand, and take returns false from then on.
            cancelled = true;
            notifyAll();
        }

        /**
         * Waits until the subscriber requests a line.
         *
         * @return false if the subscriber cancelled the subscription
         */
        synchronized boolean take() throws InterruptedException {
            // The loop waits again after any wakeup that brings neither new demand nor a cancel.
            while (demand == 0 && !cancelled) {
                wait();
            }
            if (cancelled) {
                return false;
            }
            demand--;
            return true;
        }
    }

    /**
     * Writes the published lines to the process input and closes it when the publisher completes.
     */
    private final class InLinesSubscriber implements Flow.Subscriber<String> {

        /**
         * Encodes lines in the builder's input encoding and wraps the process input; every way
         * this subscriber ends closes it.
         */
        private final Writer in;
        /**
         * Kept so that onNext can cancel when a write fails.
         */
        private Flow.Subscription subscription;

        InLinesSubscriber(final Writer in) {
            this.in = in;
        }

        @Override
        public void onSubscribe(final Flow.Subscription subscription) {
            this.subscription = subscription;
            // Asks for every line at once, so the publisher sets the pace.
            subscription.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(final String line) {
            try {
                in.write(line);
                in.write(System.lineSeparator());
                // Flushing each line lets the process see it at once, rather than when the buffer
                // fills.
                in.flush();
            } catch (final IOException e) {
                // The process no longer reads its input.
                logger.debug(e.getMessage(), e);
                // Cancelling asks the publisher to stop sending, and closing releases the input.
                subscription.cancel();
                closeInput(in);
            }
        }

        @Override
        public void onError(final Throwable throwable) {
            logger.debug(throwable.getMessage(), throwable);
            // A publisher failure ends the input the same way completion does, so the process
            // still sees end of input instead of waiting for more.
            closeInput(in);
        }

        @Override
        public void onComplete() {
            // Closing the writer gives the process end of input.
            closeInput(in);
        }
    }

    /**
     * Builder of {@link ProcessExecutor}.
     */
    private static final class Builder implements IProcessExecutorBuilder {

        /**
         * Defaults are a logger for ProcessExecutor, the default charset for all three line
         * encodings, DEBUG line logging, no error redirect, and a pool owned by the executor. The
         * setters store values without checks; only the command is checked, in the constructor.
         */
        private Logger logger = LoggerFactory.getLogger(ProcessExecutor.class);
        private String id;
        private List<String> command;
        private Map<String, String> environment;
        private Path directory;
        private Charset inLinesPublisherEncoding = Charset.defaultCharset();
        private Flow.Publisher<String> inLinesPublisher;
        private Path inFile;
        private Consumer<OutputStream> inBytesStreamer;
        private Charset outLinesSubscriberEncoding = Charset.defaultCharset();
        private Flow.Subscriber<String> outLinesSubscriber;
        private Path outFile;
        private Consumer<InputStream> outBytesStreamer;
        private boolean redirectErr;
        private Charset errLinesSubscriberEncoding = Charset.defaultCharset();
        private Flow.Subscriber<String> errLinesSubscriber;
        private Path errFile;
        private Consumer<InputStream> errBytesStreamer;
        private ExecutorService threadPool;
        private Level outErrLogLevel = Level.DEBUG;

        @Override
        @Nonnull
        public IProcessExecutorBuilder logger(final Logger log) {
            this.logger = log;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder id(final String id) {
            this.id = id;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder command(final String... cmdAndParams) {
            // The array becomes a fixed-size list backed by it. A null array stays null, so build
            // reports the missing command.
            this.command = cmdAndParams == null ? null : Arrays.asList(cmdAndParams);
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder command(final List<String> cmdAndParams) {
            // Kept as given; the constructor rejects a null or empty list.
            this.command = cmdAndParams;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder environment(final Map<String, String> environment) {
            this.environment = environment;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder directory(final Path directory) {
            this.directory = directory;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder inLinesPublisherEncoding(final Charset encoding) {
            this.inLinesPublisherEncoding = encoding;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder inLinesPublisher(final Flow.Publisher<String> inLinesPublisher) {
            this.inLinesPublisher = inLinesPublisher;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder inFile(final Path inFile) {
            this.inFile = inFile;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder inBytesStreamer(final Consumer<OutputStream> inBytesStreamer) {
            this.inBytesStreamer = inBytesStreamer;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder outLinesSubscriberEncoding(final Charset encoding) {
            this.outLinesSubscriberEncoding = encoding;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder outLinesSubscriber(final Flow.Subscriber<String> outLinesSubscriber) {
            this.outLinesSubscriber = outLinesSubscriber;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder outFile(final Path outFile) {
            this.outFile = outFile;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder outBytesStreamer(final Consumer<InputStream> outBytesStreamer) {
            this.outBytesStreamer = outBytesStreamer;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder redirectErr(final boolean redirectErr) {
            this.redirectErr = redirectErr;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder errLinesSubscriberEncoding(final Charset encoding) {
            this.errLinesSubscriberEncoding = encoding;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder errLinesSubscriber(final Flow.Subscriber<String> errLinesSubscriber) {
            this.errLinesSubscriber = errLinesSubscriber;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder errFile(final Path errFile) {
            this.errFile = errFile;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder errBytesStreamer(final Consumer<InputStream> errBytesStreamer) {
            this.errBytesStreamer = errBytesStreamer;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder threadPool(final ExecutorService threadPool) {
            this.threadPool = threadPool;
            return this;
        }

        @Override
        @Nonnull
        public IProcessExecutorBuilder outErrLogLevel(final Level level) {
            this.outErrLogLevel = level;
            return this;
        }

        @Override
        @Nonnull
        public ProcessExecutor build() {
            // Each build starts a new process, so one builder can run the same command several
            // times.
            return new ProcessExecutor(this);
        }
    }

    // MESSAGES BEGIN
    @Localizable
    interface IMessagesList {
        /**
         * Message texts come from LocalizableFactory, and each {0} is filled with the process id.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString(value = "Cannot start process \"{0}\".")
        String cantStartProcess(String id);

        @DefaultString(value = "Waiting for process \"{0}\" was interrupted.")
        String waitInterrupted(String id);

        @DefaultString(value = "Stream of process \"{0}\" failed.")
        String streamFailed(String id);
    }
    // MESSAGES END
}
