/*
 * Callback contract through which ArticleViewRelatedAdapter reports a tapped related article by
 * its id.
 */
package com.sylanix.apps.tamil.ghost.stories.articles.delegates

interface ArticleViewRelatedDelegate {
    fun articleClicked(id: Int)
}
