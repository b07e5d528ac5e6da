/*
 * Turns a BML stream into chapters and lays each chapter out as drawable pages. parseBook pulls
 * through the XML once, tags each chapter with the latest section id, and appends header, para and
 * paranewline text to the latest chapter. Paginator word-wraps each element with a Paint sized for
 * it and stacks the lines down the page, starting a new PageVO when a line would cross the bottom
 * margin. The positions are absolute pixels, so pages depend on the width, height and text size
 * given.
 */
package com.sylanix.apps.tamil.ghost.stories.reader

import android.graphics.Paint
import android.graphics.Typeface
import android.util.Xml
import com.sylanix.apps.tamil.ghost.stories.CommandType
import com.sylanix.apps.tamil.ghost.stories.reader.data.BMLChapter
import com.sylanix.apps.tamil.ghost.stories.reader.data.BMLHeader
import com.sylanix.apps.tamil.ghost.stories.reader.data.BMLPara
import com.sylanix.apps.tamil.ghost.stories.reader.data.BMLParaNewLine
import com.sylanix.apps.tamil.ghost.stories.reader.data.ChapterVO
import com.sylanix.apps.tamil.ghost.stories.reader.data.PageVO
import com.sylanix.apps.tamil.ghost.stories.reader.data.TextElement
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Reads a BML book: <book> holding <section id> elements, each holding <chapter id title
 * description pageHeading> elements whose contents are <header>, <para> and <paranewline>.
 * Returns the chapters in reading order, each with the id of its section.
 */
fun parseBook(input: InputStream): List<Pair<Int, BMLChapter>> {
    val parser = Xml.newPullParser()
    parser.setInput(input, "UTF-8")
    val chapters = mutableListOf<Pair<Int, BMLChapter>>()
    // Chapters that come before any section element get section 1.
    var sectionId = 1
    var chapter: BMLChapter? = null
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType != XmlPullParser.START_TAG) continue
        when (parser.name) {
            "section" -> sectionId = parser.getAttributeValue(null, "id").toInt()
            "chapter" -> {
                chapter = BMLChapter(
                    parser.getAttributeValue(null, "id").toInt(),
                    parser.getAttributeValue(null, "title") ?: "",
                    parser.getAttributeValue(null, "description") ?: "",
                    parser.getAttributeValue(null, "pageHeading") ?: ""
                )
                // The chapter is listed before its contents are read; later tags append to the
                // same object.
                chapters.add(sectionId to chapter)
            }
            "header" -> chapter?.contents?.add(BMLHeader(parser.nextText().trim()))
            "para" -> chapter?.contents?.add(BMLPara(parser.nextText().trim()))
            "paranewline" -> chapter?.contents?.add(BMLParaNewLine(parser.nextText().trim()))
        }
    }
    return chapters
}

/**
 * Lays chapters out into pages of width by height pixels: words wrapped into lines of textSize
 * in typeface, headers a third larger; a page ends where the next line would not fit.
 */
class Paginator(
    private val width: Int,
    private val height: Int,
    private val textSize: Float,
    private val typeface: Typeface,
    private val color: Int
) {
    /**
     * The margin equals the text size, so 30px text keeps 30px clear on every side.
     */
    private val margin = textSize

    fun paginate(chapter: BMLChapter): ChapterVO {
        val chapterVO = ChapterVO()
        var page = PageVO()
        page.addCommand(chapter.title, CommandType.CHAPTER_START)
        chapterVO.pages.add(page)
        var y = margin
        for (tag in chapter.contents) {
            // Headers are a third larger and bold: 30px body text gives 40px headers, which sit
            // 60px apart.
            val size = if (tag is BMLHeader) textSize * 4 / 3 else textSize
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = size
            paint.typeface = if (tag is BMLHeader) Typeface.create(typeface, Typeface.BOLD) else typeface
            val lineHeight = size * 1.5f
            for (line in wrap(tag.value, paint)) {
                // A line moves to a new page when it would pass height minus margin, unless the
                // page has no elements yet. For example, with height 800, margin 30 and 45px
                // lines, the break comes once y passes 725.
                if (y + lineHeight > height - margin && page.graphicElements.isNotEmpty()) {
                    page = PageVO()
                    chapterVO.pages.add(page)
                    y = margin
                }
                y += lineHeight
                page.graphicElements.add(TextElement(line, size, color, margin, y, paint.typeface))
            }
            // Headers and paragraphs leave half a line after them; paranewline leaves no gap.
            y += if (tag is BMLParaNewLine) 0f else lineHeight / 2
        }
        return chapterVO
    }

    /**
     * Wraps greedily by measured width: a word that would push the line past the width less both
     * margins starts a new line. A single word wider than that still gets its own line.
     */
    private fun wrap(text: String, paint: Paint): List<String> {
        val lines = mutableListOf<String>()
        var line = ""
        // Runs of whitespace collapse, and text that is empty or only spaces yields no lines,
        // though the gap after it is still added.
        for (word in text.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (line.isNotEmpty() && paint.measureText(candidate) > width - 2 * margin) {
                lines.add(line)
                line = word
            } else {
                line = candidate
            }
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }
}
