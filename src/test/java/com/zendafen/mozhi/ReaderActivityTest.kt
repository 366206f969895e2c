/*
 * Shares Malayalam text the way another app would. The package manager finds the share alias, the
 * intent is aimed at it, and ReaderActivity is built from that intent. Once the shadow speech
 * engine reports ready, the test waits for speech. It then checks the detected language, the
 * translation and its by-line.
 */
package com.zendafen.mozhi

import android.content.ComponentName
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.TextView
import com.zendafen.mozhi.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** Text shared to the reader is detected, translated to the reader language and read aloud. */
@RunWith(RobolectricTestRunner::class)
class ReaderActivityTest {

    @Test
    fun sharedTextIsDetectedTranslatedAndSpoken() {
        val app = RuntimeEnvironment.getApplication()
        signUp()
        StubServer.pointPrefs(app)
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"))
        val text = "എനിക്ക് വെള്ളം വേണം"
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName)
            .putExtra(Intent.EXTRA_TEXT, text)
        // Exactly one activity answers the share, and it is the alias rather than ReaderActivity
        // itself.
        val alias = app.packageManager.queryIntentActivities(share, 0).single().activityInfo
        assertEquals(app.packageName + ".ReaderShareAlias", alias.name)
        // Targeting the alias gives the reader the same intent a real share would deliver.
        share.component = ComponentName(app.packageName, alias.name)

        val reader = Robolectric.buildActivity(ReaderActivity::class.java, share).setup().get()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speaking can only start after this init callback.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        // The translation arrives later, so the test waits for the spoken text.
        waitUntil { tts.lastSpokenText != null }
        assertEquals("[en] $text", tts.lastSpokenText)
        assertEquals(app.getString(R.string.reader_detected, "മലയാളം (Malayalam)"),
            reader.findViewById<TextView>(R.id.reader_detected).text.toString())
        assertEquals("[en] $text", reader.findViewById<TextView>(R.id.reader_result).text.toString())
        assertEquals(app.getString(R.string.by_bhashini), reader.findViewById<TextView>(R.id.reader_by).text.toString())
    }
}
