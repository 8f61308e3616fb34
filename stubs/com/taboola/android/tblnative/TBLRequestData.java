// Stand-in for the Taboola SDK (ad and content service, not used here): request options; only
// the number of items per fetch.
package com.taboola.android.tblnative;

public class TBLRequestData {

    /**
     * Items per fetch; 0 means all available.
     */
    int recCount = 0;

    public TBLRequestData setRecCount(int recCount) {
        this.recCount = recCount;
        return this;
    }
}
