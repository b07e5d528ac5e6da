/*
 * Base of every store item; it reads title and desc from the item's JSON, and a missing key
 * becomes an empty string through optString.
 */
package com.sylanix.apps.tamil.ghost.stories.data;

import org.json.JSONObject;

/**
 * One item of a store category: a title and a description.
 */
public class PagerData {
    private String title;
    private String desc;

    public PagerData(JSONObject json) {
        title = json.optString("title");
        desc = json.optString("desc");
    }

    public String getTitle() { return title; }

    public String getDesc() { return desc; }
}
