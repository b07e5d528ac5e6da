package com.sylanix.apps.tamil.ghost.stories.reader.data

import android.graphics.Typeface

/**
 * Text, its size and the face it was measured in, drawn with the inherited color and position.
 */
class TextElement(
    val text: String,
    val textSize: Float,
    color: Int,
    pointX: Float,
    pointY: Float,
    val typeface: Typeface) : Element(color,pointX, pointY) {

}
