/*
 * Searches the store's books for a keyword and lists the matches. onCreate walks every category's
 * items, keeps only BookData, and matches the keyword without regard to case against title,
 * author, description and each tag. When nothing matches, it shows a message and finishes the
 * activity. A tap sets the book on the application and then opens the reader or the preview.
 */
package com.sylanix.apps.tamil.ghost.stories

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.ghost.stories.data.BookData

/** The store's books whose title, author, description or tags hold the KEYWORD extra. */
class StoreSearchActivity : AppCompatActivity() {
    private val app by lazy { application as ReaderApplication }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val keyword = intent.getStringExtra("KEYWORD")?.trim() ?: ""
        title = keyword
        val books = if (keyword.isEmpty()) emptyList() else app.storeData.categories
            .flatMap { it.pageData }
            .filterIsInstance<BookData>()
            .filter { book ->
                (listOf(book.title, book.author, book.desc) + book.tags).any { it.contains(keyword, ignoreCase = true) }
            }
        if (books.isEmpty()) {
            showMessage("Sorry!", "\"$keyword\" - புத்தகங்கள் எதுவும் கிடைக்கவில்லை") { finish() }
            return
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, books.map { "${it.title} - ${it.author}" })
        // position indexes books directly because the adapter's strings were built by mapping
        // books in the same order.
        list.setOnItemClickListener { _, _, position, _ -> openBook(books[position]) }
        setContentView(list)
    }

    /** As a store tab opens a book: the reader at its shelf place when on the shelf, else the preview. */
    private fun openBook(book: BookData) {
        app.setBookData(book)
        // A shelf entry with a matching book id picks the reader, and its saved values are copied
        // into the intent as extras; with no entry the preview opens with no extras.
        val shelfPlace = app.getShelfBooks().firstOrNull { it.getBookId() == book.id }
        val intent = Intent(this, if (shelfPlace != null) BookReaderActivity::class.java else BookPreviewActivity::class.java)
        shelfPlace?.setValuesToIntent(intent)
        startActivity(intent)
    }
}
