/*
 * Nine named layers plus NONE, with no fields or methods of their own.
 */
package se.sydavex.tmtl.model

enum class BackLayer {
    CARD_DETAIL,
    CHAPTER_PLAYER,
    CHAPTER_PLAYER_LANDING,
    CHAPTER_STUDY_RETURN,
    CHAPTER_PRACTICE,
    CHAPTER_MODES,
    CONNECT_WORDS,
    CHAPTER_BROWSER,
    SECONDARY_TAB,
    NONE
}
