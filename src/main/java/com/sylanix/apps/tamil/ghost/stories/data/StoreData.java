/*
 * Parses the whole store JSON into category tabs and looks books up by id across all of them. A
 * missing categories array gives a store with no tabs, as does the no-argument constructor.
 */
package com.sylanix.apps.tamil.ghost.stories.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store: its categories in tab order.
 */
public class StoreData {
    private final List<CategoryData> categories = new ArrayList<>();

    public StoreData() { }

    public StoreData(JSONObject json) {
        JSONArray array = json.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            categories.add(new CategoryData(array.optJSONObject(i)));
        }
    }

    public List<CategoryData> getCategories() { return categories; }

    /** The store's book with this id, or null. */
    public BookData findBook(int id) {
        // The search is linear in tab order, so when the same id appears in two tabs the first
        // tab's copy is returned.
        for (CategoryData category : categories) {
            for (PagerData item : category.getPageData()) {
                if (item instanceof BookData && ((BookData) item).getId() == id) return (BookData) item;
            }
        }
        return null;
    }
}
