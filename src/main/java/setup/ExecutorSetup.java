/*
 * Empty static hook to call before creating executors; it does nothing.
 */
package setup;

/**
 * Setup that runs before an executor is created.
 */
public final class ExecutorSetup {

    private ExecutorSetup() {}

    /** Nothing has to be prepared on this platform: the JDK executors need no setup. */
    public static void prepare() {
    }
}
