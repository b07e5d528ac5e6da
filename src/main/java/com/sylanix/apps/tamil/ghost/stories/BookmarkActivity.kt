/*
 * Lists the saved bookmarks as text rows. Each row names the book by its store title, or by its id
 * when the store has no such book, followed by section, chapter and a 1-based page. Tapping a row
 * makes that book the chosen one and starts the reader with the bookmark's extras. An empty list
 * shows a message and closes the screen when it is acknowledged.
 */
package com.sylanix.apps.tamil.ghost.stories

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

/** The saved bookmarks; tapping one opens the reader there. */
class BookmarkActivity : AppCompatActivity() {
    private val app by lazy { application as ReaderApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "புத்தகக்குறிகள்"
        val bookmarks = app.getBookmarks()
        if (bookmarks.isEmpty()) {
            showMessage("புத்தகக்குறிகள்", "புத்தகக்குறிகள் எதுவும் இல்லை.") { finish() }
            return
        }
        val rows = bookmarks.map {
            val title = app.storeData.findBook(it.bookId)?.title ?: "${it.bookId}"
            "$title - பகுதி ${it.sectionId}, அத்தியாயம் ${it.chapterId}, பக்கம் ${it.pageId + 1}"
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        // position indexes rows, which were built from bookmarks in the same order, so it picks
        // the matching bookmark.
        list.setOnItemClickListener { _, _, position, _ ->
            val bookmark = bookmarks[position]
            app.setBookData(bookmark.bookId)
            val intent = Intent(this, BookReaderActivity::class.java)
            bookmark.setValuesToIntent(intent)
            startActivity(intent)
        }
        setContentView(list)
    }
}
