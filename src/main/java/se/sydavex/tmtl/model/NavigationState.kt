/*
 * Extension functions that read AppState and answer navigation questions without changing it. They
 * report which tab the bottom bar marks, whether a chapter session is running or shown, and
 * whether the chapter or general copy of study data is on screen. They also build the state for
 * stepping back from a card detail and pick the layer that the back action should close.
 * stepBackFromCardDetail returns a copy; the rest only read.
 */
package se.sydavex.tmtl.model

/**
 * While a card detail opened from another tab is shown, detailReturnTab is set, so the bar keeps
 * marking the tab it came from.
 */
internal fun AppState.effectiveBottomNavTab(): NavTab {
    return detailReturnTab ?: selectedTab
}

/**
 * A chapter session counts as active on any tab and whether or not the player is shown; connect
 * needs both the chapter and its card list.
 */
internal fun AppState.hasActiveChapterStudy(): Boolean {
    return chapterPractice != null ||
        (connectChapter != null && chapterConnectCards != null) ||
        chapterPlayer?.started == true
}

/**
 * Stricter than hasActiveChapterStudy: the Chapters tab must be selected, no detail card may be
 * open, and a started player must also have chapterPlayerVisible.
 */
internal fun AppState.isChapterStudyVisible(): Boolean {
    return selectedTab == NavTab.CHAPTERS &&
        detailCard == null &&
        (
            chapterPractice != null ||
                (connectChapter != null && chapterConnectCards != null) ||
                (chapterPlayer?.started == true && chapterPlayerVisible)
            )
}

internal fun AppState.isGuidedChapterPlayerVisible(): Boolean {
    return selectedTab == NavTab.CHAPTERS &&
        detailCard == null &&
        chapterPlayer != null &&
        chapterPlayerVisible
}

internal fun AppState.bottomNavDestination(requested: NavTab): NavTab {
    return if (hasActiveChapterStudy() && requested == NavTab.CHAPTERS) {
        NavTab.CHAPTERS
    } else {
        requested
    }
}

/**
 * Chapter data wins only on the Chapters tab; with practice running but Cards selected,
 * currentCard is shown. The functions below use the same rule, keyed on connectChapter.
 */
internal fun AppState.visibleStudyCard(): Card? {
    return if (selectedTab == NavTab.CHAPTERS && chapterPractice != null) {
        chapterCurrentCard
    } else {
        currentCard
    }
}

internal fun AppState.visibleStudyRevealed(): Boolean {
    return if (selectedTab == NavTab.CHAPTERS && chapterPractice != null) {
        chapterRevealed
    } else {
        revealed
    }
}

internal fun AppState.visibleConnectCards(): List<ConnectCard> {
    return if (selectedTab == NavTab.CHAPTERS && connectChapter != null) {
        // orEmpty turns a missing card list into an empty one.
        chapterConnectCards.orEmpty()
    } else {
        connectCards.orEmpty()
    }
}

internal fun AppState.visibleConnectMatchedCardIds(): Set<Long> {
    return if (selectedTab == NavTab.CHAPTERS && connectChapter != null) {
        chapterConnectMatchedCardIds
    } else {
        connectMatchedCardIds
    }
}

internal fun AppState.visibleConnectRoundSequence(): Int {
    return if (selectedTab == NavTab.CHAPTERS && connectChapter != null) {
        chapterConnectRoundSequence
    } else {
        connectRoundSequence
    }
}

/**
 * Pops the last history entry and shows it, keeping detailReturnTab so the final close still
 * returns to the origin. With no history the detail closes, and the tab falls back to CARDS if no
 * return tab is set.
 */
internal fun AppState.stepBackFromCardDetail(): AppState {
    val previousCard = detailHistory.lastOrNull()
    return if (previousCard != null) {
        copy(
            detailCard = previousCard.card,
            detailStats = previousCard,
            detailHistory = detailHistory.dropLast(1),
            selectedTab = NavTab.CARDS,
        )
    } else {
        // Closing the detail returns to the tab it was opened from.
        copy(
            detailCard = null,
            detailStats = null,
            detailHistory = emptyList(),
            selectedTab = detailReturnTab ?: NavTab.CARDS,
            detailReturnTab = null,
        )
    }
}

internal fun AppState.backLayer(): BackLayer {
    // The first matching branch wins, so an open card detail outranks the player. For example,
    // practice running while Cards is selected gives CHAPTER_STUDY_RETURN, not CHAPTER_PRACTICE.
    return when {
        detailCard != null -> BackLayer.CARD_DETAIL
        chapterPlayer?.started == true && chapterPlayerVisible -> BackLayer.CHAPTER_PLAYER
        chapterPlayer != null && chapterPlayerVisible -> BackLayer.CHAPTER_PLAYER_LANDING
        hasActiveChapterStudy() && selectedTab != NavTab.CHAPTERS -> BackLayer.CHAPTER_STUDY_RETURN
        selectedTab == NavTab.CHAPTERS && chapterPractice != null -> BackLayer.CHAPTER_PRACTICE
        // chapterModes matches on any tab, unlike the next two branches.
        chapterModes != null -> BackLayer.CHAPTER_MODES
        selectedTab == NavTab.CHAPTERS && chapterConnectCards != null -> BackLayer.CONNECT_WORDS
        selectedTab == NavTab.CHAPTERS && chapterBrowserId != null -> BackLayer.CHAPTER_BROWSER
        selectedTab == NavTab.GUIDE || selectedTab == NavTab.FEEDBACK -> BackLayer.SECONDARY_TAB
        else -> BackLayer.NONE
    }
}
