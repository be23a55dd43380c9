/*
 * Reports facts about the running platform: the OS type from os.name, the JVM architecture from
 * os.arch, environment variables, and the OS bitness, which can differ from the JVM's. The OS
 * bitness is found by OS-specific means: wmic with an environment-variable fallback on Windows,
 * getconf LONG_BIT on Linux, and a fixed 64-bit answer on macOS. The result is cached in a static
 * field under a lock. Command failures reach callers as UnsupportedArchitectureException.
 */
package com.e1c.chassis.gears.env;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для получения информации о текущей Java среде исполнения.
 * Класс является потоко-безопасным.
 */
@ThreadSafe
public final class JavaEnvironment implements IEnvironment {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavaEnvironment.class);
    /**
     * LOCK and osArch are static and shared by all instances, so a successful detection is done
     * once per loaded class, however many objects exist.
     */
    private static final Object LOCK = new Object();
    private static Architecture osArch = null;


    @Override
    @Nonnull
    public OsType getOsType() {
        final String os = getProperty("os.name");
        if (isNullOrEmpty(os)) {
            throw new UnsupportedOsException(IMessagesList.Messages.cantReadProperty("os.name"));
        }
        // Matching is a lowercase substring test. For example, "Windows 10" becomes "windows 10"
        // and gives WINDOWS, while "Mac OS X" gives MAC_OS.
        final String osl = os.toLowerCase();
        if (osl.contains("linux")) {
            return OsType.LINUX;
        }
        if (osl.contains("windows")) {
            return OsType.WINDOWS;
        }
        if (osl.contains("mac os") || osl.contains("macos")) {
            return OsType.MAC_OS;
        }
        // Any other name, such as "FreeBSD", ends here, and the raw name is attached to the
        // exception for callers.
        throw new UnsupportedOsException(IMessagesList.Messages.cantDetectOs(), os);
    }

    @Override
    @Nullable
    public String getEnv(@Nonnull String name) {
        // An empty name is rejected before lookup, while an unset variable makes System.getenv
        // return null, which is passed through.
        GearsPreconditions.checkArgument(!isNullOrEmpty(name), "name must not be empty or null");
        return System.getenv(name);
    }

    /**
     * Получение разрядности текущий виртуальной машины.
     * В случае если разрядность определить не удалось, выбрасывается исключение
     *
     * @return архитектура
     * @throws UnsupportedArchitectureException разрядность не определена
     */
    @Override
    @Nonnull
    public Architecture getArchitecture() throws UnsupportedArchitectureException {
        final String arch = getProperty("os.arch");
        if (isNullOrEmpty(arch)) {
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantReadProperty("os.arch"));
        }
        // Lowercasing makes matching case-insensitive: "AMD64" becomes "amd64" and gives X86_64.
        // Values not listed throw with the original string attached.
        switch (arch.toLowerCase()) {
            case "x86":
            case "i386":
            case "i686":
                return Architecture.X86;
            case "x86_64":
            case "amd64":
                return Architecture.X86_64;

            default:
                throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectArch(), arch);
        }
    }


    /**
     * Получение разрядности ОС.
     * В случае если разрядность определить не удалось, выбрасывается исключение
     *
     * @return архитектура
     * @throws UnsupportedArchitectureException разрядность не определена
     */
    @Override
    @Nonnull
    public Architecture getOsArchitecture() throws UnsupportedArchitectureException {
        synchronized (LOCK) {
            // If detection throws, osArch stays null, so the next call tries again rather than
            // caching the failure.
            if (osArch == null) {
                final OsType os = getOsType();
                switch (os) {
                    case WINDOWS:
                        osArch = detectOsArch();
                        break;
                    case LINUX:
                        // The whole getconf run happens while LOCK is held, so concurrent callers
                        // wait for it instead of starting their own.
                        osArch = parseGetconfOutput(exec("getconf", "LONG_BIT"));
                        break;
                    case MAC_OS:
                        osArch = Architecture.X86_64;
                        break;
                    default:
                        throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
                }
            }
            return osArch;
        }
    }

    /**
     * Определение разрядности ОС.
     * В случае если разрядность определить не удалось, выбрасывается исключение
     *
     * @return разрядность ОС
     * @throws UnsupportedArchitectureException разрядность не определена
     */
    @Nonnull
    private Architecture detectOsArch() {
        try {
            // If WINDIR is unset, Paths.get receives null and throws, so control goes to the
            // environment-variable fallback below.
            final Path windir = Paths.get(System.getenv("WINDIR"));
            final Path wmic = windir.resolve("System32").resolve("wbem").resolve("wmic.exe");
            // Any wmic output that contains "64" counts as a 64-bit OS.
            return parseWmicOutput(exec(wmic.toString(), "os", "get", "osarchitecture"));
        } catch (Exception ex) {
            LOGGER.warn(IMessagesList.Messages.wmicCantDetectOsArch(), ex);
            final String processorArchitecture = System.getenv("PROCESSOR_ARCHITECTURE");
            if (isNullOrEmpty(processorArchitecture)) {
                throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
            }

            // PROCESSOR_ARCHITECTURE describes the current process, so a 64-bit JVM already proves
            // a 64-bit OS.
            if (processorArchitecture.contains("64")) {
                return Architecture.X86_64;
            }

            // A 32-bit process on 64-bit Windows also sees PROCESSOR_ARCHITEW6432, holding the
            // native architecture. For example, "AMD64" there gives X86_64, and an unset variable
            // gives X86.
            final String processorArchiteW6432 = System.getenv("PROCESSOR_ARCHITEW6432");
            if (isNullOrEmpty(processorArchiteW6432) || !processorArchiteW6432.contains("64")) {
                return Architecture.X86;
            } else {
                return Architecture.X86_64;
            }
        }
    }

    /**
     * Парсинг ответа от <i>getconf</i>.
     *
     * @param out ответ
     * @return разрядность
     * @throws UnsupportedArchitectureException разрядность не определена
     */
    @Nonnull
    private Architecture parseGetconfOutput(@Nullable String out) {
        if (isNullOrEmpty(out)) {
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
        }
        // getconf LONG_BIT prints the word size, so "64" gives X86_64 and "32" gives X86.
        return out.contains("64") ? Architecture.X86_64 : Architecture.X86;
    }

    /**
     * Парсинг ответа от <i>wmic</i>.
     *
     * @param out ответ
     * @return разрядность
     * @throws UnsupportedArchitectureException разрядность не определена
     */
    @Nonnull
    private Architecture parseWmicOutput(@Nullable String out) {
        if (isNullOrEmpty(out)) {
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
        }
        return out.contains("64") ? Architecture.X86_64 : Architecture.X86;
    }

    /**
     * Выполнение команды.
     *
     * @param command команда для выполнения
     * @return вывод команды в stdout
     * @throws UnsupportedArchitectureException выполнения команды вызвало исключение
     */
    @Nullable
    private String exec(final String... command) {
        CommandExecutor executor = new CommandExecutor(command);
        boolean isOk;
        try {
            // The command runs on the calling thread, and this call returns only after its exit
            // and after both of its output streams have been read.
            isOk = executor.exec();
        } catch (final InterruptedException e) {
            // Восстановление статуса interrupted.
            Thread.currentThread().interrupt();
            // The interruption is wrapped, so callers of getOsArchitecture handle a single
            // exception type, with the interrupt kept as the cause.
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch(), e);
        }  catch (Exception e) {
            throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch(), e);
        }
        // A nonzero exit discards the output and counts as a failed detection.
        if (isOk) {
            return executor.getOut();
        }
        throw new UnsupportedArchitectureException(IMessagesList.Messages.cantDetectOsArch());
    }

    /**
     * Получение системного свойства JVM.
     *
     * @param name имя
     * @return значение свойства
     */
    private String getProperty(final String name) {
        return AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(name));
    }

    /**
     * Treats null and "" the same, because System.getProperty and System.getenv return null for
     * unset keys.
     */
    private static boolean isNullOrEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    // MESSAGES BEGIN
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString(value = "Cannot read system property \"{0}\"")
        String cantReadProperty(String propertyName);

        @DefaultString(value = "Cannot detect JVM architecture.")
        String cantDetectArch();

        @DefaultString(value = "Cannot detect OS architecture.")
        String cantDetectOsArch();

        @DefaultString(value = "Cannot detect OS architecture using wmic.")
        String wmicCantDetectOsArch();

        @DefaultString(value = "Cannot detect OS type.")
        String cantDetectOs();
    }
    // MESSAGES END
}
