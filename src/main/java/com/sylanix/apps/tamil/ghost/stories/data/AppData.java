/*
 * Holds a store item of type "app", keeping only the title and description that PagerData reads.
 */
package com.sylanix.apps.tamil.ghost.stories.data;

import org.json.JSONObject;

/**
 * A store item that stands for an app rather than a book.
 */
public class AppData extends PagerData {
    public AppData(JSONObject json) {
        super(json);
    }
}
