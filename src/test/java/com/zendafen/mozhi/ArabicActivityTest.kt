/*
 * Opens ArabicActivity with Arabic speech made available and completes the text-to-speech set-up
 * by hand. It then checks that tapping a number row or a letter speaks it, and that the letter's
 * forms appear on screen in the order its label names them. Native graphics mode gives a real text
 * layout, which the order check needs to measure where each glyph lands.
 */
package com.zendafen.mozhi

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArabicActivityTest {
    @Test fun letterShowsItsFormsInTheLabelsOrderAndIsSpoken() {
        signUp()
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ar-SA"))
        val a = Robolectric.buildActivity(ArabicActivity::class.java).setup().get()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports the engine ready through the init listener the activity registered.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val root = a.window.decorView
        texts(root).first { it.text.toString() == "5   ٥   خمسة  (khamsa)" }.performClick()
        assertEquals("خمسة", tts.lastSpokenText)

        texts(root).first { it.text.toString() == "ب" }.performClick()
        assertEquals("ب", tts.lastSpokenText)
        val all = texts(root)
        assertEquals(true, all.any { it.text.toString() == "Bāʾ · b" })
        // The label names the forms left to right; the row must show them in that order on screen.
        val label = all.first { it.text.startsWith("Forms (") }
        // The forms row is the text view that comes right after the label in view order.
        val row = all[all.indexOf(label) + 1]
        // A layout exists only after a measure pass, and the character bounds below need it.
        waitUntil { row.layout != null }
        val stored = mapOf("alone" to "ب", "start" to "بـ", "middle" to "ـبـ", "end" to "ـب")
        // Turns the names in the label into stored form strings. For example, a label reading
        // alone · start · middle · end gives the four forms in that order.
        val expected = label.text.toString().substringAfter('(').substringBefore(')').split(" · ").map { stored.getValue(it) }
        val box = FloatArray(4)
        // Splits the row at spaces and left-to-right marks. It then sorts the pieces by the left
        // edge of each piece's first character on screen, which gives their visual order whatever
        // the text direction.
        val leftToRight = Regex("[^\\s\u200E]+").findAll(row.text).sortedBy {
            row.layout.fillCharacterBounds(it.range.first, it.range.first + 1, box, 0); box[0]
        }.map { it.value }.toList()
        assertEquals(expected, leftToRight)
    }
}
