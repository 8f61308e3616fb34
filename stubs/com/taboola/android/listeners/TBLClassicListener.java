// Stand-in for the Taboola SDK (ad and content service, not used here): events of a classic
// unit. Subclasses override the ones they need.
package com.taboola.android.listeners;

public abstract class TBLClassicListener {

    /**
     * Return true to let the unit open the item itself, false when the app handles the click.
     */
    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic,
                               String customData) {
        return true;
    }

    public void onUpdateContentCompleted() {
    }

    public void onAdReceiveSuccess() {
    }

    public void onAdReceiveFail(String error) {
    }

    public void onEvent(int actionType, String data) {
    }

    public void onTaboolaWidgetOnTop() {
    }

    public void onResize(int height) {
    }
}
