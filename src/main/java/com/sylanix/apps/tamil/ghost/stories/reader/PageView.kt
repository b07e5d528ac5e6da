/*
 * Draws a PageVO's text elements at their stored positions and reports the view's size to whoever
 * lays the pages out. Setting page redraws at once, and elements other than TextElement are
 * ignored when drawing.
 */
package com.sylanix.apps.tamil.ghost.stories.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.sylanix.apps.tamil.ghost.stories.reader.data.PageVO
import com.sylanix.apps.tamil.ghost.stories.reader.data.TextElement

/** Draws one page's text elements; onResize tells its owner the size to lay pages out for. */
class PageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var onResize: (Int, Int) -> Unit = { _, _ -> }
    var page: PageVO? = null
        set(value) {
            field = value
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or height, as before the first layout, is not reported, so the callback is
        // never asked for a page of 0 pixels.
        if (w > 0 && h > 0) onResize(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        page?.graphicElements?.filterIsInstance<TextElement>()?.forEach {
            paint.color = it.color
            paint.textSize = it.textSize
            paint.typeface = it.typeface
            canvas.drawText(it.text, it.pointX, it.pointY, paint)
        }
    }
}
