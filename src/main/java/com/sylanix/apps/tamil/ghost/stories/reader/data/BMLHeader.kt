/*
 * A header tag whose text also serves as its BMLTag value.
 */
package com.sylanix.apps.tamil.ghost.stories.reader.data

data class BMLHeader(var header: String) : BMLTag(header)
