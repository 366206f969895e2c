/*
 * Checks Langs.detect on sample texts. The script with the most letters wins, and fewer than two
 * letters of any script gives null. Devanagari text is Marathi or Hindi depending on the share of
 * Marathi words.
 */
package com.zendafen.mozhi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LangsTest {
    @Test
    fun theScriptWithMostLettersNamesTheLanguage() {
        assertEquals("ml", Langs.detect("സുപ്രഭാതം"))
        // Two Latin letters lose to the longer Tamil word.
        assertEquals("ta", Langs.detect("OK, வணக்கம்"))
        assertEquals("kn", Langs.detect("ನಮಸ್ಕಾರ"))
        listOf("شکریہ", "ﻣﺮﺣﺒﺎ").forEach { assertEquals("ur", Langs.detect(it)) }
        // The Latin letters outnumber the Devanagari ones, so the text counts as English.
        assertEquals("en", Langs.detect("Thank you, नमस्ते"))
        // A tie goes to the script listed first.
        assertEquals("ta", Langs.detect("ab வண"))
    }

    @Test
    fun fewerThanTwoLettersOfAnyScriptIsUnknown() {
        assertNull(Langs.detect(""))
        assertNull(Langs.detect("5 + 7 = 12 !"))
        // One Latin letter and one Malayalam letter, and neither script reaches two.
        assertNull(Langs.detect("a ക"))
    }

    @Test
    fun devanagariIsMarathiWhenAnEighthOfTheWordsAreMarathi() {
        assertEquals("mr", Langs.detect("मी ठीक आहे।"))
        assertEquals("hi", Langs.detect("मैं ठीक हूँ।"))
        val hindi = List(21) { "दवा" }
        // Two Marathi words, आहे and आणि, among 24 words fall below an eighth, so the text stays
        // Hindi.
        assertEquals("hi", Langs.detect((hindi + listOf("आहे", "आणि", "खाओ")).joinToString(" ")))
        // Only the first 40 words count towards the share: 5 hits in 80 words are enough.
        assertEquals("mr", Langs.detect((List(75) { "दवा" } + List(5) { "आहे" }).joinToString(" ")))
    }
}
