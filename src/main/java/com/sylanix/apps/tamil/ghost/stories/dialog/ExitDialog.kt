/*
 * Builds a confirm-exit AlertDialog whose only view is a LinearLayout that holds a banner. The
 * positive button calls onExit, which is looked up when clicked, so setDialog can come after
 * construction; the negative button only closes the dialog. refreshNativeAd fills the layout
 * through showBanner, and removeNativeAd hides it without clearing it.
 */
package com.sylanix.apps.tamil.ghost.stories.dialog

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import com.sylanix.apps.tamil.ghost.stories.showBanner

/** Asks before leaving the app, with an ad below the question. */
class ExitDialog(private val activity: Activity) {
    private var onExit: () -> Unit = {}
    private val adLayout = LinearLayout(activity)
    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle("வெளியேற வேண்டுமா?")
        .setView(adLayout)
        .setPositiveButton("வெளியேறு") { _, _ -> onExit() }
        .setNegativeButton("இல்லை", null)
        .create()

    fun show() {
        dialog.show()
    }

    fun setDialog(onExit: () -> Unit) {
        this.onExit = onExit
    }

    fun refreshNativeAd() {
        showBanner(activity, adLayout)
    }

    fun removeNativeAd() {
        adLayout.visibility = View.GONE
    }
}
