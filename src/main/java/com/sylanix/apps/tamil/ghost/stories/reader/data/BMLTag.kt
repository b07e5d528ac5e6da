package com.sylanix.apps.tamil.ghost.stories.reader.data

/**
 * Base of the elements of a BML book; value is the element's text.
 */
open class BMLTag(val value: String)
