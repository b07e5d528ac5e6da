/*
 * Callback contract for reporting a tapped article by id, a search string and its ArticleType.
 */
package com.sylanix.apps.tamil.ghost.stories.articles.delegates

import com.sylanix.apps.tamil.ghost.stories.ArticleType

interface ArticleHomeDelegate {
    fun articleClicked(id: Int, searchString: String, type: ArticleType)
}
