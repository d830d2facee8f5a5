/*
 * Holds the data for one feed ad; FeedAdAdapter shows imageUrl, title and description in a row.
 * All fields are public and mutable.
 */
package com.mitenor.adslib.business.ads.feed.model;

public class AdItem {
    public String imageUrl;
    public String title;
    public String description;
    public String caption;

    public AdItem(String imageUrl, String title, String description, String caption) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.description = description;
        this.caption = caption;
    }
}
