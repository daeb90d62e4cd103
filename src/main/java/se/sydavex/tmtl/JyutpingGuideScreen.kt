/*
 * Lays out a scrolling Jyutping reference: an intro line, then a tone table and two lists of rules
 * for initials and finals. The content lives in three private lists of fixed strings, and the
 * screen walks each one in order. Adding an entry to a list adds a row without any layout change.
 * Two private helpers keep the section headings and the two-column rule rows the same across the
 * initials and finals sections.
 */
package se.sydavex.tmtl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Tone number, pitch contour (1 lowest to 5 highest), name and an example on the syllable si.
private val jyutpingTones = listOf(
    Triple("1", "55", "high level · si1 詩 poem"),
    Triple("2", "35", "high rising · si2 史 history"),
    Triple("3", "33", "mid level · si3 試 try"),
    Triple("4", "21", "low falling · si4 時 time"),
    Triple("5", "23", "low rising · si5 市 market"),
    Triple("6", "22", "low level · si6 事 matter"),
)

/**
 * Each pair is the letters shown in the bold left column and the rule beside them; several letters
 * share one row when one rule covers them all.
 */
private val jyutpingInitials = listOf(
    "b d g" to "unaspirated, like p t k in “spin”, “stop”, “skip”",
    "p t k" to "aspirated, with a puff of air as in “pin”, “top”, “kit”",
    "z c" to "z like “ds” in “kids”; c like “ts” in “cats”, with a puff of air",
    "gw kw" to "g and k with rounded lips: gwong1 光, kwan4 群",
    "ng" to "the “ng” of “singer”, also at the start: ngo5 我",
    "j" to "like English y: jan4 人",
    "m n l f h s w" to "much as in English",
)

/**
 * Keys starting with a hyphen are endings after a vowel, and the rest are vowels or whole
 * syllables; each example is given in Jyutping with its character.
 */
private val jyutpingFinals = listOf(
    "aa" to "long a, as in “father”: maa1 媽",
    "a" to "short, like u in “cut”: sam1 心",
    "e" to "as in “bed”: se3 瀉",
    "i" to "as in “see”: si1 詩",
    "o" to "as in “saw”: go1 歌",
    "u" to "as in “too”: fu1 夫",
    "oe / eo" to "rounded e, like German ö: hoeng1 香, ceon1 春",
    "yu" to "rounded i, like German ü: syu1 書",
    "-i -u" to "glide endings: hai6 係, gau2 九",
    "-m -n -ng" to "nasal endings: saam1 三, san1 新, sing1 星",
    "-p -t -k" to "unreleased stops, only with tones 1, 3 and 6: sap6 十, jat1 一, baak3 百",
    "m ng" to "whole syllables on their own: m4 唔, ng5 五",
)

/**
 * A short reference for reading Jyutping: the six tones, then initials and finals.
 */
@Composable
fun JyutpingGuideScreen() {
    // verticalScroll comes before padding, so the 24dp padding is part of the scrolled content
    // rather than a fixed frame around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Jyutping", style = MaterialTheme.typography.headlineMedium, color = Ink)
        Text(
            "Each syllable is an initial, a final and a tone number, for example gwong2 = gw + ong + tone 2.",
            color = Ink
        )
        GuideHeading("Tones")
        Text(
            "The number after a syllable is its tone. Contours run from 1 (lowest) to 5 (highest) " +
                "pitch in your own voice range.",
            color = Muted
        )
        // Each Triple destructures into tone, contour and example. The fixed widths of 64dp and
        // 40dp line up all three columns across the six rows.
        jyutpingTones.forEach { (tone, contour, example) ->
            Row {
                Text("Tone $tone", fontWeight = FontWeight.Bold, color = Accent, modifier = Modifier.width(64.dp))
                Text(contour, color = AccentDeep, modifier = Modifier.width(40.dp))
                Text(example, color = Ink)
            }
        }
        GuideHeading("Initials")
        jyutpingInitials.forEach { (letters, rule) -> GuideRule(letters, rule) }
        GuideHeading("Finals")
        jyutpingFinals.forEach { (letters, rule) -> GuideRule(letters, rule) }
    }
}

/**
 * One style for every section title, so Tones, Initials and Finals match.
 */
@Composable
private fun GuideHeading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Ink)
}

@Composable
private fun GuideRule(letters: String, rule: String) {
    Row {
        // A fixed 104dp column makes every rule start at the same edge whatever the length of its
        // key; a longer key wraps inside that width.
        Text(letters, fontWeight = FontWeight.Bold, color = Accent, modifier = Modifier.width(104.dp))
        Text(rule, color = Ink)
    }
}
