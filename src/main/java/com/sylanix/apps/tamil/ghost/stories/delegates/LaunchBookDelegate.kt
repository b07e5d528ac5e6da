/*
 * Reports a tapped book as its category and its index among that category's items.
 */
package com.sylanix.apps.tamil.ghost.stories.delegates

import com.sylanix.apps.tamil.ghost.stories.data.CategoryData

/** A book of a store tab was tapped. */
interface LaunchBookDelegate {
    fun bookClicked(category: CategoryData, position: Int)
}
