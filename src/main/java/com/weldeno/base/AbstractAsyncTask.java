/*
 * Runs a task in three steps: onPreExecute on the main thread, doInBackground on a new thread
 * named muu-async-task, then onPostExecute with that result back on the main thread. Only
 * doInBackground must be overridden.
 */
package com.weldeno.base;

import com.weldeno.utils.ThreadUtils;

/**
 * A small AsyncTask: onPreExecute and onPostExecute run on the main thread, doInBackground on a
 * worker thread.
 */
public abstract class AbstractAsyncTask<T> {

    public void onPreExecute() {
    }

    public abstract T doInBackground();

    public void onPostExecute(T result) {
    }

    public void execute() {
        // execute() may be called from any thread; going to the main thread first keeps
        // onPreExecute there.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                onPreExecute();
                // A fresh thread per call with no pool, so each execute() starts one thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final T result = doInBackground();
                        // If doInBackground throws, the worker thread ends and onPostExecute is
                        // not called.
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute(result);
                            }
                        });
                    }
                }, "muu-async-task").start();
            }
        });
    }
}
