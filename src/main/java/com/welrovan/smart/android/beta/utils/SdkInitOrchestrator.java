package com.welrovan.smart.android.beta.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs queued steps one at a time on the main thread; the next step starts only after the current
 * one calls onDone or throws.
 */
public final class SdkInitOrchestrator {

    private static final String TAG = "SdkInitOrchestrator";

    // Steps run SEQUENTIALLY on main thread context.
    private final ArrayDeque<NamedStep> queue = new ArrayDeque<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Add an async initialization step. Each step receives a Runnable `onDone`
     * it MUST call when finished (success OR failure).
     */
    public void addAsync(String name, AsyncStep step) {
        queue.add(new NamedStep(name, step));
    }


    public void start() {
        // compareAndSet lets only one concurrent start begin. The flag clears once the queue
        // empties, so a later start runs steps added since.
        if (!running.compareAndSet(false, true)) return; // already started

        runNextOnMain();
    }

    // ------------------ internal runner ------------------

    private void runNextOnMain() {
        // On the main thread this runs directly; from any other thread it is posted.
        if (Looper.myLooper() == main.getLooper()) {
            runNext();
        } else {
            main.post(this::runNext);
        }
    }

    private void runNext() {
        final NamedStep next = queue.pollFirst();
        if (next == null) {
            // done with all steps
            running.set(false);
            return;
        }

        // Run step on the main thread, and only start the next when its "done" callback is invoked.


        main.post(new Runnable() {
            // Each step runs in its own posted message, so a synchronous onDone does not nest
            // calls. This per-step flag makes repeated onDone calls advance the queue only once.
            final AtomicBoolean doneCalled = new AtomicBoolean(false);

            @Override
            public void run() {
                try {
                    Log.d(TAG, "Running step: " + next.name);
                    next.step.run(new Runnable() {
                        @Override
                        public void run() {
                            // ensure it's only invoked once
                            if (!doneCalled.compareAndSet(false, true)) {
                                return;
                            }
                            runNextOnMain();

                        }
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "Error while running step: " + next.name, t);
                    // continue even if a step throws, unless it already called onDone
                    if (doneCalled.compareAndSet(false, true)) runNextOnMain();
                }
            }
        });
    }


    public interface AsyncStep {
        void run(Runnable onDone);
    }


    private static final class NamedStep {
        final String name;
        final AsyncStep step;

        NamedStep(String name, AsyncStep step) {
            this.name = name;
            this.step = step;
        }
    }
}
