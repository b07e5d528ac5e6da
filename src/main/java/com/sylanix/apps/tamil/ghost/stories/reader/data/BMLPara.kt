/*
 * A paragraph tag whose text is also passed to BMLTag.
 */
package com.sylanix.apps.tamil.ghost.stories.reader.data

data class BMLPara(var paraText : String) : BMLTag(paraText)
