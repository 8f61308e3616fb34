/*
 * Plain value types for the non-app entries of search; ContactsModel holds one contacts-provider
 * row as the search loader reads it.
 */
package com.welrovan.smart.androidx.search.provider;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The entries the search screen lists besides apps.
 */
public final class SearchModels {

    /**
     * Only a namespace for the models; never created.
     */
    private SearchModels() {
    }

    /** A person from the contacts provider. */
    public static class ContactsModel {
        /**
         * Fields may hold fallbacks: 0 or null when the provider lacks a column, and isFavorite is
         * true for any nonzero starred value.
         */
        public final long id;
        public final String lookupKey;
        public final String name;
        public final String photoUri;
        public final int timesContacted;
        public final long lastTimeContacted;
        public final boolean isFavorite;

        public ContactsModel(long id, String lookupKey, String name, String photoUri,
                             int timesContacted, long lastTimeContacted, boolean isFavorite) {
            this.id = id;
            this.lookupKey = lookupKey;
            this.name = name;
            this.photoUri = photoUri;
            this.timesContacted = timesContacted;
            this.lastTimeContacted = lastTimeContacted;
            this.isFavorite = isFavorite;
        }

        /** The address that opens this person in the contacts app. */
        public Uri getLookupUri() {
            // Combining id with lookupKey lets the contacts provider still find the person after
            // the id changes.
            return ContactsContract.Contacts.getLookupUri(id, lookupKey);
        }

        @Override
        public String toString() {
            return "ContactsModel(" + id + ", " + name + ")";
        }
    }
}
