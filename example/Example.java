/*
 * Calls several library parts in turn and prints each answer: a thread from DefaultThreadFactory,
 * the OS type and the JVM and OS architectures from JavaEnvironment, the charset found for a code
 * page name, and the output of a command run through RoutineExecutor. Each architecture lookup has
 * its own catch, so a failure in one still lets the later steps run.
 */
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.chassis.gears.env.JavaEnvironment;
import com.e1c.chassis.gears.env.UnsupportedArchitectureException;
import com.e1c.chassis.gears.io.WinCodePages;
import com.e1c.chassis.gears.process.executors.RoutineExecutor;

/**
 * Uses the library as a caller would and prints what comes back.
 */
public class Example {

    public static void main(final String[] args) throws InterruptedException {
        final Thread thread = new DefaultThreadFactory("example")
                .newThread(() -> System.out.println("Thread: " + Thread.currentThread().getName()));
        thread.start();
        // Joining here makes the thread's line print before the environment lines.
        thread.join();

        final JavaEnvironment environment = new JavaEnvironment();
        System.out.println("OS type: " + environment.getOsType());
        try {
            System.out.println("JVM architecture: " + environment.getArchitecture());
        } catch (final UnsupportedArchitectureException e) {
            System.out.println("JVM architecture not supported: " + e.getArchitecture());
        }
        try {
            System.out.println("OS architecture: " + environment.getOsArchitecture());
        } catch (final UnsupportedArchitectureException e) {
            System.out.println("OS architecture not detected: " + e.getMessage());
        }

        System.out.println("cp20866 charset: " + WinCodePages.getCharsetForCodePage("cp20866"));

        // func throws the RoutineException of a failed run, and main does not catch it. print is
        // used instead of println because the collected output already ends each line with a
        // separator.
        System.out.print("Routine output: " + RoutineExecutor.builder()
                .command("echo", "hello")
                .build()
                .func()
                .getOut());
    }
}
