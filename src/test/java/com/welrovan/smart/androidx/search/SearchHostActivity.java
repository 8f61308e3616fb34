/*
 * Hosts the search container layout in a plain activity that also acts as the launcher's
 * ActivityContext. onCreate builds a DeviceProfile from the invariant profile before setting the
 * content, so views inflated by setContentView can read it. Device-profile listeners are stored in
 * a list, but no code here calls them, and there is no drag layer.
 */
package com.welrovan.smart.androidx.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.android.launcher3.DeviceProfile;
import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.R;
import com.android.launcher3.dragndrop.DragLayer;
import com.android.launcher3.views.ActivityContext;

import java.util.ArrayList;
import java.util.List;

/** Test host: an activity context that shows only the app's search screen layout. */
public class SearchHostActivity extends Activity implements ActivityContext {
    private DeviceProfile mDeviceProfile;
    private final List<DeviceProfile.OnDeviceProfileChangeListener> mListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the inflated search views read the device
        // profile.
        mDeviceProfile = new DeviceProfile(this, InvariantDeviceProfile.INSTANCE.get(this));
        setContentView(R.layout.search_container);
    }

    @SuppressWarnings("unchecked")
    public ActivitySearchContainerView<SearchHostActivity> getSearchView() {
        // The layout's root is the first child of the content frame; the cast is unchecked because
        // the generic type cannot be verified at run time.
        return (ActivitySearchContainerView<SearchHostActivity>)
                ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    public DeviceProfile getDeviceProfile() {
        return mDeviceProfile;
    }

    @Override
    public DragLayer getDragLayer() {
        // This host has no drag layer, so callers receive null.
        return null;
    }

    @Override
    public void addOnDeviceProfileChangeListener(DeviceProfile.OnDeviceProfileChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeOnDeviceProfileChangeListener(DeviceProfile.OnDeviceProfileChangeListener listener) {
        mListeners.remove(listener);
    }
}
