/*
 * A paragraph-text tag with the same shape as BMLPara, but a distinct type.
 */
package com.sylanix.apps.tamil.ghost.stories.reader.data

data class BMLParaNewLine(var paraText : String) : BMLTag(paraText)
