/*
 * Serial task runner. Tasks wait in a FIFO queue, and execute() starts a chain on the activity's
 * UI thread in which each finished task calls runNext to start the next. The activity is held
 * weakly, and the chain ends when the queue is empty or the activity is gone or finishing.
 */
package taskrunner;

import android.app.Activity;

import app.support.Logger;
import tasks.CallbackTask;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/**
 * Runs its queued tasks in order, each after the previous one has finished. It stops when the
 * queue is empty or the activity is finishing; tasks added after that wait for execute().
 */
public class DefaultTaskRunner implements TaskRunner {
    private static final String TAG = DefaultTaskRunner.class.getCanonicalName();

    private final ArrayDeque<CallbackTask> queue = new ArrayDeque<>();
    private volatile boolean running;
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    public DefaultTaskRunner() {}

    @Override
    public synchronized void setTask(CallbackTask task) {
        queue.clear();
        addTask(task);
    }

    @Override
    public synchronized void addTask(CallbackTask task) {
        if (task != null) {
            queue.add(task);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void execute(Activity activity) {
        synchronized (this) {
            // Checking and setting running in one locked block lets only one chain start. A null
            // activity is ignored and leaves running false.
            if (running || activity == null) {
                return;
            }
            running = true;
            activityRef = new WeakReference<>(activity);
        }
        activity.runOnUiThread(this::runNext);
    }

    private void runNext() {
        CallbackTask next;
        synchronized (this) {
            Activity activity = activityRef.get();
            next = (activity == null || activity.isFinishing()) ? null : queue.poll();
            if (next == null) {
                Logger.logDebug(TAG, "runNext done, tasks left=" + queue.size());
                running = false;
                return;
            }
        }
        // The task is started outside the lock, so addTask and setTask are not blocked while it
        // starts; its finish callback re-enters runNext.
        next.start(this::runNext);
    }
}
