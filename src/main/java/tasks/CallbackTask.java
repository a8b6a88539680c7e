/*
 * Task that delivers a typed result to a ResultCallback and is started with start() on the
 * executor set by setExecutor.
 */
package tasks;

import com.telleria.circlehome.model.CacheDatabase.ResultCallback;

import java.util.concurrent.Executor;

/**
 * A task that hands its result to a callback; a TaskRunner starts it.
 */
public interface CallbackTask<T> {

    void setCallback(ResultCallback<T> callback);

    void setExecutor(Executor executor);

    /** Starts the task; onFinished runs on the main thread once it has finished or was cancelled. */
    void start(Runnable onFinished);
}
