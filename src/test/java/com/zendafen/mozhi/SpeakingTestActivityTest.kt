/*
 * Runs an IELTS cue card in SpeakingTestActivity, moving time forward through the main looper
 * instead of waiting. The one-minute preparation counts down only while the activity is resumed,
 * and listening starts when it ends. Recognizer results are joined into one answer. Finishing
 * shows fluency figures worked out from the words, the time taken and the pauses.
 */
package com.zendafen.mozhi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeakingTestActivityTest {

    /**
     * Matches a substring of any text view, so timers and score lines can be found by their
     * prefix.
     */
    private fun Activity.shows(s: String) = texts(window.decorView).any { s in it.text.toString() }
    private fun said(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
    /**
     * Runs the main-looper tasks due within s seconds of virtual time.
     */
    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    @Test
    fun cueCardCountdownStartsTheAnswerAndFinishingScoresIt() {
        signUp()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val c = Robolectric.buildActivity(SpeakingTestActivity::class.java,
            Intent(app, SpeakingTestActivity::class.java).putExtra("exam", "ielts")).setup()
        val a = c.get()

        a.window.decorView.click("Part 2 · Cue card")
        assertTrue(a.shows("⏳ Prepare: 1:00"))
        // 20 s pass here and the 60 s while paused do not count, so the 40 s after resuming
        // complete the minute.
        pass(20)
        c.pause()                                  // the student leaves: preparation waits
        pass(60)
        assertFalse(a.shows("🎤 Listening… speak now"))
        c.resume()
        pass(40)                                   // the rest of the minute runs out
        assertTrue(a.shows("🎤 Listening… speak now"))

        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnResults(said("I worked as a nurse in a big hospital"))
        assertTrue(a.shows("I worked as a nurse in a big hospital"))
        // This 5 s gap between results is counted as the one long pause in the final figures.
        pass(5)                                    // a long pause between two spoken parts
        rec.triggerOnResults(said("and I liked the people there"))
        assertTrue(a.shows("I worked as a nurse in a big hospital and I liked the people there"))
        pass(25)
        // Listening time so far is 5 + 25 = 30 s, shown as 0:30.
        assertTrue(a.shows("🎤 0:30"))

        a.window.decorView.click("■ Finish answer")
        assertTrue(a.shows("Fluency practice score: "))
        // 15 words (9 + 6) over 30 s gives 15 × 60 / 30 = 30 words per minute.
        assertTrue(a.shows("15 words in 30s · 30 words/min · fillers 0 · long pauses 1"))
        assertTrue(a.shows("“I worked as a nurse in a big hospital and I liked the people there”"))
    }
}
