/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.util;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Id to value map that can be walked with for-each. */
public class IntSparseArrayMap<E> extends SparseArray<E> implements Iterable<E> {
    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int mNext = 0;

            @Override
            public boolean hasNext() {
                return mNext < size();
            }

            @Override
            public E next() {
                if (!hasNext()) throw new NoSuchElementException();
                return valueAt(mNext++);
            }
        };
    }
}
