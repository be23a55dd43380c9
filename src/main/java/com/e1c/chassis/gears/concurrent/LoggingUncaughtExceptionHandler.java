/*
 * Logs any exception that escapes a thread as a warning through the logger given at construction.
 * The message is localized and names the thread, and the throwable goes to the logger as a
 * separate argument so its stack trace is recorded.
 */
package com.e1c.chassis.gears.concurrent;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import org.slf4j.Logger;

/**
 * Обработчик исключений логирующий их через заданный логгер.
 */
class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Логгер.
     */
    private final Logger logger;

    /**
     * Конструткор.
     *
     * @param logger Логгер.
     */
    LoggingUncaughtExceptionHandler(final Logger logger) {
        this.logger = logger;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        // The thread's name fills the {0} placeholder, so a thread named "worker-3" logs: Uncaught
        // exception in thread "worker-3".
        logger.warn(IMessages.Messages.uncaught_exception_in_thread__0(thread.getName()), throwable);
    }

    /**
     * Сообщения
     */
    @Localizable
    interface IMessages {

        /**
         * Сообщения
         */
        IMessages Messages = LocalizableFactory.create(IMessages.class);

        @DefaultString(value = "Uncaught exception in thread \"{0}\".")
        String uncaught_exception_in_thread__0(String threadName);
    }
}
