/*
 * Shows a downloaded or packaged book one page at a time. onCreate reads the place and the reader
 * settings from the intent, then parses the whole book into a flat list of (section id, chapter)
 * pairs. Nothing is paginated until PageView reports its size, which triggers layOut. Page turns
 * move within the current chapter and cross into neighbouring chapters through layOut, and menu
 * changes rerun layOut for the same chapter. onPause writes the current place to preferences and
 * to the shelf.
 */
package com.sylanix.apps.tamil.ghost.stories

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.sylanix.apps.tamil.ghost.stories.data.BookmarkData
import com.sylanix.apps.tamil.ghost.stories.reader.PageView
import com.sylanix.apps.tamil.ghost.stories.reader.Paginator
import com.sylanix.apps.tamil.ghost.stories.reader.data.BMLChapter
import com.sylanix.apps.tamil.ghost.stories.reader.data.ChapterVO
import com.sylanix.apps.tamil.ghost.stories.reader.parseBook
import java.io.File

/**
 * Reads a book page by page. Started with the extras BookmarkData.setValuesToIntent puts; on
 * leaving, the place and settings go to the LastRead* preferences and the book's shelf entry.
 */
class BookReaderActivity : AppCompatActivity() {
    private val app by lazy { application as ReaderApplication }
    /**
     * Choices are kept as indices into these lists, so the intent extras, preferences and
     * bookmarks store indices rather than sizes or faces; the default index 2 of fontSizes is 18.
     */
    private val fontSizes = listOf(14f, 16f, 18f, 21f, 24f)
    private val fontFaces = listOf(Typeface.DEFAULT, Typeface.SERIF, Typeface.MONOSPACE)
    /** Page and text colour of each background. */
    private val backgrounds = listOf(Color.WHITE to Color.BLACK, Color.rgb(244, 236, 216) to Color.rgb(91, 70, 54), Color.BLACK to Color.LTGRAY)

    private var bookId = 0
    private var chapters: List<Pair<Int, BMLChapter>> = emptyList()
    private var chapterIndex = 0
    private var pageIndex = 0
    private var fontSize = 2
    private var fontFace = 0
    private var backgroundId = 0
    private var landscape = false
    private var pages = ChapterVO()
    private var pageWidth = 0
    private var pageHeight = 0
    private lateinit var pageView: PageView
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bookId = intent.getIntExtra("BookId", -1)
        // Out-of-range extras are clamped, so a stored size index of 7 becomes 4, the largest.
        fontSize = intent.getIntExtra("FontSize", 2).coerceIn(fontSizes.indices)
        fontFace = intent.getIntExtra("FontFace", 0).coerceIn(fontFaces.indices)
        backgroundId = intent.getIntExtra("BackgroundId", 0).coerceIn(backgrounds.indices)
        landscape = intent.getBooleanExtra("ScreenOrientation", false)
        requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // A downloaded copy at filesDir/<id>/book.bml takes precedence over the copy bundled in
        // assets under the same relative path.
        val downloaded = File(filesDir, "$bookId/book.bml")
        chapters = try {
            (if (downloaded.exists()) downloaded.inputStream() else assets.open("$bookId/book.bml")).use { parseBook(it) }
        } catch (e: Exception) {
            log(e.toString())
            emptyList()
        }
        if (chapters.isEmpty()) {
            showMessage("மன்னிக்கவும்", "இந்த புத்தகத்தை திறக்க முடியவில்லை.") { finish() }
            // Returning before setContentView leaves pageView and toolbar uninitialised, which is
            // why layOut and onPause return early when chapters is empty.
            return
        }
        val sectionId = intent.getIntExtra("SectionId", 1)
        val chapterId = intent.getIntExtra("ChapterId", 1)
        // A section and chapter pair that is not in the book falls back to the first chapter,
        // because indexOfFirst gives -1 and that is clamped to 0.
        chapterIndex = chapters.indexOfFirst { it.first == sectionId && it.second.id == chapterId }.coerceAtLeast(0)
        // Not clamped here; layOut clamps it once the chapter's page count is known, so a stored
        // page index of 30 in a 12-page chapter opens index 11.
        pageIndex = intent.getIntExtra("PageId", 0)

        setContentView(R.layout.activity_book_reader)
        toolbar = findViewById(R.id.book_reader_toolbar)
        pageView = findViewById(R.id.book_reader_page_view)
        // Pagination depends on the view's size, so every size change, the first layout and a
        // rotation included, repaginates the current chapter.
        pageView.onResize = { w, h ->
            pageWidth = w
            pageHeight = h
            layOut()
        }
        findViewById<Button>(R.id.book_reader_previous_btn).setOnClickListener { turn(-1) }
        findViewById<Button>(R.id.book_reader_next_btn).setOnClickListener { turn(1) }
        setSupportActionBar(toolbar)
    }

    /** Lays the current chapter out for the page size and settings, keeping the page number. */
    private fun layOut() {
        if (pageWidth == 0 || chapters.isEmpty()) return
        val (paper, ink) = backgrounds[backgroundId]
        // scaledDensity includes the user's font scale, so 18 sp at density 2 and scale 1.0 gives
        // 36 px.
        val density = resources.displayMetrics.scaledDensity
        pages = Paginator(pageWidth, pageHeight, fontSizes[fontSize] * density, fontFaces[fontFace], ink)
            .paginate(chapters[chapterIndex].second)
        // A value of -1, set by a backward turn, means the chapter's last page. Otherwise the old
        // index is clamped into the new page count: after a font increase shrinks a chapter from
        // 20 to 15 pages, index 18 becomes 14.
        pageIndex = if (pageIndex < 0) pages.pages.size - 1 else pageIndex.coerceIn(0, pages.pages.size - 1)
        pageView.setBackgroundColor(paper)
        show()
    }

    private fun show() {
        pageView.page = pages.pages[pageIndex]
        toolbar.title = chapters[chapterIndex].second.title
        toolbar.subtitle = "பக்கம் ${pageIndex + 1} / ${pages.pages.size}"
    }

    /** Moves by one page, into the next or previous chapter (and section) at a chapter's end. */
    private fun turn(step: Int) {
        val target = pageIndex + step
        if (target in pages.pages.indices) {
            pageIndex = target
            show()
        } else if (chapterIndex + step in chapters.indices) {
            chapterIndex += step
            pageIndex = if (step > 0) 0 else -1
            layOut()
        }
    }

    private fun place() = BookmarkData(
        bookId, chapters[chapterIndex].first, chapters[chapterIndex].second.id, pageIndex,
        fontFace, fontSize, backgroundId, landscape
    )

    override fun onPause() {
        super.onPause()
        if (chapters.isEmpty()) return
        val place = place()
        getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE).edit()
            .putInt("LastReadBookId", bookId)
            .putInt("LastReadSectionId", place.sectionId)
            .putInt("LastReadChapterId", place.chapterId)
            .putInt("LastReadPageId", pageIndex)
            .putInt("LastReadFontSize", fontSize)
            .putInt("LastReadFontFace", fontFace)
            .putInt("LastReadBackground", backgroundId)
            .putBoolean("LastReadOrientation", landscape)
            .apply()
        // Only a book already on the shelf is updated; updateShelfBook adds no new entry.
        app.updateShelfBook(place)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.book_reader_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.reader_add_bookmark -> {
                app.addBookmark(place())
                Toast.makeText(this, "புத்தகக்குறி சேர்க்கப்பட்டது", Toast.LENGTH_SHORT).show()
                return true
            }
            // The font size stops at either end of fontSizes, while face and background wrap
            // around, so pressing on the last background returns to the first.
            R.id.reader_font_larger -> fontSize = (fontSize + 1).coerceAtMost(fontSizes.size - 1)
            R.id.reader_font_smaller -> fontSize = (fontSize - 1).coerceAtLeast(0)
            R.id.reader_font_face -> fontFace = (fontFace + 1) % fontFaces.size
            R.id.reader_background -> backgroundId = (backgroundId + 1) % backgrounds.size
            // Rotation writes the current place into the activity's own intent before asking for
            // the new orientation. If the system recreates the activity for it, onCreate reads
            // that place back and the reader reopens on the same page.
            R.id.reader_rotate -> {
                landscape = !landscape
                place().setValuesToIntent(intent)
                requestedOrientation = if (landscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        layOut()
        return true
    }
}
