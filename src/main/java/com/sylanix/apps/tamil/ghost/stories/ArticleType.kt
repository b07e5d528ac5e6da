/*
 * Maps the articles API's numeric type codes 1 to 14 onto enum constants; of returns null for any
 * other code, such as 0 or 15.
 */
package com.sylanix.apps.tamil.ghost.stories

/**
 * Kinds of entries of the articles API, by their numeric type.
 */
enum class ArticleType(val value: Int) {
    Type1(1), Type2(2), Type3(3), Type4(4), Type5(5), Type6(6), Type7(7),
    Type8(8), Type9(9), Type10(10), Type11(11), Type12(12), Type13(13), Type14(14);

    companion object {
        fun of(value: Int): ArticleType? = values().firstOrNull { it.value == value }
    }
}
