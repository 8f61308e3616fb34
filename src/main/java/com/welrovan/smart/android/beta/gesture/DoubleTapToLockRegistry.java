package com.welrovan.smart.android.beta.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for registering touch events in order to detect sleeping status
 * through a Double-Tap-To-Lock gesture.
 */
public class DoubleTapToLockRegistry {

    /**
     * The history holds exactly the four records one double tap needs: DOWN, UP, DOWN, UP.
     */
    private static final int REGISTRY_SIZE = 4;
    private static final long TIMEOUT_THRESHOLD = 350;
    private final List<TouchRecord> history = new ArrayList<>();

    /**
     * Register the {@link MotionEvent}s in order to detect patterns.
     * Only ACTION_DOWN and ACTION_UP events are kept; the history holds
     * at most {@link #REGISTRY_SIZE} records, newest first.
     *
     * @param event {@link MotionEvent}
     */
    public void add(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Index 0 is always the newest record, so shouldLock reads the sequence newest to
            // oldest.
            history.add(0, new TouchRecord(action));
            // Drops the oldest records so the list never exceeds REGISTRY_SIZE.
            while (history.size() > REGISTRY_SIZE) {
                history.remove(history.size() - 1);
            }
        }
    }

    /**
     * Queries the history of touch events in order to decide whether the user
     * has tried to lock the screen or not.
     * Currently this detects whether the user tapped two times the screen in
     * under {@link #TIMEOUT_THRESHOLD} ms or not.
     *
     * @return true if the user has double-tapped, false otherwise
     */
    public boolean shouldLock() {
        // Oldest to newest the pattern must be DOWN, UP, DOWN, UP. The window runs from the first
        // DOWN to the second UP and must be strictly under the threshold. For example, a first
        // DOWN at 1000 ms and a second UP at 1300 ms is 300 ms and locks, while 1350 ms does not.
        return history.size() == REGISTRY_SIZE
                && history.get(0).action == MotionEvent.ACTION_UP
                && history.get(1).action == MotionEvent.ACTION_DOWN
                && history.get(2).action == MotionEvent.ACTION_UP
                && history.get(3).action == MotionEvent.ACTION_DOWN
                && history.get(0).timestamp - history.get(3).timestamp < TIMEOUT_THRESHOLD;
    }

    /**
     * Internal class used to model a touch event in terms of its
     *  - action
     *  - timestamp
     */
    static class TouchRecord {
        int action;
        long timestamp;

        TouchRecord(int action) {
            this.action = action;
            // This is the wall-clock time when add() ran, not the MotionEvent's own event time.
            this.timestamp = System.currentTimeMillis();
        }
    }
}
