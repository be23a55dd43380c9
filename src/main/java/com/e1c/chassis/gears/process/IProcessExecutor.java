package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.process.executors.ProcessExecutor;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * The interface for operating with processes.
 */
@NotThreadSafe
public interface IProcessExecutor extends AutoCloseable {

    /**
     * The type is marked not thread-safe, so call these from one thread or synchronize externally.
     * Because pid returns a boxed Long that may be null, check it before assigning to a primitive
     * long. Unboxing null throws NullPointerException.
     */
    @Nullable
    Long pid();

    /**
     * May be null, so check it before calling any ProcessHandle method on the result.
     */
    @Nullable
    ProcessHandle handle();

    /**
     * This method declares no checked exceptions, so implementations cannot throw
     * InterruptedException from it directly. They have to wrap it or handle it.
     */
    int waitFor();

    /**
     * It takes two separate Duration values, and like waitFor it declares no checked exceptions,
     * so callers need no try/catch for them.
     */
    int waitForAndDestroy(Duration softTimeout, Duration hardTimeout);

    /**
     * This narrows AutoCloseable.close to throw no checked exception. Try-with-resources then
     * needs no catch for Exception, and implementers cannot add a throws clause.
     */
    @Override
    void close();

    /**
     * Builder interface for {@see ProcessExecutor}.
     */
    @NotThreadSafe
    interface IProcessExecutorBuilder {

        /**
         * @param log - logger for routine command.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder logger(Logger log);

        /**
         * @param id - procedure identifier.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder id(String id);

        /**
         * @param cmdAndParams - procedure command (may include parameters).
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder command(String... cmdAndParams);

        /**
         * @param cmdAndParams - procedure command (may include parameters).
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder command(List<String> cmdAndParams);

        /**
         * @param environment - process environment.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder environment(Map<String, String> environment);

        /**
         * @param directory - procedure working directory.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder directory(Path directory);

        /**
         * @param encoding - set encoding for stdin stream. Default is process encoding.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder inLinesPublisherEncoding(Charset encoding);

        /**
         * @param inLinesPublisher - line by line process args reader.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder inLinesPublisher(Flow.Publisher<String> inLinesPublisher);

        /**
         * @param inFile - file to read process input from.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder inFile(Path inFile);

        /**
         * @param inBytesStreamer - binary data writer.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder inBytesStreamer(Consumer<OutputStream> inBytesStreamer);

        /**
         * @param encoding - set encoding for stdout stream. Default is process encoding.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder outLinesSubscriberEncoding(Charset encoding);

        /**
         * Subscriber getting output process stream lines.
         * @param outLinesSubscriber - line by line process output subscriber.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder outLinesSubscriber(Flow.Subscriber<String> outLinesSubscriber);

        /**
         * @param outFile - procedure stdout (STDOUT) into file.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder outFile(Path outFile);

        /**
         * @param outBytesStreamer - binary data reader, use cases like reading elements of zip archive.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder outBytesStreamer(Consumer<InputStream> outBytesStreamer);

        /**
         * Controls whether the standard error stream of the subprocess is merged with
         * the standard output stream.
         * @param redirectErr - redirect standard error stream to standard output stream if
         *                       set = <code>true</code>, in other case - <code>false</code>
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder redirectErr(final boolean redirectErr);

        /**
         * @param encoding - set encoding for stderr stream. Default is process encoding.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder errLinesSubscriberEncoding(Charset encoding);

        /**
         * Subscriber getting error process stream lines.
         * @param errLinesSubscriber - line by line process output subscriber.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder errLinesSubscriber(Flow.Subscriber<String> errLinesSubscriber);

        /**
         * @param errFile - procedure error (STDERR) into file.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder errFile(Path errFile);

        /**
         * @param errBytesStreamer - binary data reader, use cases like reading elements of zip archive.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder errBytesStreamer(Consumer<InputStream> errBytesStreamer);

        /**
         * @param threadPool - external thread pool.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder threadPool(ExecutorService threadPool);

        /**
         * @param level - log level for process output and error streams.
         * @return - builder for process executor.
         */
        @Nonnull
        IProcessExecutorBuilder outErrLogLevel(Level level);

        /**
         * @return - builded instance of process executor.
         */
        @Nonnull
        ProcessExecutor build();
    }
}
