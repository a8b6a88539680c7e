/*
 * AsyncTask base that also fulfils CallbackTask. start() stores a finish callback and runs the
 * task on the chosen executor. On the main thread, onPostExecute passes the result to the callback
 * and then runs the finish callback, while onCancelled runs only the finish callback.
 */
package tasks;

import android.os.AsyncTask;

import app.support.Logger;
import com.telleria.circlehome.model.CacheDatabase.ResultCallback;

import java.util.concurrent.Executor;

/**
 * AsyncTask that hands its result to a ResultCallback in onPostExecute. Subclasses set completed
 * from their own callbacks and wait for it with blockUntilCompletion().
 */
public abstract class BaseAsyncTask<T> extends AsyncTask<Void, Void, T> implements CallbackTask<T> {
  private static final String TAG = BaseAsyncTask.class.getCanonicalName();

  protected volatile boolean completed = false;
  protected volatile boolean succeeded = false;

  private ResultCallback<T> callback;
  /**
   * Used unless setExecutor is given a non-null executor.
   */
  private Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
  private Runnable onFinished;

  protected BaseAsyncTask() {}

  @Override
  public void setCallback(ResultCallback<T> callback) {
    this.callback = callback;
  }

  @Override
  public void setExecutor(Executor executor) {
    if (executor != null) {
      this.executor = executor;
    }
  }

  @Override
  public void start(Runnable onFinished) {
    this.onFinished = onFinished;
    // An AsyncTask runs only once, so a second start() throws IllegalStateException.
    executeOnExecutor(executor);
  }

  /**
   * Polls every 160 ms until completed is set. Cancellation only stops the wait when the thread
   * is also interrupted, as cancel(true) does.
   */
  protected void blockUntilCompletion() {
    Logger.logDebug(TAG, "blockUntilCompletion START " + System.currentTimeMillis());
    // completed is volatile, so a write from another thread is seen here within one 160 ms sleep.
    while (!completed) {
      try {
        Thread.sleep(160L);
      } catch (InterruptedException e) {
        Logger.logWarn(TAG, "blockUntilCompletion interrupt");
        if (isCancelled()) {
          break;
        }
      }
    }
    Logger.logDebug(TAG, "blockUntilCompletion END " + System.currentTimeMillis());
  }

  public boolean isRunning() {
    Status t = getStatus();
    // PENDING also counts, so a task that has not started yet reports true.
    return t == Status.PENDING || t == Status.RUNNING;
  }

  @Override
  protected void onPostExecute(T result) {
    super.onPostExecute(result);
    if (callback != null) {
      callback.onResult(result);
    }
    finished();
  }

  @Override
  protected void onCancelled(T result) {
    super.onCancelled(result);
    Logger.logDebug(TAG, "onCancelled");
    finished();
  }

  private void finished() {
    Runnable r = onFinished;
    // Cleared before it runs, so the finish callback runs at most once.
    onFinished = null;
    if (r != null) {
      r.run();
    }
  }
}
