// Stand-in for the Taboola SDK (ad and content service, not used here): events of a native unit.
package com.taboola.android.listeners;

public abstract class TBLNativeListener {

    /**
     * Return true to let the SDK open the item itself, false when the app handles the click.
     */
    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic,
                               String customData) {
        return true;
    }
}
