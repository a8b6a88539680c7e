/*
 * Contract for running CallbackTasks one after another against an activity.
 */
package taskrunner;

import android.app.Activity;

import tasks.CallbackTask;

/**
 * Runs CallbackTasks one after another.
 */
public interface TaskRunner {

    /** Replaces the queued tasks with this one. */
    void setTask(CallbackTask task);

    /** Queues a task; a running runner picks it up after the current one. */
    void addTask(CallbackTask task);

    /**
     * Tells whether a chain started by execute() is still going.
     */
    boolean isRunning();

    /** Starts the queued tasks on the activity's UI thread. */
    void execute(Activity activity);
}
