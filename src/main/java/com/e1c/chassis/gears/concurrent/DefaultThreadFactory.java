package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Фабрика для создания тредов с указанным нейтингом.
 *
 */
public final class DefaultThreadFactory implements ThreadFactory {

    /**
     * The same logger receives uncaught exceptions from every factory built without an explicit
     * logger name or handler.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultThreadFactory.class);

    /**
     * Starts at 0, so the first thread is named prefix-0. After Integer.MAX_VALUE it wraps to
     * negative numbers.
     */
    private final AtomicInteger count = new AtomicInteger();
    private final String namePrefix;
    private final ClassLoader contextClassLoader;
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private final int priority;
    private final boolean daemon;

    /**
     * Конструктор.
     *
     * @param namePrefix префикс имени
     */
    public DefaultThreadFactory(final String namePrefix) {
        // A null literal cannot be a boolean, so this call resolves to the ClassLoader overload.
        // The thread keeps the class loader it inherits and runs as a daemon.
        this(namePrefix, null);
    }

    /**
     * Конструктор.
     *
     * @param namePrefix основа имени
     * @param daemon     если true, тред будет daemon тредом
     */
    public DefaultThreadFactory(final String namePrefix, final boolean daemon) {
        this(namePrefix, null, daemon);
    }

    /**
     * Конструктор.
     *
     * @param namePrefix         префикс имени
     * @param contextClassLoader {@see Thread#contextClassLoader}
     */
    public DefaultThreadFactory(final String namePrefix, final ClassLoader contextClassLoader) {
        // Uses the 4-argument overload, which always sets daemon to true.
        this(namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LOGGER), Thread.NORM_PRIORITY);
    }

    /**
     * Конструктор.
     *
     * @param namePrefix         префикс имени
     * @param contextClassLoader {@see Thread#contextClassLoader}
     * @param daemon             если true, тред будет daemon тредом
     */
    public DefaultThreadFactory(
            final String namePrefix, final ClassLoader contextClassLoader, final boolean daemon) {
        this(
                namePrefix, contextClassLoader, new LoggingUncaughtExceptionHandler(LOGGER), Thread.NORM_PRIORITY, daemon);
    }

    /**
     * Конструктор.
     *
     * @param namePrefix         префикс имени
     * @param contextClassLoader {@see Thread#contextClassLoader}
     * @param loggerName         имя логгера
     * @param priority           приоритет
     */
    public DefaultThreadFactory(
            final String namePrefix,
            final ClassLoader contextClassLoader,
            final String loggerName,
            final int priority) {
        this(
                namePrefix,
                contextClassLoader,
                new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(loggerName)),
                priority);
    }

    /**
     * Конструктор.
     *
     * @param namePrefix         префикс имени
     * @param contextClassLoader {@see Thread#contextClassLoader}
     * @param loggerName         имя логгера
     * @param priority           приоритет
     * @param daemon             если true, тред будет daemon тредом
     */
    public DefaultThreadFactory(
            final String namePrefix,
            final ClassLoader contextClassLoader,
            final String loggerName,
            final int priority,
            final boolean daemon) {
        this(
                namePrefix,
                contextClassLoader,
                new LoggingUncaughtExceptionHandler(LoggerFactory.getLogger(loggerName)),
                priority,
                daemon
        );
    }

    /**
     * Конструктор.
     *
     * @param namePrefix                 префикс имени
     * @param contextClassLoader         {@see Thread#contextClassLoader}
     * @param uncaughtExceptionHandler   обработчик непиойманных исключений созданных тредов
     * @param priority                   приоритет
     */
    public DefaultThreadFactory(
            final String namePrefix,
            final ClassLoader contextClassLoader,
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            final int priority) {
        // Without an explicit flag the threads are daemons, so they do not keep the JVM alive.
        this(namePrefix, contextClassLoader, uncaughtExceptionHandler, priority, true);
    }

    /**
     * Конструктор.
     *
     * @param namePrefix                 префикс имени
     * @param contextClassLoader         {@see Thread#contextClassLoader}
     * @param uncaughtExceptionHandler   обработчик непиойманных исключений созданных тредов
     * @param priority                   приоритет
     * @param daemon                     если true, тред будет daemon тредом
     */
    public DefaultThreadFactory(
            final String namePrefix,
            final ClassLoader contextClassLoader,
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            final int priority,
            final boolean daemon) {
        this.namePrefix = namePrefix;
        this.contextClassLoader = contextClassLoader;
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.priority = priority;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        // The name is taken from the counter before any other setting is applied. The counter
        // advances even if a later setter throws.
        final Thread thread = new Thread(runnable, generateThreadName());
        thread.setDaemon(true);
        // With null, the thread keeps the context class loader it inherits from the thread that
        // calls newThread.
        if (contextClassLoader != null) {
            thread.setContextClassLoader(contextClassLoader);
        }
        // With a null handler, uncaught exceptions go to the thread group's default handling.
        thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        // Thread.setPriority throws IllegalArgumentException outside MIN_PRIORITY..MAX_PRIORITY.
        // It silently caps the value at the thread group's maximum.
        thread.setPriority(priority);
        // Applied last, so this flag is the daemon state the returned thread ends up with.
        thread.setDaemon(daemon);
        return thread;
    }

    /**
     * Генерация имени треда.
     *
     * @return имя
     */
    private String generateThreadName() {
        // getAndIncrement keeps names unique when newThread is called concurrently. With prefix
        // "io" the names are io-0, io-1 and so on. A null prefix gives "null-0".
        return namePrefix + '-' + count.getAndIncrement();
    }
}
