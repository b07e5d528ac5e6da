/*
 * Builds one store tab from JSON, turning each item into a BookData, an AppData or a plain
 * PagerData according to its type field. The no-argument constructor gives an empty tab with an
 * empty title.
 */
package com.sylanix.apps.tamil.ghost.stories.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tab of the store: a title and its items. Items of type "book" are books, of type "app"
 * apps; any other is a plain item.
 */
public class CategoryData {
    private String title = "";
    private final List<PagerData> pageData = new ArrayList<>();

    public CategoryData() { }

    public CategoryData(JSONObject json) {
        title = json.optString("title");
        JSONArray items = json.optJSONArray("items");
        // A missing items array leaves the list empty; items keep their JSON order, and comparing
        // the type against literals keeps an empty type on the plain branch.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String type = item.optString("type");
            if (type.equals("book")) pageData.add(new BookData(item));
            else if (type.equals("app")) pageData.add(new AppData(item));
            else pageData.add(new PagerData(item));
        }
    }

    public String getTitle() { return title; }

    public List<PagerData> getPageData() { return pageData; }
}
