package com.welrovan.smart.android.beta.widget.slidinguppanel;

/**
 * Where the sliding panel is: fully open, showing only its handle, or being moved.
 */
public enum PanelState {
    EXPANDED,
    COLLAPSED,
    DRAGGING
}
