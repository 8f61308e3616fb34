// Stand-in for the Taboola SDK (ad and content service, not used here): one recommended article
// with its title, link and thumbnail image link.
package com.taboola.android.tblnative;

public class TBLRecommendationItem {

    private final String title;
    private final String url;
    private final String thumbnailUrl;

    public TBLRecommendationItem(String title, String url, String thumbnailUrl) {
        this.title = title;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
