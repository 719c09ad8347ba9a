/*
 * Runs one piece of work on its own cached thread pool and posts onPrepare and onFinished to the
 * main thread around it. Subclasses override the three hooks, or registered TaskListeners receive
 * them. Because onPrepare is only posted, doInBackground can start on the worker before onPrepare
 * has run.
 */
package com.lanredor.ramani.mapsapi.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncTaskHelper {

    public AsyncTaskHelper() {

    }

    public void start() {
        // Once stop has shut the pool down, a later start is rejected by the executor.
        executorService.execute(runnableExecutor);
    }

    public void stop() {
        if (!executorService.isShutdown()) {
            executorService.shutdown();
        }

    }

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread, not on the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final ArrayList<TaskListener> listeners = new ArrayList<>();


    public void addListener(TaskListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }


    // Posts onPrepare and onFinished to the main thread around the background work
    private final Runnable runnableExecutor = new Runnable() {
        @Override
        public void run() {

            handler.post(runnablePrepare);

            doInBackground();

            handler.post(runnableAfterFinished);


        }
    };

    private final Runnable runnablePrepare = this::onPrepare;

    private final Runnable runnableAfterFinished = this::onFinished;


    public interface TaskListener {
        void onPrepare();

        void doInBackground();

        void onFinished();
    }

    /**
     * The default hooks call listeners in the order they were added; a subclass override that
     * skips super leaves them uncalled.
     */
    public void onPrepare() {
        if (listeners.size() > 0) {
            for (TaskListener listener : listeners) {
                listener.onPrepare();
            }
        }
    }

    public void doInBackground() {
        if (listeners.size() > 0) {
            // Runs on the worker thread, so listeners must not touch UI here.
            for (TaskListener listener : listeners) {
                listener.doInBackground();
            }
        }
    }

    public void onFinished() {
        if (listeners.size() > 0) {
            for (TaskListener listener : listeners) {
                listener.onFinished();
            }
        }
    }

}
