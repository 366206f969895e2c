/*
 * Runs a meeting in MeetingActivity with a shadow speech recognizer. Results are fed in as
 * Bundles, buttons are pressed by their text, and the checks read the screen's text views and the
 * meetings JSON saved in Study prefs. The flow is: start, two speakers, and stop while a partial
 * result is pending. It then makes a summary and deletes the meeting while a second summary is
 * being made.
 */
package com.zendafen.mozhi

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.widget.CheckBox
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class MeetingActivityTest {

    /**
     * True only when some text view under the window shows exactly s; partial matches do not
     * count.
     */
    private fun Activity.shows(s: String) = texts(window.decorView).any { it.text.toString() == s }
    /**
     * Wraps one phrase in the Bundle shape a recognizer delivers, under RESULTS_RECOGNITION.
     */
    private fun said(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun liveTranscriptIsSavedAndSummarised() {
        signUp()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Robolectric.buildActivity(MeetingActivity::class.java).setup().get()

        val root = a.window.decorView
        views(root).filterIsInstance<CheckBox>().single().isChecked = true
        root.click("🎙️ Start meeting")
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnResults(said("We agreed to start the new rota on Monday"))
        assertTrue(a.shows("Speaker 1: We agreed to start the new rota on Monday"))
        // Results after this click are labelled with the speaker chosen here.
        root.click("Speaker 2")
        rec.triggerOnResults(said("Sara will tell the night staff"))
        assertTrue(a.shows("Speaker 2: Sara will tell the night staff"))
        // Words still being recognised at Stop are kept.
        rec.triggerOnPartialResults(said("and the doctor comes at noon"))

        root.click("■ Stop meeting")
        assertTrue(a.shows("Transcript"))
        assertTrue(a.shows("Speaker 2: and the doctor comes at noon"))
        val saved = JSONArray(Study.prefs(app).getString("meetings", "[]"))
        // Three lines: two final results plus the partial one kept at Stop.
        assertEquals(3, saved.getJSONObject(0).getJSONArray("lines").length())

        root.click("🤖 Summary + action points")
        waitUntil { a.shows("📋 Summary") }
        // 21 words is 9 + 6 + 6 from the three saved lines.
        assertTrue(a.shows("3 statements by 2 speakers (Speaker 1, Speaker 2), 21 words. " +
            "It began: “We agreed to start the new rota on Monday”"))
        assertTrue(a.shows("• Sara will tell the night staff — Speaker 2"))

        // Deleted while a summary is being made: it stays deleted.
        val sum = texts(root).first { it.text.toString() == "🤖 Summary + action points" }
        root.click("🤖 Summary + action points")
        root.click("Delete")
        waitUntil { sum.isEnabled }
        // The meeting list must stay empty even after that summary completes.
        assertEquals("[]", Study.prefs(app).getString("meetings", "[]"))
        assertTrue(a.shows("🎙️ Start meeting"))
    }
}
