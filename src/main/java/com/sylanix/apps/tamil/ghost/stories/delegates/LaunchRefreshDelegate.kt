/*
 * tabIndex names the tab to select once the tabs are rebuilt.
 */
package com.sylanix.apps.tamil.ghost.stories.delegates

/** Asks the launch screen to rebuild its tabs, showing tabIndex. */
interface LaunchRefreshDelegate {
    fun refreshLaunch(tabIndex: Int)
}
