/*
 * Shows a store book's details from the book data held by ReaderApplication, then lets the user
 * download it and open it in the reader. onCreate fills the views, shows a banner unless ads are
 * removed, and wires the download button to downloadZipFile. On success it logs an analytics
 * event, disables the button, records the book through updateShelf and app.bookDownloaded, and
 * then shows a message whose callback starts BookReaderActivity. On failure it only logs an event.
 */
package com.sylanix.apps.tamil.ghost.stories

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.ghost.stories.data.BookData

class BookPreviewActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other member reads it.
     */
    private lateinit var app: ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_preview)
        app = this.application as ReaderApplication

        val toolbar = findViewById<Toolbar>(R.id.book_preview_toolbar)
        toolbar.title = ""
        val drawable = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        val color = ContextCompat.getColor(this, R.color.colorAccent)
        // BlendModeColorFilter needs API 29 (Q), so older devices use the PorterDuff overload to
        // tint the back arrow with the accent colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable?.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            drawable?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        toolbar.navigationIcon = drawable
        toolbar.setNavigationOnClickListener { finish() }
        // finish() only schedules closing, so the lines below still run; the null-safe let further
        // down keeps the views from being filled when no book is set.
        if (app.bookData == null) finish()

        if(!app.adsRemoved) {
            val adLayout = findViewById<LinearLayout>(R.id.store_book_preview_ad_banner)
            showBanner(this, adLayout)
        }
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val bookData = app.bookData
        bookData?.let {
            findViewById<TextView>(R.id.book_preview_title_text).text = it.title
            findViewById<TextView>(R.id.book_preview_author_text).text = it.author
            findViewById<TextView>(R.id.book_preview_publisher_text).text = "பதிவு: ${it.published}"
            findViewById<TextView>(R.id.book_preview_desc_text).text = it.desc
            findViewById<TextView>(R.id.book_preview_keywords_text).text = it.tags.joinToString(", ")
            findViewById<TextView>(R.id.book_preview_comments).text = it.comments.joinToString("\n\n")
            // downloadSize is in kilobytes, so the label reads, for example, "250KB".
            findViewById<TextView>(R.id.book_preview_book_size).text = "${it.downloadSize}KB"

            val coverUrl = "https://books-cdn.example/books/store/tamil/${it.id}.png"
            showImage(this, coverUrl, findViewById<ImageView>(R.id.book_preview_cover_img))

            // The expected size is passed in bytes, so a downloadSize of 250 becomes 256000.
            findViewById<Button>(R.id.book_preview_download_btn).setOnClickListener { _ ->
                downloadZipFile(this, "${it.id}.zip", "${it.id}", it.downloadSize * 1024, getString(R.string.please_wait), getString(R.string.book_download_message), "https://books-cdn.example/books/store/tamil/${it.id}.zip", {
                    // This is the success callback, so the button is disabled here only after the
                    // zip has finished downloading.
                    sendFirebaseEvent(firebaseAnalytics, "download_${it.id}")

                    findViewById<Button>(R.id.book_preview_download_btn).text = "COMPLETED"
                    findViewById<Button>(R.id.book_preview_download_btn).isEnabled = false

                    updateShelf(it)
                    app.bookDownloaded(it.id)

                    showMessage(this, "பதிவிறக்கம் முடிந்தது", "புத்தக பதிவிறக்கம் வெற்றிகரமாக நிறைவுற்றது.") {
                        val intent = Intent(this, BookReaderActivity::class.java)
                        // CLEAR_TOP removes the activities above an existing reader instance in
                        // the task instead of stacking a second copy.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                        intent.putExtra("BookId", it.id)
                        intent.putExtra("PageId", 0)
                        // A promo launch passes its own section and chapter on to the reader, each
                        // defaulting to 1 if missing; otherwise the book opens at section 1,
                        // chapter 1.
                        if(this.intent.getBooleanExtra("IS_BOOK_PROMO", false)) {
                            intent.putExtra("SectionId", this.intent.getIntExtra("SectionId", 1))
                            intent.putExtra("ChapterId", this.intent.getIntExtra("ChapterId", 1))
                        } else {
                            intent.putExtra("SectionId", 1)
                            intent.putExtra("ChapterId", 1)
                        }
                        startActivity(intent)
                    }
                }, {
                    // The failure callback only records the event and leaves the button enabled.
                    sendFirebaseEvent(firebaseAnalytics, "download_fail_${it.id}")
                })
            }
        }
    }

    // Appends the downloaded book to the stored shelf list, entries separated by "~~"
    fun updateShelf(bookData: BookData) {
        val sharedPreferences =
            getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // The default "" makes a first-time shelf empty, and !! asserts a non-null result.
        val existingBookIds = sharedPreferences.getString("StoreShelfBooks", "")!!
        // The "~~" separator is added only when entries already exist. An empty shelf gives
        // "7~1~1~0~0~2~0~false" for id 7. An existing entry for id 3 gives that entry, then "~~",
        // then the new record.
        val allBookIds = "$existingBookIds${if(existingBookIds.isNotBlank()) "~~" else ""}${bookData.id}~1~1~0~0~2~0~false"
        val editor = sharedPreferences.edit()
        editor.putString("StoreShelfBooks", allBookIds)
        // apply() writes the preference asynchronously, without blocking the UI thread.
        editor.apply()
    }

}
