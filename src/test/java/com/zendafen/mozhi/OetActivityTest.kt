/*
 * Plays a full OET role-play in OetActivity with shadow text-to-speech and speech recognition.
 * After the engine's init is triggered, choosing a scenario makes the patient speak. Each of three
 * nurse answers is fed to the recognizer, and finishing one brings the next patient line. Ending
 * the role-play records an oet_roleplay entry in Study history and shows the scores for each
 * criterion.
 */
package com.zendafen.mozhi

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OetActivityTest {
    @Test
    fun rolePlayRunsThreeTurnsAndEndsInARecordedAssessment() {
        signUp()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Makes en-IN available to the shadow engine before the activity creates its instance.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"))
        val a = Robolectric.buildActivity(OetActivity::class.java).setup().get()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken until the engine reports SUCCESS.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val root = a.window.decorView
        // Patient lines are the text views starting with "Patient: "; their count tracks the turns
        // taken.
        fun patientLines() = texts(root).map { it.text.toString() }.filter { it.startsWith("Patient: ") }

        root.click("1. Post-operative pain")
        waitUntil { patientLines().size == 1 }
        assertTrue(patientLines()[0].contains("post-operative pain"))
        // The spoken text is the shown line without its label.
        assertEquals(patientLines()[0].removePrefix("Patient: "), tts.lastSpokenText)

        listOf("Hello, I am your nurse. Where is the pain?", "I will give you pain relief now.",
            "Moving early helps you recover. Is that clear?").forEachIndexed { i, said ->
            root.click("🎤 Answer")
            val rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            // Answers are recognised as British English.
            assertEquals("en-GB", shadowOf(rec).lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
            shadowOf(rec).triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(said))
            })
            root.click("■ Finish answer")
            // After answer i (counting from 0), there are i + 2 patient lines: the opening one
            // plus one for each answer.
            waitUntil { patientLines().size == i + 2 }
            assertTrue(texts(root).any { it.text == "Nurse: $said" })
        }

        root.click("■ End role-play · assessment")
        // The history entry may be written after the click returns, so the test waits for it.
        waitUntil { Study.history(a).any { it.kind == "oet_roleplay" } }
        val h = Study.history(a).first()
        assertEquals("Post-operative pain", h.title)
        assertTrue(h.score > 0)
        // Criteria are scored out of 3.
        assertTrue(texts(root).any { it.text.startsWith("• Relationship building: ") && it.text.endsWith("/3") })
        assertTrue(texts(root).any { it.text == "Nurse: Moving early helps you recover. Is that clear?" })
    }
}
