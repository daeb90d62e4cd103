/*
 * The four display modes the chapter browser picks between via chapterBrowserMode.
 */
package se.sydavex.tmtl.model

enum class ChapterBrowserMode {
    ROOT,
    SECTIONS,
    WORDS,
    SENTENCES
}
