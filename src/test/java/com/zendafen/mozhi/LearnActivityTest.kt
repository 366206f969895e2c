package com.zendafen.mozhi

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LearnActivityTest {
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun translatesSavesListsAndScoresAPracticeItem() {
        signUp()
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).apply { pair = LanguagePair.HINDI; reverse = false }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Robolectric.buildActivity(LearnActivity::class.java,
            Intent(app, LearnActivity::class.java).putExtra("target", "de")).setup().get()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

        // Hindi is readied on the phone; Hindi → German goes through ML Kit, plus an English meaning.
        waitUntil { text(R.id.learn_status) == a.getString(R.string.status_model_ready) }
        a.findViewById<EditText>(R.id.learn_input).setText("नमस्ते दोस्त")
        a.findViewById<View>(R.id.learn_go).performClick()
        waitUntil { a.findViewById<View>(R.id.learn_english).visibility == View.VISIBLE }
        assertEquals("[de] नमस्ते दोस्त", text(R.id.learn_target))
        assertEquals(a.getString(R.string.by_google_offline), text(R.id.learn_by))
        assertEquals("In English: [en] नमस्ते दोस्त", text(R.id.learn_english))

        // Saved, and listed under the German phrases.
        a.findViewById<View>(R.id.learn_save).performClick()
        assertEquals(a.getString(R.string.learn_saved), ShadowToast.getTextOfLatestToast())
        waitUntil { a.findViewById<View>(R.id.learn_phrases).texts().any { it.text == "[de] नमस्ते दोस्त" } }
        assertEquals(View.GONE, a.findViewById<View>(R.id.learn_phrases_empty).visibility)

        // The first German set opens; its first item is said and scored from the recognizer's result.
        a.findViewById<ViewGroup>(R.id.learn_practice_list).getChildAt(0).performClick()
        val set = a.findViewById<ViewGroup>(R.id.learn_set)
        assertEquals(View.VISIBLE, set.visibility)
        assertTrue(set.texts().any { it.text == "Guten Morgen!" })
        set.texts().first { it.text == a.getString(R.string.learn_say_it) }.performClick()
        val rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertEquals("de-DE", shadowOf(rec).lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        shadowOf(rec).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("guten morgen"))
        })
        assertTrue(set.texts().any { it.text.startsWith(a.getString(R.string.learn_score_great, 100)) })
    }
}
