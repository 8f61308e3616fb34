// Stand-in for the Taboola SDK (ad and content service, not used here): the publisher account a
// page belongs to.
package com.taboola.android;

public class TBLPublisherInfo {

    public TBLPublisherInfo(String publisherName) {
    }

    public TBLPublisherInfo setApiKey(String apiKey) {
        return this;
    }
}
