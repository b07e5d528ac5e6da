package com.sylanix.apps.tamil.ghost.stories.reader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import com.sylanix.apps.tamil.ghost.stories.reader.data.PageVO
import com.sylanix.apps.tamil.ghost.stories.reader.data.TextElement

/** Draws one page's text elements; onResize tells its owner the size to lay pages out for. */
class PageView(context: Context, private val onResize: (Int, Int) -> Unit) : View(context) {
    var page: PageVO? = null
        set(value) {
            field = value
            invalidate()
        }
    var typeface: Typeface = Typeface.DEFAULT
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) onResize(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        page?.graphicElements?.filterIsInstance<TextElement>()?.forEach {
            paint.color = it.color
            paint.textSize = it.textSize
            paint.typeface = typeface
            canvas.drawText(it.text, it.pointX, it.pointY, paint)
        }
    }
}
