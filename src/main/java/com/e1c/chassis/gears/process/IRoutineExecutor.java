package com.e1c.chassis.gears.process;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.process.executors.RoutineExecutor;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * The interface for operating with processes.
 */
@NotThreadSafe
public interface IRoutineExecutor {

    /**
     * Execute process with arguments and checks if it terminates correctly
     * and do not throw exceptions.
     * @return - result of process correctness.
     */
    boolean check();

    /**
     * Execute process with arguments and checks if it terminates correctly
     * output and do not throw exceptions.
     * @param outExpectedPredicateOrNull - checked stdout predicate of process.
     * @return - result of process correctness.
     */
    boolean check(Predicate<String> outExpectedPredicateOrNull);

    /**
     * Execute process without output preparing.
     * @throws - throws RoutineException in if process could not be executed or exited incorrectly.
     */
    void proc();

    /**
     * Execute process with arguments and returns it output and result, all exceptions wrap into
     * RoutineException with corresponding message.
     * @return - process output and error.
     */
    @Nonnull
    IRoutineOut func();

    /**
     * Execute process with arguments, all exceptions return in result.
     * @return - process exception (if exists) output and error.
     */
    @Nonnull
    IRoutineResult exec();

    /**
     * Builder interface for {@see RoutineExecutor}.
     */
    @NotThreadSafe
    interface IRoutineExecutorBuilder {

        /**
         * Interface fields are implicitly public static final. The value 1024 * 1024 = 1,048,576
         * is a compile-time constant inlined into callers, so changing it requires recompiling
         * them. It is the documented default for outErrSymbolsLimit and counts symbols, not bytes.
         * The byte limit is set separately through outErrBytesLimit with a ByteSize.
         */
        int DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT = 1024 * 1024;

        /**
         * @param log - logger for routine command.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder logger(Logger log);

        /**
         * @param id - routine identifier.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder id(String id);

        /**
         * @param cmdAndParams - routine command (may include parameters).
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder command(String... cmdAndParams);

        /**
         * @param cmdAndParams - routine command (may include parameters).
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder command(List<String> cmdAndParams);

        /**
         * @param environment - process environment.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder environment(Map<String, String> environment);

        /**
         * @param directory - routine working directory.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder directory(File directory);

        /**
         * @param outErrSymbolsLimit - routine output limit in symbols,
         *                               {@see DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT}.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder outErrSymbolsLimit(int outErrSymbolsLimit);

        /**
         * @param outErrBytesLimit - routine output and error limit in bytes.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder outErrBytesLimit(ByteSize outErrBytesLimit);

        /**
         * @param timeout - routine timeout.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder timeout(Duration timeout);

        /**
         * If non-zero value of this parameter is set then this message will be used as
         * a failure of predicate action. Otherwise, standard RoutineException will be
         * thrown with internal message.
         * @param predicateFailedMessage - failed routine predicate message.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder errorMessage(String predicateFailedMessage);

        /**
         * @param level - routine output level.
         * @return - builder for routine executor.
         */
        @Nonnull
        IRoutineExecutorBuilder outErrLogLevel(Level level);

        /**
         * @return - builded instance of routine executor.
         */
        @Nonnull
        RoutineExecutor build();
    }
}
