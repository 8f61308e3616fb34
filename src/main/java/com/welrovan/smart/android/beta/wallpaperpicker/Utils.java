package com.welrovan.smart.android.beta.wallpaperpicker;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

    /**
     * Closes the stream if there is one; a failing close is ignored.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
