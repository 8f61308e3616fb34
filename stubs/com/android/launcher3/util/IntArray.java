/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.util;

import java.util.Arrays;

/** A growable list of ints (screen ids and the like). */
public class IntArray {
    private int[] mValues;
    private int mSize;

    public IntArray() {
        mValues = new int[8];
    }

    public void add(int value) {
        if (mSize == mValues.length) mValues = Arrays.copyOf(mValues, mSize * 2 + 1);
        mValues[mSize++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= mSize) throw new ArrayIndexOutOfBoundsException(index);
        return mValues[index];
    }

    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    public int indexOf(int value) {
        for (int i = 0; i < mSize; i++) if (mValues[i] == value) return i;
        return -1;
    }

    public int[] toArray() {
        return Arrays.copyOf(mValues, mSize);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
