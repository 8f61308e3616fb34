/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.model;

/** Model status that other code reads. */
public class ModelDelegate {
    /** Set once a load has finished binding. */
    public static volatile boolean modelLoaded = false;
}
