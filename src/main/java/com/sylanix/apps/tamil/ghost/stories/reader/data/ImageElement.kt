/*
 * An element that draws a Bitmap using the inherited color and position.
 */
package com.sylanix.apps.tamil.ghost.stories.reader.data

import android.graphics.Bitmap

class ImageElement(
    val image: Bitmap,
    color: Int,
    pointX: Float,
    pointY: Float) : Element(color,pointX, pointY) {

}
