/*
 * Holds the single kind of page command; no other kinds are defined.
 */
package com.sylanix.apps.tamil.ghost.stories

/**
 * What a page command does: a new chapter starts on the page.
 */
enum class CommandType {
    CHAPTER_START
}
