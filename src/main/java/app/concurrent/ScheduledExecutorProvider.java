/*
 * Supplies ScheduledExecutorSource.Factory with its scheduler: each call runs
 * ExecutorSetup.prepare() first, then returns a new single-thread scheduled pool wrapped so
 * callers cannot change its configuration.
 */
package app.concurrent;

import setup.ExecutorSetup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Provides an instance of a {@link ScheduledExecutorService}.
 */
final class ScheduledExecutorProvider implements ScheduledExecutorSource.Factory {

    @Override
    public final ScheduledExecutorService createScheduledExecutor() {
        ExecutorSetup.prepare();
        // Single-thread pool that callers cannot reconfigure.
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1));
    }
}
