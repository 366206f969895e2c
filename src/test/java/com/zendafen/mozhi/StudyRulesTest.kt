/*
 * Checks Study.fluency on a worked text, on filler phrases that must match whole words, and on
 * empty input with zero seconds.
 */
package com.zendafen.mozhi

import org.junit.Assert.assertEquals
import org.junit.Test

/** Study.fluency's counts and its 0–100 score, which the speaking test shows. */
class StudyRulesTest {

    @Test fun fluencyScoresTheWorkedExample() {
        // 50 words in 25 s (120 wpm), 30 different (60%), 4 long words, 5 fillers (10%), 2 long pauses.
        val words = List(5) { "um" } + List(4) { "hospital" } + (1..28).map { "w$it" } + List(13) { "w1" }
        val f = Study.fluency(words.joinToString(" "), 25, 2)
        assertEquals(listOf(50, 120, 5, 60, 4), listOf(f.words, f.wpm, f.fillers, f.uniquePercent, f.longWords))
        // The expected score is written as its six parts: 40 + 20 + 8 + 20 − 10 − 6 = 72.
        assertEquals(40 + 20 + 8 + 20 - 10 - 6, f.score)
    }

    @Test fun multiWordFillersCountOnlyAsWholeWords() {
        assertEquals(2, Study.fluency("You know, it was kind of hard.", 10, 0).fillers)
        // "kind offer" starts with the letters of "kind of" yet must not count as a filler.
        assertEquals(0, Study.fluency("I lived in Delhi meanwhile, a kind offer.", 10, 0).fillers)
    }

    @Test fun noWordsAndNoTimeStayInRange() {
        val f = Study.fluency("", 0, 9)
        // Zero seconds come back as 1, and 9 pauses do not push the score below 0.
        assertEquals(listOf(0, 1, 0, 0), listOf(f.words, f.seconds, f.wpm, f.score))
    }
}
