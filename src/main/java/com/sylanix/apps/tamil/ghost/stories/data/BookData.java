/*
 * Holds one store book parsed from its JSON item. PagerData reads the title and description, and
 * this constructor adds id, author, published, tags, comments and download size. Missing keys fall
 * back to org.json's opt defaults: 0 for numbers and an empty string for text.
 */
package com.sylanix.apps.tamil.ghost.stories.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A book of the store. downloadSize is in KB.
 */
public class BookData extends PagerData {
    private final int id;
    private final String author;
    private final String published;
    private final List<String> tags;
    private final List<String> comments;
    private final int downloadSize;

    public BookData(JSONObject json) {
        super(json);
        id = json.optInt("id");
        author = json.optString("author");
        published = json.optString("published");
        tags = strings(json.optJSONArray("tags"));
        comments = strings(json.optJSONArray("comments"));
        downloadSize = json.optInt("download_size");
    }

    /**
     * A null or absent array gives an empty list, so tags and comments are never null.
     */
    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    public int getId() { return id; }

    public String getAuthor() { return author; }

    public String getPublished() { return published; }

    public List<String> getTags() { return tags; }

    public List<String> getComments() { return comments; }

    public int getDownloadSize() { return downloadSize; }
}
