package com.lanredor.ramani.feedback;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Helper class for manage the state and result of an asynchronous task.

public class AsyncTaskHelper {
  /**
   * onPrepare and onFinished are called on the main thread; doInBackground is called on a pool
   * thread.
   */
  public interface TaskListener {
    void onPrepare();
    void doInBackground();
    void onFinished();
  }

  // Initialization
  private final ExecutorService executorService = Executors.newCachedThreadPool();
  private final Handler handler = new Handler(Looper.getMainLooper());
  // the main thread may add or remove listeners while a pool thread walks them
  private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();

  // Public Methods

  // Starts execution executor.
  public void start() {
    // Each call submits one more full prepare, work and finish cycle.
    executorService.execute(runnableExecutor);
  }

  // Shuts down the executor if it is not shut down yet.
  public void stop() {
    // Work already submitted still runs to the end; after this, start() is rejected.
    if (!executorService.isShutdown()) executorService.shutdown();
  }

  // Add a listener to notify when the executor status changed.
  public void addListener(TaskListener listener) {
    listeners.add(listener);
  }

  // Remove a listener from the executor.
  public void removeListener(TaskListener listener) {
    listeners.remove(listener);
  }

  // Private Methods

  // The runnableExecutor includes
  // 1) runnablePrepare
  // 2) doInBackground
  // 3) runnableAfterFinished
  private final Runnable runnableExecutor = new Runnable() {
    @Override
    public void run() {
      // The posts only queue work on the main thread, so doInBackground() can start before the
      // listeners' onPrepare() has run. onFinished() always runs after onPrepare(), because both
      // go through the same main-thread queue.
      handler.post(runnablePrepare);
      doInBackground();
      handler.post(runnableAfterFinished);
    }
  };

  // This runnable method run in ui thread.
  private final Runnable runnablePrepare = this::onPrepare;

  // This runnable method run in ui thread.
  private final Runnable runnableAfterFinished = this::onFinished;

  // Notifies the listeners before the background work starts.
  public void onPrepare() {
    // Subclasses override these three methods and call super so that registered listeners are
    // still notified.
    if (listeners.size() > 0)
      for (TaskListener listener : listeners) {
        listener.onPrepare();
      }
  }

  // Runs the background work of the listeners.
  public void doInBackground() {
    if (listeners.size() > 0)
      for (TaskListener listener : listeners) {
        listener.doInBackground();
      }
  }

  // Notifies the listeners after the background work has finished.
  public void onFinished() {
    if (listeners.size() > 0)
      for (TaskListener listener : listeners) {
        listener.onFinished();
      }
  }
}
