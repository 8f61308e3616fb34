// Stand-in for the Taboola SDK (ad and content service, not used here): the publisher account a
// page belongs to.
package com.taboola.android;

public class TBLPublisherInfo {

    private final String publisherName;
    private String apiKey;

    public TBLPublisherInfo(String publisherName) {
        this.publisherName = publisherName;
    }

    public TBLPublisherInfo setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }
}
