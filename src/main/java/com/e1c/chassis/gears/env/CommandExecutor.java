/*
 * Runs one external command and captures its exit code, standard output and standard error as
 * text. exec starts the process inside a privileged action and drains both pipes on two daemon
 * threads. It then waits for the exit code and, through a latch, for both readers before it stores
 * the results. The getters work only after an exec has finished; before that they throw
 * IllegalStateException. Each exec overwrites the stored out, err and code.
 */
package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Утилитный класс для исполнения команд.
 */
class CommandExecutor {
    /**
     * When set, these JVM properties name the charset used to decode the child's stdout and
     * stderr; getStdEncoding supplies the fallback.
     */
    private static final String SUN_STDOUT_ENCODING_PROPERTY = "sun.stdout.encoding";
    private static final String SUN_STDERR_ENCODING_PROPERTY = "sun.stderr.encoding";

    private List<String> command;
    private Logger logger;

    private String out;
    private String err;
    private int code;

    private boolean executed;

    /**
     * A null or empty array is rejected, because ProcessBuilder needs at least a program name; the
     * remaining elements become its arguments.
     */
    CommandExecutor(final String... command) {
        logger = LoggerFactory.getLogger(getClass());
        GearsPreconditions.checkArgument(command != null && command.length > 0,
                "Command must not be null or empty"
        );
        this.command = Arrays.asList(command);
    }

    @Nullable
    String getOut() {
        checkCommandWasExecuted();
        return out;
    }

    @Nullable
    String getErr() {
        checkCommandWasExecuted();
        return err;
    }

    int getCode() {
        checkCommandWasExecuted();
        return code;
    }

    /**
     * Returns true only when the exit code is 0. A nonzero code still stores the output but
     * returns false. Other failures from the try block are thrown as RuntimeException.
     */
    boolean exec() throws InterruptedException {
        return execInternal();
    }


    /**
     * Выполнение команды с чтением stdout и stderr в отдельных потоках.
     */
    private boolean execInternal() throws InterruptedException {
        boolean success = true;
        StringBuilder outBuilder = new StringBuilder();
        StringBuilder errBuilder = new StringBuilder();
        // Each reader thread counts down once, so await returns only after both streams reach end
        // of file and both builders are complete.
        CountDownLatch latch = new CountDownLatch(2);

        logger.debug("Executing command: " + String.join(" ", command));


        Process process = null;
        try {
            String stdOutEncoding = getStdOutEncoding();
            String stdErrEncoding = getStdErrEncoding();
            Process p = AccessController.doPrivileged((PrivilegedExceptionAction<Process>) () -> {
                final ProcessBuilder processBuilder = new ProcessBuilder(command);
                return processBuilder.start();
            });
            // The process is kept in this outer variable so the InterruptedException handler can
            // destroy it. The reader lambdas capture the effectively final p instead.
            process = p;

            // Both pipes are drained at the same time so that a child which fills an unread pipe
            // buffer does not block, which would leave waitFor hanging.
            Thread outScannerThread = new Thread(() -> {
                try (Scanner scan = new Scanner(p.getInputStream(), stdOutEncoding)) {
                    while (scan.hasNextLine()) {
                        String line = scan.nextLine();
                        // nextLine strips each line's terminator and this JVM's separator is
                        // appended instead, so output ending in CRLF and output ending in LF come
                        // out the same.
                        outBuilder.append(line);
                        outBuilder.append(System.lineSeparator());
                    }
                } finally {
                    latch.countDown();
                }
            });
            outScannerThread.setDaemon(true);

            Thread errScannerThread = new Thread(() -> {
                try (Scanner scan = new Scanner(p.getErrorStream(), stdErrEncoding)) {
                    while (scan.hasNextLine()) {
                        String line = scan.nextLine();
                        errBuilder.append(line);
                        errBuilder.append(System.lineSeparator());
                    }
                } finally {
                    latch.countDown();
                }
            });
            errScannerThread.setDaemon(true);

            outScannerThread.start();
            errScannerThread.start();

            code = p.waitFor();
            if (code != 0) {
                success = false;
            }
            logger.debug("Command exit code: {}.", code);

            // waitFor can return before the readers have taken all buffered output, so this wait
            // ensures the builders are complete before they are read below.
            latch.await();

        } catch (InterruptedException e) {
            // Only waitFor and await throw it, so the process is set. Destroying the child closes
            // its pipes and ends the reader threads. The exception is rethrown unchanged so that
            // the caller can restore the interrupt status itself.
            process.destroy();
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            // The cause is logged only at debug level; the thrown exception carries just the
            // localized message.
            throw new RuntimeException(IMessagesList.Messages.unexpected_executing_command_exception());
        }
        out = outBuilder.toString();
        err = errBuilder.toString();
        logger.trace(out);
        logger.trace(err);
        // Reached only when no exception was thrown, so if the first exec fails, the getters keep
        // throwing IllegalStateException.
        executed = true;
        return success;
    }

    /**
     * Получение кодировки для stdout.
     */
    private String getStdOutEncoding() {
        return getStdEncoding(SUN_STDOUT_ENCODING_PROPERTY);
    }

    /**
     * Получение кодировки для stderr.
     */
    private String getStdErrEncoding() {
        return getStdEncoding(SUN_STDERR_ENCODING_PROPERTY);
    }

    /**
     * Получение кодировки для заданного потока. В случае, если кодировка не определена, возвращается системная.
     *
     * @param property системное имя свойства с кодировкой существующего потока.
     */
    private String getStdEncoding(String property) {
        final String sunEn = AccessController.doPrivileged(
                (PrivilegedAction<String>) () -> System.getProperty(property)
        );

        // An empty property counts as missing. For example, with sun.stdout.encoding unset and a
        // default charset of UTF-8, stdout is decoded as UTF-8.
        return sunEn != null && !sunEn.isEmpty()
                ? sunEn
                : Charset.defaultCharset().name();
    }

    /**
     * Проверка на исполнение команды.
     *
     * @throws IllegalStateException Команда не была исполнена.
     */
    private void checkCommandWasExecuted() {
        if (!executed) {
            throw new IllegalStateException("Command was not executed.");
        }
    }

    // MESSAGES BEGIN
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString(value = "Unexpected command execution exception.")
        String unexpected_executing_command_exception();
    }
    // MESSAGES END
}
