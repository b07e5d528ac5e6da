/*
 * A chapter with a title, a description, a page heading and an ordered list of tag contents, keyed
 * by its id.
 */
package com.sylanix.apps.tamil.ghost.stories.reader.data

data class BMLChapter(val id: Int, var title: String = "", var description: String = "", var pageHeading : String = "") : BMLTag("$id") {
    val contents = mutableListOf<BMLTag>()
}
