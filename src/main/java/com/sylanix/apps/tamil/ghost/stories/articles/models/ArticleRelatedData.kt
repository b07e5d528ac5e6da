/*
 * Holds one related-article entry parsed from JSON, which ArticleViewRelatedAdapter rebuilds for
 * an item whenever it needs that item's id, title, thumbnail or date.
 */
package com.sylanix.apps.tamil.ghost.stories.articles.models

import org.json.JSONObject

class ArticleRelatedData {

    var relevanceId: Int? = null
    var relevanceTitle: String? = null
    var relevanceThumbnailUrl: String? = null
    var relevanceDateOfPublish: String? = null

    /**
     * Each getter throws JSONException on a missing key, leaving the fields read before it already
     * set.
     */
    fun setData(jsonObject: JSONObject) {
        relevanceId = jsonObject.getInt("id")
        relevanceTitle = jsonObject.getString("title")
        relevanceThumbnailUrl = jsonObject.getString("thumbnail_url")
        relevanceDateOfPublish = jsonObject.getString("date_of_publish")

    }

}
