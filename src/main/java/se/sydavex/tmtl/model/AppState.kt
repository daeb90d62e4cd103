/*
 * Holds the app's whole screen and session state as one immutable value, with sign-in and
 * invitation, learning paths and chapters, the study session, card details, app updates, cache
 * totals, admin lists and counts, chapter practice and the Connect rounds. Every property has a
 * default, so a bare AppState() is a complete starting state: signed out, not loading, no user,
 * Study tab, repetition scope, empty lists, zero counts. Because it is a data class, a change is
 * made with copy(), which keeps every field not named.
 */
package se.sydavex.tmtl.model

import se.sydavex.tmtl.update.AppUpdate

/**
 * Several groups mirror each other under a "chapter" prefix. revealed and chapterRevealed are
 * separate, and so are connectCards, connectMatchedCardIds and connectRoundSequence against their
 * chapterConnect versions, so the two can be updated independently. A null Connect card list is
 * distinct from an empty one, while the matched-ID sets start empty and the round sequences start
 * at 0. detailTab starts at 1, not 0, and adminFeedbackStatus starts at "new".
 */
data class AppState(
    val authenticated: Boolean = false,
    val invitation: InvitationState? = null,
    val loading: Boolean = false,
    val offline: Boolean = false,
    val user: User? = null,
    val learningPath: LearningPath? = null,
    val availablePaths: List<LearningPath> = emptyList(),
    val chapters: List<Chapter> = emptyList(),
    val chapterBrowserId: Long? = null,
    val chapterListStarredOnly: Boolean = false,
    val guidedChapterSummaries: List<GuidedChapterSummary> = emptyList(),
    val guidedChapterDetails: Map<String, GuidedChapter> = emptyMap(),
    val chapterPlayer: ChapterPlayerState? = null,
    val chapterPlayerVisible: Boolean = false,
    val selectedChapter: Chapter? = null,
    val studyScope: StudyScope = StudyScope.REPETITION,
    val currentCard: Card? = null,
    val cards: List<Card> = emptyList(),
    val detailCard: Card? = null,
    val detailStats: CardStats? = null,
    val detailHistory: List<CardStats> = emptyList(),
    val detailCommentTarget: String? = null,
    val detailTab: Int = 1,
    val selectedTab: NavTab = NavTab.STUDY,
    val adminMode: Boolean = false,
    val detailReturnTab: NavTab? = null,
    val revealed: Boolean = false,
    val repetitionDueCount: Int = 0,
    val starredCount: Int = 0,
    val connectReadyCount: Int = 0,
    val message: String? = null,
    val errorMessage: String? = null,
    val recordingMessage: String? = null,
    val availableUpdate: AppUpdate? = null,
    val updateInstalling: Boolean = false,
    val updateMessage: String? = null,
    /** Search text the card list is filtered by. */
    val cardQuery: String = "",
    val cachedBytes: Long = 0,
    val cachedSteps: Int = 0,
    val cachedResources: Int = 0,
    val cachedAudioBytes: Long = 0,
    /** Admin workflow tab; starts at "requested". */
    val adminTab: String = "requested",
    /** Free-text Admin filter. */
    val adminQuery: String = "",
    val adminAllCount: Int = 0,
    val adminRequestedCount: Int = 0,
    val adminCompleteCount: Int = 0,
    val adminCards: List<AdminRecordedCard> = emptyList(),
    val adminMissingCount: Int = 0,
    val adminMissingCard: Card? = null,
    val adminRecordedCards: List<AdminRecordedCard> = emptyList(),
    val adminFeedbackStatus: String = "new",
    val adminFeedbackCounts: Map<String, Int> = emptyMap(),
    val adminFeedback: List<AdminFeedbackItem> = emptyList(),
    val chapterPractice: Chapter? = null,
    val chapterCurrentCard: Card? = null,
    val chapterRevealed: Boolean = false,
    val chapterModes: Chapter? = null,
    val connectCards: List<ConnectCard>? = null,
    val connectMatchedCardIds: Set<Long> = emptySet(),
    val connectRoundSequence: Int = 0,
    val connectChapter: Chapter? = null,
    val chapterConnectCards: List<ConnectCard>? = null,
    val chapterConnectMatchedCardIds: Set<Long> = emptySet(),
    val chapterConnectRoundSequence: Int = 0,
)
