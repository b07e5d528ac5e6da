package com.sylanix.apps.tamil.ghost.stories.reader.data

/**
 * Text and its size, drawn with the inherited color and position.
 */
class TextElement(
    val text: String,
    val textSize: Float,
    color: Int,
    pointX: Float,
    pointY: Float) : Element(color,pointX, pointY) {

}
