package com.zendafen.mozhi

import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.zendafen.mozhi.stubs.StubServer
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Speaking: the phone's voice per language and rate, long text in parts, the server voice. */
@RunWith(RobolectricTestRunner::class)
class SpeakerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun phoneVoicesRatesPartsAndTheServerVoice() {
        StubServer.start()
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        val chosen = Voice("de-pflege", Locale.GERMANY, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        ShadowTextToSpeech.addVoice(chosen)
        val prefs = Prefs(app)
        prefs.setVoiceFor("de", "de-pflege")
        // 3 is saved on purpose, above the cap that speaking applies.
        prefs.speechRate = 3f

        val speaker = Speaker(app)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val phone = shadowOf(tts)
        // Before onInit, speak returns NOT_READY.
        assertEquals(Speaker.Outcome.NOT_READY, speaker.speak("Hello", "en"))
        phone.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The shadow keeps the rate in the engine's params as a percentage: 2.0 becomes 200 and
        // 0.8 becomes 80.
        fun rate() = ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE)

        // The chosen German voice; the saved rate capped at 2.0.
        assertEquals(Speaker.Outcome.STARTED, speaker.speak("Guten Morgen", "de"))
        assertEquals("de-pflege", phone.currentVoice.name)
        assertEquals(200, rate())

        // English: the engine's voice for en-IN, this call's rate, a long text in parts in order.
        val long = (1..300).joinToString(" ") { "Sentence number $it is here." }
        assertEquals(Speaker.Outcome.STARTED, speaker.speak(long, "en", 0.8f))
        assertEquals(Locale.forLanguageTag("en-IN"), phone.currentLanguage)
        assertEquals(80, rate())
        // drop(1) skips the German line spoken earlier.
        val parts = phone.spokenTextList.drop(1)
        assertEquals(3, parts.size)
        assertEquals(long, parts.joinToString(""))

        // No phone voice: Arabic has none to fall back on; Hindi is fetched from the server voice.
        assertEquals(Speaker.Outcome.NO_VOICE, speaker.speak("مرحبا", "ar"))
        // The server voice is written to this cache file.
        val wav = File(app.cacheDir, "bhashini_tts.wav")
        val speaking = mutableListOf<Boolean>()
        speaker.onSpeakingChanged = { speaking += it }
        assertEquals(Speaker.Outcome.STARTED, speaker.speak("नमस्ते, आप कैसे हैं?", "hi"))
        // Waits for a file longer than a header and for at least two speaking changes, the first
        // being true.
        waitUntil { wav.length() > 1000 && speaking.size >= 2 }
        // A RIFF header marks a WAV clip.
        assertEquals("RIFF", String(wav.readBytes().copyOf(4)))
        assertEquals(true, speaking.first())

        // Stopped while the server voice is being fetched: the clip is not played afterwards.
        var players = 0
        // Counts MediaPlayer creations. Calling stop() before the fetch ends must keep the count
        // at 0.
        ShadowMediaPlayer.setCreateListener { _, _ -> players++ }
        // Deleted so the wait below sees only the new clip.
        wav.delete()
        speaker.speak("आप कैसे हैं?", "hi")
        speaker.stop()
        waitUntil { wav.length() > 1000 }
        // Leaves time for a late play step, then drains the main looper so it would have run.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, players)
        speaker.shutdown()
    }
}
