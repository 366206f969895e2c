/*
 * Runs a flashcard session on the de_pflege deck through its on-screen texts. It checks the
 * per-card preferences the session writes and the history entry left once the activity is
 * destroyed.
 */
package com.zendafen.mozhi

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlashcardsActivityTest {
    @Test fun deckSessionMovesCardsBetweenBoxesAndRecordsCards() {
        signUp()
        val app = RuntimeEnvironment.getApplication()
        val c = Robolectric.buildActivity(FlashcardsActivity::class.java,
            Intent(app, FlashcardsActivity::class.java).putExtra("deck", "de_pflege")).setup()
        val a = c.get()
        fun tap(label: String) = texts(a.window.decorView).first { it.text.toString() == label }.performClick()
        fun shows(text: String) = texts(a.window.decorView).any { it.text.toString() == text }
        assertEquals(true, shows("Pflege · nursing words") && shows("22 cards · spaced repetition"))
        tap("▶ Start (up to 20 cards)")
        // Once started, the counter shows 10 cards to go and none done.
        assertEquals(true, shows("die Spritze") && shows("10 left · done 0"))
        tap("Show answer")
        assertEquals(true, shows("“Ich gebe Ihnen jetzt eine Spritze.”"))
        tap("✕ Again")
        val p = Study.prefs(app)
        val today = (System.currentTimeMillis() / 86400000L).toInt()
        // Each card stores its box under _b and its next due day under _d, counted in days since
        // the epoch. Pressing Again puts card 0 in box 0, due today.
        assertEquals(listOf(0, today), listOf(p.getInt("fc_de_pflege_0_b", -1), p.getInt("fc_de_pflege_0_d", -1)))
        // the missed card went to the back; the next one comes up
        assertEquals(true, shows("der Blutdruck") && shows("10 left · done 0"))
        tap("✓ Know it")
        // Pressing Know it moves card 1 to box 1, due tomorrow.
        assertEquals(listOf(1, today + 1), listOf(p.getInt("fc_de_pflege_1_b", -1), p.getInt("fc_de_pflege_1_d", -1)))
        assertEquals(true, shows("9 left · done 1"))
        repeat(9) { tap("✓ Know it") }
        assertEquals(true, shows("🎉 Well done! 10 cards"))
        // The history entry is read after destroy, and its score is the 10 cards finished.
        c.pause().stop().destroy()
        val h = Study.history(app).first()
        assertEquals(listOf("flashcards", "Pflege · nursing words", 10.0), listOf(h.kind, h.title, h.score))
    }
}
