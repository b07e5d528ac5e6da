/*
 * Passes a URL and its callback straight to httpGetText; the callback gets a flag, an int and text
 * that may be null.
 */
package com.sylanix.apps.tamil.ghost.stories.util

import android.content.Context
import com.sylanix.apps.tamil.ghost.stories.httpGetText

object HTTPManager {
    /** Fetches url as text; done runs on the main thread. */
    fun getText(context: Context, url: String, done: (Boolean, Int, String?) -> Unit) {
        httpGetText(url, done)
    }
}
