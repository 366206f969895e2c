package com.zendafen.mozhi

import org.junit.Assert.assertEquals
import org.junit.Test

class PracticeTest {
    @Test
    fun arabicSpellingVariantsCountAsTheSameWord() {
        // Vowel marks, hamza seats on alif, ta marbuta and alif maqsura are folded on both sides.
        assertEquals(Practice.Check(100, emptyList()), Practice.check("أنا الممرضة في المستشفى", "انا الممرضه في المستشفي"))
        // The tanween mark on a trailing alif is a vowel mark and is folded away.
        assertEquals(100, Practice.check("شكراً جزيلاً", "شكرا جزيلا").score)
        // missing lists the written words that were not heard, spelled as written.
        assertEquals(listOf("الدواء"), Practice.check("خذ هذا الدواء", "خذ هذا").missing)
    }

    @Test
    fun longWordsMatchOnAllButTheirLastLetter() {
        assertEquals(100, Practice.check("Ich messe Ihren Blutdruck", "ich messen ihre blutdrucks").score)
        // Four letters or fewer must match exactly.
        assertEquals(Practice.Check(66, listOf("habe")), Practice.check("Ich habe Fieber", "ich haben fieber"))
    }

    @Test
    fun eachRepeatedWordMustBeHeardAsOftenAsWritten() {
        // "very" is written twice but heard once, so two of three words match: 66.
        assertEquals(Practice.Check(66, listOf("very")), Practice.check("very very good", "very good"))
    }
}
