/*
 * Parses one article entry from JSON into nullable fields, choosing which keys to read from the
 * ArticleType given at construction. Every field stays null until setData runs. Each ArticleType
 * reads its own subset of keys: most read id and title, Type5 keeps only the raw articles array,
 * Type8 reads keyword and title, and Type13 reads four category ids.
 */
package com.sylanix.apps.tamil.ghost.stories.articles.models

import com.sylanix.apps.tamil.ghost.stories.ArticleType
import org.json.JSONArray
import org.json.JSONObject

class ArticlesData(val type: ArticleType) {

    /**
     * Copied from type.value in setData, so it is set for every type, including types the when has
     * no branch for.
     */
    var articleType: Int? = null
    var articleId: Int? = null
    /**
     * Only Type5 fills this, and the nested entries are left unparsed.
     */
    var articleArray: JSONArray? = null
    var title: String? = null
    var shortDesc: String? = null
    var bannerImgUrl: String? = null
    var thumbNailUrl: String? = null
    var categoryId1: Int? = null
    var categoryId2: Int? = null
    var categoryId3: Int? = null
    var categoryId4: Int? = null
    var keyword: String? = null

    /**
     * Every getInt and getString throws JSONException on a missing key, so a malformed entry stops
     * setData partway with the earlier fields already set.
     */
    fun setData(jsonObject: JSONObject) {
        articleType = type.value
        when (type) {
            ArticleType.Type1 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
            }
            ArticleType.Type2 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
            }
            // Type3 and Type12 share one branch that reads image_url into bannerImgUrl, whereas
            // Type4 reads the same key into thumbNailUrl.
            ArticleType.Type3, ArticleType.Type12 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                bannerImgUrl = jsonObject.getString("image_url")
            }
            ArticleType.Type4 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                thumbNailUrl = jsonObject.getString("image_url")
            }
            ArticleType.Type5 -> {
                articleArray = jsonObject.getJSONArray("articles")
            }
            ArticleType.Type6 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
            }
            ArticleType.Type7 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
            }
            ArticleType.Type8 -> {
                keyword = jsonObject.getString("keyword")
                title = jsonObject.getString("title")
            }
            ArticleType.Type11 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                thumbNailUrl = jsonObject.getString("thumbnail_url")
            }
            ArticleType.Type13 -> {
                // id_1..id_4 are read as ints into the categoryId fields.
                categoryId1 = jsonObject.getInt("id_1")
                categoryId2 = jsonObject.getInt("id_2")
                categoryId3 = jsonObject.getInt("id_3")
                categoryId4 = jsonObject.getInt("id_4")
            }
            ArticleType.Type14 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                bannerImgUrl = jsonObject.getString("image_url")
            }
            else -> {
                // A type without its own branch only clears articleId, and every other field keeps
                // its current value.
                articleId = null
            }
        }
    }

}
