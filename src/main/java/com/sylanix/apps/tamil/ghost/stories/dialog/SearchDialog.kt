/*
 * Shows a text field in an AlertDialog and passes the trimmed text to the handler given to
 * setDialog. The handler is read only when the search button is pressed, and a field holding only
 * spaces calls nothing.
 */
package com.sylanix.apps.tamil.ghost.stories.dialog

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText

/** Asks for a keyword; an empty one searches nothing. */
class SearchDialog(context: Context) {
    private var onSearch: (String) -> Unit = {}
    private val input = EditText(context)
    private val dialog: AlertDialog = AlertDialog.Builder(context)
        .setTitle("தேடல்")
        .setView(input)
        .setPositiveButton("தேடு") { _, _ ->
            val keyword = input.text.toString().trim()
            if (keyword.isNotEmpty()) onSearch(keyword)
        }
        .setNegativeButton("ரத்து", null)
        .create()

    fun show() {
        dialog.show()
    }

    fun setDialog(onSearch: (String) -> Unit) {
        this.onSearch = onSearch
    }
}
