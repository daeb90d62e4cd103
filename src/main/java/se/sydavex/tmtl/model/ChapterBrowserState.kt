/*
 * Works out the chapter browser's mode and its filtered, sorted chapter list. At the root,
 * chapterBrowserResults shows top-level chapters, or during a search the matching parents with
 * their matching sections, sorted pinned first, then started, then by name; inside a chapter it
 * shows that chapter's sections, pinned first, then by the caller's sectionOrder.
 */
package se.sydavex.tmtl.model

fun chapterBrowserMode(
    browserChapter: Chapter?,
    chapters: List<Chapter>,
    chapterView: Int
): ChapterBrowserMode {
    if (browserChapter == null) return ChapterBrowserMode.ROOT
    // Having any child makes it a section list, whatever chapterView is.
    val isParent = chapters.any { it.parentId == browserChapter.id }
    return when {
        isParent -> ChapterBrowserMode.SECTIONS
        // Only chapterView 1 means sentences; any other value falls to words.
        chapterView == 1 -> ChapterBrowserMode.SENTENCES
        else -> ChapterBrowserMode.WORDS
    }
}

fun List<Chapter>.sortedForChapterBrowser(
    guidedChapters: List<GuidedChapterSummary>,
    chapters: List<Chapter>
): List<Chapter> = sortedWith(
    compareBy<Chapter> { !it.isPinned }
        .thenBy {
            val summary = guidedChapters.forChapter(it, chapters)
            // False sorts first, so started chapters come before the rest; a missing summary
            // counts as not started.
            !(summary?.progress?.isStarted() == true)
        }
        .thenBy { it.name.lowercase() }
)

fun List<GuidedChapterSummary>.hasGuidedSections(
    chapter: Chapter,
    chapters: List<Chapter>
): Boolean = chapters.any { it.parentId == chapter.id && forChapter(it, chapters) != null }

fun List<Chapter>.sortedSectionsPinnedFirst(
    sectionOrder: (Chapter) -> Int
): List<Chapter> = sortedWith(
    compareBy<Chapter> { !it.isPinned }
        .thenBy { sectionOrder(it) }
        .thenBy { it.name.lowercase() }
)

fun chapterBrowserResults(
    chapters: List<Chapter>,
    browserChapter: Chapter?,
    query: String,
    starredOnly: Boolean,
    guidedChapters: List<GuidedChapterSummary>,
    sectionOrder: (Chapter) -> Int
): List<Chapter> {
    // For example "  Verbs " becomes "verbs", which then matches names by substring.
    val normalizedQuery = query.trim().lowercase()
    val visibleChapters = when {
        browserChapter != null -> chapters
            .filter { it.parentId == browserChapter.id }
            .filter { chapter ->
                normalizedQuery.isBlank() || chapter.name.lowercase().contains(normalizedQuery)
            }
        normalizedQuery.isBlank() -> chapters.filter { it.parentId == null }
        else -> chapters
            .filter { it.parentId == null }
            .flatMap { parent ->
                val matchingSections = chapters.filter { section ->
                    section.parentId == parent.id &&
                        section.name.lowercase().contains(normalizedQuery)
                }
                buildList {
                    // The parent is kept if it or any of its sections matches, and its matching
                    // sections follow it.
                    if (parent.name.lowercase().contains(normalizedQuery) || matchingSections.isNotEmpty()) {
                        add(parent)
                    }
                    addAll(matchingSections)
                }
            }
    }
    // starredOnly filters only at the root, keeping entries whose starredCount is above zero.
    return visibleChapters
        .filter { browserChapter != null || !starredOnly || it.starredCount > 0 }
        .let { if (browserChapter != null) it.sortedSectionsPinnedFirst(sectionOrder) else it.sortedForChapterBrowser(guidedChapters, chapters) }
}
