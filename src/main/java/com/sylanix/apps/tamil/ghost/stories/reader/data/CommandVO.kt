/*
 * A mutable pair of a CommandType and its script text.
 */
package com.sylanix.apps.tamil.ghost.stories.reader.data

import com.sylanix.apps.tamil.ghost.stories.CommandType

data class CommandVO(var type: CommandType, var script: String)
