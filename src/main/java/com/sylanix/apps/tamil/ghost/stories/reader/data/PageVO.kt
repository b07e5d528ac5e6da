/*
 * Holds a page's graphic elements and its ordered commands, and both lists start empty.
 */
package com.sylanix.apps.tamil.ghost.stories.reader.data

import com.sylanix.apps.tamil.ghost.stories.CommandType

class PageVO {
    val graphicElements : MutableList<Element> = ArrayList()
    val commands : MutableList<CommandVO> = ArrayList()

    /**
     * The arguments come as text then type, and CommandVO stores them in the reverse order.
     */
    fun addCommand(text : String,type : CommandType) {
        commands.add(CommandVO(type,text))
    }
}
