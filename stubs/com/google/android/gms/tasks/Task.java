// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks): a result that
// comes later. Listeners run on their executor, also when they are added after the task has
// completed. Completed through TaskCompletionSource.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Only the executor forms of the success and failure listeners exist here; the library's Task also
 * has isComplete, getResult, isSuccessful and listener forms without an executor.
 */
public class Task<TResult> {
    private final Object lock = new Object();
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        whenComplete(executor, () -> {
            if (exception == null) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        whenComplete(executor, () -> {
            if (exception != null) listener.onFailure(exception);
        });
        return this;
    }

    private void whenComplete(Executor executor, Runnable action) {
        Runnable run = () -> executor.execute(action);
        synchronized (lock) {
            if (!complete) {
                waiting.add(run);
                return;
            }
        }
        run.run();
    }

    void complete(TResult result, Exception exception) {
        List<Runnable> runs;
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            this.result = result;
            this.exception = exception;
            complete = true;
            runs = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable run : runs) run.run();
    }
}
