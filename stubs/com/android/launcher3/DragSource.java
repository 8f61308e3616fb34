/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

/** A view items can be dragged out of. */
public interface DragSource {
}
