/*
 * Holds a chapter's pages in a mutable ordered list that starts empty.
 */
package com.sylanix.apps.tamil.ghost.stories.reader.data

class ChapterVO {

	val pages: MutableList<PageVO> = ArrayList()

}
