/*
 * Receives SlidingUpPanelLayout's position updates as the panel moves, and each PanelState change
 * with its old and new state.
 */
package com.welrovan.smart.android.beta.widget.slidinguppanel;

import android.view.View;

public interface PanelSlideListener {
    /**
     * slideOffset goes from 0 (collapsed) to 1 (expanded).
     */
    void onPanelSlide(View panel, float slideOffset);

    void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
}
