/*
 * Runs a subclass's work once per task object. execute moves the status from PENDING to RUNNING
 * and calls onPreExecute at once on the calling thread. It then queues doInBackground on the
 * shared executor and posts the result back through the main looper, where the status becomes
 * FINISHED just before onPostExecute receives it.
 */
package com.fennolor.art.studio.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An AsyncTask-shaped task: onPreExecute and onPostExecute run on the main thread,
 * doInBackground on a single background thread shared by all tasks, so tasks run one at a time.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum Status {PENDING, RUNNING, FINISHED}

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile Status status = Status.PENDING;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    public final Status getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // A second execute throws whether the first is still running or has finished, because the
        // status never goes back to PENDING.
        if (status != Status.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = Status.RUNNING;
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is set on the main thread before onPostExecute, so getStatus called
                        // from inside onPostExecute already reads FINISHED.
                        status = Status.FINISHED;
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
