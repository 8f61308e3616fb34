/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.views;

import android.content.Context;
import android.content.ContextWrapper;

import com.android.launcher3.DeviceProfile;
import com.android.launcher3.dragndrop.DragLayer;

/** An activity that hosts launcher views: it knows the device profile and the drag layer. */
public interface ActivityContext {
    DeviceProfile getDeviceProfile();

    DragLayer getDragLayer();

    void addOnDeviceProfileChangeListener(DeviceProfile.OnDeviceProfileChangeListener listener);

    void removeOnDeviceProfileChangeListener(DeviceProfile.OnDeviceProfileChangeListener listener);

    /** The ActivityContext the context is, or wraps; fails when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Context & ActivityContext> T lookupContext(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof ActivityContext) return (T) c;
            if (!(c instanceof ContextWrapper)) break;
            c = ((ContextWrapper) c).getBaseContext();
        }
        throw new IllegalArgumentException("No launcher activity around " + context);
    }
}
