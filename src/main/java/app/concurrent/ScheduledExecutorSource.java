/*
 * Holds only the Factory interface, through which callers obtain scheduled executors; the class
 * itself cannot be instantiated.
 */
package app.concurrent;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Source of ScheduledExecutorServices.
 */
public final class ScheduledExecutorSource {

    private ScheduledExecutorSource() {}

    /** Creates a new scheduled executor. */
    public interface Factory {
        ScheduledExecutorService createScheduledExecutor();
    }
}
