/*
 * Reports a tapped promoted app by its string app id.
 */
package com.sylanix.apps.tamil.ghost.stories.delegates

/** An app of the promotions was tapped. */
interface LaunchPromoDelegate {
    fun promoClicked(appId: String)
}
