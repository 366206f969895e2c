/*
 * Drives LearnActivity through two translation routes and what follows each one. The first is
 * Hindi to German on the phone, with an English meaning and a spoken practice item scored from the
 * speech recognizer. The second is Malayalam to English through Bhashini: a phrase is saved,
 * brought back from the account after local data is cleared, and then deleted. The assertions
 * expect each translation to show as the input prefixed with the target language code in brackets.
 * open passes an optional target extra, and translate types a sentence and presses go.
 */
package com.zendafen.mozhi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zendafen.mozhi.stubs.StubServer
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
    private val app = RuntimeEnvironment.getApplication()

    private fun open(target: String? = null) = Robolectric.buildActivity(LearnActivity::class.java,
        Intent(app, LearnActivity::class.java).apply { target?.let { putExtra("target", it) } }).setup().get()

    private fun LearnActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun LearnActivity.translate(sentence: String) {
        findViewById<EditText>(R.id.learn_input).setText(sentence)
        findViewById<View>(R.id.learn_go).performClick()
    }

    @Test
    fun hindiToGermanThroughMlKitAndAPracticeItemIsScored() {
        signUp()
        Prefs(app).pair = LanguagePair.HINDI
        // Microphone permission is granted beforehand, so the practice step can start recognition
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = open("de")

        // Hindi is readied on the phone; Hindi → German goes through ML Kit, plus an English meaning.
        waitUntil { a.text(R.id.learn_status) == a.getString(R.string.status_model_ready) }
        a.translate("नमस्ते दोस्त")
        // Waits until the English line is visible before checking the result texts.
        waitUntil { a.findViewById<View>(R.id.learn_english).visibility == View.VISIBLE }
        assertEquals("[de] नमस्ते दोस्त", a.text(R.id.learn_target))
        assertEquals(a.getString(R.string.by_google_offline), a.text(R.id.learn_by))
        assertEquals("In English: [en] नमस्ते दोस्त", a.text(R.id.learn_english))

        // The first German set opens; its first item is said and scored from the recognizer's result.
        a.findViewById<ViewGroup>(R.id.learn_practice_list).getChildAt(0).performClick()
        val set = a.findViewById<ViewGroup>(R.id.learn_set)
        assertTrue(texts(set).any { it.text == "Guten Morgen!" })
        texts(set).first { it.text == a.getString(R.string.learn_say_it) }.performClick()
        val rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The recognizer is asked for German as de-DE, the language of the set.
        assertEquals("de-DE", shadowOf(rec).lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        // The lower-case result with no exclamation mark still scores 100 against Guten Morgen!.
        shadowOf(rec).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("guten morgen"))
        })
        assertTrue(texts(set).any { it.text.startsWith(a.getString(R.string.learn_score_great, 100)) })
    }

    @Test
    fun malayalamToEnglishThroughBhashiniAndASavedPhraseComesBackBySync() {
        signUp()
        StubServer.pointPrefs(app)
        val a = open() // Malayalam is the default spoken language, English the default target.
        waitUntil { a.text(R.id.learn_status) == a.getString(R.string.status_ml_bhashini) }

        // An empty sentence translates to nothing and shows no error.
        a.translate("  ")
        assertEquals(View.GONE, a.findViewById<View>(R.id.learn_result_card).visibility)
        assertEquals(a.getString(R.string.status_ml_bhashini), a.text(R.id.learn_status))

        a.translate("നമസ്കാരം")
        waitUntil { a.findViewById<View>(R.id.learn_result_card).visibility == View.VISIBLE }
        assertEquals("[en] നമസ്കാരം", a.text(R.id.learn_target))
        assertEquals(a.getString(R.string.by_bhashini), a.text(R.id.learn_by))
        a.findViewById<View>(R.id.learn_save).performClick()
        // Saving shows a toast and adds the phrase to the list on screen straight away.
        assertEquals(a.getString(R.string.learn_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(texts(a.findViewById<View>(R.id.learn_phrases)).any { it.text == "[en] നമസ്കാരം" })

        // With the phrases gone from the phone, reopening syncs it back from the account; then delete.
        app.getSharedPreferences("mozhi_phrases", Context.MODE_PRIVATE).edit().clear().commit()
        val list = open().findViewById<ViewGroup>(R.id.learn_phrases)
        waitUntil { texts(list).any { it.text == "[en] നമസ്കാരം" } }
        texts(list).first { it.text == app.getString(R.string.learn_delete) }.performClick()
        // Delete empties the list at once, with no confirmation step.
        assertEquals(0, list.childCount)
    }
}
