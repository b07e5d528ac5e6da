/*
 * Wraps an AlertDialog with three buttons whose handlers can be replaced after construction. init
 * binds each button once to read actions when clicked, so setDialog takes effect whether it is
 * called before or after show. Until then every button only closes the dialog.
 */
package com.sylanix.apps.tamil.ghost.stories.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * A message with three choices; setDialog gives what each one does, in the order of labels.
 */
open class ChoiceDialog(context: Context, title: String, message: String, labels: List<String>) {
    private var actions: List<() -> Unit> = listOf({}, {}, {})
    private val dialog: AlertDialog = AlertDialog.Builder(context).setTitle(title).setMessage(message).create()

    init {
        // Positive, neutral and negative take labels 0, 1 and 2, so labels must hold at least
        // three entries.
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
        buttons.forEachIndexed { index, button ->
            dialog.setButton(button, labels[index]) { _, _ -> actions[index]() }
        }
    }

    fun show() {
        dialog.show()
    }

    fun setDialog(first: () -> Unit, second: () -> Unit, third: () -> Unit) {
        actions = listOf(first, second, third)
    }
}
